/*
 * Login details for a docbase connection: user, password, domain, an extra user argument, security
 * mode, and application id and token. It also carries principal-mode and force-authentication
 * flags. Each value has a getter and setter pair.
 */
package com.seldevia.fc.connector;

public interface IDfCredential {

    /**
     * String values for the security mode property, covering secure only, native only, or trying
     * one before the other.
     */
    public static final String SECURITY_MODE_SECURE = "secure";
    public static final String SECURITY_MODE_NATIVE = "native";
    public static final String SECURITY_MODE_TRY_SECURE_FIRST = "try_secure_first";
    public static final String SECURITY_MODE_TRY_NATIVE_FIRST = "try_native_first";

    public abstract String getUser();

    public abstract void setUser(String user);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract String getDomain();

    public abstract void setDomain(String domain);

    public abstract String getUserArg1();

    public abstract void setUserArg1(String userArg1);

    public abstract String getSecurityMode();

    public abstract void setSecurityMode(String securityMode);

    public abstract String getApplicationId();

    public abstract void setApplicationId(String applicationId);

    public abstract String getApplicationToken();

    public abstract void setApplicationToken(String applicationToken);

    public abstract boolean getPrincipalMode();

    public abstract void setPrincipalMode(boolean principalMode);

    public abstract boolean getForceAuthentication();

    public abstract void setForceAuthentication(boolean forceAuthentication);
}
