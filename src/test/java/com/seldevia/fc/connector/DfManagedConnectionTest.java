/*
 * Runs DfManagedConnectionFactory the way an application server would. start places it under a
 * GenericConnectionManager with a pool and a Geronimo transaction manager, and most tests use the
 * IDfConnectionFactory it returns. The metadata and XAResource tests call createManagedConnection
 * directly, bypassing the manager, so they destroy their own connection. stop shuts down any
 * manager that a test started.
 */
package com.seldevia.fc.connector;

import static com.seldevia.fc.connector.DfConnectionTest.get;
import static com.seldevia.fc.connector.DfConnectionTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.apache.geronimo.connector.outbound.SubjectSource;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.SinglePool;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.XATransactions;
import org.apache.geronimo.transaction.manager.TransactionManagerImpl;
import org.apache.geronimo.transaction.manager.XidFactoryImpl;
import org.junit.After;
import org.junit.Test;

/** The resource adapter under Geronimo's connection manager, with pooling and XA transactions. */
public class DfManagedConnectionTest
{
    private final DfManagedConnectionFactory m_managedFactory = new DfManagedConnectionFactory();
    private TransactionManagerImpl m_transactions;
    private GenericConnectionManager m_manager;

    /**
     * DebugLogTest also uses this helper; its fixed password lets that test check the password
     * stays out of the log.
     */
    static DfCredential credential(String user)
    {
        DfCredential credential = new DfCredential();
        credential.setUser(user);
        credential.setPassword("p,w");
        return credential;
    }

    /** Starts the factory under a connection manager as an application server would. */
    private IDfConnectionFactory start(SubjectSource subjects) throws Exception
    {
        // These are the same pool and transaction settings as ConnectorExample. When subjects is
        // not null, it supplies the Subject the manager signs on with, instead of the request's
        // credential.
        m_managedFactory.setDocbaseName("db1");
        m_transactions = new TransactionManagerImpl();
        m_manager = new GenericConnectionManager(new XATransactions(true, false),
            new SinglePool(4, 0, 5000, 1, false, true, false), subjects, null, m_transactions, m_managedFactory,
            "test", getClass().getClassLoader());
        m_manager.doStart();
        return (IDfConnectionFactory) m_managedFactory.createConnectionFactory(m_manager);
    }

    @After
    public void stop() throws Exception
    {
        // m_manager stays null in tests that never call start, and a test that stops the manager
        // itself clears the field so it is not stopped twice.
        if (m_manager != null)
            m_manager.doStop();
    }

    @Test
    public void xaTransactionsAndPooledSessions() throws Exception
    {
        IDfConnectionFactory factory = start(null);
        // The handle is requested after begin so the manager enlists its session in the
        // transaction.
        m_transactions.begin();
        IDfConnection handle = factory.getConnection("db1", credential("u1"));
        set(handle, "doc1", "status", "rolled back");
        handle.close();
        m_transactions.rollback();

        m_transactions.begin();
        handle = factory.getConnection("db1", credential("u1"));
        String pooled = handle.getId();
        set(handle, "doc2", "status", "committed");
        handle.close();
        m_transactions.commit();

        // Outside any transaction, a u1 request gets the same pooled session back. That session
        // shows doc1 unset after the rollback and doc2 set after the commit.
        IDfConnection reader = factory.getConnection("db1", credential("u1"));
        assertEquals(pooled, reader.getId());
        assertNull(get(reader, "doc1", "status"));
        assertEquals("committed", get(reader, "doc2", "status"));
        reader.close();
        // Using a closed handle must throw an Error, not SQLException.
        try {
            reader.getId();
            fail("a closed handle was used");
        }
        catch (Error expected) {
        }
        // A different user does not match the pooled u1 session, so a new session is opened.
        IDfConnection stranger = factory.getConnection("db1", credential("u2"));
        assertNotEquals(pooled, stranger.getId());
        stranger.close();

        // Stopping the pool must disconnect its sessions, so wrapping the pooled id afterwards
        // fails.
        m_manager.doStop();
        m_manager = null;
        try {
            new DfConnection(pooled);
            fail("stopping the pool left its session connected");
        }
        catch (SQLException expected) {
        }
    }

    @Test
    public void containerSignOnTakesTheSubjectsCredential() throws Exception
    {
        final Subject subject = new Subject();
        PasswordCredential password = new PasswordCredential("u9", "secret".toCharArray());
        // This ties the credential to m_managedFactory; a JCA factory looks among the Subject's
        // private credentials for one tied to itself.
        password.setManagedConnectionFactory(m_managedFactory);
        subject.getPrivateCredentials().add(password);
        IDfConnectionFactory factory = start(new SubjectSource() {
            public Subject getSubject()
            {
                return subject;
            }
        });
        // The request carries an empty credential, so the user name u9 can only come from the
        // Subject.
        IDfConnection handle = factory.getConnection("db1", new DfCredential());
        assertEquals("u9", get(handle, "sessionconfig", "user_name"));
        handle.close();
    }

    @Test
    public void localTransactionThroughHandle() throws Exception
    {
        IDfConnection handle = start(null).getConnection("db1", credential("u1"));
        handle.begin();
        set(handle, "doc3", "status", "local");
        // A second begin on the same handle while a transaction is open is refused with
        // ResourceException.
        try {
            handle.begin();
            fail("a second transaction began");
        }
        catch (ResourceException expected) {
        }
        handle.rollback();
        assertNull(get(handle, "doc3", "status"));
        handle.close();
    }

    @Test
    public void metaDataReadsTheServerConfig() throws Exception
    {
        DfConnectionRequestInfo request = new DfConnectionRequestInfo("meta", credential("u1"));
        ManagedConnection connection = m_managedFactory.createManagedConnection(null, request);
        IDfConnection handle = (IDfConnection) connection.getConnection(null, request);
        set(handle, "serverconfig", "r_server_version", "7.1");
        set(handle, "serverconfig", "concurrent_sessions", "5");
        // getMetaData reads the serverconfig values set just above. The maximum is
        // concurrent_sessions parsed as an int, so a non-numeric value such as many makes it throw
        // ResourceException.
        ManagedConnectionMetaData metaData = connection.getMetaData();
        assertNotNull(metaData.getEISProductName());
        assertEquals("7.1", metaData.getEISProductVersion());
        assertEquals(5, metaData.getMaxConnections());

        set(handle, "serverconfig", "concurrent_sessions", "many");
        try {
            connection.getMetaData();
            fail("a non-numeric session count was read");
        }
        catch (ResourceException expected) {
        }
        connection.destroy();
    }

    @Test
    public void xaResourceRefusesTwoPhaseCommitAndOtherXids() throws Exception
    {
        ManagedConnection connection = m_managedFactory.createManagedConnection(null,
            new DfConnectionRequestInfo("db1", credential("u1")));
        // The resource supports one phase only. prepare is refused and recover lists nothing.
        // commit accepts only the xid passed to start and gives XAER_PROTO for any other.
        XAResource resource = connection.getXAResource();
        XidFactoryImpl xids = new XidFactoryImpl();
        Xid xid = xids.createXid();
        resource.start(xid, XAResource.TMNOFLAGS);
        try {
            resource.prepare(xid);
            fail("prepare was accepted");
        }
        catch (XAException expected) {
        }
        assertEquals(0, resource.recover(XAResource.TMSTARTRSCAN).length);
        try {
            resource.commit(xids.createXid(), true);
            fail("another xid was committed");
        }
        catch (XAException e) {
            assertEquals(XAException.XAER_PROTO, e.errorCode);
        }
        // A one-phase commit of the started xid ends the branch before the connection is
        // destroyed.
        resource.commit(xid, true);
        connection.destroy();
    }
}
