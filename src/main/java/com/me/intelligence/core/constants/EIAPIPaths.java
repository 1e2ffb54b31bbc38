/*
 * Holds the URL path segments for the intelligence REST endpoints as string constants; each one
 * starts with a slash so it can be joined onto another segment.
 */
package com.me.intelligence.core.constants;

/**
 * The string values, not the constant names, form the URLs, and several differ: RULE_DETAILS is
 * "/getRuleDetails", VIEW_DETAILS is "/getViewList" and MODULE_ENABLE is "/enable".
 */
public class EIAPIPaths {

	public static final String INTELLIGENCE = "/intelligence";
	public static final String COMMON_API = "/common";
	public static final String META = "/meta";
	public static final String NEXT_DATA_PROCESS_TIME = "/nextDataProcessTime";
	public static final String UPDATE_OVERVIEW_INTRO_VIEW_STATUS = "/updateOverviewIntroStatus";
	public static final String LEFT_PANE = "/left-pane";

	public static final String OVERVIEW_API = "/overview";
	public static final String SETTINGS = "/settings";
	public static final String BASELINE_API = "/baseline";
	/**
	 * Segments written in braces are path template variables. The text inside the braces is the
	 * variable's name, so changing "rulesetID", including its capital letters, changes the name a
	 * handler has to read.
	 */
	public static final String RULES_SETTINGS_PATH = "/rules/{rulesetID}";

	public static final String DEVICES = "/devices";
	public static final String INSIGHTS = "/insights";
	/**
	 * INSIGHT_ID and the five insight paths after it all begin with the same {insightId} variable.
	 * Each appends a fixed suffix such as "/trend", so an id value fills in the same way for every
	 * one of them.
	 */
	public static final String INSIGHT_ID = "/{insightId}";
	public static final String INDICATOR_DEVICE_COUNT = "/indicatorDeviceCount";
	public static final String INSIGHT_SUMMARY = "/{insightId}/insightSummary";
	public static final String INSIGHT_TROUBLESHOOT = "/{insightId}/troubleshoot";
	public static final String INSIGHT_TREND = "/{insightId}/trend";
	public static final String INSIGHT_META = "/{insightId}/insightsMeta";
	public static final String INSIGHT_RECOMMENDATION = "/{insightId}/insightRecommendation";
	/**
	 * DEVICE_META is a bare variable, "/{resourceId}", so it matches any single segment.
	 * DEVICE_INDICATORS adds "/indicators" after the same variable.
	 */
	public static final String DEVICE_META = "/{resourceId}";
	public static final String DEVICE_INDICATORS = "/{resourceId}/indicators";

	public static final String DEVICE_EXPERIENCE = "/deviceExperience";
	public static final String OVERALL_EXPERIENCE = "/overallExperience";
	public static final String EXPERIENCE_SCORE_RANGE = "/experienceScoreRange";
	public static final String OVERVIEW_INSIGHT = "/overViewInsight";
	public static final String LAST_UPDATED_TIME = "/lastUpdatedTime";
	public static final String RULE_DETAILS = "/getRuleDetails";
	public static final String MODULE_ENABLE = "/enable";
	public static final String VIEW_DETAILS = "/getViewList";
	public static final String GENERATE_SCORE_OR_INSIGHT = "/generateScoreOrInsight";
	public static final String VIEW_SCOPE_MODIFIED_INFO = "/viewScopeModifiedInfo";

	public static final String ADDON = "/addon";
	public static final String ADDON_STATUS = "/addonStatus";
	public static final String CUSTOM_GROUPS = "/customGroups";
	public static final String RESOURCES = "/resources";
	public static final String RESOURCE_FILTERS = "/resourceFilters";

}
