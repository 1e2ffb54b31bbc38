/*
 * Stand-in for the host's scheduler API: runs each scheduler registered in the plug-in's
 * registration file ("scheduler.<name>=<class>,<interval seconds>") every interval from
 * startSchedulers() on, when its state (host table HostSchedulerState, off until set) is enabled;
 * runs each async task once at its taskInfo "schedulerTime" in the customer it was asked from.
 * Schedulers run as the default customer. runNow(name) runs one scheduler at once and waits.
 */
package com.me.devicemanagement.framework.server.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.HostJdbc;
import com.me.devicemanagement.onpremise.start.HostRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchedulerAPI {
    private static final Logger LOGGER = Logger.getLogger(SchedulerAPI.class.getName());
    private static final SchedulerAPI INSTANCE = new SchedulerAPI();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "host-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Long> nextRun = new ConcurrentHashMap<>();
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    public static SchedulerAPI getInstance() {
        return INSTANCE;
    }

    /** Starts the interval of every registered scheduler (the start calls it; once). */
    public synchronized void startSchedulers() {
        long now = System.currentTimeMillis();
        for (String name : HostRegistry.entries("scheduler.").keySet()) {
            if (nextRun.containsKey(name)) {
                continue;
            }
            long interval = intervalMs(name);
            nextRun.put(name, now + interval);
            pool.scheduleAtFixedRate(() -> tick(name, interval), interval, interval, TimeUnit.MILLISECONDS);
        }
        LOGGER.log(Level.INFO, "Schedulers started: {0}", nextRun.keySet());
    }

    public void setSchedulerState(boolean state, String schedulerName) {
        HostJdbc.update("MERGE INTO HostSchedulerState (SCHEDULER_NAME, ENABLED) KEY (SCHEDULER_NAME) VALUES (?, ?)", schedulerName, state);
    }

    /** The time of the scheduler's next run; null when it is not enabled or not started. */
    public Long getNextExecutionTimeForSchedule(String schedulerName) {
        return isEnabled(schedulerName) ? nextRun.get(schedulerName) : null;
    }

    public void executeAsynchronously(String className, HashMap taskInfo, Properties props) {
        executeAsynchronously(className, taskInfo, props, null);
    }

    /** Runs the task once at taskInfo's "schedulerTime" (ms; now when absent or past). */
    public void executeAsynchronously(String className, HashMap taskInfo, Properties props, String poolName) {
        Object time = taskInfo == null ? null : taskInfo.get("schedulerTime");
        long delay = time == null ? 0L : Math.max(0L, ((Number) time).longValue() - System.currentTimeMillis());
        Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
        pool.schedule(() -> run(className, props, customerId), delay, TimeUnit.MILLISECONDS);
    }

    /** Runs the named scheduler now, whatever its state, on a thread of its own, and waits for it. */
    public void runNow(String schedulerName) throws InterruptedException {
        if (HostRegistry.get("scheduler." + schedulerName) == null) {
            throw new IllegalArgumentException("No scheduler registered as " + schedulerName);
        }
        Thread t = new Thread(() -> runScheduler(schedulerName), "host-scheduler-" + schedulerName);
        t.start();
        t.join();
    }

    private void tick(String name, long interval) {
        nextRun.merge(name, interval, Long::sum);
        try {
            if (isEnabled(name)) {
                runScheduler(name);
            }
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Scheduler " + name + " not run", e);
        }
    }

    private void runScheduler(String name) {
        String className = HostRegistry.get("scheduler." + name).split(",")[0].trim();
        synchronized (locks.computeIfAbsent(name, k -> new Object())) {
            run(className, new Properties(), CustomerInfoUtil.getInstance().getDefaultCustomer());
        }
    }

    private void run(String className, Properties props, Long customerId) {
        try {
            CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
            ((SchedulerExecutionInterface) HostRegistry.newInstance(className)).executeTask(props);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        } finally {
            CustomerInfoThreadLocal.setCustomerId(null);
        }
    }

    private static long intervalMs(String name) {
        String[] parts = HostRegistry.get("scheduler." + name).split(",");
        return (parts.length > 1 ? Long.parseLong(parts[1].trim()) : 86400L) * 1000L;
    }

    private boolean isEnabled(String name) {
        return Boolean.TRUE.equals(HostJdbc.value("SELECT ENABLED FROM HostSchedulerState WHERE SCHEDULER_NAME = ?", name));
    }
}
