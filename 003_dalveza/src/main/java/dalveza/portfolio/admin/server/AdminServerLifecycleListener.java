package dalveza.portfolio.admin.server;

import dalveza.portfolio.admin.server.quartz.AdminScheduler;
import dalveza.portfolio.backup.BackupRestoreScheduler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the admin server's background services when the admin server starts (the admin scheduler
 * with its licence job, the backup schedule and the health poll of the main server) and stops the
 * schedulers when it stops.
 */
public class AdminServerLifecycleListener implements ServletContextListener {

    private static final Logger log = LoggerFactory.getLogger(AdminServerLifecycleListener.class);

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        log.info("Admin server starting.");
        AdminScheduler.init();
        BackupRestoreScheduler.init();
        ServerHealthManager.initialize();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        log.info("Admin server stopping.");
        BackupRestoreScheduler.shutdown();
        AdminScheduler.shutdown();
    }
}
