/*
 * Names the keys read from an agent status report and the integer status codes for the add-on and
 * for its separate components, which use two distinct numbering schemes.
 */
package com.me.intelligence.core.constants;

public class EIAgentStatusConstants {
	/**
	 * The key strings mix naming styles, for example "resource_id" and "computerName". Each must
	 * match the payload exactly as written.
	 */
	public static final String RESOURCE_ID = "resource_id";
	public static final String COMPUTER_NAME = "computerName";
	public static final String DOMAIN_NET_BIOS_NAME = "domainName";
	public static final String AGENT_COMPONENTS = "components";
	public static final String COMPONENT_ADDON_NAME = "add_on_name";
	public static final String STATUS = "status";
	public static final String COMPONENT_STATUS = "component_status";
	public static final String COMPONENT_PREV_VERSION = "previous_version";
	public static final String COMPONENT_VERSION = "version";
	public static final String COMPONENT_REMARKS = "remarks";
	public static final String COMPONENT_REMARKS_ARGS = "remarks_args";
	/*
	 *   0 - Yet To Install
	 *   1 - Installed Successfully
	 *   2 - Install Failed
	 *   3 - Uninstalled Successfully
	 *   4 - Uninstall Failed
	 *   10 - Upgraded Failed
	 *   11 - Removed by User 
	 */
	public static final int EI_ADDON_YET_TO_INSTALL = 0;
	/**
	 * Add-on codes run 0–4, then jump to 10 and 11. Numbers 5–9 have no add-on meaning here.
	 */
	public static final int EI_ADDON_INSTALL_SUCCESS = 1;
	public static final int EI_ADDON_INSTALL_FAILURE = 2;
	public static final int EI_ADDON_UNINSTALL_SUCCESS = 3;
	public static final int EI_ADDON_UNINSTALL_FAILURE = 4;
	public static final int EI_ADDON_UPGRADE_FAILURE = 10;
	/**
	 * Value 11 means removal by the user in both schemes. The other shared numbers disagree: 4 is
	 * an add-on uninstall failure but a component install failure.
	 */
	public static final int EI_ADDON_REMOVED = 11;
	/***
	 * 0 - Yet to Install 
	 * 1 - Installed Successfully 
	 * 2 - Installed with Errors 
	 * 3 - Upgraded Successfully 
	 * 4 - Install Failed 
	 * 5 - Upgrade Failed 
	 * 6 - Uninstalled Successfully 
	 * 7 - Uninstall Failed
	 * 11 - Removed by User
	 */
	public static final int COMPONENT_YET_TO_INSTALL = 0;
	/**
	 * Component codes are separate from the EI_ADDON_ codes above. A status value must be compared
	 * against the set that matches its source, or a code like 3 (add-on uninstalled, component
	 * upgraded) will be misread.
	 */
	public static final int COMPONENT_RUN_SUCCESS = 1;
	public static final int COMPONENT_RUN_WITH_ERRORS = 2;
	public static final int COMPONENT_UPGRADE_SUCCESS = 3;
	public static final int COMPONENT_INSTALL_FAILURE = 4;
	public static final int COMPONENT_UPGRADE_FAILURE = 5;
	public static final int COMPONENT_UNINSTALL_SUCCESS = 6;
	public static final int COMPONENT_UNINSTALL_FAILURE = 7;
	public static final int COMPONENT_REMOVED = 11;

}
