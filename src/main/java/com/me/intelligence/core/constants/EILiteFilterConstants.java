/*
 * Holds the key strings for filters by branch office, custom group and app version.
 */
package com.me.intelligence.core.constants;

public class EILiteFilterConstants {
  public static final String BRANCH_OFFICE_FILTER = "branchOffice";
  public static final String CUSTOM_GROUP_FILTER = "cgFilter";
  public static final String APP_VERSION = "appVersion";
}
