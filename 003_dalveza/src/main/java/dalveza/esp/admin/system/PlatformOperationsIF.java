/*
 * Declares the per-platform operations that start and stop the main server, admin server, Mongo,
 * Elasticsearch and RTI, read and set autostart, and report whether RTI is running;
 * PlatformOperationsFactory supplies the implementation for the current OS.
 */
package dalveza.esp.admin.system;

import dalveza.esp.admin.EspAdminFacade;
import dalveza.esp.system.AdminException;

import java.io.IOException;

public interface PlatformOperationsIF {
    void startServer() throws IOException, AdminException;

    void stopServer() throws IOException, AdminException;

    /**
     * Unlike the other methods, this one declares only IOException.
     */
    void setAutostart(EspAdminFacade.AutostartValue value) throws IOException;

    String getAutostart() throws IOException, AdminException;

    void startAdminServer() throws IOException, AdminException;

    void stopAdminServer() throws IOException, AdminException;

    void restartAdminServer() throws IOException, AdminException;

    void startMongo() throws IOException, AdminException;

    void stopMongo() throws IOException, AdminException;

    void startElasticsearch() throws IOException, AdminException;

    void stopElasticsearch() throws IOException, AdminException;

    void startRTI() throws IOException, AdminException;

    void stopRTI() throws IOException, AdminException;

    boolean isRtiRunning() throws IOException, AdminException;
}
