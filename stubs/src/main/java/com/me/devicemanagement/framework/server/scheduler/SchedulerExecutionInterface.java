/*
 * Stand-in for the host's SchedulerExecutionInterface: what a scheduler or async task implements.
 * The scheduler stand-in (SchedulerAPI) creates the class by name and calls executeTask.
 */
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {

    void executeTask(Properties props);
}
