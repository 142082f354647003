package com.seldevia.fc.connector;

import com.seldevia.dmcl.Dmcl40;

import java.sql.SQLException;

/**
 * All instances share one Dmcl40. Each api method locks only its own connection, so calls from
 * different connections are not serialized against each other.
 */
public class DfConnection implements IDfConnection
{
    private String m_dmclSessionId;

    static private Dmcl40 s_dmcl = null;
    static private Throwable s_initializationError = null;
	
    static {
        try {
            s_dmcl = new Dmcl40();
            s_dmcl.set("set,apisession,apiconfig,client_codepage", "UTF-8");
        }
        catch (Throwable t)      
        {
            s_initializationError = t;
        }
    }

    /**
     * Creates a new wrapper representing an existing connection. Start tracking
     * DMCL connection unique id
     * @param dmclSessionId DMCL connection unique id returned by DMCL call
     * @exception SQLException indicates DMCL failure
     */
    public DfConnection(String dmclSessionId) throws SQLException
    {
        if (s_initializationError != null)
        {
            if (s_initializationError instanceof UnsatisfiedLinkError)
                throw new UnsatisfiedLinkError(s_initializationError.getMessage());
            else if (s_initializationError instanceof Error)
                throw new Error(s_initializationError.getMessage());
            else
                throw new Error(s_initializationError.toString());
        }

        m_dmclSessionId = dmclSessionId;

        // The result is discarded; a SQLException from this call aborts construction.
        StringBuffer command = new StringBuffer("getmessage,");
        command.append(m_dmclSessionId).append(",3");
        apiGet(command.toString());
    }

    /**
     * Used to called DCTM connect function.
     * @param docbaseName name of the docbase to connect to.
     * @param loginInfo identifies authentication credentials
     * @exception SQLException indicates connection failure
     */
    DfConnection(String docbaseName, IDfCredential loginInfo) throws SQLException
    {
        if (s_initializationError != null)
        {
            if (s_initializationError instanceof UnsatisfiedLinkError)
                throw new UnsatisfiedLinkError(s_initializationError.getMessage());
            else if (s_initializationError instanceof Error)
                throw new Error(s_initializationError.getMessage());
            else
                throw new Error(s_initializationError.toString());
        }

        // Builds connect,docbase[,user,password,domain,userArg1,securityMode,appToken,appId,T|F].
        // Without a non-empty user, only the docbase is sent. Empty fields keep their commas so
        // positions stay fixed. For example, docbase "db", user "u1", password "p,w" and force on
        // give "connect,db,u1,'p,w',,,,,,T".
        StringBuffer command = new StringBuffer(1024);
        command.append("connect,");
        if (docbaseName != null)
            command.append(quoteArgument(docbaseName));
        else
            command.append(docbaseName);

        String username = loginInfo.getUser();
        if (username != null && username.length() > 0)
        {
            command.append(",");
            command.append(quoteArgument(username));

            command.append(",");
            String password = loginInfo.getPassword();
            if (password != null)
                command.append(quoteArgument(password));

            command.append(",");
            String domain = loginInfo.getDomain();
            if (domain != null)
                command.append(quoteArgument(domain));

            command.append(",");
            String userArg1 = loginInfo.getUserArg1();
            if (userArg1 != null)
                command.append(quoteArgument(userArg1));

            command.append(",");
            String securityMode = loginInfo.getSecurityMode();
            if (securityMode != null)
                command.append(quoteArgument(securityMode));

            command.append(",");
            // The application token comes before the application id in the argument order.
            String appToken = loginInfo.getApplicationToken();
            if (appToken != null)
                command.append(quoteArgument(appToken));

            command.append(",");
            String appId = loginInfo.getApplicationId();
            if (appId != null)
                command.append(quoteArgument(appId));

            command.append(",");
            command.append(loginInfo.getForceAuthentication() ? "T" : "F");
        }

        // The returned string becomes the session id used by every later command on this
        // connection.
        m_dmclSessionId = apiGet(command.toString());
    }

    /**
     * Synchronously performs an "apiDescribe" function on the DMCL session.
     * @exception SQLException indicates connection failure.
     */
    public synchronized String apiDesc(String command, int[] code,
        int[] type, int[] session) throws SQLException
    {
        return s_dmcl.desc(command, code, type, session);
    }

    /**
     * Synchronously performs an "apiExec" function on the DMCL session.
     * @exception SQLException indicates connection failure.
     */
    public synchronized boolean apiExec(String command) throws SQLException
    {
        return s_dmcl.exec(command);
    }

    /**
     * Synchronously performs an "apiGet" function on the DMCL session.
     * @exception SQLException indicates connection failure.
     */
    public synchronized String apiGet(String command) throws SQLException
    {
        return s_dmcl.get(command);
    }

    /**
     * Synchronously performs an "apiGetContentFn" function on the DMCL
     * session. Returns an empty array instead of null when no content
     * is returned.
     * @exception SQLException indicates connection failure.
     */
    public synchronized byte[] apiGetContent(String command, int numBytes)
        throws SQLException
    {
        byte[] content = s_dmcl.getContent(command, numBytes);
        if (content == null)
            content = new byte[0];
        return content;
    }

    /**
     * Synchronously performs an "apiSet" function on the DMCL session.
     * @exception SQLException indicates connection failure.
     */
    public synchronized boolean apiSet(String command, String newValue)
        throws SQLException
    {
        return s_dmcl.set(command, newValue);
    }

    /**
     * Synchronously performs an "apiSetContent" function on the DMCL session.
     * @exception SQLException indicates connection failure.
     */
    public synchronized boolean apiSetContent(String command, byte[] newValue)
        throws SQLException
    {
        return s_dmcl.setContent(command, newValue);
    }

    /**
     * Starts transaction issues dmAPIExec("begintran,sessionid")
     */
    public void begin() throws SQLException
    {
        // Not synchronized itself; the lock is taken inside apiExec. The same holds for commit and
        // rollback.
        StringBuffer command = new StringBuffer("begintran,");
        command.append(m_dmclSessionId);
        apiExec(command.toString());
    }

    /**
     * Commits the current transaction. Issues dmAPIExec("commit,sessionid")
     */
    public void commit() throws SQLException
    {
        StringBuffer command = new StringBuffer("commit,");
        command.append(m_dmclSessionId);
        apiExec(command.toString());
    }

    /**
     * Aborts in progress transaction if any.Issues dmAPIExec("abort,sessionid")
     */
    public void rollback() throws SQLException
    {
        StringBuffer command = new StringBuffer("abort,");
        command.append(m_dmclSessionId);
        apiExec(command.toString());
    }

    /**
     * Calls DCTM disconnect function for the current session id.
     * @exception SQLException indicates connection failure
     */
    public synchronized void close() throws SQLException
    {
        // Synchronized so the check, disconnect and clearing don't interleave with other locked
        // calls on this connection. A second close does nothing. If the disconnect throws, the id
        // is kept.
        if (m_dmclSessionId != null)
        {
            StringBuffer command = new StringBuffer("disconnect,");
            command.append(m_dmclSessionId);
            apiExec(command.toString());
            m_dmclSessionId = null;
        }
    }

    /**
     * Returns DMCL connection unique id associated with this connection wrapper.
     * Returns null if there is no open session.
     */

    public String getId()
    {
        return m_dmclSessionId;
    }
    
    /**
     * Pre-pends and post-pends a single-quote character to a string.  In
     * addition, all embedded single-quote characters in the string are
     * doubled.
     */
    
    private static String quoteArgument(String s)
    {
        // Only arguments containing a comma or single quote are quoted, since either would
        // otherwise split or break the comma-separated command.
        if (s.indexOf(',') >= 0 || s.indexOf('\'') >= 0)
            return quoteString(s);
        return s;
    }

    private static String quoteString(String s)
    {
        int startIndex = 0;
        int index;
        StringBuffer sb = new StringBuffer();
        
        // Start with a single-quote character
        sb.append('\'');
        
        // Double all embedded single-quote characters
        for (index = s.indexOf('\''); index != -1; 
             index = s.indexOf('\'', index + 1))
        {
            sb.append(s.substring(startIndex, index));
            sb.append("'");
            // Resuming at the quote itself makes the next chunk emit it again, so each quote
            // appears twice: a'b becomes 'a''b'.
            startIndex = index;
        }
        
        // Append remaining portion of string
        sb.append(s.substring(startIndex, s.length()));

        // End with a single-quote character
        sb.append('\'');
        
        return sb.toString();
    }
}
