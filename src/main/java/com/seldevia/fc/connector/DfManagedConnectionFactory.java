/*
 * Creates and matches pooled docbase connections for a resource-adapter container. It merges three
 * sources of login details: the factory's own configured values, each incoming request, and the
 * caller's Subject. The setter properties all write into one configured DfConnectionRequestInfo,
 * which alone decides this factory's equality and hash code. The inner ConnectionFactory passes
 * each getConnection call to the container's ConnectionManager, which then uses
 * matchManagedConnections or createManagedConnection with the merged info from
 * buildConnectionRequestInfo. A system property read once at class load turns on debug logging to
 * the log writer or standard output.
 */
package com.seldevia.fc.connector;

import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.Referenceable;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

public class DfManagedConnectionFactory implements ManagedConnectionFactory {

    /**
     * Source of physical connections; createManagedConnection is its only user here.
     */
    private IDfConnectionFactory m_physicalConnectionFactory;
    private DfConnectionRequestInfo m_configuredConnectionRequestInfo;
    /**
     * Every setter recomputes this flag: it is true while the configured info differs from a
     * freshly built default one. When it is false and no Subject is given, requests pass through
     * unmerged.
     */
    private boolean m_connectionRequestInfoHasBeenConfigured;
    private transient PrintWriter m_logWriter;
    private static boolean s_debuggingIsEnabled = false;

    static {
        // Boolean.valueOf is true only for "true" in any letter case, so an unset property (null)
        // leaves debugging off.
        String flag = System.getProperty("dfc.connector.debug");
        s_debuggingIsEnabled = Boolean.valueOf(flag).booleanValue();
    }

    public DfManagedConnectionFactory()
        {
        m_physicalConnectionFactory = new DfConnectionFactory();
        m_configuredConnectionRequestInfo = new DfConnectionRequestInfo();
        m_connectionRequestInfoHasBeenConfigured = false;
        m_logWriter = null;
    }

    @Override
    public Object createConnectionFactory()
        throws ResourceException {
        // The no-argument form would serve use outside a container and always fails.
        throw new NotSupportedException("managed connections without a container are not supported yet");
    }

    @Override
    public Object createConnectionFactory(ConnectionManager manager)
        throws ResourceException {
        return new ConnectionFactory(manager);
    }

    @Override
    public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo rawInputInfo)
        throws ResourceException {
        DfConnectionRequestInfo requestInfo = buildConnectionRequestInfo(subject, rawInputInfo);
        IDfConnection physicalConnection = null;
        try {
            // Any failure, checked or unchecked, is turned into a ResourceException, so the
            // container sees a single exception type.
            physicalConnection = m_physicalConnectionFactory.getConnection(requestInfo.getDocbaseName(), requestInfo);
        }
        catch (Exception e) {
            throw DfManagedConnection.convertToResourceException(e);
        }
        DfManagedConnection connection = new DfManagedConnection(this, requestInfo, physicalConnection);
        connection.setLogWriter(m_logWriter);
        if (isDebuggingEnabled()) {
            log("createManagedConnection, connection=" + Integer.toHexString(connection.hashCode()) + ", docbase=" + requestInfo.getDocbaseName() + ", user=" + requestInfo.getUser());
        }
        return connection;
    }

    @Override
    public ManagedConnection matchManagedConnections(Set connections, Subject subject, ConnectionRequestInfo rawInputInfo)
        {
        DfConnectionRequestInfo requestInfo = buildConnectionRequestInfo(subject, rawInputInfo);
        for (Iterator i = connections.iterator(); i.hasNext();) {
            Object candidate = i.next();
            if (candidate instanceof DfManagedConnection) {
                DfManagedConnection connection = (DfManagedConnection) candidate;
                // Both the factory match (by configured info) and the request match must hold; the
                // first hit in iteration order wins.
                if (connection.getManagedConnectionFactory().equals(this) && requestInfo.equals(connection.getConnectionRequestInfo())) {
                    if (isDebuggingEnabled()) {
                        log("matchManagedConnections, connection=" + Integer.toHexString(connection.hashCode()) + ", docbase=" + requestInfo.getDocbaseName() + ", user=" + requestInfo.getUser());
                    }
                    return connection;
                }
            }
        }

        // Null tells the container that no pooled connection fits, so it can create a new one.
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter writer)
        {
        m_logWriter = writer;
    }

    @Override
    public PrintWriter getLogWriter()
        {
        return m_logWriter;
    }

    @Override
    public int hashCode()
        {
        // Consistent with equals, since both look only at the configured info; changing a property
        // later also changes the hash.
        return m_configuredConnectionRequestInfo.hashCode();
    }

    @Override
    public boolean equals(Object o)
        {
        if (o == this) {
            return true;
        }

        if (o instanceof DfManagedConnectionFactory) {
            DfManagedConnectionFactory factory = (DfManagedConnectionFactory) o;
            return m_configuredConnectionRequestInfo.equals(factory.m_configuredConnectionRequestInfo);
        }
        else {
            return false;
        }
    }

    public String getDocbaseName()
        {
        return m_configuredConnectionRequestInfo.getDocbaseName();
    }

    public void setDocbaseName(String dbName)
        {
        m_configuredConnectionRequestInfo.setDocbaseName(dbName);
        // Clearing every property back to its default value makes the flag false again; each
        // setter below repeats this step.
        m_connectionRequestInfoHasBeenConfigured = !m_configuredConnectionRequestInfo.equals(new DfConnectionRequestInfo());
    }

    public String getUserName()
        {
        return m_configuredConnectionRequestInfo.getUser();
    }

    public void setUserName(String userName)
        {
        m_configuredConnectionRequestInfo.setUser(userName);
        m_connectionRequestInfoHasBeenConfigured = !m_configuredConnectionRequestInfo.equals(new DfConnectionRequestInfo());
    }

    public String getPassword()
        {
        return m_configuredConnectionRequestInfo.getPassword();
    }

    public void setPassword(String password)
        {
        m_configuredConnectionRequestInfo.setPassword(password);
        m_connectionRequestInfoHasBeenConfigured = !m_configuredConnectionRequestInfo.equals(new DfConnectionRequestInfo());
    }

    public String getDomain()
        {
        return m_configuredConnectionRequestInfo.getDomain();
    }

    public void setDomain(String domain)
        {
        m_configuredConnectionRequestInfo.setDomain(domain);
        m_connectionRequestInfoHasBeenConfigured = !m_configuredConnectionRequestInfo.equals(new DfConnectionRequestInfo());
    }

    public String getUserArg1()
        {
        return m_configuredConnectionRequestInfo.getUserArg1();
    }

    public void setUserArg1(String uArg1)
        {
        m_configuredConnectionRequestInfo.setUserArg1(uArg1);
        m_connectionRequestInfoHasBeenConfigured = !m_configuredConnectionRequestInfo.equals(new DfConnectionRequestInfo());
    }

    public String getSecurityMode()
        {
        return m_configuredConnectionRequestInfo.getSecurityMode();
    }

    public void setSecurityMode(String secMode)
        {
        m_configuredConnectionRequestInfo.setSecurityMode(secMode);
        m_connectionRequestInfoHasBeenConfigured = !m_configuredConnectionRequestInfo.equals(new DfConnectionRequestInfo());
    }

    final boolean isDebuggingEnabled()
        {
        return s_debuggingIsEnabled;
    }

    final void log(Object msg)
        {
        if (m_logWriter != null) {
            m_logWriter.println(msg);
        }
        else {
            // With no log writer set, messages go to standard output.
            System.out.println(msg);
        }
    }

    DfConnectionRequestInfo buildConnectionRequestInfo(final Subject subject, ConnectionRequestInfo rawInputInfo)
        {
        // Pass-through case: the raw info is returned as is, so it must be a
        // DfConnectionRequestInfo or null.
        if (!m_connectionRequestInfoHasBeenConfigured && subject == null) {
            return (DfConnectionRequestInfo) rawInputInfo;
        }

        // Otherwise merging starts from a clone of the configured info, and any non-empty value
        // from the request overrides it.
        final DfConnectionRequestInfo requestInfo = (DfConnectionRequestInfo) m_configuredConnectionRequestInfo.clone();
        // On this path rawInputInfo must be non-null, because its getters are called
        // unconditionally.
        DfConnectionRequestInfo recommendedRequestInfo = (DfConnectionRequestInfo) rawInputInfo;
        String val = recommendedRequestInfo.getDocbaseName();
        if (val != null && val.length() > 0) {
            requestInfo.setDocbaseName(val);
        }
        val = recommendedRequestInfo.getUser();
        if (val != null && val.length() > 0) {
            requestInfo.setUser(val);
            // The password travels with the user. If configured u1/p1 meets a request naming u2
            // without a password, the result is u2/null. A request with no user but password p9
            // keeps u1/p1.
            requestInfo.setPassword(recommendedRequestInfo.getPassword());
        }
        val = recommendedRequestInfo.getDomain();
        if (val != null && val.length() > 0) {
            requestInfo.setDomain(val);
        }
        val = recommendedRequestInfo.getUserArg1();
        if (val != null && val.length() > 0) {
            requestInfo.setUserArg1(val);
        }
        val = recommendedRequestInfo.getSecurityMode();
        if (val != null && val.length() > 0) {
            requestInfo.setSecurityMode(val);
        }
        // Principal mode always comes from the request; configuration never overrides it.
        requestInfo.setPrincipalMode(recommendedRequestInfo.getPrincipalMode());
        // The Subject is consulted only when neither the configuration nor the request named a
        // user.
        if (subject != null && requestInfo.getUser() == null) {
            // Take user and password from the subject's credential issued for this factory
            AccessController.doPrivileged(new PrivilegedAction() {

                @Override
                public Object run()
                    {
                    Set creds = subject.getPrivateCredentials(PasswordCredential.class);
                    for (Iterator i = creds.iterator(); i.hasNext();) {
                        PasswordCredential cred = (PasswordCredential) i.next();
                        // Only a credential issued for a factory equal to this one is used, the
                        // first in iteration order. If none matches, the user stays null. The
                        // result of doPrivileged is ignored; the effect is the change made to
                        // requestInfo.
                        if (cred.getManagedConnectionFactory().equals(DfManagedConnectionFactory.this)) {
                            requestInfo.setUser(cred.getUserName());
                            char pass[] = cred.getPassword();
                            requestInfo.setPassword(pass != null ? new String(pass) : null);
                            return requestInfo;
                        }
                    }

                    return null;
                }
            });
        }
        return requestInfo;
    }

    /**
     * The handle given to applications, tied to the outer factory and to one container
     * ConnectionManager.
     */
    private class ConnectionFactory
        implements IDfConnectionFactory, Referenceable {

        private transient ConnectionManager m_connectionManager;
        private transient Reference m_reference;

        ConnectionFactory(ConnectionManager connectionManager)
            {
            m_reference = null;
            m_connectionManager = connectionManager;
        }

        public IDfConnection getConnection(String docbase, IDfCredential credential)
            throws SQLException {
            try {
                DfConnectionRequestInfo requestInfo = new DfConnectionRequestInfo(docbase, credential);
                // The manager looks up or creates a managed connection for this outer factory and
                // request info. Its result is cast to IDfConnection.
                return (IDfConnection) m_connectionManager.allocateConnection(DfManagedConnectionFactory.this, requestInfo);
            }
            catch (ResourceException e) {
                // Converted so callers see the SQLException that IDfConnectionFactory declares.
                throw DfManagedConnection.convertToSQLException(e);
            }
        }

        public Reference getReference()
            {
            // Null until setReference is called.
            return m_reference;
        }

        public void setReference(Reference reference)
            {
            m_reference = reference;
        }

    }
}
