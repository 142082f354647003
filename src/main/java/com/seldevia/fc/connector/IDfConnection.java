/*
 * A docbase connection. It sends commands as strings through the api methods and moves content as
 * byte arrays. It also offers begin, commit and rollback transaction control, close, and an
 * identifier. Failures surface as SQLException; the transaction methods may also throw
 * ResourceException.
 */
package com.seldevia.fc.connector;

import java.sql.SQLException;

import javax.resource.ResourceException;

public interface IDfConnection {

    public abstract String apiDesc(String command, int code[], int type[], int session[])
        throws SQLException;

    public abstract boolean apiExec(String command)
        throws SQLException;

    public abstract String apiGet(String command)
        throws SQLException;

    public abstract byte[] apiGetContent(String command, int numBytes)
        throws SQLException;

    public abstract boolean apiSet(String command, String value)
        throws SQLException;

    public abstract boolean apiSetContent(String command, byte content[])
        throws SQLException;

    public abstract void begin()
        throws SQLException, ResourceException;

    public abstract void commit()
        throws SQLException, ResourceException;

    public abstract void rollback()
        throws SQLException, ResourceException;

    public abstract void close()
        throws SQLException;

    public abstract String getId();
}
