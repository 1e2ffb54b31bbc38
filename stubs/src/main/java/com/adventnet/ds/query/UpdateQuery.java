/*
 * Stand-in for the host's UpdateQuery: UPDATE a table SET columns to values, with optional criteria.
 */
package com.adventnet.ds.query;

public interface UpdateQuery extends java.io.Serializable {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}
