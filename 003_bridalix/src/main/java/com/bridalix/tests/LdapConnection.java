package com.bridalix.tests;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LdapConnection {

    private String providerUrl;
    private String userDn;
    private String password;
    private String authMethod;
    private boolean useSsl;

    /**
     * Only its debug flag is read here, but createContext dereferences it, so it must not be null.
     */
    final LdapTest ldapTest;

    public LdapConnection(LdapTest ldapTest) {
        this.ldapTest = ldapTest;
        providerUrl = "ldap://localhost:389";
        userDn = null;
        password = null;
        authMethod = "simple";
        useSsl = false;
    }

    /**
     * The nulls set first are overwritten by the arguments; a null userDn means createContext
     * sends no principal or credentials.
     */
    public LdapConnection(LdapTest ldapTest, String userDn, String password) {
        this.ldapTest = ldapTest;
        providerUrl = "ldap://localhost:389";
        this.userDn = null;
        this.password = null;
        authMethod = "simple";
        useSsl = false;

        this.userDn = userDn;
        this.password = password;
    }

    /**
     * Runs the three-argument form first, then replaces its default URL.
     */
    public LdapConnection(LdapTest ldapTest, String userDn, String password, String providerUrl) {
        this(ldapTest, userDn, password);
        this.providerUrl = providerUrl;
    }

    /**
     * SSL stays off here too; only setUseSsl turns it on.
     */
    public LdapConnection(LdapTest ldapTest, String userDn, String password, String providerUrl, String authMethod) {
        this(ldapTest, userDn, password, providerUrl);
        this.authMethod = authMethod;
    }

    /**
     * Opens a JNDI DirContext to the LDAP server.
     *
     * @return JNDI DirContext to the LDAP server.
     */
    public DirContext createContext() throws NamingException {

        Properties environment = new Properties();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, providerUrl);
        
        if (ldapTest.debug) System.out.println("LDAPConnection.open(): privider URL: " + providerUrl);

        // SSL only adds the protocol setting; the URL and its port are used as given.
        if (useSsl) {
            if (ldapTest.debug) System.out.println("LDAPConnection.open(): using SSL");
            environment.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        // Credentials are only added together with a principal, and the password may be null.
        if (userDn != null) {
            environment.put(Context.SECURITY_PRINCIPAL, userDn);
            if (ldapTest.debug) System.out.println("LDAPConnection.open(): connecting with user dn: " + userDn);
            environment.put(Context.SECURITY_CREDENTIALS, password);
        }

        if (ldapTest.debug) System.out.println("LDAPConnection.open(): authentication method = " + authMethod);

        // Always set, even when no user DN was given.
        environment.put(Context.SECURITY_AUTHENTICATION, authMethod);

        // Any NamingException from connecting reaches the caller, who owns the returned context.
        return new InitialDirContext(environment);
    }

    /**
     * The context must not be null.
     */
    public void closeContext(DirContext context) {
        try {
            context.close();
        } catch (NamingException ignored) {
            // failures on close are ignored
        }
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    /**
     * Only affects contexts created after this call.
     */
    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }
}
