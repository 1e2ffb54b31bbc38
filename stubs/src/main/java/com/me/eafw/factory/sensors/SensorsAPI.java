/*
 * Stand-in for the host's sensors API (factory key REMOTE_ACTION_MAPPING_API_CLASS). The plug-in
 * only obtains it; nothing of it is called.
 */
package com.me.eafw.factory.sensors;

public class SensorsAPI {
}
