/*
 * Holds the names of the intelligence schedulers for incident generation, inventory fetch, data
 * cleanup and extensions.
 */
package com.me.intelligence.core.constants;

public class EISchedulerConstants {
  public static final String INCIDENT_GENERATOR_SCHEDULER = "EIIncidentGeneratorScheduler";
  public static final String FETCH_INVENTORY_DETAILS_SCHEDULER = "FetchInvDetailsScheduler";
  public static final String EI_DATA_CLEAN_UP_SCHEDULER = "EIDataCleanUpScheduler";
  public static final String EXTENSIONS_SCHEDULER = "ExtensionsScheduler";
  /**
   * Extensions have two scheduler names, "ExtensionsScheduler" and the cloud one,
   * "ExtensionsSyncScheduler". Code must pick the one that fits its deployment.
   */
  public static final String EXTENSIONS_SCHEDULER_CLOUD = "ExtensionsSyncScheduler";

}
