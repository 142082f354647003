package com.seldevia.fc.ni.operations;

/**
 * The class loads the native library that contains platform-dependent code.
 */
public class DfVDMPlatformUtilsJNI {
	private static Throwable s_initializationError = null;

	// loading of the DfVDMPlatformUtils library can fail if
	// the necessary libraries cannot be found.
	// cache the error and fail when an instance is created.
	static {
		try {
			System.loadLibrary("DfVDMPlatformUtils");
		} catch (Throwable t) {
			// Throwable is caught so class initialization succeeds and the cached cause can be
			// reported later.
			s_initializationError = t;
		}
	}

	public DfVDMPlatformUtilsJNI() {
		if (s_initializationError != null) {
			if (s_initializationError instanceof java.lang.UnsatisfiedLinkError) {
				// Thrown afresh on each construction with only the original message; its stack
				// trace is dropped.
				throw new UnsatisfiedLinkError(s_initializationError.getMessage());
			} else {
				// Non-link failures surface as Error, keeping their class name through toString.
				throw new Error(s_initializationError.toString());
			}
		}
	}

	native public String getCLSIDForFile2(String fileName);

	native public void setFileAttributes(String fileName, int attribs);

	native public int getFileAttributes(String fileName);

	native public int getAutorecFileTypeCode(String filename);

	native public boolean sendEvent(int eventId, int uiTimeOut, String appTitle, String svrTitle, String e1, String e2,
			String mailto, String[] queue_users);

	native public void copyFile(String source, String destination);

	native public boolean fileHasOLELinks(String source);

	native public String[][] getMappedDrivesToUNCPaths();
}
