/*
 * JUnit tests for UserRegistry: registering outside and inside a JSF request, re-registering and
 * removing, and registering concurrently from many threads. A mock FacesContext made in a test
 * becomes the thread's current instance and is released after each test, so it cannot leak into
 * the next one.
 */
package com.telmezo.commons.web.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import javax.faces.context.FacesContext;

import org.apache.myfaces.test.mock.MockExternalContext;
import org.apache.myfaces.test.mock.MockFacesContext;
import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockServletContext;
import org.junit.After;
import org.junit.Test;

public class UserRegistryTest {

    /**
     * equals compares user id and session id, but hashCode uses the id alone; equal users still
     * always share a hash, and the same id in two sessions only collides.
     */
    static class AppUser implements User {
        private final Long userId;
        private String sessionId;

        AppUser(Long userId) {
            this.userId = userId;
        }

        public Long getUserId() {
            return userId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AppUser && userId.equals(((AppUser) o).userId)
                    && Objects.equals(sessionId, ((AppUser) o).sessionId);
        }

        @Override
        public int hashCode() {
            return userId.hashCode();
        }
    }

    private final UserRegistry<AppUser> registry = new UserRegistry<>();

    /**
     * Releasing clears the current instance, so a later test's register runs with no request.
     */
    @After
    public void releaseFacesContext() {
        if (FacesContext.getCurrentInstance() != null) {
            FacesContext.getCurrentInstance().release();
        }
    }

    @Test
    public void registersWithTheCurrentRequestSession() {
        // With no FacesContext, registration succeeds but leaves the session id null.
        AppUser outside = new AppUser(1L);
        assertTrue(registry.register(outside));
        assertNull(outside.getSessionId());

        MockServletContext sc = new MockServletContext();
        MockHttpSession session = new MockHttpSession(sc);
        // The context is only constructed, not kept: creating it makes it the current FacesContext
        // from which register takes the session id.
        new MockFacesContext(new MockExternalContext(sc, new MockHttpServletRequest(session),
                new MockHttpServletResponse()));
        AppUser inside = new AppUser(1L);
        assertTrue(registry.register(inside));
        assertEquals(session.getId(), inside.getSessionId());
        // A second user with the same id in the same session is refused as a duplicate.
        assertFalse(registry.register(new AppUser(1L)));
    }

    @Test
    public void reRegisterKeepsOneEntryAndUnRegisterRemovesIt() {
        AppUser user = new AppUser(2L);
        // unRegister returns false for a user that was never registered, and again once the user
        // is removed.
        assertFalse(registry.unRegister(user));
        assertTrue(registry.register(user));
        // Re-registering an equal user returns true and leaves a single entry, since one
        // unRegister below empties it.
        assertTrue(registry.reRegister(new AppUser(2L)));
        assertTrue(registry.unRegister(user));
        assertFalse(registry.unRegister(user));
    }

    @Test
    public void concurrentRegistrationsAreAllKept() throws Exception {
        List<AppUser> users = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        // The latch holds every thread until all are started, so the registrations overlap as much
        // as possible.
        CountDownLatch start = new CountDownLatch(1);
        // Each of the 8 threads gets ids 0 to 19999 with its own session id: 160000 distinct users
        // whose ids repeat across threads.
        for (int t = 0; t < 8; t++) {
            List<AppUser> batch = new ArrayList<>();
            for (long id = 0; id < 20000; id++) {
                AppUser user = new AppUser(id);
                user.setSessionId("s" + t);
                batch.add(user);
            }
            users.addAll(batch);
            threads.add(new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                batch.forEach(registry::register);
            }));
        }
        threads.forEach(Thread::start);
        start.countDown();
        for (Thread thread : threads) {
            thread.join();
        }
        // Every user must be removable exactly once, so any registration lost to contention fails
        // here.
        for (AppUser user : users) {
            assertTrue(registry.unRegister(user));
        }
    }
}
