/*
 * Checks that JNDI.getEnvEntry resolves names relative to java:comp/env while JNDI.lookup takes
 * the full name, and that both return null for an unbound name.
 */
package com.telmezo.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.naming.InitialContext;

import org.junit.Test;

public class JNDITest {

    @Test
    public void looksUpBoundNamesAndNullForUnbound() throws Exception {
        // rebind rather than bind, so an existing binding does not fail the test.
        new InitialContext().rebind("java:comp/env/app/name", "commons");
        assertEquals("commons", JNDI.getEnvEntry("app/name"));
        assertEquals("commons", JNDI.lookup("java:comp/env/app/name"));
        assertNull(JNDI.getEnvEntry("app/unbound"));
        assertNull(JNDI.lookup("java:comp/env/app/unbound"));
    }
}
