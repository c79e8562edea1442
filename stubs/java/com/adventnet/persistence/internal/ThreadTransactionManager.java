/*
 * Stand-in for the vendor framework's JTA transaction manager: one JDBC connection bound to the
 * calling thread between begin() and commit()/rollback(). RelationalAPI connections and
 * Persistence calls made on that thread in between use it.
 */
package com.adventnet.persistence.internal;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public class ThreadTransactionManager implements TransactionManager
{
    private static final ThreadTransactionManager INSTANCE = new ThreadTransactionManager();
    private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<Tx>();

    public static ThreadTransactionManager getInstance() { return INSTANCE; }

    /** The thread's transaction connection (closing it is a no-op), or null outside a transaction. */
    public static Connection currentConnection()
    {
        Tx tx = CURRENT.get();
        return tx == null ? null : tx.shared;
    }

    public void begin() throws NotSupportedException, SystemException
    {
        if (CURRENT.get() != null) {
            throw new NotSupportedException("A transaction is already active on this thread");
        }
        try {
            Connection conn = RelationalAPI.getInstance().newConnection();
            conn.setAutoCommit(false);
            CURRENT.set(new Tx(conn));
        } catch (SQLException e) {
            SystemException se = new SystemException("Cannot open a connection: " + e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException
    {
        Tx tx = end();
        try {
            if (tx.status == Status.STATUS_MARKED_ROLLBACK) {
                tx.conn.rollback();
                throw new RollbackException("The transaction was marked for rollback");
            }
            tx.conn.commit();
        } catch (SQLException e) {
            SystemException se = new SystemException("Commit failed: " + e.getMessage());
            se.initCause(e);
            throw se;
        } finally {
            tx.close();
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException
    {
        Tx tx = end();
        try {
            tx.conn.rollback();
        } catch (SQLException e) {
            SystemException se = new SystemException("Rollback failed: " + e.getMessage());
            se.initCause(e);
            throw se;
        } finally {
            tx.close();
        }
    }

    private Tx end()
    {
        Tx tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        CURRENT.remove();
        return tx;
    }

    public int getStatus()
    {
        Tx tx = CURRENT.get();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.status;
    }

    public Transaction getTransaction()
    {
        return CURRENT.get();
    }

    public void setRollbackOnly() throws IllegalStateException
    {
        Tx tx = CURRENT.get();
        if (tx == null) {
            throw new IllegalStateException("No transaction is active on this thread");
        }
        tx.status = Status.STATUS_MARKED_ROLLBACK;
    }

    /**
     * The timeout is ignored in this stub, so a transaction never times out, unlike a JTA
     * transaction manager, which rolls back a transaction that outlives the timeout set here.
     */
    public void setTransactionTimeout(int seconds) { }

    public Transaction suspend()
    {
        Tx tx = CURRENT.get();
        CURRENT.remove();
        return tx;
    }

    public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException
    {
        if (CURRENT.get() != null) {
            throw new IllegalStateException("A transaction is already active on this thread");
        }
        if (tobj != null && !(tobj instanceof Tx)) {
            throw new InvalidTransactionException("Not a transaction of this manager");
        }
        if (tobj != null) {
            CURRENT.set((Tx) tobj);
        }
    }

    private static final class Tx implements Transaction
    {
        final Connection conn;
        final Connection shared;
        int status = Status.STATUS_ACTIVE;

        Tx(final Connection conn)
        {
            this.conn = conn;
            InvocationHandler h = (proxy, method, args) -> {
                String name = method.getName();
                if (name.equals("close") || name.equals("commit") || name.equals("rollback")
                        || name.equals("setAutoCommit")) {
                    return null;
                }
                try {
                    return method.invoke(conn, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause();
                }
            };
            shared = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class<?>[] {Connection.class}, h);
        }

        void close()
        {
            try {
                conn.close();
            } catch (SQLException ignored) {
                // the connection is discarded either way
            }
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
        {
            INSTANCE.commit();
        }

        public void rollback() throws SystemException { INSTANCE.rollback(); }
        public void setRollbackOnly() { status = Status.STATUS_MARKED_ROLLBACK; }
        public int getStatus() { return status; }
        /**
         * Enlisting and delisting do nothing in this stub and return false, so a resource never
         * takes part in commit or rollback, unlike JTA, where an enlisted resource completes with
         * the transaction.
         */
        public boolean enlistResource(XAResource xaRes) { return false; }
        public boolean delistResource(XAResource xaRes, int flag) { return false; }
        /**
         * The synchronization is dropped in this stub, so its beforeCompletion and afterCompletion
         * are never called, unlike JTA, which calls them around commit and rollback.
         */
        public void registerSynchronization(Synchronization sync) { }
    }
}
