/*
 * Holds the event log code for add-on changes and the remarks keys written with it.
 */
package com.me.intelligence.core.constants;

public class EventLogConstants {
	public static final int ADDON_MODIFIED= 23001;
	/**
	 * The remarks values are dotted keys, not sentences. Each one states whether the add-on was
	 * enabled for all, enabled selectively, changed in its selected resources, or disabled.
	 */
	public static final String ADDON_ENABLED_ALL_REMARKS = "ei.addon.enabled-all.remarks";
	public static final String ADDON_ENABLED_SELECTIVE_REMARKS= "ei.addon.enabled-selective.remarks";
	public static final String ADDON_ENABLED_SELECTIVE_RESOURCE_UPDATE_REMARKS= "ei.addon.enabled-selective-resources-update.remarks";
	public static final String ADDON_DISABLED_REMARKS= "ei.addon.disabled.remarks";
}
