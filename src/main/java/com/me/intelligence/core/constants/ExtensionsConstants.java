/*
 * Holds the extension type names, output file paths, status labels, JSON field keys and role names
 * shared by the extension code.
 */
package com.me.intelligence.core.constants;

import java.io.File;

public class ExtensionsConstants {
  /**
   * Extension type strings do not share one style: "WORKFLOW" and "SENSOR" are upper case,
   * "RemoteAction" is mixed case, and EXTENSION_REMOTE_ACTION below is "REMOTE_ACTION".
   * Comparisons must use whichever string the source data carries.
   */
  public static final String WORKFLOW = "WORKFLOW";
  public static final String SENSOR = "SENSOR";
  public static final String REMOTE_ACTION = "RemoteAction";
  /**
   * The path is built at class load from File.separator, with both a leading and a trailing
   * separator, which gives "/ei-extension/meta/" on Unix. The constants after it depend on it, and
   * Java rejects a forward reference in a static initializer, so it has to stay declared first.
   */
  public static final String OUT_FILE_PATH = File.separator + "ei-extension" + File.separator
      + "meta" + File.separator;
  /**
   * This becomes "/ei-extension/meta/extension.zip" on Unix.
   */
  public static final String OUT_FILE_ZIP = OUT_FILE_PATH + "extension.zip";
  /**
   * This becomes "/ei-extension/meta/ei-crs/". OUT_FILE_NAME_JSON then adds "extension.json" to
   * give "/ei-extension/meta/ei-crs/extension.json".
   */
  public static final String OUT_META_FILE_DIR = OUT_FILE_PATH + "ei-crs" + File.separator;
  public static final String OUT_FILE_NAME_JSON = OUT_META_FILE_DIR + "extension.json";
  public static final String EXTENSION_EDITED_ERROR_CODE = "EAEX001";
  public static final String EXTENSION_NOT_FOUND = "EAEX003";
  /**
   * These four values are display status labels, not keys, so changing their text changes what the
   * status comparisons match.
   */
  public static final String ALREADY_ADDED = "Added";
  public static final String YET_TO_ADD = "Yet to Add";
  public static final String EXTENSION_WITH_UPDATE = "Update Available";
  public static final String RECENTLY_PUBLISHED = "Recently published";
  public static final String STATUS = "status";
  public static final String NEWLY_RELESED = "newlyReleased";
  public static final String VERSION = "version";
  public static final String RELEASE_NOTE = "releaseNote";
  public static final String RELEASE_DATA = "releaseData";
  /**
   * These two values are capitalised, unlike the camelCase keys around them. RELEASE_DATE holds
   * "ReleaseData", which differs from RELEASE_DATA's "releaseData" only in the case of the first
   * letter, so the two stay separate keys under case-sensitive lookup.
   */
  public static final String EXTENSION_NAME = "ExtensionName";
  public static final String RELEASE_DATE = "ReleaseData";
  public static final String EXTENSION_ID = "extensionId";
  public static final String NAME = "name";
  public static final String DISPLAYNAME = "displayName";
  /**
   * "sortColumn" and SORTED_COLUMN's "sortedColumn" are different keys. Callers must use the one
   * their payload carries.
   */
  public static final String SORTCOLUMN = "sortColumn";
  public static final String SEARCH_EXTENSION = "searchExtension";
  public static final String USE_CASE_FILTER = "useCaseFilter";
  public static final String EXTENSION_TYPE = "extensionType";
  public static final String EXTENSION_EDITED = "edited";
  public static final String MODULE_NAME = "moduleName";
  public static final String DEPENDENCY_DETAILS = "dependencyDetails";
  public static final String EXTENSION_REMOTE_ACTION = "REMOTE_ACTION";
  public static final String WORK_FLOW_STAGES = "stages";
  public static final String WORK_FLOW_TYPE = "type";
  public static final String WORK_FLOW_INPUTPARAMETERS = "inputParameters";
  public static final String WORK_FLOW_MODULE_ACTIONS_ID = "moduleActionID";
  public static final String MODULE = "module";
  public static final String DISPLAY_VERSION = "displayVersion";
  public static final String SERVER_VERSION = "serverVersion";
  public static final String PROBLEM_STATEMENT = "problemStatement";
  public static final String SOLUTION = "solution";
  public static final String KEY_FEATURE = "keyFeature";
  public static final String IMAGE_PATH = "imagePath";
  public static final String IMAGE_NAME = "imageName";
  public static final String RELEASE_NOTE_HISTORY = "releaseNoteHistory";
  public static final String USE_CASE = "useCase";
  public static final String ERROR_CODE = "errorCode";
  public static final String ERROR_MSG = "errorMsg";
  public static final String TOTAL_COUNT = "totalCount";
  public static final String PAGE = "page";
  public static final String DESCRIPTION = "description";
  public static final String STABLE_VERSION = "stableVersion";
  public static final String PLATFORM = "platform";
  public static final String DEPENDENCIES_EXTENSION = "dependenciesExtensions";
  public static final String EXTENSION_FILTER = "extensionFilter";
  public static final String EXTENSION = "extension";
  public static final String SORTED_COLUMN = "sortedColumn";
  public static final String EXTESNION_FILTER_KEY = "extensionFilterKey";
  public static final String NO_DATA_FOUND = "NoDataFound";
  public static final String EDITED_EXTENSION = "edited extension";
  /**
   * The role strings come as Admin, Write and Read triples for sensors and workflows, and each
   * must match the role name exactly.
   */
  public static final String SENSORS_ADMIN = "Sensor_Admin";
  public static final String SENSORS_WRITE = "Sensor_Write";
  public static final String SENSORS_READ = "Sensor_Read";
  public static final String UEMSWORKFLOW_ADMIN = "UEMSWorkflow_Admin";
  public static final String UEMSWORKFLOW_WRITE = "UEMSWorkflow_Write";
  public static final String UEMSWORKFLOW_READ = "UEMSWorkflow_Read";
  
}
