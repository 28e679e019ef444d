package com.telmezo.commons.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.InitialContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

public class MailSenderTest {

    /**
     * The rule starts the server before each test and stops it after, so received counts start at
     * zero in every test; withUser creates the login that smtpAuthentication relies on.
     */
    @Rule
    public final GreenMailRule server = new GreenMailRule(new ServerSetup(3025, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("user@example.com", "user", "secret"));

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Host and port match the rule; a fresh Properties on each call lets a test add keys without
     * affecting other tests.
     */
    private static Properties smtp() {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", "127.0.0.1");
        props.setProperty("mail.smtp.port", "3025");
        return props;
    }

    private static MailSender sender() {
        MailSender ms = new MailSender();
        ms.setFrom("from@example.com");
        ms.setToRecipients(new String[] {"to@example.com"});
        ms.setSubject("Subject");
        ms.setTextMessage("text");
        return ms;
    }

    @Test
    public void sendsAlternativeBodiesAndAttachmentsToEveryRecipient() throws Exception {
        File file = folder.newFile("FR.txt");
        Files.write(file.toPath(), "fichier".getBytes());
        MailSender ms = sender();
        ms.setCcRecipients(new String[] {"cc@example.com"});
        ms.setBccRecipients(new String[] {"bcc@example.com"});
        ms.setMessage("text", "<p>html</p>", true);
        ms.addAttachment(file);
        ms.addAttachment(new ByteArrayInputStream("stream".getBytes()), "text/plain", "English version");
        ms.sendMail(smtp());

        MimeMessage[] received = server.getReceivedMessages();
        // Three copies arrive because one is stored per recipient, to, cc and bcc alike.
        assertEquals(3, received.length);
        MimeMessage m = received[0];
        assertEquals("Subject", m.getSubject());
        // With attachments, the top level is multipart/related: part 0 holds the alternative
        // text/HTML pair, and parts 1 and 2 hold the file and the stream, the stream named by its
        // description.
        assertTrue(m.getContentType().startsWith("multipart/related"));
        Multipart related = (Multipart) m.getContent();
        assertEquals(3, related.getCount());
        Multipart alternative = (Multipart) related.getBodyPart(0).getContent();
        assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
        assertTrue(alternative.getBodyPart(0).isMimeType("text/plain"));
        assertTrue(alternative.getBodyPart(1).isMimeType("text/html"));
        assertEquals("FR.txt", related.getBodyPart(1).getFileName());
        assertEquals("English version", related.getBodyPart(2).getFileName());
    }

    @Test
    public void bodyLayoutsAndMissingRecipients() throws Exception {
        MailSender ms = sender();
        ms.sendMail(smtp());
        ms.setMessage(null, "<p>html</p>", false);
        ms.sendMail(smtp());
        ms.setMessage("text", "<p>html</p>", false);
        ms.sendMail(smtp());
        ms.setToRecipients(null);
        ms.sendMail(smtp());
        ms.setToRecipients(new String[] {null, "to@example.com", "not an address"});
        ms.setCcRecipients(new String[] {null});
        ms.sendMail(smtp());

        MimeMessage[] received = server.getReceivedMessages();
        assertEquals(4, received.length);
        // Text alone gives text/plain, HTML alone gives text/html, and both with the flag false
        // give multipart/mixed rather than the alternative layout.
        assertTrue(received[0].isMimeType("text/plain"));
        assertTrue(received[1].isMimeType("text/html"));
        assertTrue(received[2].isMimeType("multipart/mixed"));
    }

    @Test
    public void sessionHandedInSetsTheSender() throws Exception {
        Properties props = smtp();
        props.setProperty("mail.from", "session@example.com");
        MailSender ms = sender();
        ms.setSession(Session.getInstance(props));
        ms.sendMail();

        MimeMessage[] received = server.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("session@example.com", received[0].getFrom()[0].toString());
    }

    @Test
    public void sessionLookedUpInJndi() throws Exception {
        Session session = Session.getInstance(smtp());
        // Capturing the session's debug stream lets the last assertion check that sending through
        // the looked-up session wrote no trace.
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        session.setDebugOut(new PrintStream(trace));
        // The session is bound under java:comp/env/, while sendMail is given the name relative to
        // that prefix.
        new InitialContext().rebind("java:comp/env/mail/Session", session);
        MailSender ms = sender();
        // An unbound name neither throws nor sends anything.
        ms.sendMail("mail/Unbound");
        assertEquals(0, server.getReceivedMessages().length);
        ms.sendMail("mail/Session");
        assertEquals(1, server.getReceivedMessages().length);
        assertEquals(0, trace.size());
    }

    @Test
    public void smtpAuthentication() throws Exception {
        Properties props = smtp();
        props.setProperty("mail.smtp.auth", "true");
        MailSender ms = sender();
        ms.setAuthenticator(new SimpleAuthenticator("user", "wrong"));
        // A wrong password makes sendMail throw AuthenticationFailedException, and no message is
        // stored.
        assertThrows(AuthenticationFailedException.class, () -> ms.sendMail(props));
        assertEquals(0, server.getReceivedMessages().length);
        ms.setAuthenticator(new SimpleAuthenticator("user", "secret"));
        ms.sendMail(props);
        assertEquals(1, server.getReceivedMessages().length);

        // Without an authenticator, mail.smtp.user and mail.password in the properties are enough
        // to log in.
        ms.setAuthenticator(null);
        props.setProperty("mail.smtp.user", "user");
        props.setProperty("mail.password", "secret");
        ms.sendMail(props);
        assertEquals(2, server.getReceivedMessages().length);
    }
}
