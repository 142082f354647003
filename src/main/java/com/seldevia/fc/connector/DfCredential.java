/*
 * Serializable value holder for the login fields that connection code reads through the
 * IDfCredential getters. It can be copied from any IDfCredential and compares by value: equals and
 * hashCode use every field, but drop the password when principal mode is on. Because the setters
 * change those same fields, changing one while the object is a hash key moves its hash.
 */
package com.seldevia.fc.connector;

import java.io.Serializable;

public class DfCredential implements IDfCredential, Serializable
{
    private String m_user;
    private String m_password;
    private String m_domain;
    private String m_userArg1;
    private String m_securityMode;
    private String m_applicationId;
    private String m_applicationToken;
    /**
     * When true, the password is left out of equals and hashCode.
     */
    private boolean m_principalMode;
    private boolean m_forceAuthentication;

    /**
     * Only this constructor sets forceAuthentication to true; the string fields start null.
     */
    public DfCredential()
    {
        m_principalMode = false;
        m_forceAuthentication = true;
    }

    public DfCredential(IDfCredential that)
    {
        // With a null argument every field keeps its Java default, so forceAuthentication is
        // false; new DfCredential(null) is therefore not equal to new DfCredential().
        if (that != null)
        {
            // DfCredential sources, subclasses included, are read field by field, and a subclass's
            // own fields, such as a docbase name, are not copied. Other implementations are read
            // through their getters.
            if (that instanceof DfCredential)
            {
                m_user = ((DfCredential)that).m_user;
                m_password = ((DfCredential)that).m_password;
                m_domain = ((DfCredential)that).m_domain;
                m_userArg1 = ((DfCredential)that).m_userArg1;
                m_securityMode = ((DfCredential)that).m_securityMode;
                m_applicationId = ((DfCredential)that).m_applicationId;
                m_applicationToken = ((DfCredential)that).m_applicationToken;
                m_principalMode = ((DfCredential)that).m_principalMode;
                m_forceAuthentication = ((DfCredential)that).m_forceAuthentication;
            }
            else
            {
                m_user = that.getUser();
                m_password = that.getPassword();
                m_domain = that.getDomain();
                m_userArg1 = that.getUserArg1();
                m_securityMode = that.getSecurityMode();
                m_applicationId = that.getApplicationId();
                m_applicationToken = that.getApplicationToken();
                m_principalMode = that.getPrincipalMode();
                m_forceAuthentication = that.getForceAuthentication();
            }
        }
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o instanceof DfCredential)
        {
            DfCredential that = (DfCredential)o;
            // Strings are compared null-safely through areEqual. The password is checked only when
            // principal mode is off on both sides, since the modes must already match. Two
            // principal-mode credentials with the same other fields but different passwords are
            // equal.
            return areEqual(m_user, that.m_user) &&
                   areEqual(m_domain, that.m_domain) &&
                   areEqual(m_userArg1, that.m_userArg1) &&
                   areEqual(m_securityMode, that.m_securityMode) &&
                   areEqual(m_applicationId, that.m_applicationId) &&
                   areEqual(m_applicationToken, that.m_applicationToken) &&
                   m_principalMode == that.m_principalMode &&
                   (m_principalMode || areEqual(m_password, that.m_password)) &&
                   (m_forceAuthentication == that.m_forceAuthentication);
        }
        else
            return false;
    }

    public int hashCode()
    {
        // Sums the field hashes, skipping nulls and wrapping on int overflow. Example: a no-arg
        // credential with only the user 'a' set gives 97 + 0 + 1 = 98, where the 1 comes from
        // forceAuthentication.
        int value = 0;

        if (m_user != null)
            value += m_user.hashCode();
        // Skipping the password in principal mode keeps hashCode consistent with equals.
        if (!m_principalMode && m_password != null)
            value += m_password.hashCode();
        if (m_domain != null)
            value += m_domain.hashCode();
        if (m_userArg1 != null)
            value += m_userArg1.hashCode();
        if (m_securityMode != null)
            value += m_securityMode.hashCode();
        if (m_applicationId != null)
            value += m_applicationId.hashCode();
        if (m_applicationToken != null)
            value += m_applicationToken.hashCode();
        value += (m_principalMode ? 1 : 0);
        value += (m_forceAuthentication ? 1 : 0);

        return value;
    }

    public String getUser()
    {
        return m_user;
    }

    /**
     * Sets user name. May be null
     */
    public void setUser(String userName)
    {
        m_user = userName;
    }

    public String getPassword()
    {
        return m_password;
    }

    /**
     * Sets user password. May be null
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    public String getDomain()
    {
        return m_domain;
    }

    /**
     * Sets domain name used for authentication. May be null.
     */
    public void setDomain(String domain)
    {
        m_domain = domain;
    }

    public String getUserArg1()
    {
        return m_userArg1;
    }

    /**
     * Sets an extra argument passed in the connection request. May be null.
     */
    public void setUserArg1(String userArg1)
    {
        m_userArg1 = userArg1;
    }

    public String getSecurityMode()
    {
        return m_securityMode;
    }
    
    /**
     * Sets security mode in which to connect. May be null.
     */
    public void setSecurityMode(String securityMode)
    {
        m_securityMode = securityMode;
    }

    public String getApplicationId()
    {
        return m_applicationId;
    }

    /**
     * Sets application id used for login.  May be null.
     */
    public void setApplicationId(String appId)
    {
        m_applicationId = appId;
    }

    public String getApplicationToken()
    {
        return m_applicationToken;
    }

    /**
     * Sets application token used for login.  May be null.
     */
    public void setApplicationToken(String token)
    {
        m_applicationToken = token;
    }

    public boolean getPrincipalMode()
    {
        return m_principalMode;
    }

    /**
     * Sets principal mode
     */
    public void setPrincipalMode(boolean principalMode)
    {
        // Changes whether the password counts for equality.
        m_principalMode = principalMode;
    }

    public boolean getForceAuthentication()
    {
        return m_forceAuthentication;
    }

    public void setForceAuthentication(boolean forceAuthentication)
    {
        m_forceAuthentication = forceAuthentication;
    }

    protected static final boolean areEqual(Object a, Object b)
    {
        // Null equals only null; otherwise a's own equals decides. It is protected so that
        // subclasses such as DfConnectionRequestInfo can reuse it.
        if (a == null)
            return b == null;
        else
            return a.equals(b);
    }
}
