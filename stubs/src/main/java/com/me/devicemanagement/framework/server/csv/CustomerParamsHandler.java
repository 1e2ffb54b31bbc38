/*
 * Stand-in for the host's CustomerParamsHandler: per-customer parameters, kept in the
 * HostCustomerParameter table.
 */
package com.me.devicemanagement.framework.server.csv;

import com.me.devicemanagement.framework.server.util.HostJdbc;

public class CustomerParamsHandler {

    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateParameter(String name, String value, Long customerId) {
        HostJdbc.update("MERGE INTO HostCustomerParameter (CUSTOMER_ID, PARAM_NAME, PARAM_VALUE) KEY (CUSTOMER_ID, PARAM_NAME) VALUES (?, ?, ?)",
                customerId, name, value);
    }

    /** The value, or null when the customer has no such parameter. */
    public String getParameterValue(String name, Long customerId) {
        return (String) HostJdbc.value("SELECT PARAM_VALUE FROM HostCustomerParameter WHERE CUSTOMER_ID = ? AND PARAM_NAME = ?",
                customerId, name);
    }
}
