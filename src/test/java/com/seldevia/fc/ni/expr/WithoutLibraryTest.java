/*
 * Constructing DfExprEvaluatorJNI without its native library must fail with UnsatisfiedLinkError.
 */
package com.seldevia.fc.ni.expr;

import static org.junit.Assert.fail;

import org.junit.Test;

/** Runs in a JVM whose java.library.path lacks the stand-ins. */
public class WithoutLibraryTest
{
    @Test
    public void everyConstructionReportsTheMissingLibrary()
    {
        // The second attempt must also raise UnsatisfiedLinkError, since the catch accepts no
        // other error.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                new DfExprEvaluatorJNI();
                fail("constructed without its library");
            }
            catch (UnsatisfiedLinkError expected) {
            }
        }
    }
}
