/*
 * Describes the outcome of a backup or restore and sends it out through the event dispatcher.
 * Callers use the static factory methods. Each one builds an event with a type, an ISO 8601
 * timestamp string and a server restart flag, then dispatches it at once. The constructors are
 * private, so events are built no other way. Loading the class registers its handler, so that
 * registration is in place before the first event is dispatched.
 */
package dalveza.portfolio.admin.server.event;

import dalveza.esp.util.ISO8601;
import dalveza.portfolio.util.event.BaseEvent;
import dalveza.portfolio.util.event.BaseEventDispatcher;

import java.util.Date;

/**
 * Event that contains information of the progress of BackupRestore Operations.
 * 
 */
public class BackupRestoreEvent extends BaseEvent
{
    /**
     * Runs once when the class is initialized, which the first factory call triggers, so every
     * dispatched instance finds the handler already registered.
     */
    static
    {
        BaseEventDispatcher.addEventHandler(BackupRestoreEvent.class,
                QuartzEventHandler.getInstance());
    }
    
    public static enum Type
    {
        backupFailed,
        backupSuccess,
        restoreFailed,
        restoreSuccess,
    }
    
    public String getType()
    {
        return "BACKUP_RESTORE_EVENT";
    }
    
    
    private Type type;
    private String eventTimeStamp;
    private boolean serverRestartSuccess;

    public Type getBackupEventType()
    {
        return type;
    }

    public void setBackupEventType(Type type)
    {
        this.type = type;
    }
    
    public String getEventTimeStamp()
    {
        return eventTimeStamp;
    }

    public void setEventTimeStamp(String eventTimeStamp)
    {
        this.eventTimeStamp = eventTimeStamp;
    }
    
    public boolean isServerRestartSuccess()
    {
        return serverRestartSuccess;
    }

    public void setServerRestartSuccess(boolean serverRestartSuccess)
    {
        this.serverRestartSuccess = serverRestartSuccess;
    }

    private BackupRestoreEvent(Type t)
    {
        super();
        type = t;
        eventTimeStamp = ISO8601.dateToString(new Date(System.currentTimeMillis()));
        // Restart is assumed to have succeeded unless the three-argument constructor says
        // otherwise; only backupSuccessServerRestartFailed passes false.
        serverRestartSuccess = true;
    }
    
    private BackupRestoreEvent(Type t, String eventTimeStamp)
    {
        super();
        type = t;
        this.eventTimeStamp = eventTimeStamp;
        serverRestartSuccess = true;
    }

    private BackupRestoreEvent(Type t, String eventTimeStamp, boolean serverRestartSuccess)
    {
        super();
        type = t;
        this.eventTimeStamp = eventTimeStamp;
        this.serverRestartSuccess = serverRestartSuccess;
    }
    
    public static void backupFailed()
    {
        new BackupRestoreEvent(Type.backupFailed).dispatch();   
    }
    
    /**
     * The caller supplies the completion time text, which is stored as given and later placed
     * after "Completed at: " in the notification message.
     */
    public static void backupSuccess(String completionTimestamps)
    {
        new BackupRestoreEvent(Type.backupSuccess, completionTimestamps).dispatch();
    }
    
    public static void backupSuccessServerRestartFailed(String completionTimestamps)
    {
        new BackupRestoreEvent(Type.backupSuccess, completionTimestamps, false).dispatch();
    }
    
    public static void restoreFailed()
    {
        new BackupRestoreEvent(Type.restoreFailed).dispatch();
    }
    
    /**
     * Stamps the current time, as the one-argument constructor would; success messages include
     * this time while failure messages do not.
     */
    public static void restoreSuccess()
    {
        new BackupRestoreEvent(Type.restoreSuccess, ISO8601.dateToString(new Date(System.currentTimeMillis()))).dispatch();
    }
}
