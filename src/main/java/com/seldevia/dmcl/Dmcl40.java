/*
 * Loads the dmcl40 native library once, in the static initializer, and initializes it with the
 * dfc.docbroker system property. Any failure there is stored in a static field and rethrown by
 * every constructor, so a broken setup shows up when an instance is created rather than on a later
 * call. Instances expose native command calls in String form and, for subclasses, in byte-array
 * form.
 */
package com.seldevia.dmcl;

import netscape.security.PrivilegeManager;

public class Dmcl40
{
    /**
     * Null means loading and initialization succeeded; otherwise it holds the Throwable that the
     * constructor rethrows.
     */
    static private Throwable s_initializationError = null;

    static {
        // Set before the privilege requests so that the catch block below knows whether to try a
        // second load.
        boolean runningInNetscapeBrowser = false;
        try {
            if (System.getProperty("java.vendor").indexOf("Netscape") >= 0) {
                runningInNetscapeBrowser = true;
                // A failure here is only printed; loading the library is still attempted.
                PrivilegeManager.enablePrivilege("UniversalLinkAccess");
                PrivilegeManager.enablePrivilege("UniversalPropertyRead");
            }
        } catch(Exception e) {
            System.out.println("Failed to enable Netscape privileges: " + e);
        }

        try {

            /*** Load the DMCL library ***/

            System.loadLibrary("dmcl40");

            /*** Initialize the DMCL with the configured docbroker. ***/

            String docBroker = System.getProperty("dfc.docbroker");
            // A false result becomes an Exception so that it reaches the same catch as a load
            // failure. With dfc.docbroker unset, the message reads 'Unable to initialize DMCL
            // (dfc.docbroker=<default>)'.
            if (!initialize(docBroker))
            {
                StringBuffer errorMsg = new StringBuffer(128);
                errorMsg.append("Unable to initialize DMCL (dfc.docbroker=");
                if (docBroker == null)
                    errorMsg.append("<default>");
                else
                    errorMsg.append(docBroker);
                errorMsg.append(")");
                throw new Exception(errorMsg.toString());	
            }
        }
        catch(Throwable t) {

            // Catching Throwable covers an UnsatisfiedLinkError from loadLibrary as well as the
            // Exception thrown above.
            s_initializationError = t;

            /*** In the Netscape browser, retry with System.load. ***/

            if (runningInNetscapeBrowser) {
                try {
                    System.load("dmcl40");
                    initialize(System.getProperty("dfc.docbroker"));
                    // Reached only if both retry calls throw nothing; a retry failure is discarded
                    // and the first error stays recorded.
                    s_initializationError = null;
                }
                catch (Throwable t2) {}
            }
       }
    }

    public Dmcl40()
    {
        // An UnsatisfiedLinkError keeps its type and message; any other cause is rethrown as an
        // Error carrying its toString, which is the class name plus the message.
        if (s_initializationError != null)
        {
            if (s_initializationError instanceof UnsatisfiedLinkError)
                throw new UnsatisfiedLinkError(s_initializationError.getMessage());
            else
                throw new Error(s_initializationError.toString());
        }
    }

    public native String desc(String command, int code[], int type[], int session[]) throws java.sql.SQLException;

    public native boolean exec(String command) throws java.sql.SQLException;

    public native String get(String command) throws java.sql.SQLException;

    public native byte[] getContent(String command, int numBytes) throws java.sql.SQLException;

    private static native boolean initialize(String docBroker);

    public native boolean set(String command, String newValue) throws java.sql.SQLException;

    public native boolean setContent(String command, byte[] newValue) throws java.sql.SQLException;

    public static native String getenv(String variableName);

    public static native void registerTraceCallback(Class objClass, String methodName);

	/***
	*** Byte-array variants of the above methods.
	***/

	protected native byte[] byteDesc(byte[] command, int[] code, int[] type, int[] session) throws java.sql.SQLException;

	/**
	 * These protected byte-array natives let Dmcl40WithEncoding do its own conversion between
	 * String and bytes.
	 */
	protected native boolean byteExec(byte[] command) throws java.sql.SQLException;

	protected native byte[] byteGet(byte[] command) throws java.sql.SQLException;

	protected native byte[] byteGetContent(byte[] command, int numBytes) throws java.sql.SQLException;

	protected native boolean byteSet(byte[] command, byte[] newValue) throws java.sql.SQLException;

	protected native boolean byteSetContent(byte[] command, byte[] newValue) throws java.sql.SQLException;
}
