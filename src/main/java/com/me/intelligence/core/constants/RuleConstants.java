/*
 * Names the parameter keys that rules read their settings from, covering disk space, OS drive,
 * CPU, time, memory, battery health, expiry days and device age.
 */
package com.me.intelligence.core.constants;

public class RuleConstants {
  /**
   * Each value is a lower-case snake_case key, so it must match the stored rule parameter name
   * exactly as written.
   */
  public static final String DISK_SPACE_THRESHOLD = "disk_space_threshold";
  public static final String IS_OS_DRIVE = "is_os_drive";
  public static final String CPU_USAGE_THRESHOLD = "cpu_usage_threshold";
  public static final String TIME_THRESHOLD = "time_threshold";
  public static final String MEMORY_USAGE_THRESHOLD = "memory_usage_threshold";
  public static final String BATTERY_HEALTH_THRESHOLD = "battery_health_threshold";
  public static final String DAYS_TO_EXPIRE = "days_to_expire";
  public static final String DEVICE_AGE = "device_age";
}
