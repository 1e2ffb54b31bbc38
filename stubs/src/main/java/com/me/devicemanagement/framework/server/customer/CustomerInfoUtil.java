/*
 * Stand-in for the host's CustomerInfoUtil: a single-customer (non-MSP) server whose one
 * customer has id 1; the current customer is the thread's (CustomerInfoThreadLocal), else 1.
 */
package com.me.devicemanagement.framework.server.customer;

public class CustomerInfoUtil {

    private static final Long DEFAULT_CUSTOMER = 1L;
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public static boolean isDC() {
        return true;
    }

    public boolean isMSP() {
        return false;
    }

    /** The customer of the current request or thread; the one customer when none is set. */
    public Long getCustomerId() {
        String id = CustomerInfoThreadLocal.getCustomerId();
        return (id == null || id.isEmpty() || "null".equals(id)) ? DEFAULT_CUSTOMER : Long.valueOf(id);
    }

    public Long getDefaultCustomer() {
        return DEFAULT_CUSTOMER;
    }

    /** The signed-in user's customer: the one customer. */
    public Long getCustomerIDForLoginUser() {
        return DEFAULT_CUSTOMER;
    }
}
