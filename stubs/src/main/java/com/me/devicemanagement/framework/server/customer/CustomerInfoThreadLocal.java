/*
 * Stand-in for the host's CustomerInfoThreadLocal: keeps the customer id (and the summary-page
 * flag) of the current request or thread.
 */
package com.me.devicemanagement.framework.server.customer;

public final class CustomerInfoThreadLocal {

    private static final ThreadLocal<String> CUSTOMER_ID = new ThreadLocal<>();
    private static final ThreadLocal<String> SUMMARY_PAGE = new ThreadLocal<>();

    private CustomerInfoThreadLocal() {
    }

    /** Sets the thread's customer id; null clears it. */
    public static void setCustomerId(String customerId) {
        if (customerId == null) {
            CUSTOMER_ID.remove();
        } else {
            CUSTOMER_ID.set(customerId);
        }
    }

    public static String getCustomerId() {
        return CUSTOMER_ID.get();
    }

    public static void setSummaryPage(String summaryPage) {
        SUMMARY_PAGE.set(summaryPage);
    }
}
