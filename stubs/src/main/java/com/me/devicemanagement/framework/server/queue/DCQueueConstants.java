/*
 * Stand-in for the host's DCQueueConstants: the host's queue constants interface. The plug-in's
 * EIQueueConstants implements it; nothing of it is read here.
 */
package com.me.devicemanagement.framework.server.queue;

public interface DCQueueConstants {
}
