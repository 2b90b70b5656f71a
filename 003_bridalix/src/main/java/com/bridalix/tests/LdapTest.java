/*
 * Holds one public debug flag, false by default as any Java boolean field.
 */
package com.bridalix.tests;

/**
 * The LDAP connection test: the connections it opens print each step while debug is on.
 */
public class LdapTest {
	public boolean debug;
}
