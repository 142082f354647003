/*
 * Overrides each String-based command call of Dmcl40 with one that encodes the arguments using the
 * platform default charset, calls the matching protected byte-array native, and decodes any text
 * result the same way. The implicit super() call rethrows any static initialization error.
 */
package com.seldevia.dmcl;

public class Dmcl40WithEncoding extends Dmcl40 {
	
	public Dmcl40WithEncoding() {
	}

	public String desc(String command, int[] code, int[] type, int[] session) throws java.sql.SQLException {
		byte[] outBuf = byteDesc(command.getBytes(), code, type, session);
		// A null result from the native call stays null instead of being decoded.
		if (outBuf!=null) return new String(outBuf);
		return null;
	}
			
	public boolean exec(String command) throws java.sql.SQLException {
		return byteExec(command.getBytes());
	}

	public String get(String command) throws java.sql.SQLException {
		byte[] outBuf = byteGet(command.getBytes());
		if (outBuf!=null) return new String(outBuf);
		return null;
	}
		
	public byte[] getContent(String command, int numBytes) throws java.sql.SQLException {
		return byteGetContent(command.getBytes(), numBytes);
	}

	public boolean set(String command, String newValue) throws java.sql.SQLException {
		return byteSet(command.getBytes(), newValue.getBytes());
	}

	public boolean setContent(String command, byte[] newValue) throws java.sql.SQLException {
		return byteSetContent(command.getBytes(), newValue);
	}
	
}
