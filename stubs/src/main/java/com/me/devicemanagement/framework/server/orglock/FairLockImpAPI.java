/*
 * Stand-in for the host's FairLockImpAPI: the work run under a FairLockInvocationHandler lock;
 * it receives the current customer id.
 */
package com.me.devicemanagement.framework.server.orglock;

@FunctionalInterface
public interface FairLockImpAPI {
    Object perform(Object customerId);
}
