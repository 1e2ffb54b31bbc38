/*
 * Stand-in for the host's Filters: makes record filters.
 */
package com.zoho.mickey.ds;

public final class Filters {

    private Filters() {
    }

    public static Filter equal(String field, Object value) {
        return new Filter(field, value);
    }
}
