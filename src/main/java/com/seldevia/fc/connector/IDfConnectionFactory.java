/*
 * Obtains a connection to a named docbase using the given credential.
 */
package com.seldevia.fc.connector;

import java.sql.SQLException;

public interface IDfConnectionFactory {

    public IDfConnection getConnection(String docbaseName, IDfCredential credential)
        throws SQLException;

}
