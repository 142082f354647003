/*
 * Turns on the connector's debug log and drives one connection through create, getConnection,
 * close and destroy, then checks the exact text written to the factory's log writer.
 */
package com.seldevia.fc.connector;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

/** Runs in a JVM of its own: dfc.connector.debug is read once, when the factory class loads. */
public class DebugLogTest
{
    static {
        // A static initializer runs when this class initializes, before the test body first
        // touches DfManagedConnectionFactory.
        System.setProperty("dfc.connector.debug", "true");
    }

    @Test
    public void logsConnectionsWithoutThePassword() throws Exception
    {
        StringWriter log = new StringWriter();
        DfManagedConnectionFactory managedFactory = new DfManagedConnectionFactory();
        managedFactory.setLogWriter(new PrintWriter(log, true));
        DfConnectionRequestInfo request = new DfConnectionRequestInfo("db1", DfManagedConnectionTest.credential("u1"));
        DfManagedConnection connection = (DfManagedConnection) managedFactory.createManagedConnection(null, request);
        ((IDfConnection) connection.getConnection(null, request)).close();
        connection.destroy();

        String written = log.toString();
        // matches() needs the whole log to fit, so exactly these three lines are expected, in this
        // order, and destroy must write nothing.
        assertTrue(written, written.matches("(?s)createManagedConnection, connection=\\w+, docbase=db1, user=u1\\s+"
            + "getConnection, connection=\\w+, handle=\\w+\\s+close, connection=\\w+, handle=\\w+\\s+"));
        // The credential helper's password must never reach the log.
        assertFalse(written.contains("p,w"));
    }
}
