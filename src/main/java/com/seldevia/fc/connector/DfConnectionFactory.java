package com.seldevia.fc.connector;

import java.sql.SQLException;

public class DfConnectionFactory implements IDfConnectionFactory
{
    /**
     * Default constructor
     */
    public DfConnectionFactory()
    {
    }

    /**
     * Opens a new connection to the given docbase with the given credentials.
     */
    public IDfConnection getConnection(String docbaseName,
                                       IDfCredential loginInfo) throws SQLException
    {
        // Each call opens a new DMCL session; nothing is pooled or reused here.
        return new DfConnection(docbaseName, loginInfo);
    }
}
