/*
 * Stand-in for the host's WritableDataObject: a DataObject to fill with new rows.
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
