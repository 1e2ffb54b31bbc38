/*
 * Stand-in for the host's record Filter: a field of a record equal to a value (numbers compared
 * by value), as CorrelationGroup.filterRecords applies it.
 */
package com.zoho.mickey.ds;

import java.util.Map;
import java.util.Objects;

public class Filter {
    private final String field;
    private final Object value;

    Filter(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public boolean matches(Map<String, ?> record) {
        Object actual = record.get(field);
        if (actual instanceof Number && value instanceof Number) {
            return ((Number) actual).doubleValue() == ((Number) value).doubleValue();
        }
        return Objects.equals(actual, value);
    }
}
