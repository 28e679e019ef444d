/*
 * Keeps one process-wide map from user id to a list of registered user objects, so one id can hold
 * several entries, such as one per session. register, unRegister and reRegister synchronize on
 * that single instance. register and reRegister fill a missing session id from the current JSF
 * request's HTTP session.
 */
package com.telmezo.commons.web.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

public class UserRegistry<T extends User> {

    /**
     * Raw-typed shared instance, so callers receive the registry without checked generics.
     */
    private static UserRegistry instance;
    private HashMap<Long, List<T>> registry;

    public static synchronized UserRegistry instance() {
        if (instance == null) {
            instance = new UserRegistry();
        }
        return instance;
    }

    private HashMap<Long, List<T>> getRegistry() {
        if (registry == null) {
            registry = new HashMap<Long, List<T>>();
        }
        return registry;
    }

    public synchronized boolean register(T user) {
        List<T> userList = getRegistry().get(user.getUserId());
        if (userList == null) {
            userList = new ArrayList<T>();
            getRegistry().put(user.getUserId(), userList);
        }
        if (user.getSessionId() == null) {
            user.setSessionId(getCurrentSessionId());
        }
        // Duplicates are judged by the user class's equals; without an override only the identical
        // object counts.
        if (!userList.contains(user)) {
            return userList.add(user);
        }
        return false;
    }

    /**
     * An emptied list stays in the map under its id.
     */
    public synchronized boolean unRegister(T user) {
        List<T> userList = getRegistry().get(user.getUserId());
        if (userList == null) {
            return false;
        }
        return userList.remove(user);
    }
    
    public synchronized boolean reRegister(T user) {
        List<T> userList = getRegistry().get(user.getUserId());
        if (user.getSessionId() == null) {
            user.setSessionId(getCurrentSessionId());
        }
        if (userList == null) {
            userList = new ArrayList<T>();
            getRegistry().put(user.getUserId(), userList);
        } else {
            // Removing before appending replaces an equal entry and moves it to the end of the
            // list.
            userList.remove(user);
        }
        return userList.add(user);
    }

    private String getCurrentSessionId() {
        FacesContext context = FacesContext.getCurrentInstance();
        if (context != null) {
            // getSession(true) creates a session if none exists; outside a JSF request the session
            // id stays null.
            Object ob = context.getExternalContext().getSession(true);
            if (ob instanceof HttpSession) {
                return ((HttpSession) ob).getId();
            }
        }
        return null;
    }

}
