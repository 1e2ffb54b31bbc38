/*
 * Part of the persistence stand-in (no host class of this name): the value a new Row holds in
 * its generated-id column until the row is added. Other rows may copy it; adding the row
 * resolves it to the id the database generated, and the rows holding it get the id.
 */
package com.adventnet.persistence;

public final class PendingId implements java.io.Serializable {
    final String table;
    final String column;
    Object value;

    PendingId(String table, String column) {
        this.table = table;
        this.column = column;
    }

    @Override
    public String toString() {
        return value != null ? String.valueOf(value) : "<new " + table + "." + column + ">";
    }
}
