/*
 * Runs a docbase session two ways and prints what each shows. First a session comes straight from
 * DfConnectionFactory; then sessions come from Geronimo's GenericConnectionManager over
 * DfManagedConnectionFactory, inside JTA transactions that are rolled back and then committed.
 * main builds the credential, run does the steps in order, and setInTransaction writes through one
 * handle and reads back through another. The manager is started before the connection factory is
 * created from it and is stopped in a finally block, so its sessions are released even when a step
 * fails.
 */
package com.seldevia.example;

import java.sql.SQLException;

import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.transaction.TransactionManager;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.SinglePool;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.XATransactions;
import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

import com.seldevia.fc.connector.DfConnectionFactory;
import com.seldevia.fc.connector.DfConnectionRequestInfo;
import com.seldevia.fc.connector.DfCredential;
import com.seldevia.fc.connector.DfManagedConnectionFactory;
import com.seldevia.fc.connector.IDfConnection;
import com.seldevia.fc.connector.IDfConnectionFactory;

/**
 * Opens a session directly, then runs the resource adapter under Geronimo's connection manager
 * with pooling and XA transactions. Arguments: docbase user [password]; a missing password is
 * empty.
 */
public class ConnectorExample
{
    /**
     * Only an SQLException, such as a refused sign-on, is printed as a line; any other exception
     * ends the program with its stack trace.
     */
    public static void main(String[] args) throws Exception
    {
        DfCredential credential = new DfCredential();
        credential.setUser(args[1]);
        credential.setPassword(args.length > 2 ? args[2] : "");
        try
        {
            run(args[0], credential);
        }
        catch (SQLException e)
        {
            System.out.println("refused: " + e.getMessage());
        }
    }

    private static void run(String docbase, DfCredential credential) throws Exception
    {
        // 1. A session of its own, opened directly.
        IDfConnection direct = new DfConnectionFactory().getConnection(docbase, credential);
        // The set and get commands are comma-separated and name the session by its id, so the id
        // is read from the connection each time.
        direct.apiSet("set," + direct.getId() + ",example,greeting", "hello");
        System.out.println("direct session " + direct.getId() + ": greeting = "
            + direct.apiGet("get," + direct.getId() + ",example,greeting"));
        direct.close();

        // 2. The resource adapter as an application server's connection manager runs it.
        TransactionManagerImpl transactions = new TransactionManagerImpl();
        DfManagedConnectionFactory managedFactory = new DfManagedConnectionFactory();
        managedFactory.setDocbaseName(docbase);
        // XATransactions(true, false) caches a connection per transaction, not per thread.
        // SinglePool(4, 0, 5000, 1, false, true, false) holds at most 4 connections with none kept
        // as a minimum, waits up to 5000 ms for a free one, and drops idle ones after 1 minute.
        // The null subject source leaves sign-on to the credential each request passes.
        GenericConnectionManager manager = new GenericConnectionManager(new XATransactions(true, false),
            new SinglePool(4, 0, 5000, 1, false, true, false), null, null, transactions, managedFactory,
            "example", ConnectorExample.class.getClassLoader());
        manager.doStart();
        try
        {
            // Handles from this factory go through the manager, so a handle requested inside a
            // transaction has its session enlisted in that transaction.
            IDfConnectionFactory factory = (IDfConnectionFactory) managedFactory.createConnectionFactory(manager);
            setInTransaction(transactions, factory, docbase, credential, "rolled back", false);
            setInTransaction(transactions, factory, docbase, credential, "committed", true);

            // 3. The metadata of a managed connection.
            ManagedConnection connection = managedFactory.createManagedConnection(null,
                new DfConnectionRequestInfo(docbase, credential));
            ManagedConnectionMetaData metaData = connection.getMetaData();
            System.out.println("metadata: " + metaData.getEISProductName() + ", version "
                + metaData.getEISProductVersion() + ", max connections " + metaData.getMaxConnections());
            // This connection was created outside the pool, so the manager never sees it and it
            // must be destroyed here.
            connection.destroy();
        }
        finally
        {
            manager.doStop();
        }
    }

    private static void setInTransaction(TransactionManager transactions, IDfConnectionFactory factory,
        String docbase, DfCredential credential, String value, boolean commit) throws Exception
    {
        // The handle is requested after begin so its session joins this transaction; it is closed
        // before the outcome, as an application would close it.
        transactions.begin();
        IDfConnection handle = factory.getConnection(docbase, credential);
        String writer = handle.getId();
        handle.apiSet("set," + writer + ",example,state", value);
        handle.close();
        if (commit)
            transactions.commit();
        else
            transactions.rollback();

        // The read runs outside any transaction through a fresh handle, so it shows only what the
        // commit or rollback left; the two printed ids show whether the pool handed back the same
        // session.
        IDfConnection reader = factory.getConnection(docbase, credential);
        System.out.println("after " + (commit ? "commit" : "rollback") + ": state = "
            + reader.apiGet("get," + reader.getId() + ",example,state")
            + " (set on session " + writer + ", read on session " + reader.getId() + ")");
        reader.close();
    }
}
