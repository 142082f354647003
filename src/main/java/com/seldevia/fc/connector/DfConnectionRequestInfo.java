/*
 * Request key that adds a docbase name to a copied credential. Equality and hash combine the name
 * with DfCredential's rules, so two requests match only when both the name and the credential
 * fields match.
 */
package com.seldevia.fc.connector;

import java.io.Serializable;

import javax.resource.spi.ConnectionRequestInfo;

public class DfConnectionRequestInfo 
    extends DfCredential
    implements ConnectionRequestInfo, Serializable, Cloneable
{
    private String m_docbaseName;

    public DfConnectionRequestInfo()
    {
    }

    public DfConnectionRequestInfo(String docbaseName, 
                                   IDfCredential credential)
    {
        // The credential's fields are copied, not referenced; a null credential leaves the fields
        // at their Java defaults.
        super(credential);
        m_docbaseName = docbaseName;
    }

    public Object clone()
    {
        try
        {
            // Makes a shallow copy; the catch below cannot fire because this class implements
            // Cloneable.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new Error("Internal clone failure");
        }
    }
    
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o instanceof DfConnectionRequestInfo)
        {
            DfConnectionRequestInfo that = (DfConnectionRequestInfo)o;
            return areEqual(m_docbaseName, that.m_docbaseName) && super.equals(o);
        }
        else
            return false;
    }

    public int hashCode()
    {
        // The name's hash is added to the credential hash, so objects that are equal under equals
        // get equal hashes.
        int value = super.hashCode();
        if (m_docbaseName != null)
            value += m_docbaseName.hashCode();
        return value;
    }

    /**
     * Returns docbase name. May be null.
     */
    public final String getDocbaseName()
    {
        return m_docbaseName;
    }

    /**
     * Sets docbase name. May be null.
     */
    public void setDocbaseName(String docbaseName)
    {
        m_docbaseName = docbaseName;
    }
}
