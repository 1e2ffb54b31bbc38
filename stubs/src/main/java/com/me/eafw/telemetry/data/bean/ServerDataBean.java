/*
 * Stand-in for the host's ServerDataBean: one server telemetry value and its status code.
 */
package com.me.eafw.telemetry.data.bean;

public class ServerDataBean {
    private int statusCode;
    private Object dataValue;

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getDataValue() {
        return dataValue;
    }

    public void setDataValue(Object dataValue) {
        this.dataValue = dataValue;
    }
}
