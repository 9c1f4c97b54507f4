/*
 * Sends mail through EmailUtils to a GreenMail SMTP server that runs inside the test on a free
 * local port with one login account. Setup points the file-based preferences at a file in a
 * temporary folder before any configuration is stored, and teardown puts back the earlier property
 * value. One test stores a configuration, reads it back, validates it, sends a plain message and
 * an HTML message, then checks what the server received. The other test checks the fault codes for
 * a disabled configuration and for a port with nothing listening on it.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.FaultCode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class EmailUtilsTest
{
    /**
     * System property naming the preferences file; each test sets it so that preferences are kept
     * in the temporary folder.
     */
    private static final String PREFERENCES_FILE_PROPERTY = "dalveza.esp.preferences.FileBasedPreferencesFactory.file";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GreenMail smtp;
    private String previousPreferencesFile;

    @Before
    public void startSmtpServer() throws Exception
    {
        // Saved so that stopSmtpServer can restore the property, or clear it when it was unset.
        previousPreferencesFile = System.getProperty(PREFERENCES_FILE_PROPERTY);
        System.setProperty(PREFERENCES_FILE_PROPERTY, new File(tmp.getRoot(), "prefs").getPath());
        // Port 0 with dynamicPort lets GreenMail choose a free port; the tests read it back
        // through smtp.getSmtp().getPort().
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        // The account matches the sender and credentials that config() sets, so SMTP
        // authentication succeeds.
        smtp.setUser("portfolio@localhost", "portfolio", "s3cret");
    }

    @After
    public void stopSmtpServer()
    {
        smtp.stop();
        if (previousPreferencesFile == null)
            System.clearProperty(PREFERENCES_FILE_PROPERTY);
        else
            System.setProperty(PREFERENCES_FILE_PROPERTY, previousPreferencesFile);
    }

    private EmailServerConfiguration config(int port)
    {
        EmailServerConfiguration c = new EmailServerConfiguration();
        c.setEnabled(true);
        c.setServerAddress("127.0.0.1");
        c.setServerPort(port);
        c.setUseSMPTAuthentication(true);
        c.setAuthUsername("portfolio");
        c.setAuthPassword("s3cret");
        c.setFromEmailAddress("portfolio@localhost");
        return c;
    }

    @Test
    public void storedConfigurationSendsPlainAndHtmlMail() throws Exception
    {
        EmailUtils.storeEmailConfiguration(config(smtp.getSmtp().getPort()));
        // Reading back from storage proves that the password survives storing, and the stored
        // copy, not the built one, is the one used to send.
        EmailServerConfiguration stored = EmailUtils.getEmailServerConfigurationFromStorage();
        assertEquals("s3cret", stored.getAuthPassword());
        EmailUtils.validateEmailServer(stored);

        EmailUtils.sendEmail(stored, Arrays.asList("ann@example.test", "bob@example.test"), "Gallery Changed", "The gallery changed.");

        // A small file on disk for the inline image, keyed in the map by the content id that the
        // HTML refers to.
        File logo = tmp.newFile("logo.png");
        Files.write(logo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        EmailUtils.sendHtmlEmail(stored, Arrays.asList("ann@example.test"), "Report", "<img src=\"cid:logo\">",
                Collections.singletonMap("logo", logo.getPath()));

        // Three messages: the plain mail arrives once for each of its two recipients, plus the one
        // HTML mail; the wait lasts up to 5000 ms.
        assertTrue(smtp.waitForIncomingEmail(5000, 3));
        MimeMessage[] received = smtp.getReceivedMessages();
        assertEquals(3, received.length);

        MimeMessage plain = null;
        MimeMessage html = null;
        // Arrival order is not fixed, so messages are told apart by subject; both plain copies
        // share a subject and either one will do.
        for (MimeMessage m : received)
        {
            if ("Report".equals(m.getSubject()))
                html = m;
            else
                plain = m;
        }
        assertEquals("Gallery Changed", plain.getSubject());
        assertEquals("portfolio@localhost", plain.getFrom()[0].toString());
        assertEquals(2, plain.getRecipients(Message.RecipientType.TO).length);
        assertEquals("The gallery changed.", GreenMailUtil.getBody(plain).trim());

        // The HTML mail is a multipart whose first part is the HTML body and whose second is the
        // image, with the map key in angle brackets as its Content-ID.
        MimeMultipart related = (MimeMultipart) html.getContent();
        assertEquals(2, related.getCount());
        assertTrue(related.getBodyPart(0).isMimeType("text/html"));
        BodyPart image = related.getBodyPart(1);
        assertEquals("<logo>", image.getHeader("Content-ID")[0]);
    }

    @Test
    public void disabledOrUnreachableServerIsRefused() throws Exception
    {
        EmailServerConfiguration disabled = config(smtp.getSmtp().getPort());
        disabled.setEnabled(false);
        try
        {
            EmailUtils.sendEmail(disabled, Arrays.asList("ann@example.test"), "s", "m");
            fail("sent with e-mail disabled");
        }
        catch (DamEspException e)
        {
            assertEquals(FaultCode.InvalidOperation, e.getFaultCode());
        }

        int closedPort;
        // Opening and closing a server socket yields a port that was free and has nothing
        // listening once the try block ends.
        try (ServerSocket s = new ServerSocket(0))
        {
            closedPort = s.getLocalPort();
        }
        try
        {
            EmailUtils.validateEmailServer(config(closedPort));
            fail("unreachable server accepted");
        }
        catch (DamEspException e)
        {
            assertEquals(FaultCode.InvalidParameters, e.getFaultCode());
        }
        // Neither refusal reached the SMTP server.
        assertEquals(0, smtp.getReceivedMessages().length);
    }
}
