/*
 * Stand-in for the host's DeleteQuery: DELETE FROM a table, with optional criteria.
 */
package com.adventnet.ds.query;

public interface DeleteQuery extends java.io.Serializable {
    void setCriteria(Criteria criteria);
}
