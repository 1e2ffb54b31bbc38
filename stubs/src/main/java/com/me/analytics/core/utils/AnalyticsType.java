/*
 * Stand-in for the host's AnalyticsType: the kinds of forecast model. The plug-in stores the
 * ordinal, so the order stays as it is.
 */
package com.me.analytics.core.utils;

public enum AnalyticsType {
    BATTERY_DATA_FORECAST,
    DISK_DATA_FORECAST
}
