/*
 * Stand-in for the host's Operation: the arithmetic operators of Column.createOperation.
 */
package com.adventnet.ds.query;

public class Operation {
    public enum operationType {
        SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        final String sql;

        operationType(String sql) {
            this.sql = sql;
        }
    }

    private Operation() {
    }
}
