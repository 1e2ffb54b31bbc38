/*
 * Stand-in for the host's FairLockInvocationHandler: runs the work on the calling thread, one
 * caller at a time per lock key (equal keys share a fair, re-entrant lock).
 */
package com.me.devicemanagement.framework.server.orglock;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class FairLockInvocationHandler {

    private static final Map<Object, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private FairLockInvocationHandler() {
    }

    /** Returns what the work returns. */
    public static Object execute(Object lockKey, FairLockImpAPI work) {
        ReentrantLock lock = LOCKS.computeIfAbsent(lockKey, k -> new ReentrantLock(true));
        lock.lock();
        try {
            return work.perform(CustomerInfoUtil.getInstance().getCustomerId());
        } finally {
            lock.unlock();
        }
    }
}
