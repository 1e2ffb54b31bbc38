/*
 * Part of the persistence stand-in (no host class of this name): the JTA view of the calling
 * thread's JDBC transaction (RelationalAPI keeps its connection). Status is 0 (active) while one
 * is open, 6 (none) otherwise; rollback without a transaction does nothing.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Every method reads or changes only the thread's RelationalAPI transaction; unlike JTA,
 * setRollbackOnly, getTransaction, suspend and resume throw UnsupportedOperationException and
 * setTransactionTimeout is ignored.
 */
public final class ThreadTransactionManager implements TransactionManager, UserTransaction {
    @Override
    public void begin() throws NotSupportedException, SystemException {
        if (RelationalAPI.getInstance().isTransactionActive()) {
            throw new NotSupportedException("A transaction is already active on this thread");
        }
        try {
            RelationalAPI.getInstance().beginTransaction();
        } catch (java.sql.SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public void commit() throws SystemException {
        end(true);
    }

    @Override
    public void rollback() throws SystemException {
        // JTA has rollback throw IllegalStateException when no transaction is active; this stub
        // just returns.
        if (RelationalAPI.getInstance().isTransactionActive()) {
            end(false);
        }
    }

    private static void end(boolean commit) throws SystemException {
        if (!RelationalAPI.getInstance().isTransactionActive()) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        try {
            RelationalAPI.getInstance().endTransaction(commit);
        } catch (java.sql.SQLException e) {
            throw (SystemException) new SystemException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public int getStatus() {
        return RelationalAPI.getInstance().isTransactionActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION;
    }

    @Override
    public void setRollbackOnly() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTransactionTimeout(int seconds) {
    }

    @Override
    public Transaction getTransaction() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Transaction suspend() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resume(Transaction transaction) {
        throw new UnsupportedOperationException();
    }
}
