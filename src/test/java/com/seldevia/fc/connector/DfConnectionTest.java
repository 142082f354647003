/*
 * Tests DfConnection and DfConnectionFactory on docbase db1. A trace callback records every
 * command sent, so tests can assert the exact command text. get and set wrap a session id in the
 * comma-separated get and set commands, and DfManagedConnectionTest reuses them.
 */
package com.seldevia.fc.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.seldevia.dmcl.Dmcl40;
import com.seldevia.dmcl.Dmcl40WithEncoding;

public class DfConnectionTest
{
    /**
     * This list is static because the trace callback is a static method registered by name. It is
     * cleared before each test, so size() - 1 always refers to this test's last command.
     */
    private static final List<String> s_sent = new ArrayList<String>();

    private final DfConnectionFactory m_factory = new DfConnectionFactory();

    public static void trace(String command)
    {
        s_sent.add(command);
    }

    @Before
    public void registerTrace()
    {
        s_sent.clear();
        Dmcl40.registerTraceCallback(DfConnectionTest.class, "trace");
    }

    @After
    public void unregisterTrace()
    {
        // Unregistering after each test keeps later tests, here or in other classes, from
        // appending to the list.
        Dmcl40.registerTraceCallback(null, null);
    }

    private IDfConnection connect(String user) throws SQLException
    {
        DfCredential credential = new DfCredential();
        credential.setUser(user);
        // The password holds a comma and a single quote, the characters the connect command must
        // escape.
        credential.setPassword("p,w'x");
        return m_factory.getConnection("db1", credential);
    }

    static String get(IDfConnection connection, String object, String attribute) throws SQLException
    {
        return connection.apiGet("get," + connection.getId() + "," + object + "," + attribute);
    }

    static void set(IDfConnection connection, String object, String attribute, String value)
        throws SQLException
    {
        connection.apiSet("set," + connection.getId() + "," + object + "," + attribute, value);
    }

    @Test
    public void opensSessionWithQuotedConnectCommand() throws SQLException
    {
        IDfConnection connection = connect("u1");
        // The password is wrapped in single quotes and its own quote is doubled, giving 'p,w''x',
        // so its comma is not read as a field separator.
        assertTrue(s_sent.contains("connect,db1,u1,'p,w''x',,,,,,T"));
        assertEquals("u1", get(connection, "sessionconfig", "user_name"));

        // With neither user nor password, only the docbase is sent.
        m_factory.getConnection("db1", new DfCredential());
        assertEquals("connect,db1", s_sent.get(s_sent.size() - 1));

        DfCredential noPassword = new DfCredential();
        noPassword.setUser("u1");
        noPassword.setPassword("");
        // A user with an empty password is refused, and the message names the user.
        try {
            m_factory.getConnection("db1", noPassword);
            fail("an empty password was accepted");
        }
        catch (SQLException e) {
            assertTrue(e.getMessage().contains("u1"));
        }
    }

    @Test
    public void wrapsExistingSessionOnlyWhenLive() throws SQLException
    {
        IDfConnection connection = connect("u1");
        // Wrapping a live session id gives back the same id; an unknown id such as s999 is refused
        // with SQLException.
        assertEquals(connection.getId(), new DfConnection(connection.getId()).getId());
        try {
            new DfConnection("s999");
            fail("an unknown session was wrapped");
        }
        catch (SQLException expected) {
        }
    }

    @Test
    public void setsAndGetsValuesAndContent() throws SQLException
    {
        IDfConnection connection = connect("u1");
        set(connection, "doc1", "title", "a, b");
        assertEquals("a, b", get(connection, "doc1", "title"));

        // Content containing a zero byte must come back intact; content that was never set reads
        // as an empty array, not null.
        byte[] content = { 1, 0, 2, 3 };
        assertTrue(connection.apiSetContent("setcontent," + connection.getId() + ",doc1", content));
        assertArrayEquals(content, connection.apiGetContent("getcontent," + connection.getId() + ",doc1", 0));
        assertArrayEquals(new byte[0], connection.apiGetContent("getcontent," + connection.getId() + ",doc2", 0));

        // apiDesc fills one-element arrays as out-parameters. For a set command it returns the
        // command name and the values asserted below; for an unknown command it sets code to -1.
        int[] code = new int[1], type = new int[1], session = new int[1];
        assertEquals("set", connection.apiDesc("set," + connection.getId() + ",doc1,title", code, type, session));
        assertNotEquals(-1, code[0]);
        assertEquals(2, type[0]);
        assertEquals(1, session[0]);
        connection.apiDesc("nonsense", code, type, session);
        assertEquals(-1, code[0]);
    }

    @Test
    public void rollbackDropsAndCommitPublishes() throws Exception
    {
        IDfConnection connection = connect("u1");
        // A second session, signed on as another user, shows what the first session's open
        // transaction hides.
        IDfConnection other = connect("u2");
        set(connection, "doc3", "status", "old");

        connection.begin();
        set(connection, "doc3", "status", "new");
        connection.rollback();
        assertEquals("old", get(connection, "doc3", "status"));

        connection.begin();
        set(connection, "doc3", "status", "new");
        assertEquals("old", get(other, "doc3", "status"));
        connection.commit();
        assertEquals("new", get(other, "doc3", "status"));
    }

    @Test
    public void closeDisconnectsOnce() throws SQLException
    {
        IDfConnection connection = connect("u1");
        String id = connection.getId();
        connection.close();
        assertEquals("disconnect," + id, s_sent.get(s_sent.size() - 1));
        int sent = s_sent.size();
        // A second close sends no disconnect, and the id then reads as null.
        connection.close();
        assertEquals(sent, s_sent.size());
        assertNull(connection.getId());
        try {
            new DfConnection(id);
            fail("a closed session is still known");
        }
        catch (SQLException expected) {
        }
    }

    @Test
    public void encodingBindingCarriesNonAsciiValues() throws SQLException
    {
        IDfConnection connection = connect("u1");
        // A separate binding writes the value; reading it back through that binding and through
        // the connection must both give the same non-ASCII text.
        Dmcl40WithEncoding dmcl = new Dmcl40WithEncoding();
        String value = "Grüße, 東京";
        assertTrue(dmcl.set("set," + connection.getId() + ",doc4,title", value));
        assertEquals(value, dmcl.get("get," + connection.getId() + ",doc4,title"));
        assertEquals(value, get(connection, "doc4", "title"));
    }
}
