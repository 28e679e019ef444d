/*
 * Gives JavaMail a fixed user name and password whenever a session using this authenticator asks
 * for credentials. Both values are set once in the constructor.
 */
package com.telmezo.commons.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Authentification par nom d'utilisateur et mot de passe.
 */
public class SimpleAuthenticator extends Authenticator {

    private final String userName;
    private final String password;

    public SimpleAuthenticator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A new PasswordAuthentication is built on each request from the constructor's values,
        // null ones included.
        return new PasswordAuthentication(userName, password);
    }
}
