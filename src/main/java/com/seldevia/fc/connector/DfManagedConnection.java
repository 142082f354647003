/*
 * Wraps one physical IDfConnection as a managed connection that gives out lightweight Connection
 * handles, and acts as its own local transaction and XA resource. getConnection builds a handle
 * only when the caller's request info equals the info this instance was created with. Each handle
 * forwards calls to the associated connection when one is set, and otherwise to the physical one.
 * A counter raised by cleanup lets older handles see that they are stale, and handle close and
 * transaction calls are reported to registered ConnectionEventListeners. The local and XA paths
 * share one m_isInTransaction flag.
 */
package com.seldevia.fc.connector;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.EISSystemException;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

class DfManagedConnection implements ManagedConnection, LocalTransaction, XAResource
{
    /**
     * True from a successful begin or start until the next commit or rollback of either kind; both
     * the LocalTransaction and XAResource methods read and clear it.
     */
    private boolean m_isInTransaction;
    /**
     * Xid passed to the start that opened the current branch; XA commit, rollback and end compare
     * against it. It is never reset, so after completion it still holds the last branch's Xid.
     */
    private Xid m_currentXid;
    /**
     * Once set by associateConnection, handles route API and transaction calls here instead of to
     * m_connection; cleanup sets it back to null.
     */
    private IDfConnection m_associatedConnection;
    /**
     * Physical connection owned by this instance; destroy closes it and then drops the reference.
     */
    private IDfConnection m_connection;
    // Incremented on cleanup so that handles issued earlier become invalid
    private int m_validHandleCertificate;
    /**
     * Listeners told about handle close and local transaction events, held as
     * ConnectionEventListener objects in a raw list.
     */
    private List m_knownListeners;
    /**
     * Target for log output; while null, log writes to standard output instead.
     */
    private PrintWriter m_logWriter;
    private DfManagedConnectionFactory m_managedConnectionFactory;
    /**
     * Fixed at construction; getConnection matches every later request against it.
     */
    private DfConnectionRequestInfo m_connectionRequestInfo;

    /**
     * Takes a connection that is already open and starts with no transaction, no association,
     * certificate zero and no listeners.
     */
    DfManagedConnection(DfManagedConnectionFactory managedConnectionFactory, DfConnectionRequestInfo connreqinfo, IDfConnection dfcConn)
    {
        m_isInTransaction = false;

        m_currentXid = null;

        m_associatedConnection = null;

        m_validHandleCertificate = 0;

        // Copy on write because listeners may be added or removed while events are being sent.
        m_knownListeners = new CopyOnWriteArrayList();

        m_logWriter = null;

        m_managedConnectionFactory = managedConnectionFactory;
        m_connectionRequestInfo = connreqinfo;
        m_connection = dfcConn;
    }

    /**
     * Returns null instead of throwing when the subject and request info build a
     * DfConnectionRequestInfo that is not equal to this one's. Every successful call makes a new
     * handle stamped with the current certificate, so several handles can be live at once. Being
     * synchronized like cleanup, the stamp cannot be taken halfway through a cleanup.
     */
    public synchronized Object getConnection(Subject subject, ConnectionRequestInfo crinfo)
    throws ResourceException
    {
        DfConnectionRequestInfo dfcConnectionRequestInfo = m_managedConnectionFactory.buildConnectionRequestInfo(subject, crinfo);

        if (!m_connectionRequestInfo.equals(dfcConnectionRequestInfo))
            return null;

        Connection conhandle = new Connection();

        if (isDebuggingEnabled())
            log("getConnection, connection=" + Integer.toHexString(hashCode()) + ", handle=" + Integer.toHexString(conhandle.hashCode()));

        return conhandle;
    }

    /**
     * Listeners are cleared before the close, so they stay cleared even if close fails; in that
     * case the null assignment is skipped and the SQLException comes out wrapped as an
     * EISSystemException.
     */
    public void destroy()
    throws ResourceException
    {
        m_knownListeners.clear();
        try
        {
            m_connection.close();
            m_connection = null;
        } catch(SQLException sqle)
        {
            throw convertToResourceException(sqle);
        }
    }

    /**
     * Raising the certificate makes every handle created before this call fail validateHandle and
     * close without an event. Example: handles stamped 0 become stale once the counter reads 1,
     * while handles made afterwards are stamped 1. The physical connection and the transaction
     * flag are left as they are.
     */
    public synchronized void cleanup()
    throws ResourceException
    {
        m_associatedConnection = null;
        m_validHandleCertificate++;
    }

    /**
     * The object is cast to IDfConnection and kept until cleanup; from then on every handle of
     * this instance sends its calls to it.
     */
    public void associateConnection(Object handle)
    {
        if (isDebuggingEnabled())
            log("associateConnection, connection=" + Integer.toHexString(hashCode()) + ", association=" + Integer.toHexString(handle.hashCode()));
        m_associatedConnection = (IDfConnection)handle;
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        m_knownListeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        m_knownListeners.remove(listener);
    }

    /**
     * Returns this same object, so XA calls act on the same physical connection and transaction
     * flag as the local transaction methods.
     */
    public XAResource getXAResource()
    throws ResourceException
    {
        return this;
    }

    public LocalTransaction getLocalTransaction()
    {
        return this;
    }

    public ManagedConnectionMetaData getMetaData()
    throws ResourceException
    {
        // A new metadata object is built on each call, and its constructor queries the server
        // every time.
        return new ManagedConnectionMetaDataImpl();
    }

    public void setLogWriter(PrintWriter out)
    {
        m_logWriter = out;
    }

    public PrintWriter getLogWriter()
    {
        return m_logWriter;
    }

    /**
     * onePhase is only logged; both values commit the same way. Without an open transaction, or
     * with a different Xid, it fails with XAER_PROTO before touching the connection.
     */
    public void commit(Xid xid, boolean onePhase)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("commit, connection=" + Integer.toHexString(hashCode()) + ", xid=" + xid.toString() + ", onePhase=" + onePhase);
        // m_isInTransaction is tested first, so m_currentXid is not read when no transaction was
        // ever started.
        if (!m_isInTransaction || !m_currentXid.equals(xid))
            throw new XAException(XAException.XAER_PROTO);
        try
        {
            m_connection.commit();
        } catch(Exception dfex)
        {
            throw convertToXAException(dfex);
        }
        finally
        {
            // Cleared even when the commit throws, so a failed commit leaves no open transaction
            // and a later start or begin can open a new one.
            m_isInTransaction = false;
        }
    }

    /**
     * Only checks that the Xid matches the current branch; it changes no state, so the branch
     * stays open until commit or rollback.
     */
    public void end(Xid xid, int flags)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("end, connection=" + Integer.toHexString(hashCode()) + ", xid=" + xid.toString() + ", flags=" + Integer.toHexString(flags));
        if (!m_currentXid.equals(xid))
            throw new XAException(XAException.XAER_PROTO);
    }

    /**
     * Only logs; no branch state is kept to discard.
     */
    public void forget(Xid xid)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("forget, connection=" + Integer.toHexString(hashCode()) + ", xid=" + xid.toString());
    }

    /**
     * Always reports zero, and setTransactionTimeout always returns false, so no timeout is
     * applied to branches.
     */
    public int getTransactionTimeout()
    throws XAException
    {
        return 0;
    }

    /**
     * This class does not override equals, so this is identity: only this very instance counts as
     * the same resource manager.
     */
    public boolean isSameRM(XAResource rm)
    throws XAException
    {
        return rm.equals(this);
    }

    /**
     * Always throws, and the XAException built from a message carries no specific error code, so a
     * branch can only be completed through commit with the one-phase path.
     */
    public int prepare(Xid xid)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("prepare, connection=" + Integer.toHexString(hashCode()) + ", xid=" + xid.toString());
        throw new XAException("the eContent server doesn't support two-phase commit");
    }

    /**
     * Always returns an empty array, since prepare never succeeds and no prepared branch can
     * exist.
     */
    public Xid[] recover(int flag)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("recover, connection=" + Integer.toHexString(hashCode()) + ", flag=" + Integer.toHexString(flag));
        return new Xid[0];
    }

    /**
     * Same rules as the XA commit: the transaction must be open under the same Xid, and the flag
     * is cleared even when the rollback fails.
     */
    public void rollback(Xid xid)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("rollback, connection=" + Integer.toHexString(hashCode()) + ", xid=" + xid.toString());
        if (!m_isInTransaction || !m_currentXid.equals(xid))
            throw new XAException(XAException.XAER_PROTO);
        try
        {
            m_connection.rollback();
        } catch(Exception dfex)
        {
            throw convertToXAException(dfex);
        }
        finally
        {
            m_isInTransaction = false;
        }
    }

    public boolean setTransactionTimeout(int seconds)
    throws XAException
    {
        return false;
    }

    /**
     * flags are only logged. With no transaction open this begins one and records the Xid; with
     * one open under an equal Xid the call does nothing; with one open under another Xid it fails
     * with XAER_PROTO.
     */
    public void start(Xid xid, int flags)
    throws XAException
    {
        if (isDebuggingEnabled())
            log("start, connection=" + Integer.toHexString(hashCode()) + ", xid=" + xid.toString() + ", flags=" + Integer.toHexString(flags));
        if (!m_isInTransaction)
            try
            {
                m_connection.begin();
                // Set only after begin returns, so a failed begin leaves the Xid and flag
                // unchanged.
                m_currentXid = xid;
                m_isInTransaction = true;
            } catch(Exception dfex)
            {
                throw convertToXAException(dfex);
            }
        else if (!m_currentXid.equals(xid))
            throw new XAException(XAException.XAER_PROTO);
    }

    /**
     * Refuses to nest; the flag is set only after the physical begin succeeds, so a failed begin
     * leaves the connection usable for another try.
     */
    public void begin()
    throws ResourceException
    {
        if (isDebuggingEnabled())
            log("begin, connection=" + Integer.toHexString(hashCode()));
        if (m_isInTransaction)
            throw new EISSystemException("already inside another transaction");
        try
        {
            m_connection.begin();
            m_isInTransaction = true;
        } catch(SQLException sqle)
        {
            throw convertToResourceException(sqle);
        }
    }

    /**
     * Unlike the XA commit there is no Xid check; any open transaction, local or XA, is committed
     * and the flag cleared even on failure.
     */
    public void commit()
    throws ResourceException
    {
        if (isDebuggingEnabled())
            log("commit, connection=" + Integer.toHexString(hashCode()));
        if (!m_isInTransaction)
            throw new EISSystemException("not inside a transaction");
        try
        {
            m_connection.commit();
        } catch(SQLException sqle)
        {
            throw convertToResourceException(sqle);
        }
        finally
        {
            m_isInTransaction = false;
        }
    }

    /**
     * Same flow as the local commit, but rolls the physical connection back.
     */
    public void rollback()
    throws ResourceException
    {
        if (isDebuggingEnabled())
            log("rollback, connection=" + Integer.toHexString(hashCode()));
        if (!m_isInTransaction)
            throw new EISSystemException("not inside a transaction");
        try
        {
            m_connection.rollback();
        } catch(SQLException sqle)
        {
            throw convertToResourceException(sqle);
        }
        finally
        {
            m_isInTransaction = false;
        }
    }

    /**
     * Package-level accessors that let the factory compare this connection with new requests.
     */
    ConnectionRequestInfo getConnectionRequestInfo()
    {
        return m_connectionRequestInfo;
    }

    ManagedConnectionFactory getManagedConnectionFactory()
    {
        return m_managedConnectionFactory;
    }

    private boolean isDebuggingEnabled()
    {
        return m_managedConnectionFactory.isDebuggingEnabled();
    }

    /**
     * The log target is read on each call, so setLogWriter takes effect for the next message.
     */
    private void log(Object obj)
    {
        if (null != m_logWriter)
            m_logWriter.println(obj);
        else
            System.out.println(obj);
    }

    /**
     * Checks in order: a SQLException is returned as is; a ResourceException whose linked
     * exception is a SQLException gives back that linked one; anything else becomes a new
     * SQLException with the message, or the class name when the message is null. Example: the
     * EISSystemException made by convertToResourceException from a SQLException unwraps to that
     * same SQLException.
     */
    static SQLException convertToSQLException(Exception ex)
    {
        if (ex instanceof SQLException)
            return (SQLException)ex;
        if (ex instanceof ResourceException)
        {
            Exception linkedEx = ((ResourceException)ex).getLinkedException();
            if (linkedEx instanceof SQLException)
                return (SQLException)linkedEx;
        }
        String message = ex.getMessage();
        if (null == message)
            message = ex.getClass().getName();
        return new SQLException(message);
    }

    /**
     * Non-resource exceptions are wrapped in an EISSystemException with the original linked, which
     * is what lets convertToSQLException unwrap it again.
     */
    static ResourceException convertToResourceException(Exception ex)
    {
        if (ex instanceof ResourceException)
            return (ResourceException)ex;
        String message = ex.getMessage();
        if (null == message)
            message = ex.getClass().getName();
        ResourceException resex = new EISSystemException(message);
        resex.setLinkedException(ex);
        return resex;
    }

    /**
     * Unlike convertToResourceException, the new XAException carries only the message text and not
     * the original exception.
     */
    static XAException convertToXAException(Exception ex)
    {
        if (ex instanceof XAException)
            return (XAException)ex;
        String message = ex.getMessage();
        if (null == message)
            message = ex.getClass().getName();
        return new XAException(message);
    }

    /**
     * Reads the server version and the concurrent-session limit through two apiGet calls on the
     * physical connection when it is built, so the values are a snapshot from that moment.
     */
    private class ManagedConnectionMetaDataImpl
    implements ManagedConnectionMetaData
    {
        private String m_eisProductName;
        private String m_eisProductVersion;
        private int m_maxConnections;

        ManagedConnectionMetaDataImpl()
        throws ResourceException
        {
            m_eisProductName = null;
            m_eisProductVersion = null;
            m_maxConnections = 0;
            try
            {
                m_eisProductName = "Documentum eContent Server";
                // Each query string has the form "get," then the connection id, then
                // ",serverconfig," and the attribute name.
                StringBuffer buf = new StringBuffer(64);
                buf.append("get,");
                buf.append(m_connection.getId());
                buf.append(",serverconfig,r_server_version");
                m_eisProductVersion = m_connection.apiGet(buf.toString());
                buf = new StringBuffer(64);
                buf.append("get,");
                buf.append(m_connection.getId());
                buf.append(",serverconfig,concurrent_sessions");
                String maxconns = m_connection.apiGet(buf.toString());
                // A non-numeric answer makes parseInt throw NumberFormatException, which the catch
                // below turns into a ResourceException like any query failure.
                m_maxConnections = Integer.parseInt(maxconns);
            } catch(Exception dfex)
            {
                throw DfManagedConnection.convertToResourceException(dfex);
            }
        }

        public String getEISProductName()
        {
            return m_eisProductName;
        }

        public String getEISProductVersion()
        {
            return m_eisProductVersion;
        }

        public int getMaxConnections()
        {
            return m_maxConnections;
        }

        /**
         * Read from the request info at call time rather than cached like the other values.
         */
        public String getUserName()
        {
            return m_connectionRequestInfo.getUser();
        }
    }

    /**
     * Application-facing handle; it owns no connection of its own and checks its closed flag and
     * certificate stamp before each forwarded call.
     */
    private class Connection
    implements IDfConnection
    {
        private boolean m_isClosed;
        /**
         * Value of m_validHandleCertificate when this handle was made; a mismatch means cleanup
         * has run since.
         */
        private int m_handleCertificate;

        /**
         * The api methods and getId all go through getTargetConnection, so each one first
         * validates the handle.
         */
        public String apiDesc(String command, int code[], int type[], int session[])
        throws SQLException
        {
            return getTargetConnection().apiDesc(command, code, type, session);
        }

        public boolean apiExec(String command)
        throws SQLException
        {
            return getTargetConnection().apiExec(command);
        }

        public String apiGet(String command)
        throws SQLException
        {
            return getTargetConnection().apiGet(command);
        }

        public byte[] apiGetContent(String command, int numBytes)
        throws SQLException
        {
            return getTargetConnection().apiGetContent(command, numBytes);
        }

        public boolean apiSet(String command, String value)
        throws SQLException
        {
            return getTargetConnection().apiSet(command, value);
        }

        public boolean apiSetContent(String command, byte content[])
        throws SQLException
        {
            return getTargetConnection().apiSetContent(command, content);
        }

        /**
         * Without an association it runs this instance's local begin and then notifies listeners;
         * the notification is skipped if begin throws. With an association it only delegates and
         * sends no event.
         */
        public void begin()
        throws SQLException, ResourceException
        {
            validateHandle();
            // Copied into a local so the null check and the call that follows use the same
            // reference even if the field changes in between.
            IDfConnection associatedConnection = m_associatedConnection;
            if (null == associatedConnection)
            {
                getLocalTransaction().begin();
                sendLocalTransactionStartedNotification();
            } else
            {
                associatedConnection.begin();
            }
        }

        /**
         * Same routing as begin: local commit plus a committed event, or plain delegation to the
         * associated connection.
         */
        public void commit()
        throws SQLException, ResourceException
        {
            validateHandle();
            IDfConnection associatedConnection = m_associatedConnection;
            if (null == associatedConnection)
            {
                getLocalTransaction().commit();
                sendLocalTransactionCommittedNotification();
            } else
            {
                associatedConnection.commit();
            }
        }

        /**
         * Same routing as begin: local rollback plus a rolled-back event, or plain delegation to
         * the associated connection.
         */
        public void rollback()
        throws SQLException, ResourceException
        {
            validateHandle();
            IDfConnection associatedConnection = m_associatedConnection;
            if (null == associatedConnection)
            {
                getLocalTransaction().rollback();
                sendLocalTransactionRollbackNotification();
            } else
            {
                associatedConnection.rollback();
            }
        }

        /**
         * Closing a handle never closes the physical connection; it only raises CONNECTION_CLOSED
         * for the listeners.
         */
        public void close()
        throws SQLException
        {
            if (isDebuggingEnabled())
                log("close, connection=" + Integer.toHexString(DfManagedConnection.this.hashCode()) + ", handle=" + Integer.toHexString(hashCode()));
            // A stale handle (issued before the last cleanup) or an already closed one closes
            // silently and sends no event, so listeners hear about each live handle at most once.
            if (m_handleCertificate == m_validHandleCertificate && !m_isClosed)
            {
                m_isClosed = true;
                sendConnectionClosedNotification();
            }
        }

        public String getId()
        {
            return getTargetConnection().getId();
        }

        /**
         * Validates first; an associated connection, when present, takes priority over the
         * physical one.
         */
        private final IDfConnection getTargetConnection()
        {
            validateHandle();
            return null == m_associatedConnection ? m_connection : m_associatedConnection;
        }

        /**
         * Throws Error rather than SQLException, so callers that catch only SQLException do not
         * catch it. The closed check runs first, so a closed stale handle reports being closed.
         */
        private final void validateHandle()
        {
            if (m_isClosed)
                throw new Error("managed connection handle is closed");
            if (m_handleCertificate != m_validHandleCertificate)
                throw new Error("managed connection handle is no longer valid");
        }

        /**
         * The copy-on-write iterator walks a snapshot, so listeners added or removed meanwhile do
         * not affect this pass. Listeners are called in turn on the calling thread, and an
         * exception from one stops the rest.
         */
        private void sendConnectionClosedNotification()
        {
            ConnectionEvent event = new ConnectionEvent(DfManagedConnection.this, ConnectionEvent.CONNECTION_CLOSED);
            event.setConnectionHandle(this);
            for (Iterator it = m_knownListeners.iterator(); it.hasNext();)
                ((ConnectionEventListener)it.next()).connectionClosed(event);
        }

        private void sendConnectionErrorOccuredNotification(Exception ex)
        {
            ConnectionEvent event = new ConnectionEvent(DfManagedConnection.this, ConnectionEvent.CONNECTION_ERROR_OCCURRED, ex);
            event.setConnectionHandle(this);
            for (Iterator it = m_knownListeners.iterator(); it.hasNext();)
                ((ConnectionEventListener)it.next()).connectionErrorOccurred(event);
        }

        /**
         * Same pattern as the closed notification, raising LOCAL_TRANSACTION_COMMITTED.
         */
        private void sendLocalTransactionCommittedNotification()
        {
            ConnectionEvent event = new ConnectionEvent(DfManagedConnection.this, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED);
            event.setConnectionHandle(this);
            for (Iterator it = m_knownListeners.iterator(); it.hasNext();)
                ((ConnectionEventListener)it.next()).localTransactionCommitted(event);
        }

        /**
         * Same pattern, raising LOCAL_TRANSACTION_ROLLEDBACK.
         */
        private void sendLocalTransactionRollbackNotification()
        {
            ConnectionEvent event = new ConnectionEvent(DfManagedConnection.this, ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK);
            event.setConnectionHandle(this);
            for (Iterator it = m_knownListeners.iterator(); it.hasNext();)
                ((ConnectionEventListener)it.next()).localTransactionRolledback(event);
        }

        /**
         * Same pattern, raising LOCAL_TRANSACTION_STARTED.
         */
        private void sendLocalTransactionStartedNotification()
        {
            ConnectionEvent event = new ConnectionEvent(DfManagedConnection.this, ConnectionEvent.LOCAL_TRANSACTION_STARTED);
            event.setConnectionHandle(this);
            for (Iterator it = m_knownListeners.iterator(); it.hasNext();)
                ((ConnectionEventListener)it.next()).localTransactionStarted(event);
        }

        /**
         * Stamps the handle with the certificate current at creation; getConnection calls this
         * while holding the managed connection's lock.
         */
        private Connection()
        {
            m_isClosed = false;
            m_handleCertificate = m_validHandleCertificate;
        }

    }

}
