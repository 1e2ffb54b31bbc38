/*
 * Holds the module tag, field keys and operation names used when writing one-line log entries for
 * intelligence actions.
 */
package com.me.intelligence.core.constants;

public class EIOneLineLoggerConstants {
  /**
   * The module tag is the full text "Endpoint_Intelligence", not "EI", so searches on log output
   * must use the value.
   */
  public static final String EI = "Endpoint_Intelligence";
  public static final String REMARKS = "REMARKS";
  public static final String DATA = "DATA";
  public static final String CUSTOMER_ID = "CUSTOMER_ID";
  public static final String USER_ID = "USER_ID";
  public static final String RESOURCE_ID = "RESOURCE_ID";
  public static final String RESOURCE_IDS = "RESOURCE_IDS";
  public static final String STATUS = "STATUS";
  /**
   * The upper-case values from here down name the logged operations, while the entries above them
   * name the fields.
   */
  public static final String SET_BASELINE_SCORE = "SET_BASELINE_SCORE";
  public static final String MODIFY_RULES = "MODIFY_RULES";
  public static final String EXTENSION_INSTALL = "EXTENSION_INSTALL";

  public static final String UPDATE_INTELLIGENCE_MODULE_STATUS = "UPDATE_INTELLIGENCE_MODULE_STATUS";

}
