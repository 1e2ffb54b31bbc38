/*
 * Stand-in for the host's SQLGroupingResult: the correlation groups of one correlateData run,
 * one per correlated value (view parameter) of the group.
 */
package com.me.analytics.core.correlation;

import java.util.List;

public class SQLGroupingResult {
    private final List<CorrelationGroup> groups;

    SQLGroupingResult(List<CorrelationGroup> groups) {
        this.groups = groups;
    }

    public List<CorrelationGroup> fetchCorrelationGroups() {
        return groups;
    }
}
