/*
 * Holds the folder names, JSON key names and metadata file names used to find and parse the
 * intelligence metadata files on disk.
 */
package com.me.intelligence.core.constants;

import java.io.File;

public class EIMetaDataConstants {
  public static final String EI_FOLDER = "intelligence";
  public static final String DS_FOLDER = "ds";
  public static final String RULESETS = "rulesets";
  public static final String RULES = "rules";
  public static final String RULE_TEMPLATES_CONF_FOLDER = "rule-templates";
  /**
   * The lower-case snake_case values from here to RULE_PARAMS are field names, so they must match
   * the stored JSON exactly.
   */
  public static final String FILE_PATH = "file_path";
  public static final String MODIFIED_TIME = "modified_time";
  public static final String RULESET_ID = "ruleset_id";
  public static final String RULESET_NAME = "ruleset_name";
  public static final String FILTER_TYPE = "filter_type";
  public static final String CUSTOM_GROUP_ID = "cg_id";
  public static final String RULESET_PATH = "ruleset_path";
  public static final String POLICY_NAME = "policy_name";
  public static final String INTERVAL = "interval";
  public static final String TEMPLATE_NAME = "template_name";
  public static final String RULE_TEMPLATE_TYPE = "rule_template_type";
  public static final String COLLECTION_CONFIG = "collection_config";
  public static final String RULE_ID = "rule_id";
  public static final String RULE_NAME = "rule_name";
  public static final String RULE_TEMPLATE_ID = "rule_template_id";
  public static final String EMITTER_POLICY_ID = "emitter_policy_id";
  public static final String RULE_PARAMS = "rule_params";
  /**
   * This integer is the only non-string constant here. It is a filter_type value to compare
   * against, not a key.
   */
  public static final int ALL_COMPUTERS_GROUP_FILTER_TYPE = 10;
  /**
   * File.separator is not a compile-time constant, so this path is built when the class loads. On
   * Unix it is "intelligence/v1/", and on Windows the backslash appears instead. The trailing
   * separator lets a file name be appended directly, giving for example
   * "intelligence/v1/ei-meta-data.json".
   */
  public static final String EI_V1_META_DATA_PATH = EI_FOLDER + File.separator + "v1"
      + File.separator;
  /**
   * From here the constants mostly come in pairs, a key followed by its file name, for example
   * "rulesets_meta" with "rulesets-meta.json".
   */
  public static final String EI_META_DATA_FILE_KEY = "ei_meta_data";
  public static final String EI_META_DATA_FILE_NAME = "ei-meta-data.json";
  public static final String RULESETS_META_FILE_KEY = "rulesets_meta";
  public static final String RULESETS_META_FILE = "rulesets-meta.json";
  public static final String AGENT_CONFIG_META_FILE_KEY = "agent_config";
  public static final String AGENT_CONFIG_FILE = "agent-config.json";
  public static final String EMITTER_POLICIES_META_FILE_KEY = "emitter_policies";
  public static final String EMITTER_POLICIES_FILE = "emitter-policies.json";
  public static final String RULETEMPLATES_META_FILE_KEY = "rule_templates";
  public static final String RULETEMPLATESMETA_FILE = "rule-templates.json";
  /**
   * This file name has no matching key constant, unlike its neighbours.
   */
  public static final String EADSCOMPONENTMETA_FILE = "eads-component-meta.json";
  /**
   * This key uses a capitalised, hyphenated form, "EI-Addon-Resources", unlike the snake_case keys
   * above, so lookups must use it exactly as written.
   */
  public static final String EI_ADDON_RESOURCES_META_DATA_KEY = "EI-Addon-Resources";
  public static final String ADDON_RESOURCES_FILE = "ei-addon-resources.json";
}
