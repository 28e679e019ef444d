/*
 * Contract for a user with a numeric id and an assignable session id, which the registry fills in.
 */
package com.telmezo.commons.web.context;

public interface User {

	public Long getUserId();

	public String getSessionId();

	public void setSessionId(String sessionId);
}
