/*
 * Reads and writes the SMTP settings as default preferences and sends plain-text or HTML mail with
 * them through JavaMail. getEmailServerConfigurationFromStorage and storeEmailConfiguration are
 * the two sides of one mapping: each field has its own preference key, booleans and the port are
 * kept as strings, and the password passes through StringKobbler, kobble when storing and unkobble
 * when loading. Both send methods first build a message with createMessage, which refuses a
 * disabled configuration and returns null when there are no recipients, so nothing is sent then.
 * They then fill in the body and hand the message to send. createSession turns a configuration
 * into session properties for both validateEmailServer and every message, so host, port, timeouts
 * and TLS mode are the same when checking the server and when sending.
 */
package dalveza.portfolio.util;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.StringKobbler;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.FaultCode;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SMTP server configuration (kept in the shared preferences, so the main server and the
 * admin server see the same one; the password obfuscated with StringKobbler) and the
 * sending of mail through it.
 * <p>
 * With "use SSL/TLS", port 465 gets a TLS connection from the start (SMTPS) and any other
 * port a plain connection that must switch to TLS (STARTTLS).
 */
public class EmailUtils
{
    private static final Logger log = LoggerFactory.getLogger(EmailUtils.class);

    private static final String PREF_ENABLED = "portfolio.email.enabled";
    private static final String PREF_SERVER_ADDRESS = "portfolio.email.serverAddress";
    private static final String PREF_SERVER_PORT = "portfolio.email.serverPort";
    private static final String PREF_USE_SMTP_AUTHENTICATION = "portfolio.email.useSMTPAuthentication";
    private static final String PREF_AUTH_USERNAME = "portfolio.email.authUsername";
    private static final String PREF_AUTH_PASSWORD = "portfolio.email.authPassword";
    private static final String PREF_USE_SSL_TLS = "portfolio.email.useSSLTLS";
    private static final String PREF_FROM_ADDRESS = "portfolio.email.fromAddress";

    private static final int DEFAULT_PORT = 25;
    private static final int SMTPS_PORT = 465;
    /**
     * Used for the connect, read and write timeouts of every session, as a string because session
     * properties are strings: 30 seconds each.
     */
    private static final String TIMEOUT_MS = "30000";

    /**
     * @return the stored configuration; a disabled one on port 25 when none was stored
     */
    public static EmailServerConfiguration getEmailServerConfigurationFromStorage() throws DamEspException
    {
        PreferencesManager prefs = new PreferencesManager();
        EmailServerConfiguration config = new EmailServerConfiguration();
        // Boolean.parseBoolean gives false for a missing value and for anything but "true" in any
        // case, so a never-stored configuration loads as disabled, without authentication and
        // without TLS.
        config.setEnabled(Boolean.parseBoolean(prefs.getDefaultPreference(PREF_ENABLED)));
        config.setServerAddress(prefs.getDefaultPreference(PREF_SERVER_ADDRESS));
        config.setUseSMPTAuthentication(Boolean.parseBoolean(prefs.getDefaultPreference(PREF_USE_SMTP_AUTHENTICATION)));
        config.setAuthUsername(prefs.getDefaultPreference(PREF_AUTH_USERNAME));
        config.setUseSSLTLS(Boolean.parseBoolean(prefs.getDefaultPreference(PREF_USE_SSL_TLS)));
        config.setFromEmailAddress(prefs.getDefaultPreference(PREF_FROM_ADDRESS));

        // A stored value that is not a number, e.g. "25a", makes parseInt throw below and is
        // reported as UnexpectedError instead of being replaced by port 25.
        String port = prefs.getDefaultPreference(PREF_SERVER_PORT, String.valueOf(DEFAULT_PORT));
        try
        {
            config.setServerPort(Integer.parseInt(port));
        }
        catch (NumberFormatException e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "stored e-mail server port is not a number: " + port, e);
        }

        try
        {
            // A GeneralSecurityException while reading the password aborts the whole load instead
            // of returning a configuration without a password.
            config.setAuthPassword(new StringKobbler().unkobble(prefs.getDefaultPreference(PREF_AUTH_PASSWORD)));
        }
        catch (GeneralSecurityException e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to read the stored e-mail server password", e);
        }
        return config;
    }

    /**
     * Stores the configuration (the caller validates it first).
     */
    public static void storeEmailConfiguration(EmailServerConfiguration config) throws DamEspException
    {
        ValidationUtils.checkNullParameter(config, "config");

        String password;
        try
        {
            // The password is kobbled before any preference is written, so a failure here leaves
            // every stored setting as it was.
            password = new StringKobbler().kobble(config.getAuthPassword());
        }
        catch (GeneralSecurityException e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to store the e-mail server password", e);
        }

        PreferencesManager prefs = new PreferencesManager();
        // Booleans and the port are written as strings, which the loader parses back with
        // Boolean.parseBoolean and Integer.parseInt.
        prefs.addDefaultPreference(PREF_ENABLED, Boolean.toString(config.isEnabled()));
        prefs.addDefaultPreference(PREF_SERVER_ADDRESS, config.getServerAddress());
        prefs.addDefaultPreference(PREF_SERVER_PORT, String.valueOf(config.getServerPort()));
        prefs.addDefaultPreference(PREF_USE_SMTP_AUTHENTICATION, Boolean.toString(config.isUseSMPTAuthentication()));
        prefs.addDefaultPreference(PREF_AUTH_USERNAME, config.getAuthUsername());
        prefs.addDefaultPreference(PREF_AUTH_PASSWORD, password);
        prefs.addDefaultPreference(PREF_USE_SSL_TLS, Boolean.toString(config.isUseSSLTLS()));
        prefs.addDefaultPreference(PREF_FROM_ADDRESS, config.getFromEmailAddress());
    }

    /**
     * Checks that the SMTP server of the configuration can be reached and, with SMTP
     * authentication, accepts the user name and password.
     *
     * @throws DamEspException (InvalidParameters) if it cannot
     */
    public static void validateEmailServer(EmailServerConfiguration config) throws DamEspException
    {
        ValidationUtils.checkNullParameter(config, "config");
        // createSession puts the address into mail.smtp.host, and Properties.setProperty throws
        // NullPointerException for a null value, so this check turns a missing address into a
        // parameter error first.
        ValidationUtils.checkNullOrEmptyParameter(config.getServerAddress(), "serverAddress");

        Session session = createSession(config);
        // Only the connection is tested; try-with-resources closes the transport right after
        // connect, and no mail is sent.
        try (Transport transport = session.getTransport("smtp"))
        {
            if (config.isUseSMPTAuthentication())
            {
                transport.connect(config.getServerAddress(), config.getServerPort(), config.getAuthUsername(), config.getAuthPassword());
            }
            else
            {
                // Null user and password make the transport connect without logging in.
                transport.connect(config.getServerAddress(), config.getServerPort(), null, null);
            }
        }
        catch (MessagingException e)
        {
            // Any failure, such as a wrong port, a failed TLS handshake or a rejected password,
            // becomes InvalidParameters, so the caller can report it as a configuration error.
            throw new DamEspException(FaultCode.InvalidParameters, "unable to connect to e-mail server "
                    + config.getServerAddress() + ":" + config.getServerPort() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sends a plain-text message to the recipients.
     */
    public static void sendEmail(EmailServerConfiguration config, List<String> recipients, String subject, String message)
            throws DamEspException
    {
        MimeMessage mail = createMessage(config, recipients, subject);
        // Null means there were no recipients, so an empty list is a quiet no-op; a disabled
        // configuration has already thrown in createMessage.
        if (mail == null)
        {
            return;
        }
        try
        {
            // setText with a charset makes the body text/plain encoded as UTF-8, which also
            // carries the non-ASCII characters of the message.
            mail.setText(message, "UTF-8");
        }
        catch (MessagingException e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to compose e-mail: " + e.getMessage(), e);
        }
        send(config, mail);
    }

    /**
     * Sends an HTML message to the recipients.
     *
     * @param images content id -> path of an image file on the server; the HTML shows it with {@code src="cid:<content id>"}
     */
    public static void sendHtmlEmail(EmailServerConfiguration config, List<String> recipients, String subject, String html,
            Map<String, String> images) throws DamEspException
    {
        MimeMessage mail = createMessage(config, recipients, subject);
        if (mail == null)
        {
            return;
        }
        try
        {
            // A multipart/related body keeps the HTML together with the images it refers to, so
            // mail clients resolve each cid: reference to a part of the same message.
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setText(html, "UTF-8", "html");
            related.addBodyPart(htmlPart);

            if (images != null)
            {
                for (Map.Entry<String, String> image : images.entrySet())
                {
                    File file = new File(image.getValue());
                    // A missing image aborts the whole mail with FileNotFound before anything is
                    // sent.
                    if (!file.isFile())
                    {
                        throw new DamEspException(FaultCode.FileNotFound, "e-mail image not found: " + image.getValue());
                    }
                    MimeBodyPart imagePart = new MimeBodyPart();
                    imagePart.setDataHandler(new DataHandler(new FileDataSource(file)));
                    imagePart.setFileName(file.getName());
                    // The Content-ID header needs angle brackets that the HTML leaves out: the key
                    // "logo" gives the header <logo> and matches src="cid:logo".
                    imagePart.setContentID("<" + image.getKey() + ">");
                    // The inline disposition marks the image as part of the HTML rather than as an
                    // attachment.
                    imagePart.setDisposition(Part.INLINE);
                    related.addBodyPart(imagePart);
                }
            }
            mail.setContent(related);
        }
        catch (MessagingException e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to compose e-mail: " + e.getMessage(), e);
        }
        send(config, mail);
    }

    /**
     * @return a message from the configured sender to the recipients, or null when there are no recipients
     */
    private static MimeMessage createMessage(EmailServerConfiguration config, List<String> recipients, String subject)
            throws DamEspException
    {
        ValidationUtils.checkNullParameter(config, "config");
        // The enabled check comes before the recipient check, so a disabled configuration throws
        // even when the recipient list is empty.
        if (!config.isEnabled())
        {
            throw new DamEspException(FaultCode.InvalidOperation, "e-mail is not enabled on this server.");
        }
        if (recipients == null || recipients.isEmpty())
        {
            log.debug("No recipients for e-mail \"" + subject + "\"; nothing sent.");
            return null;
        }

        try
        {
            List<InternetAddress> to = new ArrayList<>();
            for (String recipient : recipients)
            {
                // The argument true asks for strict address parsing; an address that fails it
                // throws AddressException, a MessagingException, so one bad recipient stops the
                // whole message with InvalidParameters.
                to.add(new InternetAddress(recipient, true));
            }
            MimeMessage mail = new MimeMessage(createSession(config));
            mail.setFrom(new InternetAddress(config.getFromEmailAddress(), true));
            mail.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
            mail.setSubject(subject, "UTF-8");
            mail.setSentDate(new Date());
            return mail;
        }
        catch (MessagingException e)
        {
            throw new DamEspException(FaultCode.InvalidParameters, "invalid e-mail address: " + e.getMessage(), e);
        }
    }

    private static void send(EmailServerConfiguration config, MimeMessage mail) throws DamEspException
    {
        try
        {
            // Transport.send connects with the host and port of the message's session, which come
            // from createSession, and with the user name and password when authentication is on.
            if (config.isUseSMPTAuthentication())
            {
                Transport.send(mail, config.getAuthUsername(), config.getAuthPassword());
            }
            else
            {
                Transport.send(mail);
            }
        }
        catch (MessagingException e)
        {
            throw new DamEspException(FaultCode.UnexpectedError, "unable to send e-mail through "
                    + config.getServerAddress() + ":" + config.getServerPort() + ": " + e.getMessage(), e);
        }
    }

    private static Session createSession(EmailServerConfiguration config)
    {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", config.getServerAddress());
        props.setProperty("mail.smtp.port", String.valueOf(config.getServerPort()));
        // This flag makes JavaMail log in; it follows the same setting that send and
        // validateEmailServer use to choose whether to pass a user name and password.
        props.setProperty("mail.smtp.auth", Boolean.toString(config.isUseSMPTAuthentication()));
        props.setProperty("mail.smtp.connectiontimeout", TIMEOUT_MS);
        props.setProperty("mail.smtp.timeout", TIMEOUT_MS);
        props.setProperty("mail.smtp.writetimeout", TIMEOUT_MS);
        if (config.isUseSSLTLS())
        {
            // With TLS on, port 465 gets a connection that is encrypted from the start, while any
            // other port, e.g. 587, uses STARTTLS; starttls.required makes the connection fail
            // rather than go on unencrypted when the server does not offer STARTTLS.
            if (config.getServerPort() == SMTPS_PORT)
            {
                props.setProperty("mail.smtp.ssl.enable", "true");
            }
            else
            {
                props.setProperty("mail.smtp.starttls.enable", "true");
                props.setProperty("mail.smtp.starttls.required", "true");
            }
            // The host name in the server's certificate must match the configured server address,
            // otherwise the TLS connection fails.
            props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
        }
        // Session.getInstance builds a new session on every call instead of the shared default
        // session, so the properties of one configuration never carry over to a later one.
        return Session.getInstance(props);
    }
}
