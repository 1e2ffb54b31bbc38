/*
 * Stand-in for the host's DataAccess: static persistence calls, and the transaction of the
 * calling thread (a JDBC transaction on one connection, which every persistence call of that
 * thread uses until commit or rollback).
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;

import javax.transaction.TransactionManager;

public final class DataAccess {
    private static final Persistence PERSISTENCE = new Persistence();
    private static final ThreadTransactionManager TRANSACTIONS = new ThreadTransactionManager();

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        return PERSISTENCE.get(query);
    }

    public static DataObject get(String table, Criteria criteria) throws DataAccessException {
        return PERSISTENCE.get(table, criteria);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.add(dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        return PERSISTENCE.update(dataObject);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return PERSISTENCE.delete(query);
    }

    public static TransactionManager getTransactionManager() {
        return TRANSACTIONS;
    }
}
