/*
 * Stand-in for the host's lite-filter model: a filter with either groups of values or values of its
 * own, written as JSON by LiteFilterController (absent parts left out).
 */
package com.me.ems.framework.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class LiteFilter {
    private final String name;
    private String key;
    private String displayName;
    private List<LiteFilterValue> values;
    private List<LiteFilterGroup> filterGroups;

    public LiteFilter(String name) {
        this.name = name;
    }

    public LiteFilter(String name, String key, String displayName, List<LiteFilterValue> values) {
        this(name);
        this.key = key;
        this.displayName = displayName;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<LiteFilterValue> getValues() {
        return values;
    }

    public List<LiteFilterGroup> getFilterGroups() {
        return filterGroups;
    }

    public void setFilterGroups(List<LiteFilterGroup> filterGroups) {
        this.filterGroups = filterGroups;
    }
}
