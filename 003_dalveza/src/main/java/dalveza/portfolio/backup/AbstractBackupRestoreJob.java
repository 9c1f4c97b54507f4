/*
 * Base for backup and restore jobs. It holds the entry names used for backed-up items and stops
 * and restarts the portfolio server around a job, reporting progress states to the
 * BackupRestoreScheduler singleton. It also resolves data-directory and backup-directory paths and
 * sends HTTP requests to Elasticsearch on localhost. shutdownServer and restartServer each set a
 * scheduler state before acting and report failure by returning false instead of throwing.
 * sendToElasticSearch prepares an HttpURLConnection and leaves writing the body and reading the
 * response to a private requester subclass.
 */
package dalveza.portfolio.backup;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.exception.EspException;
import dalveza.esp.system.AdminException;
import dalveza.portfolio.server.dto.BackupRestoreStatus;
import dalveza.portfolio.util.HttpURLConnectionWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractBackupRestoreJob
{

  private static final Logger log = LoggerFactory.getLogger(AbstractBackupRestoreJob.class);

  /**
   * Selects which scheduler states shutdownServer and restartServer report.
   */
  public enum Operation { backup, restore }

  /**
   * Relative entry names for the backed-up items; the PREFIX values below end in a slash and name
   * directories.
   */
  protected static final String MANIFEST_ENTRY_NAME = "manifest.json";
  protected static final String MANIFEST_KEY_FORMAT_VERSION = "backup-format-version";
  protected static final String MANIFEST_KEY_NUM_ASSETS = "num-assets";
  protected static final String KEYSTORE_ENTRY_NAME = "data/keystore";
  protected static final String SYSTEM_FIELDS_ENTRY_NAME = "data/system-fields.xml";
  protected static final String PREFERENCES_ENTRY_NAME = "data/.preferences";

  protected static final String DATABASE_ENTRY_NAME = "db/dbdump.out";
  protected static final String CATALOG_SETTINGS_ENTRY_PREFIX = "data/catalog-settings/";
  protected static final String ELASTICSEARCH_ENTRY_PREFIX = "data/es/";
  protected static final String BRANDING_ENTRY_PREFIX = "data/branding/";
  protected static final String NETPUBLISH_CERTS_ENTRY_PREFIX = "data/netpublish_certs/";
  protected static final String NETPUBLISH_SITES_ENTRY_PREFIX = "data/netpublish_sites/";
  protected static final String CUSTOM_SCRIPTS_ENTRY_PREFIX = "data/custom-scripts/";



  public AbstractBackupRestoreJob()
  {
  }

  /**
   * Reports the matching SHUTTING_DOWN_SERVER state, then stops the server. On an AdminException,
   * EspException or InterruptedException it returns false after trying to start the server again,
   * so a failed shutdown attempt tries to leave the server running.
   */
  protected boolean shutdownServer(Operation op)
  {
    boolean success = true;
    BackupRestoreScheduler scheduler = BackupRestoreScheduler.getInstance();
    try
    {
      log.info("Shutting down portfolio server for " + op + ".");
      if (Operation.backup == op)
      {
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.BACKUP_SHUTTING_DOWN_SERVER);
      }
      else
      {
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.RESTORE_SHUTTING_DOWN_SERVER);
      }
      BackupUtils.shutdownServerIfNeeded();
      log.info("Shutdown of portfolio server for " + op + " complete.");
    }
    catch (AdminException | EspException | InterruptedException e)
    {
      success = false;
      log.error("Error shutting down server for " + op + ", aborting backup job.", e);
      log.debug(e.getMessage(), e);
    }
    finally
    {
      // The restart runs only after a failure, and its own errors are logged and swallowed so that
      // the false result still reaches the caller.
      if (!success)
      {
        try
        {
          BackupUtils.startupServerIfNeeded();
          log.info("Successfully restarted portfolio server after failed " + op + " attempt.");
        }
        catch (Exception e)
        {
          log.error("Unable to restart portfolio server after failed " + op + " attempt.");
        }
      }
    }

    return success;
  }

  /**
   * Reports the matching RESTARTING_SERVER state and starts the server; unlike shutdownServer, it
   * makes no further attempt on failure and just returns false.
   */
  protected boolean restartServer(Operation op)
  {
    boolean success = true;
    BackupRestoreScheduler scheduler = BackupRestoreScheduler.getInstance();
    try
    {
      log.info("Restarting portfolio server for " + op + ".");
      if (Operation.backup == op)
      {
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.BACKUP_RESTARTING_SERVER);
      }
      else
      {
        scheduler.setState(BackupRestoreStatus.BackupRestoreState.RESTORE_RESTARTING_SERVER);
      }
      BackupUtils.startupServerIfNeeded();
      log.info("Restart of portfolio server for " + op + " complete.");
    }
    catch (AdminException | EspException | InterruptedException e)
    {
      success = false;
      log.error("Error restarting portfolio server for " + op + ", aborting " + op + " job.", e);
    }
    return success;
  }

  /**
   * Resolved under the data directory from Manifest at call time, giving
   * <dataDir>/system-fields.xml here and <dataDir>/keystore below.
   */
  protected Path getSystemFieldsFile()
  {
    return Paths.get(Manifest.getDataDirectory().toPath().toString(), "system-fields.xml");
  }

  protected Path getKeystoreFile()
  {
    return Paths.get(Manifest.getDataDirectory().toPath().toString(), "keystore");
  }

  /**
   * Port used for every Elasticsearch request; the host is always localhost.
   */
  private static int kElasticSearchPort = 9200;

  /**
   * Query ElasticSearch installed on the portfolio server.
   *
   */
  protected static String sendToElasticSearch(String method, String uri, String content, InputStream contentStream, long outputContentLength) throws Exception
  {
    // A body is sent when content is non-empty, or when a stream is given with a nonzero length.
    // For example, content "" with no stream sends no body, while a stream with length 1024 sends
    // one.
    boolean haveOutput = (content != null && !content.isEmpty()) || (contentStream != null && outputContentLength != 0);

    byte[] contentBytes = null;
    // Non-null content wins over the stream, and the length passed in is replaced by the UTF-8
    // byte count, which can exceed the character count: "é" is one char but two bytes.
    if (content != null)
    {
      contentBytes = content.getBytes("UTF-8");
      outputContentLength = contentBytes.length;
    }
    try
    {
      HttpURLConnection conn = (HttpURLConnection)new URL("http://localhost:" + kElasticSearchPort + uri).openConnection();
      conn.setRequestMethod(method);
      conn.setRequestProperty("Accept-Charset", "UTF-8");
      if (haveOutput)
      {
        conn.setRequestProperty("Content-Type", "text/json;charset=utf-8");
        conn.setDoOutput(true);
        // Fixed-length streaming sends the body unbuffered with exactly this declared size, so the
        // length must match what handleOutput writes.
        conn.setFixedLengthStreamingMode(outputContentLength);
      }
      conn.connect();

      ElasticSearchHttpURLRequester requester = new ElasticSearchHttpURLRequester(conn, contentBytes, contentStream, outputContentLength);
      requester.sendHttpRequest();
      return requester.result;
    }
    catch (Exception e)
    {
      log.error("method=" + method + ", uri=" + uri + ", content=" + content, e);
      throw e;
    }
  }

  /**
   * Writes the prepared body and reads the response for sendToElasticSearch through the
   * HttpURLConnectionWrapper hooks; result holds the response text.
   */
  private static class ElasticSearchHttpURLRequester extends HttpURLConnectionWrapper
  {
    byte[] contentBytes;
    InputStream contentStream;
    long outputContentLength;
    String result = "";
    public ElasticSearchHttpURLRequester(HttpURLConnection conn, byte[] contentBytes, InputStream contentStream, long outputContentLength)
    {
      super(conn);
      this.contentBytes = contentBytes;
      this.contentStream = contentStream;
      this.outputContentLength = outputContentLength;
    }

    @Override
    protected void handleOutput() throws IOException
    {
      // Writes nothing when the length is zero or less; otherwise the byte array wins over the
      // stream, matching the precedence set in sendToElasticSearch.
      if (outputContentLength > 0)
      {
        OutputStream out = conn.getOutputStream();
        if (contentBytes != null)
        {
          IOUtils.write(contentBytes, out);
        }
        else if (contentStream != null)
        {
          IOUtils.copy(contentStream, out);
        }
        out.flush();
      }
    }

    @Override
    protected void handleInput() throws Exception
    {
      // Any status of 400 or above becomes an exception carrying the code, so an error body is
      // never returned as a result.
      int resultCode = conn.getResponseCode();
      if (resultCode >= 400)
      {
        throw new Exception("got http result " + resultCode + " from elasticsearch");
      }
      // getContentLength returns -1 when the length is unknown, so only a response with a positive
      // declared length is read; otherwise result keeps its initial value.
      int resultContentLength = conn.getContentLength();
      if (resultContentLength > 0)
      {
        result = IOUtils.toString(conn.getInputStream(), "UTF-8");
      }
    }
  }

  /**
   * Get the backup directory from the scheduler
   */
  protected Path getBackupDir() throws EspException
  {
    // A null directory from the scheduler means none is configured, and it is reported as an
    // EspException instead of a null Path.
    String backupDir = BackupRestoreScheduler.getBackupDir();
    if (null == backupDir)
    {
      throw new EspException("No configured backup directory.");
    }
    return Paths.get(backupDir);
  }
}
