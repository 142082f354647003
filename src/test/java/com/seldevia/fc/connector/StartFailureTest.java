/*
 * Points dfc.docbroker at a host name that cannot resolve. Starting Dmcl40, directly or through
 * DfConnectionFactory, must then fail with an Error that names that host.
 */
package com.seldevia.fc.connector;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.seldevia.dmcl.Dmcl40;

/** Runs in a JVM of its own: dfc.docbroker is read once, when Dmcl40 loads. */
public class StartFailureTest
{
    /**
     * The .invalid top-level domain is reserved, so this name never resolves.
     */
    private static final String DOCBROKER = "no-such-host.invalid";

    static {
        System.setProperty("dfc.docbroker", DOCBROKER);
    }

    @Test
    public void unresolvableDocbrokerFailsEveryStart() throws Exception
    {
        // The second attempt must repeat the same descriptive message rather than fail some other
        // way.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                new Dmcl40();
                fail("Dmcl40 started without its docbroker");
            }
            catch (Error e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unable to initialize DMCL (dfc.docbroker=" + DOCBROKER + ")"));
            }
        }
        try {
            new DfConnectionFactory().getConnection("db1", new DfCredential());
            fail("a connection opened without its docbroker");
        }
        catch (Error e) {
            assertTrue(e.getMessage(), e.getMessage().contains(DOCBROKER));
        }
    }
}
