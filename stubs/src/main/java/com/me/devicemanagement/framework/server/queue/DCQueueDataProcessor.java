/*
 * Stand-in for the host's DCQueueDataProcessor: the base of a queue's processor. The queue
 * stand-in (DCQueueHandler) makes a fresh instance per item, calls preProcessQueueData and,
 * when that returns true, processData.
 */
package com.me.devicemanagement.framework.server.queue;

public abstract class DCQueueDataProcessor {

    public boolean preProcessQueueData(DCQueueData qData) {
        return true;
    }

    public abstract void processData(DCQueueData qData);
}
