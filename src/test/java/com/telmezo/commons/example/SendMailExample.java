/*
 * Runnable demonstration of the whole MailSender path. It starts an in-process GreenMail SMTP
 * server and builds a message with plain and HTML bodies, a temporary file attachment and a stream
 * attachment. It then sends the message with Properties that point at that server and prints each
 * message the server received. The server is stopped in finally, so a failed send still releases
 * the port.
 */
package com.telmezo.commons.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telmezo.commons.mail.MailSender;

/**
 * Sends one e-mail with MailSender to an SMTP server on 127.0.0.1 (GreenMail, started here; port
 * from the smtp.port property, 3025 by default) and prints what the server received.
 */
public class SendMailExample {

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads a JVM system property such as -Dsmtp.port=2525, not an
        // environment variable; when it is unset or not a number, the value is 3025.
        int port = Integer.getInteger("smtp.port", 3025);
        GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        server.start();
        try {
            File fr = File.createTempFile("FR-", ".txt");
            // The temporary file is removed only when the JVM exits normally.
            fr.deleteOnExit();
            Files.write(fr.toPath(), "Ceci est un exemple.".getBytes(StandardCharsets.UTF_8));

            MailSender ms = new MailSender();
            ms.setFrom("xxx@example.com");
            ms.setToRecipients(new String[] {"yyy@example.com"});
            ms.setSubject("Normal: E-mail with attachments");
            ms.setMessage("This is a sample body text.", "<p>This is a sample body text.</p>", true);
            ms.addAttachment(fr);
            ms.addAttachment(new ByteArrayInputStream("This is an example.".getBytes(StandardCharsets.UTF_8)),
                    "text/plain", "English version");

            Properties props = new Properties();
            props.setProperty("mail.smtp.host", "127.0.0.1");
            // This must be the same port GreenMail listens on, or the send has no server to reach.
            props.setProperty("mail.smtp.port", String.valueOf(port));
            ms.sendMail(props);

            for (MimeMessage m : server.getReceivedMessages()) {
                System.out.println("To: " + Arrays.toString(m.getAllRecipients())
                        + " | Subject: " + m.getSubject() + " | Content-Type: " + m.getContentType());
            }
        } finally {
            server.stop();
        }
    }
}
