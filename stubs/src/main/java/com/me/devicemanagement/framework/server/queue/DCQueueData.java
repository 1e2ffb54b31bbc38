/*
 * Stand-in for the host's DCQueueData: one queued item. The same object goes to the processor's
 * preProcessQueueData and then processData; customerID is the customer it was queued for.
 */
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
    public Object queueData;
    public String operationValue;
    public String contentType;
    public Long customerID;
    public long postTime;
    public String servletContextPath;
    public String requestURI;
    public boolean isAgentQueue;
    public String fileName;
}
