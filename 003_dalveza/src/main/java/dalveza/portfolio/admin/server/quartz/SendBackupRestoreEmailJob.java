/*
 * Turns a backup/restore event into a notification email addressed to the administrator and hands
 * sending to the parent email job. execute reads the event from the merged job data map, then
 * checks three gates in order: the stored email server configuration must load and be enabled,
 * backup/restore notifications must be on in the backup configuration, and the administrator must
 * have a non-empty email address. Any failed gate logs and returns without sending. When all pass,
 * the subject and message built from the event go into the job data map with the configuration and
 * recipient, and the parent execute runs.
 */
package dalveza.portfolio.admin.server.quartz;

import dalveza.esp.db.DbManager;
import dalveza.portfolio.admin.server.PortfolioAdminFacade;
import dalveza.portfolio.admin.server.event.BackupRestoreEvent;
import dalveza.portfolio.server.dto.BackupConfig;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.EmailUtils;
import dalveza.portfolio.util.event.quartz.SendEmailJob;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Quartz job whose data map must carry a BackupRestoreEvent under BACKUP_RESTORE_EVENT_KEY.
 */
public class SendBackupRestoreEmailJob extends SendEmailJob
{
    private static final Logger log = LoggerFactory.getLogger(SendBackupRestoreEmailJob.class);

    public static final String BACKUP_RESTORE_EVENT_KEY = "portfolio.admin.event";

    private static final String BACKUP_FAILED_MESSAGE = "Backup Failed - Please see the admin_server.log for more details.";
    private static final String BACKUP_SUCCESS_MESSAGE = "Backup succeeded - Completed at: ";
    private static final String SERVER_RESTART_TIMED_OUT = "There was a timeout waiting for the server to restart, please verify the server state.";
    private static final String RESTORE_FAILED_MESSAGE = "Restore failed - Please see the admin_server.log for more details."; 
    private static final String RESTORE_SUCCESS_MESSAGE = "Restore Succeeded - Completed at: ";

    private static final String BACKUP_FAILED_SUBJECT = "Portfolio Notification: Backup Failed";
    private static final String BACKUP_SUCCESS_SUBJECT = "Portfolio Notification: Backup Succeeded";
    private static final String BACKUP_SUCCESS_SERVER_RESTART_TIMED_OUT_SUBJECT = "Portfolio Notification: Backup Succeeded - Server restart timed out";
    private static final String RESTORE_FAILED_SUBJECT = "Portfolio Notification: Restore Failed";
    private static final String RESTORE_SUCCESS_SUBJECT = "Portfolio Notification: Restore Succeeded";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // The merged map combines job and trigger data, so the event may come from either.
        if (!context.getMergedJobDataMap().containsKey(BACKUP_RESTORE_EVENT_KEY))
        {
            log.error("Unable to send backup/restore notification, no source event found in job data map.");
            return;
        }

        BackupRestoreEvent event = (BackupRestoreEvent) context.getMergedJobDataMap().get(BACKUP_RESTORE_EVENT_KEY);

        EmailServerConfiguration config;
        try
        {
            config = EmailUtils.getEmailServerConfigurationFromStorage();
        }
        catch (DamEspException e)
        {
            log.error("Unable to send backup/restore notification, error retrieving email configuration: ", e);
            return;
        }

        if (config.isEnabled())
        {
            // Only read once email is enabled, so a disabled email server needs no backup
            // configuration lookup.
            BackupConfig backupConfig = new PortfolioAdminFacade().getBackupConfig();
            if (!backupConfig.isIsEmailNotificationEnabled())
            {
                log.debug("Notifications for backup/restore are not currently enabled.");
                return;
            }

            // We are good to send the email.
            List<String> recipients = new ArrayList<String>();

            // get the list of recipients.
            try
            {
                String adminEmail = new DbManager().getAdministratorEmailAddress();

                // An empty address is treated like a missing one; the recipient list therefore
                // only ever holds this single address.
                if (null == adminEmail || adminEmail.isEmpty())
                {
                    log.info("Unable to send backup/restore notifications because the administrator user does not have an email address configured.");
                    return;
                }

                recipients.add(adminEmail);
            }
            catch (Exception e)
            {
                log.error("Unable to send backup/restore notification, unable to retrieve administrator email address.");
                return;
            }

            // The parameters are placed in the merged map, the same map super.execute receives
            // through context.
            addParametersToJobDataMap(context.getMergedJobDataMap(), config, recipients, getSubject(event), getMessage(event));

            super.execute(context);
        }
        else
        {
            log.debug("Email notifications are not enabled.");
        }
    }

    /**
     * Returns null rather than throwing when the local host cannot be resolved; getSubject then
     * leaves out the host suffix.
     */
    private String getHostName()
    {
        String name = null;
        try
        {
            name = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            log.error("Backup/Restore Email failed to resolve host name.", e);
        }
        return name;
    }
    
    /**
     * The text depends on the type and, for a successful backup, on the restart flag. For example,
     * a backupSuccess with the flag false and timestamp T yields "Backup succeeded - Completed at:
     * T. There was a timeout waiting for the server to restart, please verify the server state."
     */
    public String getMessage(BackupRestoreEvent event)
    {
        String m = "";
        
        switch (event.getBackupEventType())
        {
        case backupFailed:
            m = BACKUP_FAILED_MESSAGE;
            break;
        case backupSuccess:
            if (event.isServerRestartSuccess())
            {
                m =  BACKUP_SUCCESS_MESSAGE + event.getEventTimeStamp();
            }
            else
            {
                m = BACKUP_SUCCESS_MESSAGE + event.getEventTimeStamp() + ". " + SERVER_RESTART_TIMED_OUT;
            }
            break;
        case restoreFailed:
            m = RESTORE_FAILED_MESSAGE;
            break; 
        case restoreSuccess:
            m = RESTORE_SUCCESS_MESSAGE + event.getEventTimeStamp();
            break;
        }
        
        return m;
    }
    
    /**
     * Picks the subject from the same type and restart flag as getMessage, then appends the host;
     * for a restoreFailed event on host h the result is "Portfolio Notification: Restore Failed on
     * h".
     */
    public String getSubject(BackupRestoreEvent event)
    {
        String hostName = getHostName();
        String appendHostNameString = "";
        if (hostName != null)
        {
            appendHostNameString = " on " + hostName;
        }
                
        String s = "";
        
        switch (event.getBackupEventType())
        {
        case backupFailed:
            s = BACKUP_FAILED_SUBJECT;
            break;
        case backupSuccess:
            if (event.isServerRestartSuccess())
            {
                s = BACKUP_SUCCESS_SUBJECT;
            }
            else
            {
                s = BACKUP_SUCCESS_SERVER_RESTART_TIMED_OUT_SUBJECT;
            }
            break;
        case restoreFailed:
            s = RESTORE_FAILED_SUBJECT;
            break; 
        case restoreSuccess:
            s = RESTORE_SUCCESS_SUBJECT;
            break;
        }
        
        return s + appendHostNameString;
    }
    
}
