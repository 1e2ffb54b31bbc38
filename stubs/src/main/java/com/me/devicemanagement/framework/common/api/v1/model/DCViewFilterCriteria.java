/*
 * Stand-in for the host's DCViewFilterCriteria: one view filter applied to a table view
 * (a CRColumns column id, a comparator such as "equal" or "between", and the searched values).
 */
package com.me.devicemanagement.framework.common.api.v1.model;

import java.util.List;

public class DCViewFilterCriteria {
    private final Long columnID;
    private final String comparator;
    private final String customComparator;
    private final List<String> searchValue;

    public DCViewFilterCriteria(Long columnID, String comparator, String customComparator, List<String> searchValue) {
        this.columnID = columnID;
        this.comparator = comparator;
        this.customComparator = customComparator;
        this.searchValue = searchValue;
    }

    public Long getColumnID() {
        return columnID;
    }

    public String getComparator() {
        return comparator;
    }

    public String getCustomComparator() {
        return customComparator;
    }

    public List<String> getSearchValue() {
        return searchValue;
    }
}
