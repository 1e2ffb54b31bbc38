/*
 * Names of the troubleshooting checks and of the troubleshoot_enables key, held as string
 * constants so callers refer to them by field rather than by literal.
 */
package com.me.intelligence.core.troubleshoot;

public class EITroubleshootConstants {

    public static final String TROUBLESHOOT_ENABLED = "troubleshoot_enables";
    /**
     * From here on, each value is a check name ending in Troubleshoot.
     */
    public static final String APP_CRASH_TROUBLESHOOT = "AppCrashTroubleshoot";

    public static final String BATTERY_HEALTH_TROUBLESHOOT = "BatteryEventTroubleshoot";

    public static final String CPU_EVENT_TROUBLESHOOT = "CPUEventTroubleshoot";

    public static final String MEMORY_EVENT_TROUBLESHOOT = "MemoryEventTroubleshoot";

    public static final String FREE_DISK_TROUBLESHOOT = "FreeDiskTroubleshoot";

    public static final String DEVICE_AGE_TROUBLESHOOT = "DeviceAgeTroubleshoot";

    public static final String WARRANTY_DATE_TROUBLESHOOT = "WarrantyTroubleshoot";
}
