/*
 * Stand-in for the host's lite-filter model: a named group of values, written as JSON.
 */
package com.me.ems.framework.common.api.v1.model;

import java.util.List;

public class LiteFilterGroup {
    private final String name;
    private String displayName;
    private List<LiteFilterValue> values;

    public LiteFilterGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<LiteFilterValue> getValues() {
        return values;
    }

    public void setValues(List<LiteFilterValue> values) {
        this.values = values;
    }
}
