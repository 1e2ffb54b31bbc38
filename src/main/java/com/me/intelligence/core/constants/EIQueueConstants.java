/*
 * Holds the names of the agent status and agent data queues, beside the queue constants from the
 * framework.
 */
package com.me.intelligence.core.constants;

import com.me.devicemanagement.framework.server.queue.DCQueueConstants;

/**
 * Because this class implements DCQueueConstants, that interface's constants can also be reached
 * through EIQueueConstants.
 */
public class EIQueueConstants implements DCQueueConstants {
  
	public static final String EIAGENT_STATUS_UPDATE_QUEUE							= "eiagent-status-update-queue";
	/**
	 * The constant name says INTELLIGENCE, but the queue name is "eiagent-data-queue".
	 */
	public static final String INTELLIGENCE_DATA_QUEUE								= "eiagent-data-queue";
}
