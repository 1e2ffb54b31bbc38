/*
 * Holds the custom media types that the intelligence REST endpoints produce and accept. Each
 * follows the pattern "application/<name>.v1+json".
 */
package com.me.intelligence.core.constants;

public class EIMimeTypes {
    /**
     * The ".v1" part versions each payload, and "+json" marks the body as JSON. A new payload
     * version would need a new string here.
     */
    public static final String INTELLIGENCE_META_JSON = "application/intelligenceMeta.v1+json";
    /**
     * The subtype often repeats a path segment from the paths class: "nextDataProcessTime" appears
     * both here and in NEXT_DATA_PROCESS_TIME.
     */
    public static final String NEXT_DATA_PROCESS_JSON = "application/nextDataProcessTime.v1+json";
    /**
     * The string can differ from the path even when the constants look paired. Here it is
     * "updateOverviewIntroViewStatus", while the path is "/updateOverviewIntroStatus".
     */
    public static final String UPDATE_OVERVIEW_INTRO_VIEW_STATUS_JSON = "application/updateOverviewIntroViewStatus.v1+json";
    public static final String INTELLIGENCE_LEFT_PANE_JSON = "application/intelligenceLeftPaneComponents.v1+json";
    public static final String ADDON_ENABLE_MODULE_STATUS_JSON = "application/enableModuleStatus.v1+json";
    public static final String ADDON_ENABLE_MODULE_JSON = "application/enableModule.v1+json";
    public static final String ADDON_MODULE_STATUS_JSON = "application/addonModuleStatus.v1+json";
    public static final String ADDON_MODULE_JSON = "application/addonModule.v1+json";
    /**
     * Custom groups and resources each have two types, one for the filter list and one for the
     * details.
     */
    public static final String CUSTOM_GROUP_FILTERS = "application/customGroupFilters.v1+json";
    public static final String CUSTOM_GROUP_DETAILS = "application/customGroupDetails.v1+json";
    public static final String RESOURCE_FILTERS = "application/resourceFilters.v1+json";
    public static final String RESOURCE_DETAILS = "application/resourceDetails.v1+json";
    public static final String RESOURCE_FILTERS_VALUES_JSON = "application/resourceFiltersValues.v1+json";
    /**
     * The baseline and settings types are split in two: one carries the data, and the
     * "...UpdateStatus" type carries the result of a change.
     */
    public static final String BASELINE_SCORE_JSON = "application/baselineScore.v1+json";
    public static final String BASELINE_SCORE_UPDATE_STATUS_JSON = "application/baselineScoreUpdateStatus.v1+json";
    public static final String RULES_JSON = "application/rules.v1+json";
    public static final String SETTINGS_UPDATE_STATUS_JSON = "application/intelligenceSettingsUpdateStatus.v1+json";
    public static final String SETTINGS_JSON = "application/intelligenceSettings.v1+json";
    public static final String DEVICE_META_JSON = "application/deviceMeta.v1+json";
    /**
     * The constant name says indicator meta, but the value is "indicatorsDeviceCount". Requests
     * match on the value.
     */
    public static final String INSIGHTS_INDICATOR_META_JSON = "application/indicatorsDeviceCount.v1+json";
    public static final String INSIGHT_SUMMARY_JSON = "application/insightSummaryJson.v1+json";
    public static final String INSIGHT_TROUBLESHOOT_JSON = "application/insightTroubleshootJson.v1+json";
    public static final String INSIGHTS_META_JSON = "application/insightsMeta.v1+json";
    public static final String INSIGHTS_RECOMMENDATION_JSON = "application/insightsRecommendation.v1+json";
    public static final String DEVICE_INDICATORS_JSON = "application/deviceIndicators.v1+json";
    /**
     * The constant names in this group end in API_URL_JSON, but the values are ordinary media
     * types, not URLs.
     */
    public static final String DEVICE_EXPERIENCE_API_URL_JSON = "application/deviceExperience.v1+json";
    public static final String OVERALL_EXPERIENCE_API_URL_JSON = "application/overallExperience.v1+json";
    public static final String EXPERIENCE_SCORE_RANGE_API_URL_JSON = "application/experienceScoreRange.v1+json";
    public static final String LAST_UPDATED_TIME_API_URL_JSON = "application/lastUpdatedTime.v1+json";
    /**
     * The value uses the plural "overViewInsights", while the path segment is "/overViewInsight".
     * The two strings are not interchangeable.
     */
    public static final String OVERVIEW_INSIGHT_API_URL_JSON = "application/overViewInsights.v1+json";
    public static final String RULE_DETAILS = "application/getRuleDetails.v1+json";
    public static final String VIEW_LIST = "application/getViewList.v1+json";
    public static final String GENERATE_SCORE_OR_INSIGHT_API_URL_JSON = "application/generateScoreOrInsight.v1+json";
    /**
     * The value adds a "get" prefix, "getViewScopeModifiedInfo", which the path segment
     * "/viewScopeModifiedInfo" does not have.
     */
    public static final String VIEW_SCOPE_MODIFIED_INFO = "application/getViewScopeModifiedInfo.v1+json";
}
