/*
 * Checks the equality rules of DfCredential and DfConnectionRequestInfo, which decide whether a
 * pooled connection matches a request. Also checks how DfManagedConnectionFactory merges a request
 * with its configured docbase, user and password.
 */
package com.seldevia.fc.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** The rules that decide whether a pooled connection matches a request. */
public class MatchingRulesTest
{
    private static DfCredential credential(String user, String password, boolean principalMode)
    {
        DfCredential credential = new DfCredential();
        credential.setUser(user);
        credential.setPassword(password);
        credential.setPrincipalMode(principalMode);
        return credential;
    }

    @Test
    public void principalModeIgnoresPasswordAndDocbaseCounts()
    {
        // Without principal mode the password takes part in equality. With it, credentials that
        // differ only in password are equal and share a hash code, as equals requires.
        assertNotEquals(credential("u1", "a", false), credential("u1", "b", false));
        assertEquals(credential("u1", "a", true), credential("u1", "b", true));
        assertEquals(credential("u1", "a", true).hashCode(), credential("u1", "b", true).hashCode());

        DfCredential same = credential("u1", "a", false);
        // Request infos holding the same credential match only when their docbases are the same.
        assertEquals(new DfConnectionRequestInfo("db1", same), new DfConnectionRequestInfo("db1", same));
        assertNotEquals(new DfConnectionRequestInfo("db1", same), new DfConnectionRequestInfo("db2", same));
    }

    @Test
    public void serializedRequestKeepsForcedAuthenticationAndStillMatches() throws Exception
    {
        DfConnectionRequestInfo request = new DfConnectionRequestInfo("db1", credential("u1", "a", false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After being written and read back, the copy must report forced authentication and still
        // equal the original, so a restored request matches the same pooled connections.
        new ObjectOutputStream(bytes).writeObject(request);
        DfConnectionRequestInfo copy = (DfConnectionRequestInfo)new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(copy.getForceAuthentication());
        assertEquals(request, copy);
    }

    @Test
    public void requestValuesOverrideTheConfiguredOnes()
    {
        DfManagedConnectionFactory factory = new DfManagedConnectionFactory();
        DfConnectionRequestInfo request = new DfConnectionRequestInfo("db2", credential("u1", "p1", true));
        // With nothing configured, the request itself is returned as the same object.
        assertSame(request, factory.buildConnectionRequestInfo(null, request));

        factory.setDocbaseName("db1");
        factory.setUserName("configured");
        factory.setPassword("secret");
        // Values the request carries override the configured ones, and its password and principal
        // mode are carried over.
        DfConnectionRequestInfo merged = factory.buildConnectionRequestInfo(null, request);
        assertEquals("db2", merged.getDocbaseName());
        assertEquals("u1", merged.getUser());
        assertEquals("p1", merged.getPassword());
        assertTrue(merged.getPrincipalMode());

        // A request with no docbase and no user takes all three configured values; its own
        // password, stray, is not used when the user comes from the configuration.
        merged = factory.buildConnectionRequestInfo(null, new DfConnectionRequestInfo(null, credential(null, "stray", false)));
        assertEquals("db1", merged.getDocbaseName());
        assertEquals("configured", merged.getUser());
        assertEquals("secret", merged.getPassword());
    }
}
