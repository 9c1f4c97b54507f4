/*
 * A Quartz job that emails the recipients registered for a gallery when that gallery changes. It
 * loads the email server configuration and stops unless email is enabled. It then reads the
 * GalleryChangedEvent stored under SOURCE_EVENT, looks up the gallery name in the database, the
 * catalog name in the cache and the recipient addresses. It puts these into the job data map and
 * lets SendEmailJob send the message. Each lookup failure is logged and ends the run without
 * sending.
 */
package dalveza.portfolio.server.trigger.quartz;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.trigger.event.GalleryChangedEvent;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.EmailUtils;
import dalveza.portfolio.util.event.quartz.SendEmailJob;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendGalleryChangedEmailJob extends SendEmailJob
{
    private static Logger log = LoggerFactory.getLogger (SendGalleryChangedEmailJob.class);
    private static final String GALLERY_CHANGED_EMAIL_SUBJECT = "Portfolio Notification: Gallery Changed";
    
    @Override
    public void execute (JobExecutionContext context) throws JobExecutionException
    {
        EmailServerConfiguration config;
        try
        {
            // The configuration is read from storage on every run, so changes to the settings
            // apply to the next job.
            config = EmailUtils.getEmailServerConfigurationFromStorage();            
        }
        catch (DamEspException e)
        {
            log.error ("Unable to send gallery notification, error retrieving email configuration: ", e);
            return;
        }
        
        // If email is disabled, the job returns before it reads the event, so it touches neither
        // the database nor the cache.
        if (!config.isEnabled())
        {
            log.debug ("Email notifications are not enabled.");
            return;
        }
        
        // The key is set by QuartzEventHandler.scheduleJobs, which schedules this job only for
        // gallery-changed events; that is what makes the cast below hold.
        if (context.getMergedJobDataMap().containsKey ("SOURCE_EVENT"))
        {
            GalleryChangedEvent gce = (GalleryChangedEvent) context.getMergedJobDataMap().get ("SOURCE_EVENT");
            
            DB db = new DB();
            
            String galleryName;
            try
            {
                // The gallery id arrives as a string and must be numeric. parseLong throws
                // NumberFormatException otherwise, and the DamEspException catch below does not
                // handle that.
                Gallery g = db.getGalleryById (Long.parseLong(gce.getGalleryId()));
                if (null == g)
                {
                    log.error ("Unable to send gallery notification, no catalog found for id: " + gce.getCatalogGuid());
                    return;
                }
                galleryName = g.getName();
            }
            catch (DamEspException e)
            {
                log.error ("Unable to send gallery notification, error retrieving gallery: ", e);
                return;
            }
            
            String catalogName;
            try
            {
                // The catalog name comes from the cache by guid. A null entry ends the run, the
                // same as a missing gallery.
                Cache.CatalogInfo c = Cache.getCachedCatalogInfo (gce.getCatalogGuid());
                if (null == c)
                {
                    log.error ("Unable to send gallery notification, no catalog found for id: " + gce.getCatalogGuid());
                    return;
                }
                catalogName = c.catalogName;
            }
            catch (DamEspException e)
            {
                log.error ("Unable to send gallery notification, error retrieving catalog info: ", e);
                return;
            }
            
            List<String> emails;
            try
            {
                // Recipients are looked up by the same numeric gallery id. This code passes an
                // empty list on unchanged.
                emails = db.getEmailAddressesForGalleryChangedTrigger (Long.parseLong(gce.getGalleryId()));
            }
            catch (DamEspException e)
            {
                log.error ("Unable to send gallery notification, error retrieving recipients: ", e);
                return;
            }

            // The recipients, subject and body are written into the merged map before
            // super.execute, because the base job reads its send parameters from the context.
            addParametersToJobDataMap (context.getMergedJobDataMap(), config, emails, GALLERY_CHANGED_EMAIL_SUBJECT, getMessage (catalogName, galleryName));
            super.execute (context);
        }
        else
        {
            log.error ("Unable to send gallery notification; no change information was provided.");
        }
    }
    
    /**
     * For gallery "Spring" in catalog "Photos" this gives "The contents of Gallery Spring in
     * Catalog Photos have changed."
     */
    public String getMessage (String catalogName, String galleryName)
    {
        return "The contents of Gallery " + galleryName + " in Catalog " + catalogName + " have changed.";
    }
}
