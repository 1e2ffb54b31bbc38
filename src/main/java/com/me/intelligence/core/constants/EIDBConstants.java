/*
 * Names the InvComputer table and the column names that are read from it, so queries refer to them
 * in a single place.
 */
package com.me.intelligence.core.constants;

public class EIDBConstants {
  public static final String INVCOMPUTER_TABLE = "InvComputer";
  public static final String INVCOMPUTER_MODEL = "MODEL";
  public static final String INVCOMPUTER_COMPUTER_ID = "COMPUTER_ID";
  public static final String INVCOMPUTER_COMPUTER_TYPE = "COMPUTER_TYPE";
  public static final String INVCOMPUTER_TOTAL_RAM_MEMORY_IN_GB = "TOTAL_RAM_MEMORY_GB";
}
