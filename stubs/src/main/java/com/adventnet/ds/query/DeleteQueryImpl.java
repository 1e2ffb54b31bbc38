/*
 * Stand-in for the host's DeleteQueryImpl; without criteria it deletes every row of the table.
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
    final String tableName;
    Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
