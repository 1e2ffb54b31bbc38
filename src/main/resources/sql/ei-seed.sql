-- Seed rows for the plug-in's tables that the code reads and never writes. Runs after
-- ei-tables.sql. Template names, param keys and indexes match
-- conf/EndpointIntelligence/default/*.json; the text columns hold keys of ApplicationResources.

-- ---------------------------------------------------------------- emitter policies (INTERVAL in seconds)
INSERT INTO EmitterPolicy (EMITTER_POLICY_ID, POLICY_NAME, "INTERVAL") VALUES (1, 'frequent', 900);
INSERT INTO EmitterPolicy (EMITTER_POLICY_ID, POLICY_NAME, "INTERVAL") VALUES (2, 'daily', 86400);

-- ---------------------------------------------------------------- indicators (names as ruleIndicatorsMapping.json)
INSERT INTO RuleIndicator (RULE_INDICATOR_ID, INDICATOR_NAME, INDICATOR_DISPLAY_NAME) VALUES (1, 'endpoint-performance', 'ei.rules.type.endpoint-performance');
INSERT INTO RuleIndicator (RULE_INDICATOR_ID, INDICATOR_NAME, INDICATOR_DISPLAY_NAME) VALUES (2, 'application-reliability', 'ei.rules.type.application-reliability');
INSERT INTO RuleIndicator (RULE_INDICATOR_ID, INDICATOR_NAME, INDICATOR_DISPLAY_NAME) VALUES (3, 'endpoint-reliability', 'ei.rules.type.endpoint-reliability');

-- ---------------------------------------------------------------- rule templates (all version 1)
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (1, 'app-crash', 1, 2, 1);
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (2, 'free-disk-space', 1, 1, 2);
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (3, 'cpu-usage', 1, 1, 1);
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (4, 'memory-usage', 1, 1, 1);
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (5, 'battery-health', 1, 3, 2);
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (6, 'warranty', 1, 3, 2);
INSERT INTO RuleTemplate (RULE_TEMPLATE_ID, TEMPLATE_NAME, VERSION, RULE_INDICATOR_ID, EMITTER_POLICY_ID) VALUES (7, 'device-age', 1, 3, 2);

-- RULE_TEMPLATE_TYPE: 1 event based, 0 value based (EIConstants.EVENT_BASED / VALUE_BASED)
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (1, 1, 'ei.rules.default.app-crash.pattern.none');
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (2, 0, 'ei.rules.default.free-disk-space.pattern');
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (3, 1, 'ei.rules.default.cpu-usage.pattern');
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (4, 1, 'ei.rules.default.memory-usage.pattern');
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (5, 0, 'ei.rules.default.battery-health.pattern');
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (6, 0, 'ei.rules.default.warranty.pattern');
INSERT INTO RuleTemplateMeta (RULE_TEMPLATE_ID, RULE_TEMPLATE_TYPE, RULE_DISPLAY_PATTERN) VALUES (7, 0, 'ei.rules.default.device-age.pattern');

-- ---------------------------------------------------------------- rule parameters
-- PARAM_INDEX is the key of "rule-params" in default-rules.json and the {n} of the rule pattern;
-- ids rise with PARAM_INDEX within a template (rows are paired by position).
-- RULE_UNIT_CATEGORY is a Measurement name.
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (1, 2, 'disk_space_threshold', 0, 'storage');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (2, 2, 'is_os_drive', 1, 'raw');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (3, 3, 'cpu_usage_percent', 0, 'percent');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (4, 3, 'cpu_usage_duration', 1, 'time_duration');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (5, 4, 'memory_usage_percent', 0, 'percent');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (6, 4, 'memory_usage_duration', 1, 'time_duration');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (7, 5, 'battery_health_threshold', 0, 'percent');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (8, 6, 'days_to_expire', 0, 'date_duration');
INSERT INTO RuleParamTemplate (RULE_PARAM_TEMPLATE_ID, RULE_TEMPLATE_ID, RULE_PARAM_KEY, PARAM_INDEX, RULE_UNIT_CATEGORY) VALUES (9, 7, 'device_age', 0, 'date_duration');

-- ---------------------------------------------------------------- device cards (one view per template)
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (1, 1, 'ei.device.display_name.app_crash', 'EIAppCrashView');
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (2, 2, 'ei.device.display_name.disk_usage', NULL);
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (3, 3, 'ei.device.display_name.cpu_usage', 'EICPUUsageView');
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (4, 4, 'ei.device.display_name.memory_usage', 'EIMemoryUsageView');
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (5, 5, 'ei.device.display_name.battery_health', NULL);
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (6, 6, 'ei.device.display_name.warranty', NULL);
INSERT INTO RuleTemplateDeviceView (RULE_DEVICE_VIEW_ID, RULE_TEMPLATE_ID, DISPLAY_NAME, VIEW_NAME) VALUES (7, 7, 'ei.device.display_name.device_age', NULL);

-- RULE_HEALTH 1 good, 2 bad; the handlers fill the named {fields} of these patterns
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (1, 1, 'ei.device.default.app-crash.good.primary', NULL);
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (1, 2, 'ei.device.default.app-crash.bad.primary', 'ei.device.default.app-crash.bad.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (2, 1, 'ei.device.default.free-disk-space.good.primary', 'ei.device.default.free-disk-space.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (2, 2, 'ei.device.default.free-disk-space.bad.primary', 'ei.device.default.free-disk-space.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (3, 1, 'ei.device.default.cpu-usage.good.primary', NULL);
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (3, 2, 'ei.device.default.cpu-usage.bad.primary', 'ei.device.default.cpu-usage.bad.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (4, 1, 'ei.device.default.memory-usage.good.primary', NULL);
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (4, 2, 'ei.device.default.memory-usage.bad.primary', 'ei.device.default.memory-usage.bad.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (5, 1, 'ei.device.default.battery-health.good.primary', 'ei.device.default.battery-health.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (5, 2, 'ei.device.default.battery-health.bad.primary', 'ei.device.default.battery-health.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (6, 1, 'ei.device.default.warranty.good.primary', 'ei.device.default.warranty.good.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (6, 2, 'ei.device.default.warranty.bad.primary', 'ei.device.default.warranty.bad.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (7, 1, 'ei.device.default.device-age.good.primary', 'ei.device.default.device-age.secondary');
INSERT INTO RuleHealthMeta (RULE_DEVICE_VIEW_ID, RULE_HEALTH, PRIMARY_TEXT_DISPLAY_PATTERN, SECONDARY_TEXT_DISPLAY_PATTERN) VALUES (7, 2, 'ei.device.default.device-age.bad.primary', 'ei.device.default.device-age.secondary');

-- ---------------------------------------------------------------- extension schema versions the server accepts
INSERT INTO EAExtensionsSchemaVersion (MODULE, SCHEMA_VERSION) VALUES ('WORKFLOW', '1');
INSERT INTO EAExtensionsSchemaVersion (MODULE, SCHEMA_VERSION) VALUES ('SENSOR', '1');

-- ---------------------------------------------------------------- host messages (the host's HostMessage table; group shown or hidden per customer)
INSERT INTO HostMessage (MSG_NAME, MSG_GROUP_NAME, MSG_TITLE, MSG_CONTENT) VALUES ('EI_SOM_NOT_DEFINED_WRITE', 'EI_SOM_NOT_DEFINED', 'ei.common.msg.som_not_defined.title', 'ei.common.msg.som_not_defined.content');
