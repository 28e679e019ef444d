/*
 * Abstract holder of a mail session, its transport protocol and an optional authenticator. The
 * constructor and setSession both hand the session to the subclass's initMail(Session), and
 * session and protocol are stored only through initMail(Session, String). The protocol helpers
 * fall back to smtp whenever no protocol is stored. destroy() clears all three fields.
 */
package com.telmezo.commons.mail;

import javax.mail.Session;

/**
 * Holds the mail session and the transport protocol in use. Each time the session is set,
 * initMail(Session) runs, so a subclass picks up the session's settings.
 */
public abstract class Mail {

    private Session session;
    private String protocol;
    private SimpleAuthenticator authenticator;

    public Mail(Session session) {
        initMail(session);
    }

    protected abstract void initMail(Session session);

    /**
     * A null protocol is accepted here and later resolves to smtp in the helpers below.
     */
    protected void initMail(Session session, String protocol) {
        this.session = session;
        this.protocol = protocol;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        initMail(session);
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * @return the given protocol, or "smtp" when it is null.
     */
    public String getActualProtocol(String protocol) {
        return protocol != null ? protocol : "smtp";
    }

    public String getActualProtocol() {
        return getActualProtocol(protocol);
    }

    /**
     * Prefix of the protocol's session properties, for example "mail.smtp.".
     */
    public String getProtocolPropertyPrefix() {
        // A stored protocol of smtps gives mail.smtps., and a null one goes through the smtp
        // fallback.
        return "mail." + getActualProtocol() + ".";
    }

    /**
     * When set, its user name and password are used if the session asks for authentication.
     */
    public SimpleAuthenticator getAuthenticator() {
        return authenticator;
    }

    public void setAuthenticator(SimpleAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * After this, getSession() returns null and getActualProtocol() returns smtp.
     */
    public void destroy() {
        session = null;
        protocol = null;
        authenticator = null;
    }
}
