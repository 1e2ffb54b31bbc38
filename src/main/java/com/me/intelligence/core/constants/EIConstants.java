/*
 * Holds the module's shared constants: keys for JSON payloads, caches, parameters and column
 * aliases, resource-bundle keys, logger and view names, small numeric codes, and paths to
 * configuration files. Most fields are compile-time constants, which the compiler copies into each
 * class that reads them, so a changed literal reaches callers only after they are recompiled. The
 * fields built with File.separator, and ONE_DAY_IN_MILLIS, are instead computed at class
 * initialization; most of those paths also start with the server home that ApiFactoryProvider
 * reports. Reading a compile-time constant does not initialize the class, so these lookups first
 * run when a computed field is touched.
 */
package com.me.intelligence.core.constants;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.intelligence.core.utils.units.Measurement;

import java.io.File;

/**
 * Every field is public static final and the class has no methods, so its only behaviour is the
 * static initializer, which evaluates the computed fields in the order they are written; each of
 * them depends only on compile-time constants and on calls outside this class.
 */
public class EIConstants {
    /**
     * INTEL_DMAPP_NAME, INTEL_MODULE_NAME and INTEL_ADDON_NAME are three different spellings: a
     * short code, a spaced form and a joined form. Each consumer must use the one it was written
     * against. Only INTEL_ADDON_NAME feeds other constants here.
     */
    public static final String INTEL_DMAPP_NAME = "EI";
    public static final String INTEL_MODULE_NAME = "Endpoint Intelligence";
    public static final String INTEL_ADDON_NAME = "EndpointIntelligence";
    /**
     * Every server-side configuration path below goes through this folder name under conf, and so
     * do the two relative paths beneath WEB-INF.
     */
    public static final String INTEL_CONF_FOLDER_NAME = "EndpointIntelligence";
    /**
     * Folded at compile time from INTEL_ADDON_NAME, so INTEL_ADMIN is "EndpointIntelligence_Admin"
     * and the next two give the _Write and _Read forms. Changing INTEL_ADDON_NAME renames all
     * three. INTEL_CONF_FOLDER_NAME holds the same text but is a separate literal, so it would not
     * change with them.
     */
    public static final String INTEL_ADMIN = INTEL_ADDON_NAME + "_Admin";
    public static final String INTEL_WRITE = INTEL_ADDON_NAME + "_Write";
    public static final String INTEL_READ = INTEL_ADDON_NAME + "_Read";
    public static final String INTEL_LOGGER = "EndpointIntelligenceLogger";
    /**
     * These keys name stored settings or payload fields. This class fixes only their text; what
     * type each value has, and whether it is a boolean flag or a timestamp, is decided by the code
     * that reads and writes it.
     */
    public static final String IS_EI_AGENT_INSTALLED = "isEIAgentInstalled";
    public static final String SHOW_OVERVIEW_INTRO = "showOverviewIntro";
    public static final String INITIAL_DATA_PREPARED = "initialDataPrepared";
    public static final String NEXT_DATA_PROCESSING_TIME = "nextDataProcessingTime";
    public static final String INTEL_AGENT_VERSION = "ei_agent_version";
    public static final String INTEL_WINDOWS_COMPONENT_NAME = "MEEISetup.zip";
    /**
     * AGENT_FOLDER and the two bitness folders are bare names without separators, so callers join
     * them to a path themselves. DS_COMPONENT_PATH, further down, instead spells a whole relative
     * path with escaped backslashes. At run time that path is \agent\32bit\ECDSEISetup.zip on
     * every host, whatever the platform separator is.
     */
    public static final String AGENT_FOLDER = "agent";
    public static final String AGENT_32BIT_FOLDER = "32bit";
    public static final String AGENT_64BIT_FOLDER = "64bit";
    public static final String INTEL_ADDON_STATUS = "INTEL_ADDON_STATUS";
    public static final String INTELLIGENCE_PARAMS_CACHE = "INTELLIGENCE_PARAMS_CACHE";
    public static final String ALL_COMPUTERS_GROUP = "All Computers Group";
    public static final String DEFAULT_RULESET_ID = "DEFAULT_RULESET_ID";
    public static final String DC_SYSTEM_USER = "DC-SYSTEM-USER";
    public static final String CUSTOM_GROUP_ID = "customGroupId";
    public static final String EI_DATASPACE_POPULATED = "EI_DATASPACE_POPULATED";
    public static final String EI_DATASPACE_VERSION = "EIDataspaceVersion";
    /**
     * Starts with an underscore and reads as a suffix. For example, INTEL_ADDON_STATUS +
     * UPDATED_TIME gives "INTEL_ADDON_STATUS_UPDATED_TIME". EMITTER_POLICY further down has the
     * same leading underscore.
     */
    public static final String UPDATED_TIME = "_UPDATED_TIME";
    public static final String STATUS = "status";
    public static final String MODULE_STATUS = "moduleStatus";
    public static final String SUCCESS = "success";
    public static final String RESOURCE_ID = "resourceId";
    public static final String BRANCH_OFFICE_ID = "branchOfficeId";
    public static final String DISABLE_REASON = "disableReason";
    /**
     * The key texts are cg_list and computer_list. Payloads built outside Java must use those
     * exact strings, because matching goes by text and not by constant name.
     */
    public static final String CG_ARRAY = "cg_list";
    public static final String COMPUTER_ARRAY = "computer_list";
    public static final String CONTENT = "content";
    /**
     * Rule keys in this block are camelCase, except UNIT_CATEGORY, whose text is unit_category.
     * One payload can therefore mix both styles, and each key has to be copied exactly.
     */
    public static final String BASELINE_SCORE = "baselineScore";
    public static final String RULE_SET_ID = "rulesetId";
    public static final String RULE_SET = "ruleset";
    public static final String RULESET_NAME = "rulesetName";
    public static final String RULE_INDICATOR = "ruleIndicator";   
    public static final String RULES = "rules";
    public static final String RULE_ID = "ruleId";
    public static final String RULE_TEMPLATE_ID = "ruleTemplateId";
    public static final String RULE_NAME = "ruleName";
    public static final String RULE_STATUS = "ruleStatus";
    public static final String RULE_PATTERN = "rulePattern";
    public static final String RULE_PARAMS = "ruleParams";
    public static final String RULE_PARAM_ID = "ruleParamId";
    public static final String RULE_UNIT = "ruleUnit";
    public static final String UNIT_CATEGORY = "unit_category";
    public static final String PARAM_VALUE = "paramValue";
    public static final String RULE_PARAM_INDEX = "ruleParamIndex";
    public static final String MINIMUM_VALUE = "minimumValue";
    public static final String MAXIMUM_VALUE = "maximumValue";
    public static final String UNIT_OPTIONS = "unitOptions";
    /**
     * Resolved once during class initialization by joining server home, conf,
     * EndpointIntelligence, me-agent and ei-product.json with File.separator. With server home H
     * and separator /, the result is H/conf/EndpointIntelligence/me-agent/ei-product.json. Because
     * the field is final, a later change to the server home is not reflected.
     */
    public static final String EI_PRODUCT_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator +  INTEL_CONF_FOLDER_NAME + File.separator + "me-agent" + File.separator + "ei-product.json";
    /**
     * Unlike its neighbours, this file sits directly in the EndpointIntelligence folder rather
     * than under me-agent. Its name also begins with ea-ds rather than ei.
     */
    public static final String EI_DS_PRODUCT_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "ea-ds-product.json";
    public static final String EI_SERVER_METADATA_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "me-agent" + File.separator + "ei-server-metadata.json";
    /**
     * The default subfolder holds default-rules.json, default-score-mapping.json and
     * default-alert-mapping.json. The non-default score-mapping.json, alert-mapping.json,
     * ruleDiff.json and ruleIndicatorsMapping.json paths sit one level up, directly in the
     * EndpointIntelligence folder.
     */
    public static final String DEFAULT_RULES_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "default" + File.separator + "default-rules.json";
    public static final String APPLICATION_TAG = "application_tag";
    public static final String APPLICATION_VERSION = "application_version";
    public static final String APPLICATION_CHECKSUM = "checksum";
    public static final String APPLICATION_PUBLISH_URL = "publish_url";
    public static final String CDN_URL = "cdn_url";
    public static final String AGENT_PUBLISHED_URL = "agent_url";
    public static final String COMPONENT_NAME = "COMPONENT_NAME";
    public static final String COMPONENT_VERSION = "componentVersion";
    public static final String COMPONENT_CHECKSUM = "componentChecksum";
    /**
     * MD5 and SHA-256 checksums travel under their own keys next to the unqualified
     * COMPONENT_CHECKSUM. Which of the three a reader verifies is decided where they are consumed,
     * not here.
     */
    public static final String COMPONENT_CHECKSUM_MD5 = "componentChecksumMD5";
    public static final String COMPONENT_CHECKSUM_SHA256 = "componentChecksumSHA256";
    public static final String COMPONENT_CDN_URL = "componentCdnUrl";
    public static final String COMPONENT_APP_VERSION = "componentAppVersion";
    /**
     * The text of each hyphenated rule name reappears inside the matching display-pattern key
     * below. For example, cpu-usage appears in ei.insights.default.cpu-usage.pattern, so renaming
     * a rule here leaves its pattern key unchanged.
     */
    public static final String CPU_USAGE = "cpu-usage";
    public static final String BATTERY_HEALTH = "battery-health";
    public static final String MEMORY_USAGE = "memory-usage";
    public static final String FREE_DISK_SPACE = "free-disk-space";
    public static final String BOOT_TIME = "boot-time";
    public static final String EXTENDED_LOGON_TIME = "extended-logon-time";
    public static final String SYSTEM_CRASH = "system-crash";
    public static final String HARD_RESET = "hard-reset";
    public static final int POSTGRESQL = 1;
    public static final int INCIDENT_LEVEL_LOW = 0;
    /**
     * RESOURCE_NAME and COLUMN_NAME both hold "name", so a map keyed by both collapses to a single
     * entry.
     */
    public static final String RESOURCE_NAME = "name";
    public static final String MODEL = "model";
    public static final String DEVICE_TYPE = "type";
    public static final String OS_NAME = "os";
    public static final String OS_VERSION = "osVersion";
    public static final String EXPERIENCE_SCORE = "experienceScore";
    public static final String LAST_UPDATED_TIME = "lastUpdatedTime";
    public static final String COLLECTED_TIME = "collectedTime";
    public static final String EVENTS = "events";
    public static final String EVENT_TIME = "event_time";
    public static final String BIOS_TIME = "bios_time";
    public static final String RESTART_TYPE = "restart_type";
    public static final String STOP_ERROR_CODE = "stop_error_code";
    public static final String BUCKET_ID = "bucket_id";
    /**
     * DISK_USAGE and the keys under it are camelCase. Together they describe one drive entry: its
     * letter, its total and free space, and whether the OS sits on it.
     */
    public static final String DISK_USAGE = "diskUsage";
    public static final String DRIVE = "drive";
    public static final String TOTAL_SPACE = "totalSpace";
    public static final String FREE_SPACE = "freeSpace";
    public static final String IS_OS_INSTALLED = "osInstalled";
    /**
     * Both keys start with a dollar sign, unlike the others in this block. TOTAL_DISK_SPACE is a
     * prefix of TOTAL_DISK_SPACE_OS, so a startsWith test on "$total" matches both keys; an exact
     * comparison is needed to tell them apart.
     */
    public static final String TOTAL_DISK_SPACE = "$total";
    public static final String TOTAL_DISK_SPACE_OS = "$total_os";
    public static final String VOLUME_GUID = "VolumeGUID";
    /**
     * COMMON, COLLECTOR and EMITTER are 0, 1 and 2. RATE_LIMITING, CLEAN_UP and
     * AGENT_PAST_DATA_COLLECTION further down continue with 3, 4 and 5. The string keys beside
     * them are separate constants, and nothing in this class maps a code to its key.
     */
    public static final int COMMON = 0;
    public static final int COLLECTOR = 1;
    public static final int EMITTER = 2;
    public static final String AGENT_CONFIG_COMMON = "common";
    public static final String AGENT_CONFIG_COLLECTOR = "collector";
    public static final String AGENT_CONFIG_EMITTER = "emitter";
    public static final String AGENT_RATE_LIMITING = "rate_limiting";
    public static final int FILE_SIZE_EXCEEDED = 13001 ;
    public static final String INDICATOR = "indicator";
    public static final String RULE_HEALTH = "ruleHealth";
    public static final String RULE_DEVICE_ID = "ruleDeviceId";
    public static final String RULE_DEVICE_NAME = "ruleDeviceName";
    public static final String PRIMARY_RENDER_TEXT = "primaryRenderText";
    public static final String SECONDARY_RENDER_TEXT = "secondaryRenderText";
    /**
     * VIEW_NAME is view_name, while PARAM_VIEW_NAME further down is viewName. They are two
     * different keys and cannot stand in for each other.
     */
    public static final String VIEW_NAME = "view_name";
    public static final String GET_RESOURCE_INV_DETAILS = "getResourceInvDetails";
    public static final String GET_REMOTE_ACTION_DETAILS = "getRemoteActionDetails";
    public static final String GET_ENDPOINT_INTELLIGENCE_ADDON_STATUS = "isEndpointIntelligenceAddonEnabled";
    public static final String WARRANTY = "warranty";
    public static final String DEVICE_AGE = "device-age";
    public static final String LAST_INCIDENT_GENERATED_TIME = "lastIncidentGeneratedTime";
    public static final String HARDWARE_AFFECTED_DEVICES = "Hardware-affected Devices";
    public static final String APPLICATION_AFFECTED_DEVICES = "Application-affected Devices";
    public static final String SYSTEM_INDICATOR = "system-indicator";
    public static final String APPLICATION_INDICATOR = "application-indicator";
    public static final String SECURITY_INDICATOR = "security-indicator";
    public static final String ENDPOINT_PERFORMANCE_INDICATOR = "endpoint-performance";
    public static final String APPLICATION_RELIABILITY_INDICATOR = "application-reliability";
    public static final String ENDPOINT_RELIABILITY_INDICATOR = "endpoint-reliability";
    public static final String ENDPOINT_RESPONSIVENESS_INDICATOR = "endpoint-responsiveness";
    public static final String INDICATOR_ID = "indicatorId";
    public static final String DISPLAY_NAME = "displayName";
    public static final String AFFECTED_COUNT = "affectedCount";
    /**
     * Every pattern key follows ei.insights.default.<rule>.pattern. The two forecast variants
     * insert .forecast before .pattern, and the OS-drive disk variants append -os to the rule
     * name.
     */
    public static final String CPU_DISPLAY_PATTERN = "ei.insights.default.cpu-usage.pattern";
    public static final String MEMORY_DISPLAY_PATTERN = "ei.insights.default.memory-usage.pattern";
    public static final String BATTERY_DISPLAY_PATTERN = "ei.insights.default.battery-health.pattern";
    public static final String BATTERY_FORECAST_PATTERN = "ei.insights.default.battery-health.forecast.pattern";
    public static final String FREE_DISK_PATTERN = "ei.insights.default.free-disk-space.pattern";
    public static final String FREE_DISK_OS_PATTERN = "ei.insights.default.free-disk-space-os.pattern";
    public static final String FREE_DISK_OS_FORECAST_PATTERN = "ei.insights.default.free-disk-space-os.forecast.pattern";
    public static final String WARRANTY_PATTERN = "ei.insights.default.warranty.pattern";
    public static final String DEVICE_AGE_PATTERN = "ei.insights.default.device-age.pattern";
    public static final String SYSTEM_CRASH_PATTERN = "ei.insights.default.system-crash.pattern";
    public static final String HARD_RESET_PATTERN = "ei.insights.default.hard-reset.pattern";
    public static final String BOOT_TIME_PATTERN = "ei.insights.default.boot-time.pattern";
    public static final String EXTENDED_LOGON_TIME_PATTERN = "ei.insights.default.extended-logon-time.pattern";
    public static final String CPU_INTERRUPT_PATTERN = "ei.insights.default.cpu-interrupt.pattern";
    public static final String MEMORY_SWAP_RATE_PATTERN = "ei.insights.default.memory-swap-rate.pattern";
    public static final String MEMORY_SWAP_SIZE_PATTERN = "ei.insights.default.memory-swap-size.pattern";
    public static final String DISK_QUEUE_LENGTH_PATTERN = "ei.insights.default.disk-queue-length.pattern";
    public static final String MAX_INPUT_DELAY_PATTERN = "ei.insights.default.max-input-delay.pattern";
    public static final String GPU_USAGE_PATTERN = "ei.insights.default.gpu-usage.pattern";
    public static final String APP_CRASH_PATTERN = "ei.insights.default.app-crash.pattern";
    /**
     * Each criteria key is folded at compile time from the ei.view. prefix and a suffix, so
     * CPU_DISPLAY_CRITERIA is "ei.view.CPU_DISPLAY_CRITERIA". The two disk keys use
     * DISK_SPACE_DISPLAY_CRITERIA and OS_DISK_SPACE_DISPLAY_CRITERIA as suffixes, which differ
     * from their constant names. ALREADY_EXPIRED shares the prefix.
     */
    public static final String CPU_DISPLAY_CRITERIA = "ei.view." + "CPU_DISPLAY_CRITERIA";
    public static final String MEMORY_DISPLAY_CRITERIA = "ei.view." + "MEMORY_DISPLAY_CRITERIA";
    public static final String BATTERY_DISPLAY_CRITERIA = "ei.view." + "BATTERY_DISPLAY_CRITERIA";
    public static final String FREE_DISK_DISPLAY_CRITERIA = "ei.view." + "DISK_SPACE_DISPLAY_CRITERIA";
    public static final String FREE_DISK_OS_DISPLAY_CRITERIA = "ei.view." + "OS_DISK_SPACE_DISPLAY_CRITERIA";
    public static final String WARRANTY_DISPLAY_CRITERIA = "ei.view." + "WARRANTY_DISPLAY_CRITERIA";
    public static final String DEVICE_AGE_DISPLAY_CRITERIA = "ei.view." + "DEVICE_AGE_DISPLAY_CRITERIA";
    public static final String APP_CRASH_DISPLAY_CRITERIA = "ei.view." + "APP_CRASH_DISPLAY_CRITERIA";
    public static final String ALREADY_EXPIRED = "ei.view." + "ALREADY_EXPIRED";
    public static final String DISPLAY_CRITERIA = "criteria";
    public static final String SUMMARY_CATEGORY = "category";
    public static final String PLATFORM = "platform";
    public static final String GENERATED_TIME = "generatedTime";
    public static final String ADDED_TIME = "addedTime";
    public static final String INSIGHT = "insight";
    public static final String AFFECTED_DEVICES = "affectedDevices";
    public static final String TOTAL_EVENTS = "totalEvents";
    public static final String LABEL = "label";
    public static final String IS_SUMMARY_AVAILABLE = "isSummaryAvailable";
    public static final String IS_TROUBLESHOOT_APPLICABLE = "isTroubleshootApplicable";
    public static final String SUMMARY_VIEW_NAME = "summaryViewName";
    public static final String APP_CRASH_SUMMARY_VIEW = "EIAppCrashSummaryView";
    public static final String SUMMARY_PARAM = "summaryParam";
    /**
     * REPLACEMENT_PARAM is the index-style token {0}, while DEVICE_PERCENTAGE is a named token in
     * braces. Here both are plain text, replaced only by whatever code searches for that exact
     * token.
     */
    public static final String REPLACEMENT_PARAM = "{0}";
    public static final String DEVICE_PERCENTAGE = "{device_percentage}";
    /**
     * This is the four-letter word null, not a null reference. "null".equals(x) is false when x is
     * a real null, so code that must treat both alike has to test each case.
     */
    public static final String NULL = "null";
    public static final String CPU_USAGE_PARAM = "cpu_usage_percent";
    public static final String CPU_USAGE_DURATION = "cpu_usage_duration";
    public static final String MEMORY_USAGE_PARAM = "memory_usage_percent";
    public static final String MEMORY_USAGE_DURATION = "memory_usage_duration";
    public static final String FREE_DISK_SPACE_PARAM = "free_disk_space";
    public static final String FREE_DISK_SPACE_PERCENT_PARAM = "free_space_percent";
    public static final String TOTAL_DISK_SPACE_PARAM = "total_disk_space";
    public static final String SHIPPING_DATE_PARAM = "shipping_date";
    public static final String DEVICE_AGE_PARAM = "device_age";
    public static final String BOOT_TIME_PARAM = "boot_time";
    public static final String STARTUP_TIME = "startup_time";
    public static final String EXTENDED_LOGON_TIME_PARAM = "extended_logon_time";
    public static final String BATTERY_HEALTH_PARAM = "health_percentage";
    public static final String CURRENT_BATTERY_PARAM = "current_battery_capacity";
    public static final String TOTAL_BATTERY_PARAM = "total_battery_capacity";
    public static final String DIFFERENCE_PARAM = "difference";
    public static final String RECOMMENDATION_ACTION = "recommendationAction";
    public static final String RECOMMENDATION_TYPE = "recommendationType";
    public static final String LEARN_MORE_LINK = "learnMoreLink";
    public static final String INCIDENT_COUNT = "incidentCount";
    public static final String CPU_USAGE_INSIGHTS_VIEW = "EICPUUsageInsightsView";
    public static final String MEMORY_USAGE_INSIGHTS_VIEW = "EIMemoryUsageInsightsView";
    public static final String BATTERY_USAGE_INSIGHTS_VIEW = "EIBatteryUsageInsightsView";
    public static final String DISK_SPACE_INSIGHTS_VIEW = "EIDiskSpaceInsightsView";
    public static final String OS_DISK_SPACE_INSIGHTS_VIEW = "EIOSDiskSpaceInsightsView";
    public static final String WARRANTY_INSIGHTS_VIEW = "EIWarrantyInsightsView";
    public static final String APP_CRASH_INSIGHTS_VIEW = "EIAppCrashInsightsView";
    public static final String DEVICE_AGE_INSIGHTS_VIEW = "EIDeviceAgeInsightsView";
    public static final String BOOT_TIME_INSIGHTS_VIEW = "EIBootTimeInsightsView";
    public static final String EXTENDED_LOGON_TIME_INSIGHTS_VIEW = "EIExtendedLogonTimeInsightsView";
    public static final String INSIGHTS_VIEW = "EIDetailedEventInsightsView";
    public static final String SYSTEM = "System";
    public static final String APPLICATION = "Application";
    public static final String WINDOWS = "Windows";
    /**
     * STORAGE and TIME_DURATION name unit categories. TIME_DURATION, DAY and MILLISECOND feed the
     * ONE_DAY_IN_MILLIS conversion below, so renaming any of them changes which category and units
     * that conversion asks for.
     */
    public static final String STORAGE = "storage";
    public static final String TIME_DURATION = "time_duration";
    public static final String GB = "GB";
    public static final String MEGAHERTZ = "mAh";
    public static final String BYTES = "bytes";
    public static final String MILLISECOND = "millisecond";
    public static final String HOUR = "hour";
    public static final String DAY = "day";
    public static final String WEEK = "week";
    public static final String MONTH = "month";
    public static final String YEAR = "year";
    public static final String OVERALL_EXPERIENCE_SCORE = "overallExpericeScore";
    public static final String DIFF_FROM_PREVIOUS = "diffFromPrevious";
    public static final String DATE = "date";
    public static final String SCORE_RANGE = "scoreRange";
    public static final String DEVICE_COUNT = "deviceCount";
    public static final String DEVICE_ABOVE_BASELINE = "aboveBaseline";
    public static final String DEVICE_BELOW_BASELINE = "belowBaseline";
    /**
     * Index-style codes, 0 for today and 1 for the previous day. They share their values with
     * other code sets in this class, such as COMMON and COLLECTOR.
     */
    public static final int TODAYS_EXPERIENCE_SCORE = 0;
    public static final int PREVIOUS_DAYS_EXPERIENCE_SCORE = 1;
    public static final String DEVICE_ABOVE_BASELINE_CASE = "DeviceAboveBaseLine";
    public static final String DEVICE_BELOW_BASELINE_CASE = "DeviceBelowBaseLine";
    public static final String FIRST_QUARTER = "FirstQuarter";
    public static final String SECOND_QUARTER = "SecondQuarter";
    public static final String THIRD_QUARTER = "ThirdQuarter";
    public static final String FOURTH_QUARTER = "ForthQuarter";
    public static final String CALCULATED_TIME = "calculated_time";
    public static final String APP_CRASH = "app-crash";
    public static final String APP_NAME = "APPLICATION_EXE_NAME";
    public static final String APP_CRASH_COUNT = "APPLICATION_CRASH_COUNT";
    public static final String DESCRIPTION = "description";
    public static final String SUMMARY_DISPLAY_METHOD = "summaryDisplayMsg";
    public static final String VIEW_ID = "viewId";
    public static final String HOVER_MESSAGE = "hoverMessage";
    public static final String EMITTER_POLICY = "_emitterPolicy";
    public static final String EI_SOM_NOT_DEFINED_MESSAGE = "EI_SOM_NOT_DEFINED";
    public static final String URL_TO_ROLE_MAPPING = "urlToRoleMapping";
    public static final String TO_DISPLAY_FIX_LINK = "toDisplayFixNowLink";
    public static final int RATE_LIMITING = 3;
    /**
     * Has the value 4, the same as CLEAN_UP further down. A switch over one int that listed both
     * as cases would not compile, because Java rejects duplicate case labels.
     */
    public static final int DS_COMPONENT_TYPE = 4;
    public static final String APPLICATION_LAST_30DAYS_COUNT = "last30DaysCount";
    /**
     * Computed during class initialization by converting one day to milliseconds through the
     * time_duration category of Measurement, rather than written as a literal. It is therefore not
     * a compile-time constant, and reading it initializes the class, server-home paths included.
     * It is a boxed Long, so == between two Long objects compares identity, not value.
     */
    public static final Long ONE_DAY_IN_MILLIS = Measurement.getCategory(TIME_DURATION).convert(1L, DAY, MILLISECOND);
    public static final String MINUTE = "minute";
    public static final String APPLICATION_EXE_ID = "application_exe_id";
    public static final String NO_OF_CRASH_EVENTS = "no_of_crashes";
    public static final String IS_OS_DRIVE = "is_os_drive";
    public static final String INVSCHEDULER_LAST_RUN_TIME = "InvDetailsScheduler_Last_Invoke_Time";
    public static final String ENABLE_FILTER = "enableFilter";
    /**
     * Begins with a percent sign. It must be passed as an argument rather than embedded in a
     * String.format pattern, where "% u" would be read as a format specifier.
     */
    public static final String PERCENTAGE_USAGE = "% usage";
    /**
     * The key texts here cross over: COUNT_OF_EVENTS holds COUNTOFEVENT, EVENT_COUNT holds
     * COUNT_OF_EVENTS, and both COUNT_OF_EVENT and COUNT_OF_EVENT_KEY hold count_of_event. Pick
     * the constant by the text you need, not by its name.
     */
    public static final String COUNT_OF_EVENTS = "COUNTOFEVENT";
    public static final String RULE_PARAM_VALUE_MAP = "ruleValueMap";
    /**
     * Holds the same text as INVSCHEDULER_LAST_RUN_TIME, so either constant reads and writes the
     * same stored key.
     */
    public static final String INV_DETAILS_SCHEDULER_LAST_INVOKE_TIME = "InvDetailsScheduler_Last_Invoke_Time";
    /**
     * Unknown is 0, which is also the default value of an int field. A health value stored in an
     * int and never assigned therefore reads as unknown rather than good or bad.
     */
    public static final int RULE_HEALTH_UNKNOWN = 0;
    public static final int RULE_HEALTH_GOOD = 1;
    public static final int RULE_HEALTH_BAD = 2;
    public static final String VIRTUAL_MACHINE = "Virtual Machine";
    public static final String FIRST_OCCURRENCE = "FIRST_OCCURRENCE";
    public static final String INTELLIGENCE_DATA_API = "INTELLIGENCE_DATA_API_CLASS";
    public static final String INTELLIGENCE_TROUBLESHOOTING_API = "INTELLIGENCE_TROUBLESHOOTING_API_CLASS";
    public static final String REMOTE_ACTION_MAPPING_API_CLASS = "REMOTE_ACTION_MAPPING_API_CLASS";
    public static final String TAB_PROVIDER_IMPL = "TAB_PROVIDER_IMPL";
    public static final String WEB_CLIENT_CDN_URL = "webclientCdnUrl";
    public static final String MAX_INCIDENT_TIME = "MAX_INCIDENT_TIME";
    /**
     * NAME_ALIAS is written in table.column form with a dot. The aliases after it are plain
     * upper-case words.
     */
    public static final String NAME_ALIAS = "Resource.NAME";
    public static final String APP_CRASH_ALIAS = "APPCRASH";
    public static final String LAST_OCCURRENCE = "LASTOCCURRENCE";
    public static final String EVENT_COUNT = "COUNT_OF_EVENTS";
    public static final String LAST_OCCURRENCE_COLUMN_ALIAS = "LAST_OCCURRED_DATE";
    public static final String FIRST_OCCURRENCE_COLUMN_ALIAS = "FIRST_OCCURRED_DATE";
    public static final String APPLICATION_AFFECTED_COUNT = "APPLICATION_AFFECTED_RESOURCE_COUNT";
    public static final String HARDWARE_AFFECTED_COUNT = "HARDWARE_AFFECTED_RESOURCE_COUNT";
    public static final String EA_LOGGER = "EAServerLogger";
    public static final String EA_EXCEPTION_LOGGER = "EAExceptionLogger";
    public static final String EA_SECURITY_ONE_LINE_LOGGER = "EASecurityOnelineLogger";
    public static final String EA_AGENT_STATUS_LOGGER = "EAAgentStatusQueueLogger";
    public static final String EA_AGENT_DATA_LOGGER = "EAAgentDataQueueLogger";
    public static final String EA_SCHEDULER_LOGGER = "EASchedulerLogger";
    public static final String AGENT_DEBUG_LOG = "AgentDebugLogger";
    public static final String EAAGENT_LOG = "eaagent";
    public static final String ZAAID = "zaaid";
    public static final String ZOID = "zoid";
    public static final String FILE = "file";
    public static final String FUNCTION = "function";
    public static final String ERROR_CODE = "error_code";
    public static final String REMARKS = "remarks";
    public static final String LINE = "line";
    public static final String ERROR_TYPE = "error_type";
    public static final String CUSTOMER_ID = "customerId";
    public static final String MAX_TIME_TABLE = "MAX_TIME_TABLE";
    public static final String FULL_BOOT_TIME = "FULL_BOOT_TIME";
    public static final String AFFECTED_RESOURCE_COUNT = "RESOURCE_COUNT";
    public static final String RESOURCE_MAX_TIME_TABLE = "ResourceMaxCollectedTime";
    public static final String MAX_COLLECTED_TIME = "MAX_COLLECTED_TIME";
    /**
     * Holds the same text as BOOT_TIME_PARAM, boot_time, so both constants match the same key or
     * token.
     */
    public static final String BOOT_TIME_REPLACEMENT_TEXT = "boot_time";
    public static final String COUNT_OF_EVENT = "count_of_event";
    public static final String NEW_RULES_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "ruleDiff.json";
    public static final String EI_INSIGHT_VIEW = "EIInsightsView";
    public static final String EI_DEVICE_VIEW = "EIAllDevicesView";
    public static final String EI_CPU_VIEW = "EICPUUsageView";
    public static final String EI_MEMORY_VIEW = "EIMemoryUsageView";
    public static final String EI_APPCRASH_VIEW = "EIAppCrashView";
    /**
     * These are strings, so they match a map key or field named 0 or 1, not a list position.
     * Integer.parseInt turns them into 0 and 1 where a number is needed.
     */
    public static final String PARAM_INDEX_0 = "0";
    public static final String PARAM_INDEX_1 = "1";
    /**
     * Boxed Longs with the values 0 and 1. Compare them with equals or after unboxing; unboxing a
     * null Long for a comparison with a long throws NullPointerException.
     */
    public static final Long SYSTEM_CRASH_TYPE= 0L;
    public static final Long HARD_RESET_TYPE = 1L;
    public static final int CLEAN_UP = 4;
    public static final String AGENT_CLEANUP_LIMITING = "cleanup";
    public static final int AGENT_PAST_DATA_COLLECTION = 5;
    public static final String AGENT_PAST_DATA_COLLECTION_KEY = "past_data_collection";
	
	// Ruleset JSON keys
    public static final String RULE_TEMPLATE_NAME = "ruleTemplateName";
    /**
     * Same layout as DEFAULT_RULES_JSON: server home, conf, EndpointIntelligence, default, then
     * default-score-mapping.json. It is computed once when the class initializes.
     */
    public static final String DEFAULT_SCORE_MAPPING_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "default" + File.separator + "default-score-mapping.json";
    /**
     * The two values a score_calculation_type entry can be compared against: 0 for value based, 1
     * for event based.
     */
    public static final int VALUE_BASED = 0;
    public static final int EVENT_BASED = 1;
    public static final String SCORE_CALCULATION_TYPE = "score_calculation_type";
    public static final String SCORE_CALCULATION_COLUMN = "score_calculation_column";
    public static final String RULE_SCORE = "RULE_SCORE";
    public static final String SCORE_CONFIGURATION = "score_configuration";
    public static final String ALERT_CONFIGURATION = "alert_configuration";
    public static final String ALERT_GENERATION_TYPE = "alert_generation_type";
    public static final String JSON_KEY_TO_COLUMN = "json_key_to_column";
    public static final String COUNT_OF_EVENT_KEY = "count_of_event";
    public static final String INSIGHT_ID = "insight_id";
    public static final String INSIGHT_DISPLAY_PATTERN = "display_patten" ;
    public static final String DISPLAY_UNIT = "display_unit";
    /**
     * A single comma-separated string rather than an array. split(",") gives five entries in this
     * order: year, day, second, minute, hour. That order is not by size, so code must not assume
     * the smallest unit comes first.
     */
    public static final String TIME_UNITS = "year,day,second,minute,hour";
    /**
     * split(",") gives GB, MB and KB, largest first. TB and MB are also declared separately
     * further down, and TB is not part of this list.
     */
    public static final String STORAGE_UNITS = "GB,MB,KB";
    public static final String ALERT_CONDITION_COLUMNS = "conditionColumns";
    public static final String VIEW_HEADERS = "viewHeader";
    public static final String DERIVED_TABLE = "derived_table";
    public static final String ALERT_DISPLAY_PATTERN = "alert_display_pattern";
    public static final String ALERT_PARAM_KEY = "alert_param_key";
    public static final String ALERT_RECOMMENDATION_TYPE = "alertRecommendationType";
    public static final String ALERT_RECOMMENDATION_PATTERN = "alert_recommendation_patten";
    public static final String COLUMN_NAME = "name";
    /**
     * SCORE_UNIT holds source_unit, pairing with DESTINATION_UNIT's destination_unit. The constant
     * name differs from its key text.
     */
    public static final String SCORE_UNIT = "source_unit";
    public static final String RULE_TEMPLATE_VERSION = "version";
    public static final String DESTINATION_UNIT = "destination_unit";
    public static final String COLUMN_VALUE_TO_UNITS_MAPPING = "column_value_to_units_mapping";
    public static final String SCORE_CALCULATION_DURATION = "score_calculation_duration";
    public static final String ALERT_CALCULATION_DURATION = "alert_calculation_duration";
    /**
     * Bare names without an extension. SCORE_MAPPING_JSON_FILE and ALERT_MAPPING_JSON_FILE below
     * repeat the same text with .json added, as separate literals, so changing one does not change
     * the other.
     */
    public static final String ALERT_MAPPING_JSON = "alert-mapping";
    public static final String SCORE_MAPPING_JSON = "score-mapping";
    public static final String ALERT_CRITERIA_PATTERN = "alert_criteria_patten";
    public static final String ALERT_DISPLAY_NAME_PATTERN = "alert_display_name_pattern";
    public static final String ALERT_CONFIGURATION_CRITERIA = "alert_generation_criteria";
    public static final String SCORE_CONFIGURATION_CRITERIA = "score_generation_criteria";
    public static final String DEFAULT_ALERT_MAPPING_JSON = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "default" + File.separator + "default-alert-mapping.json";
    /**
     * Resolved from the server home when the class initializes, giving
     * H/conf/EndpointIntelligence/score-mapping.json for server home H with separator /. The alert
     * file on the next constant follows the same pattern.
     */
    public static final String SCORE_MAPPING_JSON_FILE = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "score-mapping.json";
    public static final String ALERT_MAPPING_JSON_FILE = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "alert-mapping.json";
    public static final String SCORE = "score";
    public static final String CPU_INTERRUPT = "cpu-interrupt";
    public static final String MEMORY_SWAP_RATE = "memory-swap-rate";
    public static final String MEMORY_SWAP_SIZE = "memory-swap-size";
    public static final String DISK_QUEUE_LENGTH = "disk-queue-length";
    public static final String MAX_INPUT_DELAY = "max-input-delay";
    public static final String GPU_USAGE = "gpu-usage";
    /**
     * Primitive long ids, 0 and 1. They pair by name with the string keys
     * ENDPOINT_HEALTH_INDICATOR_KEY and ENDPOINT_APPLICATION_INDICATOR_KEY below, but nothing here
     * links the two.
     */
    public static final long ENDPOINT_HEALTH_INDICATOR_ID = 0L;
    public static final long ENDPOINT_APPLICATION_INDICATOR_ID = 1L;
    public static final String INDICATORS_MAPPING_FILE = ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "ruleIndicatorsMapping.json";
    public static final String ENDPOINT_APPLICATION_INDICATOR_KEY = "endpoint-application-indicator";
    public static final String ENDPOINT_HEALTH_INDICATOR_KEY = "endpoint-health-indicator";
    public static final String DISPLAY_UNIT_CATEGORY = "unitCategory";
    public static final String SHOW_INTEL_TAB = "showIntelTab";
    public static final String ENDPOINT_INTELLIGENCE_ADDON_API = "ENDPOINT_INTELLIGENCE_ADDON_API_CLASS";
    public static final String MODIFY_ADDON_STATUS = "modifyAddonStatus";
    public static final String DC_SERVER = "DC";
    public static final String PARAM_VIEW_NAME = "viewName";
    public static final String INTELLIGENCE_STATUS_FOR_CUSTOMER = "isIntelligenceTabEnabledForCustomer";
    public static final String ENDPOINT_APPLICATION_INDICATOR_PATTERN = "ei.common.application_indicators_pattern";
    public static final String ENDPOINT_HEALTH_INDICATOR_PATTERN = "ei.common.health_indicators_pattern";
    public static final String TROUBLESHOOT_CONFIGURATION = "troubleshoot_configuration";
    public static final String GROUP_NAME = "group_name";
    public static final String DATE_IN_MILLIS= "dataInMillis";
    public static final String EA_ADDON_STATUS_CACHE_KEY = "EA_ADDON_STATUS_CACHE_KEY";
    public static final String SCORE_MAPPING_BLOCK_ID = "scoreMappingBlockId";
    public static final String ALERT_MAPPING_BLOCK_ID = "alertMappingBlockId";
    /**
     * Unlike the other paths, these start with a bare separator and omit the server home, giving
     * /WEB-INF/conf/EndpointIntelligence/alert-mapping.json where the separator is /. Because they
     * use File.separator, they are still computed at class initialization.
     */
    public static final String DFS_ALERT_MAPPING_FILE_PATH = File.separator + "WEB-INF" + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator +  "alert-mapping.json";
    public static final String DFS_SCORE_MAPPING_FILE_PATH = File.separator + "WEB-INF" + File.separator + "conf" + File.separator + INTEL_CONF_FOLDER_NAME + File.separator + "score-mapping.json";
    /**
     * Workflow and sensor role names are written out literally, unlike the INTEL role names, which
     * are derived from INTEL_ADDON_NAME.
     */
    public static final String UEMSWORKFLOW_DMAPP_NAME = "WORKFLOW";
    public static final String UEMSWORKFLOW_ADMIN = "UEMSWorkflow_Admin";
    public static final String UEMSWORKFLOW_WRITE = "UEMSWorkflow_Write";
    public static final String UEMSWORKFLOW_READ = "UEMSWorkflow_Read";
    public static final String TB = "TB";
    public static final String RETURN_VALUE = "returnValue";
    public static final String UNIT = "unit";
    public static final String TOTAL_DISK_UNIT = "total_disk_unit";
    public static final String FREE_DISK_UNIT = "free_disk_unit";
    public static final String AFFECTED_DEVICE_PERCENTAGE = "affectedDevicePercentage";
    public static final String MB = "MB";
    /**
     * The values satisfy GENERATE_SCORE | GENERATE_INSIGHT == GENERATE_SCORE_AND_INSIGHT. A mask
     * test such as (mode & GENERATE_SCORE) != 0 is true for both 1 and 3, while code that compares
     * with == must handle 3 separately.
     */
    public static final long GENERATE_SCORE = 1L;
    public static final long GENERATE_INSIGHT = 2L;
    public static final long GENERATE_SCORE_AND_INSIGHT = 3L;
    public static final String REFRESH_SCORE = "REFRESH_SCORE";
    public static final String REFRESH_INSIGHT = "REFRESH_INSIGHT";
    public static final String SCORE_GENERATED_TIME = "SCORE_LAST_GENERATED_TIME";
    public static final String INSIGHT_GENERATED_TIME = "INSIGHT_LAST_GENERATED_TIME";
    public static final String INVOKE_SCHEDULER = "invokeScheduler";
    public static final String REGENERATE_CUSTOMER_META_DATA = "updateAndGenerateCustomerMetaData";
    public static final String SEND_AGENT_BULK_NS_REQUEST = "sendAgentBulkNSRequest";
    public static final String RUN_INCIDENT_GENERATION_SCHEDULER_ONCE = "runIncidentGenerationSchedulerOnce";
    /**
     * ALL_PLATFORM is 0 and the three named platforms are 1 to 3. An int outside 0 to 3 matches
     * none of these constants.
     */
    public static final int ALL_PLATFORM = 0;
    public static final int WINDOWS_PLATFORM = 1;
    public static final int MAC_PLATFORM = 2;
    public static final int LINUX_PLATFORM = 3;
    public static final String DC_TOTAL_DEVICES_COUNT = "totalDevicesCount";
    public static final String EI_MANAGED_DEVICES_COUNT = "eiManagedDevicesCount";
    //AGENT INSTALLS
    public static final int EA_ADDON_AGENT_INSTALL = 1301;
    public static final String AGENT_REQUEST_COMMAND = "agentrequestcommand";
    public static final String REQUEST_COMMAND = "request_command";
    public static final String EA_REQUEST_PARAMS = "earequestparams";
    /**
     * A fixed literal in canonical UUID text form, which java.util.UUID.fromString accepts.
     * Because it is compiled in, it is identical on every installation.
     */
    public static final String APPLICATION_AGENT_UUID_VALUE = "50a5c86a-eafc-11ed-a05b-0242ac120003";
    public static final String APPLICATION_AGENT_UUID = "application_agent_uuid";
    /**
     * Three zero components in dotted form. A numeric, component-by-component comparison places it
     * below any version with a positive component, such as 1.0.0.
     */
    public static final String EMPTY_AGENT_VERSION = "0.0.0";
    public static final String MANAGEMENT_SCOPE_MODIFIED = "managementScopeModified";
    public static final String ADDON_TASK_TRIGGERED = "addonTaskTriggered";
    
    //DS COMPONENT ALIAS
    public static final String UPDATE_EA_DS_MASTER_REPOSITORY = "updateEADSMasterRepository";
    /**
     * DS component keys are snake_case with a component_ prefix. ADDON_STATUS sits among them but
     * has no such prefix.
     */
    public static final String DS_COMPONENT_TIMEOUT = "component_timeout";
    public static final String DS_COMPONENT_DB_SIZE = "component_db_size";
    public static final String DS_COMPONENT_URL = "component_url";
    public static final String DS_COMPONENT_CDN_URL = "component_cdn_url";
    public static final String DS_COMPONENT_VERSION = "component_version";
    public static final String DS_COMPONENT_CHECKSUM = "component_checksum";
    public static final String DS_COMPONENT_EXE = "component_exe";
    public static final String ADDON_STATUS = "addon_status";
    public static final String DS_COMPONENT_META = "component_meta";
    public static final String DS_COMPONENT_CONF = "component_conf";
    public static final String ECDSEAWORKER_EXE = "ECDSEAWorker.exe";
    // DS PUBLISH PATH
    public static final String DS_COMPONENT_PATH = "\\agent\\32bit\\ECDSEISetup.zip";
    // SENSOR AND WORKFLOW EXTENSIONS
    public static final String SENSORS_DMAPP_NAME = "SENSOR";
    /**
     * Built like the workflow role names: a fixed prefix followed by _Admin, _Write or _Read.
     */
    public static final String SENSORS_ADMIN = "Sensor_Admin";
    public static final String SENSORS_WRITE = "Sensor_Write";
    public static final String SENSORS_READ = "Sensor_Read";
    public static final String WORKFLOW_EXTENSION_API_CLASS = "WORKFLOW_EXTENSION_API_CLASS";
    public static final String SENSOR_EXTENSION_API_CLASS = "SENSOR_EXTENSION_API_CLASS";
    public static final String EXTENSION_STATUS = "extensionStatus";

    /**
     * A static nested holder of resource-bundle keys for troubleshooting text. Its fields are
     * compile-time constants, so referencing them initializes neither this class nor the outer
     * one, and the outer server-home lookup does not run.
     */
    public static class I18NConstants {
        /**
         * All four keys share the ei.troubleshooting.default. prefix. The first three end in
         * -pattern, while the last names the inconclusive case without that suffix.
         */
        public static final String TROUBLESHOOT_CRASH_PATTERN = "ei.troubleshooting.default.crash-pattern";
        public static final String TROUBLESHOOT_EVENT_PATTERN = "ei.troubleshooting.default.event-pattern";
        public static final String TROUBLESHOOT_AFFECTED_DEVICES_PATTERN = "ei.troubleshooting.default.affected-devices-pattern";
        public static final String TROUBLESHOOT_INCONCLUSIVE_PATTERN = "ei.troubleshooting.default.inconclusive";
    }
}
