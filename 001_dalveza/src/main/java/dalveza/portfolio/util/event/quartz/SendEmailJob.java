/*
 * Sends one notification e-mail from values carried in Quartz job data. addParametersToJobDataMap
 * and execute agree on four keys. execute reads them from the merged map, which combines the job
 * detail's data with the trigger's, so the values may be put in either place.
 */
package dalveza.portfolio.util.event.quartz;

import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.EmailUtils;

import java.util.List;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Quartz jobs that send a notification e-mail. A subclass works out the
 * recipients, subject and message, puts them into the merged job data map with
 * {@link #addParametersToJobDataMap} and then calls {@code super.execute(context)},
 * which sends the mail.
 */
public abstract class SendEmailJob implements Job
{
    private static final Logger log = LoggerFactory.getLogger(SendEmailJob.class);

    /**
     * These keys are the only link between whoever fills the map and execute. Renaming one breaks
     * the pairing silently, because a missing value just reads as null.
     */
    public static final String EMAIL_CONFIGURATION_KEY = "email.configuration";
    public static final String EMAIL_RECIPIENTS_KEY = "email.recipients";
    public static final String EMAIL_SUBJECT_KEY = "email.subject";
    public static final String EMAIL_MESSAGE_KEY = "email.message";

    public static void addParametersToJobDataMap(JobDataMap map, EmailServerConfiguration config, List<String> recipients,
            String subject, String message)
    {
        map.put(EMAIL_CONFIGURATION_KEY, config);
        map.put(EMAIL_RECIPIENTS_KEY, recipients);
        map.put(EMAIL_SUBJECT_KEY, subject);
        map.put(EMAIL_MESSAGE_KEY, message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        JobDataMap map = context.getMergedJobDataMap();
        // The casts assume the values were put with addParametersToJobDataMap; a value of another
        // type under one of these keys throws ClassCastException here.
        EmailServerConfiguration config = (EmailServerConfiguration) map.get(EMAIL_CONFIGURATION_KEY);
        List<String> recipients = (List<String>) map.get(EMAIL_RECIPIENTS_KEY);
        String subject = (String) map.get(EMAIL_SUBJECT_KEY);
        String message = (String) map.get(EMAIL_MESSAGE_KEY);

        // Only the configuration is checked. Without it the error is logged and the job returns
        // normally, so Quartz does not see a failed run.
        if (config == null)
        {
            log.error("Unable to send e-mail \"" + subject + "\": no e-mail configuration in the job data.");
            return;
        }

        try
        {
            EmailUtils.sendEmail(config, recipients, subject, message);
            log.debug("Sent e-mail \"" + subject + "\" to " + recipients);
        }
        catch (DamEspException e)
        {
            log.error("Unable to send e-mail \"" + subject + "\": " + e.getMessage(), e);
            // Wrapping the exception lets Quartz record the run as failed, with the cause still
            // attached.
            throw new JobExecutionException(e);
        }
    }
}
