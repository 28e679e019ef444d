package com.telmezo.commons.mail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.TransportEvent;
import javax.mail.event.TransportListener;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Gere l'envoi de messages e-mail. Un objet de classe {@code MailSender} peut
 * être utilisé pour configurer et envoyer un ou plusieurs e-mails.
 *
 * L'adresse {@code from} correspond à l'émetteur du message.
 *
 * Peut y avoir (et doit y avoir) en règle générale - un ou plusieurs
 * destinataires directs (propriété {@code toRecipients}) - zéro ou plusieurs
 * destinataires en copie conforme ou en copie conforme cachée (propriétés
 * {@code ccRecipients} et {@code bccRecipients}).
 *
 * Les propriétés réglant le serveur SMTP peuvent être fixées via une instance
 * {@link javax.mail.Session Session} ou un un objet de classe {@link
 * java.util.Properties Properties}.
 *
 * On notera que les propriétés d'un objet de classe {@code Properties} passé
 * à l'occasion de l'envoi du message s'ajoutent à celles de la session
 * existante et les remplacent.
 *
 * <p>Example d'utilisation :</p>
 * <pre>
 *  InputStream is = ...;
 *  File fr = new File("FR.txt");
 *
 *  MailSender ms = new MailSender();
 *  ms.setFrom("xxx@example.com");
 *  ms.setToRecipients(new String[] {"yyy@example.com"});
 *  ms.setSubject("Normal: E-mail with attachments");
 *  ms.setMessage("This is a sample body text.",
 *       "&lt;p&gt;This is a sample body text.&lt;/p&gt;", false);
 *  ms.addAttachment(fr);
 *  ms.addAttachment(is, "text/plain", "English version");
 *
 *  ...
 *
 *  ms.sendMail();
 * </pre>
 */
public class MailSender extends Mail
        implements ConnectionListener, TransportListener {

    private String subject;
    private String from;
    private String[] toRecipients;
    private String[] bccRecipients;
    private String[] ccRecipients;
    private String textMessage;
    private String htmlMessage;
    private boolean alternative;

    private List<DataSource> attachments;

    public MailSender() {
        // Without a session, one must be supplied later through setSession or one of the sendMail
        // overloads that build it.
        this(null);
    }

    public MailSender(Session session) {
        super(session);
    }

    /**
     * Spécifie le sujet du message.
     *
     * @return
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Spécifie le sujet du message.
     *
     * @param subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Spécifie l'émetteur du message.
     *
     * @return adresse e-mail de l'émetteur du message.
     */
    public String getFrom() {
        return from;
    }

    /**
     * Spécifie l'émetteur du message.
     *
     * @param from adresse e-mail de l'émetteur du message.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Liste des destinataires directs du message.
     *
     * @return
     */
    public String[] getToRecipients() {
        return toRecipients;
    }

    public void setToRecipients(String[] toRecipients) {
        this.toRecipients = toRecipients;
    }

    public String[] getBccRecipients() {
        return bccRecipients;
    }

    public void setBccRecipients(String[] bccRecipients) {
        this.bccRecipients = bccRecipients;
    }

    public String[] getCcRecipients() {
        return ccRecipients;
    }

    public void setCcRecipients(String[] ccRecipients) {
        this.ccRecipients = ccRecipients;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public String getHtmlMessage() {
        return htmlMessage;
    }

    public void setHtmlMessage(String htmlMessage) {
        this.htmlMessage = htmlMessage;
    }

    /**
     * Spécifie que le message doit être soumis à chacun des destinataires sous
     * deux formes : version en mode texte et version en mode html.
     *
     * @param textMessage
     * @param htmlMessage
     * @param alternative
     */
    public void setMessage(String textMessage, String htmlMessage, boolean alternative) {
        // Setting both bodies turns on the two-version layout. If alternative is false, the two
        // versions are sent as "mixed" parts instead of as alternatives.
        this.textMessage = textMessage;
        this.htmlMessage = htmlMessage;
        this.alternative = alternative;
    }

    public boolean isAlternative() {
        return alternative;
    }

    public void setAlternative(boolean alternative) {
        this.alternative = alternative;
    }

    public void addAttachment(File file) {
        if (file == null) {
            return;
        }
        FileDataSource ds = new FileDataSource(file);
        addAttachment(ds);
    }

    /**
     *
     * @param is
     * @param mimeType
     * @param name nom de l'entité joindre au message.
     * @throws IOException
     */
    public void addAttachment(InputStream is, String mimeType, String name) throws IOException {
        if (is == null) {
            return;
        }
        // ByteArrayDataSource reads the whole stream into memory here. The stream's content must
        // therefore be complete when this method is called.
        ByteArrayDataSource ds = new ByteArrayDataSource(is, mimeType);
        if (name != null) {
            // This name becomes the attachment's file name in doAttachment.
            ds.setName(name);
        }
        addAttachment(ds);
    }

    public void addAttachment(DataSource ds) {
        // The list is created on the first call, even when ds is null. Null sources are never
        // added.
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        if (ds != null) {
            attachments.add(ds);
        }
    }

    public boolean hasAttachment() {
        // False both before any attachment is added and when only null sources were given.
        return attachments == null ? false : !attachments.isEmpty();
    }

    /**
     * Insère le conttenu du message envoyer.
     *
     * @param msg
     * @throws MessagingException
     */
    protected void setContent(Message msg) throws MessagingException {
        String textMsg = getTextMessage();
        String htmlMsg = getHtmlMessage();

        MimeMultipart mainMultipart;

        if (textMsg != null && htmlMsg != null) { // message mixte

            // alternative ("multipart/"+ (isAlternative() ? "alternative" : "mixed")) ou
            // mixte ("multipart/mixed")
            MimeMultipart msgMultipart = new MimeMultipart(isAlternative() ? "alternative" : "mixed");

            // ajout du message en mode texte
            try {
                msgMultipart.addBodyPart(doTextMessage(textMsg));
            } catch (MessagingException ex) {
                // If one version cannot be built, the error is only logged and the message goes
                // out without that part.
                Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
            }

            // ajout du message en mode html
            try {
                msgMultipart.addBodyPart(doHtmlMessage(htmlMsg));
            } catch (MessagingException ex) {
                Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
            }

            // If there are attachments, the text/HTML multipart is wrapped in a single body part,
            // placed first in a "related" multipart, and followed by the attachments. Without
            // attachments, the inner multipart becomes the whole content.
            mainMultipart = null;
            if (hasAttachment()) {
                mainMultipart = new MimeMultipart("related"); // ("multipart/related")
                MimeBodyPart msgBodyPart = new MimeBodyPart();
                try {
                    msgBodyPart.setContent(msgMultipart);
                    mainMultipart.addBodyPart(msgBodyPart);
                } catch (MessagingException ex) {
                    Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
                }
                doAllAttachment(mainMultipart);
            }
            if (mainMultipart == null) {
                mainMultipart = msgMultipart;
            }
            msg.setContent(mainMultipart);

        } else if (textMsg != null) { // message en mode texte uniquement
            // With a single body and no attachment, the message is a single part rather than a
            // multipart. If both text and HTML are null, no content is set at all.
            if (!hasAttachment()) {
                msg.setContent(textMsg, "text/plain");
            } else {
                mainMultipart = new MimeMultipart("related"); // ("multipart/related")

                try {
                    mainMultipart.addBodyPart(doTextMessage(textMsg));
                } catch (MessagingException ex) {
                    Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
                }
                doAllAttachment(mainMultipart);
                msg.setContent(mainMultipart);
            }
        } else if (htmlMsg != null) { // message en mode html uniquement
            if (!hasAttachment()) {
                msg.setContent(htmlMsg, "text/html");
            } else {
                mainMultipart = new MimeMultipart("related"); // ("multipart/related")
                try {
                    mainMultipart.addBodyPart(doHtmlMessage(htmlMsg));
                } catch (MessagingException ex) {
                    Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
                }
                doAllAttachment(mainMultipart);
                msg.setContent(mainMultipart);
            }
        }
    }

    /**
     * Join toutes les entités jointes au message.
     *
     * @param mainMultipart
     */
    private void doAllAttachment(MimeMultipart mainMultipart) {
        if (hasAttachment()) {
            // Each attachment that fails to build is logged and skipped, and the remaining ones
            // are still added.
            for (DataSource dataSource : attachments) {
                if (dataSource == null) {
                    continue;
                }
                try {
                    mainMultipart.addBodyPart(doAttachment(dataSource));
                } catch (MessagingException ex) {
                    Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private BodyPart doAttachment(DataSource dataSource) throws MessagingException {
        // header for a attachment
        BodyPart fileBodyPart = new MimeBodyPart();
        fileBodyPart.setDataHandler(
                new DataHandler(dataSource));
        // For a FileDataSource this is the file's name. For a stream source it is the name given
        // to addAttachment, if any.
        fileBodyPart.setFileName(dataSource.getName());
        return fileBodyPart;
    }

    private BodyPart doTextMessage(String txtMsg) throws MessagingException {
        BodyPart txtBodyPart = new MimeBodyPart();
        txtBodyPart.setContent(txtMsg, "text/plain");
        return txtBodyPart;
    }

    private BodyPart doHtmlMessage(String htmlMsg) throws MessagingException {
        BodyPart htmlBodyPart = new MimeBodyPart();
        htmlBodyPart.setContent(htmlMsg, "text/html");
        return htmlBodyPart;
    }

    @Override
    protected void initMail(Session session) {
        if (session == null) {
            super.initMail(session, null);
            return;
        }
        // The protocol set on this object wins. Otherwise the session's mail.transport.protocol is
        // used. Either value then goes through getActualProtocol before initMail.
        Properties props = session.getProperties();
        String protocol = getProtocol();
        protocol = protocol != null ? protocol : props.getProperty("mail.transport.protocol");
        protocol = getActualProtocol(protocol);

        initMail(session, protocol);
        // A mail.from in the session properties replaces any sender already set on this object.
        String sessionFrom = props.getProperty("mail.from");
        from = sessionFrom != null ? sessionFrom : from;
    }

    /**
     * Fixe les propriétés réglant le serveur SMTP.
     *
     * @param props contient les propriétés réglant le serveur SMTP.
     * @throws java.lang.Exception
     */
    public void sendMail(Properties props) throws Exception {
        // The entries in props are written into the existing session's properties and override
        // keys with the same name. Properties.getProperty returns null for non-String values, so
        // such entries are not copied. With no session yet, a new session is built from props
        // alone.
        Session session = getSession();
        if (session == null) {
            session = Session.getInstance(props);
        } else {
            Properties p = session.getProperties();
            Enumeration e = props.keys();
            while (e.hasMoreElements()) {
                Object k = e.nextElement();
                String key = (k instanceof String) ? (String) k : null;
                String value = key != null ? props.getProperty(key) : null;
                if (key == null || value == null) {
                    continue;
                }
                p.put(key, value);
            }
            session.getProperties().put(this, props);
        }
        setSession(session);
        sendMail();
    }

    public void sendMail(String jndiName) throws MessagingException {
        try {
            InitialContext context = new InitialContext();
            // The name is resolved under java:comp/env/. A lookup failure is logged and nothing is
            // sent. A bound object that is not a Session fails the cast.
            Session session = (Session) context.lookup("java:comp/env/" + jndiName);
            setSession(session);
            sendMail();
        } catch (NamingException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Envoi le message.
     */
    public void sendMail() throws MessagingException {
        Session session = getSession();
        Transport transport = null;
        MimeMessage message = new MimeMessage(session);

        InternetAddress fromAddress = null;
        try {
            fromAddress = new InternetAddress(getFrom());
        } catch (AddressException ex) {
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        InternetAddress[] toAddresses = toInternetAddresses(getToRecipients());

        // toInternetAddresses leaves out null and unparseable addresses. When no direct recipient
        // is left, nothing is sent and no error is raised.
        if (toAddresses == null || toAddresses.length <= 0) {
            // aucun destinataire direct : rien n'est envoyé
            return;
        }

        InternetAddress[] ccAddresses = toInternetAddresses(getCcRecipients());
        InternetAddress[] bccAddresses = toInternetAddresses(getBccRecipients());

        // sendMail reads the session's properties here, so a session must be set before this
        // method is called directly.
        Properties props = session.getProperties();
        String propPrefix = getProtocolPropertyPrefix();

        // authentification ?
        boolean auth = Boolean.valueOf(props.getProperty(propPrefix + "auth"));

        String username = null;
        String password = null;
        // Credentials come from the authenticator when there is one, otherwise from the
        // protocol-prefixed user/password properties. Each value that is still null then falls
        // back on its own to mail.user or mail.password.
        if (auth) {
            SimpleAuthenticator authenticator = getAuthenticator();
            if (authenticator != null) {
                username = authenticator.getUserName();
                password = authenticator.getPassword();
            } else {
                username = props.getProperty(propPrefix + "user");
                password = props.getProperty(propPrefix + "password");
            }
            if (username == null) {
                username = props.getProperty("mail.user");
            }
            if (password == null) {
                password = props.getProperty("mail.password");
            }
        }

        try {
            message.setFrom(fromAddress);
            message.setSubject(this.getSubject());
            message.setSentDate(new Date());
            message.setRecipients(Message.RecipientType.TO, toAddresses);
            if (ccAddresses != null && ccAddresses.length > 0) {
                message.setRecipients(Message.RecipientType.CC, ccAddresses);
            }

            if (bccAddresses != null && bccAddresses.length > 0) {
                message.setRecipients(Message.RecipientType.BCC, bccAddresses);
            }

            setContent(message);
            message.saveChanges();

            transport = session.getTransport(getActualProtocol());
            transport.addConnectionListener(this);
            transport.addTransportListener(this);

            // connect is only called on a transport that is not already open. The credentials
            // above are used only when auth is true.
            if (!transport.isConnected()) {
                if (auth) {
                    transport.connect(username, password);
                } else {
                    transport.connect();
                }
            }

            // getAllRecipients returns the TO, CC and BCC addresses together, so all of them are
            // handed to the transport.
            transport.sendMessage(message, message.getAllRecipients());

        } catch (MessagingException ex) {
            // Build and send failures are logged and rethrown to the caller.
            Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        } finally {
            // The listeners are removed after close, so they are still registered while the close
            // runs.
            try {
                if (transport != null) {
                    transport.close();
                    transport.removeConnectionListener(this);
                    transport.removeTransportListener(this);
                }
            } catch (MessagingException me) {
                me.printStackTrace();
            }
        }
    }

    /**
     * Converti un tableau d'adresses e-mail en adresses e-mail Internet.
     *
     * @param addresses
     * @return
     */
    private InternetAddress[] toInternetAddresses(String[] addresses) {
        if (addresses == null) {
            return null;
        }
        // Null or invalid addresses are left out, so the result can be shorter than the input.
        return toInternetAddresses(new String[][] {addresses});
    }

    /**
     * Converti une liste de tableaux d'adresses e-mail en adresses e-mail
     * Internet.
     *
     * @param addresses
     * @return
     */
    private InternetAddress[] toInternetAddresses(String[]... addresses) {
        if (addresses == null) {
            return null;
        }
        List<InternetAddress> iAddressesList = new ArrayList<>(addresses.length);
        for (String[] addressArray : addresses) {
            if (addressArray == null) {
                continue;
            }

            for (String address : addressArray) {
                if (address == null) {
                    continue;
                }
                try {
                    iAddressesList.add(new InternetAddress(address));
                } catch (AddressException ex) {
                    Logger.getLogger(MailSender.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return iAddressesList.toArray(new InternetAddress[iAddressesList.size()]);
    }

    /**
     * This object is registered on each transport during sendMail. The connection and transport
     * events are received but not acted on.
     */
    @Override
    public void opened(ConnectionEvent e) {

    }

    @Override
    public void disconnected(ConnectionEvent e) {

    }

    @Override
    public void closed(ConnectionEvent e) {

    }

    @Override
    public void messageDelivered(TransportEvent e) {

    }

    @Override
    public void messageNotDelivered(TransportEvent e) {

    }

    @Override
    public void messagePartiallyDelivered(TransportEvent e) {

    }

    @Override
    public void destroy() {
        // Clears the addressing and body fields. The attachment list and the alternative flag are
        // kept.
        super.destroy();
        subject = null;
        from = null;
        toRecipients = null;
        bccRecipients = null;
        ccRecipients = null;
        textMessage = null;
        htmlMessage = null;
    }
}
