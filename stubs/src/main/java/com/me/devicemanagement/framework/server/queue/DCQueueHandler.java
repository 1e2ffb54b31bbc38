/*
 * Stand-in for the host's DCQueueHandler: keeps queued items in memory and hands them, in order, on
 * one thread per queue, to a fresh instance of the processor registered for the queue name
 * ("queue.<name>" in the plug-in's registration file), with the thread's customer set to the
 * item's. Items queued before startQueues() wait for it. awaitIdle lets tests wait for a queue.
 */
package com.me.devicemanagement.framework.server.queue;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {
    private static final Logger LOGGER = Logger.getLogger(DCQueueHandler.class.getName());
    private static final Map<String, ExecutorService> QUEUES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> PENDING = new ConcurrentHashMap<>();
    private static final List<Object[]> HELD = new ArrayList<>();
    private static boolean started;

    /** Queues the item; its customer is the current one unless already set. */
    public static void addToQueue(String queueName, DCQueueData data, String payload) {
        if (data.queueData == null) {
            data.queueData = payload;
        }
        if (data.customerID == null) {
            data.customerID = CustomerInfoUtil.getInstance().getCustomerId();
        }
        PENDING.computeIfAbsent(queueName, k -> new AtomicInteger()).incrementAndGet();
        synchronized (HELD) {
            if (!started) {
                HELD.add(new Object[]{queueName, data});
                return;
            }
        }
        dispatch(queueName, data);
    }

    /** Starts dispatching (the start calls it); items queued before are handed on now. */
    public static void startQueues() {
        synchronized (HELD) {
            started = true;
            for (Object[] item : HELD) {
                dispatch((String) item[0], (DCQueueData) item[1]);
            }
            HELD.clear();
        }
        LOGGER.log(Level.INFO, "Queues started: {0}", HostRegistry.entries("queue.").keySet());
    }

    /** Waits until the queue has no item waiting or in process; false when the time ran out. */
    public static boolean awaitIdle(String queueName, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        AtomicInteger pending = PENDING.computeIfAbsent(queueName, k -> new AtomicInteger());
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    private static void dispatch(String queueName, DCQueueData data) {
        QUEUES.computeIfAbsent(queueName, name -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "queue-" + name);
            t.setDaemon(true);
            return t;
        })).execute(() -> process(queueName, data));
    }

    private static void process(String queueName, DCQueueData data) {
        try {
            String className = HostRegistry.get("queue." + queueName);
            if (className == null) {
                LOGGER.log(Level.SEVERE, "No processor registered for queue {0}; item dropped", queueName);
                return;
            }
            CustomerInfoThreadLocal.setCustomerId(String.valueOf(data.customerID));
            DCQueueDataProcessor processor = (DCQueueDataProcessor) HostRegistry.newInstance(className.trim());
            if (processor.preProcessQueueData(data)) {
                processor.processData(data);
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Queue " + queueName + ": processing failed for " + data.fileName, e);
        } finally {
            CustomerInfoThreadLocal.setCustomerId(null);
            PENDING.get(queueName).decrementAndGet();
        }
    }
}
