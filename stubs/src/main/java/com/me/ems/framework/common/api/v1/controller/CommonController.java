/*
 * Stand-in for the host's CommonController, registered by the plug-in's Jersey controller set. No job of
 * the plug-in calls through it, so it serves nothing here (Jersey ignores a class with no resource).
 */
package com.me.ems.framework.common.api.v1.controller;

public final class CommonController {
    private CommonController() {
    }
}
