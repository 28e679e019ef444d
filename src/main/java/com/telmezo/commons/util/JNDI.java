/*
 * Looks up objects by name through a new InitialContext that is closed after each lookup, casting
 * the result to whatever type the caller assigns it to. getEnvEntry prefixes the component
 * environment root and delegates to lookup. An unbound name gives null, and any other naming
 * failure becomes IllegalStateException.
 */
package com.telmezo.commons.util;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public final class JNDI {

    private JNDI() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getEnvEntry(String name) {
        return (T) lookup("java:comp/env/" + name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T lookup(String name) {
        InitialContext context = null;
        try {
            context = new InitialContext();
            // The cast is unchecked, so a wrong expected type fails at the caller's assignment
            // rather than here.
            return (T) context.lookup(name);

        } catch (NameNotFoundException e) {
            // an unbound name yields null
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        } finally {
            close(context);
        }
        return null;
    }

    private static void close(InitialContext context) {
        try {
            if (context != null) {
                context.close();
            }
        } catch (NamingException e) {
            throw new IllegalStateException(e);
        }
    }
}
