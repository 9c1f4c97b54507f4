/*
 * Validates the caller and the upload, wraps the file in a single importData task, and runs it as
 * a one-task job through RunJob, whose invoke() supplies the returned job id. The task carries its
 * inputs only as string settings: the file's absolute path, the number of items and the name shown
 * for the file.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;

/**
 * Starts a job importing field values into a catalog's assets from an uploaded text file (a header line naming the
 * fields, then one line per item; see ImportDataJobProcessor). Returns the job id.
 */
public class ImportData implements Invocable<String> {

    private String sessionId;
    private String catalogId;
    private File workfile;
    private int lineCount;
    private String originalFilename;
    private String jobDescription;

    public ImportData(String sessionId, String catalogId, File workfile, int lineCount, String originalFilename, String jobDescription) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.workfile = workfile;
        this.lineCount = lineCount;
        this.originalFilename = originalFilename;
        this.jobDescription = jobDescription;
    }

    @Override
    public String invoke() throws DamEspException {
        // The catalog is checked first, then the session and the permission, and the file only
        // after them. The null check on workfile must stay ahead of workfile.getName() and
        // getAbsolutePath() below, which would otherwise throw a NullPointerException.
        ImplementationUtils.checkValidCatalog(catalogId);
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        ImplementationUtils.checkPermission(session, catalogId, UserPermission.canImportMetadata);
        ValidationUtils.checkNullParameter(workfile, "import file");

        // every line but the header is an item to import
        int itemCount = Math.max(0, lineCount - 1);
        // A name given by the client is preferred; without one, the name of the server-side work
        // file is used.
        String filename = (null != originalFilename) ? originalFilename : workfile.getName();

        Task task = new Task();
        task.setType(TaskType.importData);
        task.setCatalogId(catalogId);
        // Settings are stored as text: lineCount 101 becomes itemCount "100", and because of the
        // clamp above, lineCount 0 becomes "0" rather than "-1".
        task.setSettings(new Attribute[] {
            new Attribute(TaskSetting.importFile.name(), workfile.getAbsolutePath()),
            new Attribute(TaskSetting.itemCount.name(), String.valueOf(itemCount)),
            new Attribute(TaskSetting.filename.name(), filename)
        });

        Job job = new Job();
        job.setDescription(jobDescription);
        job.setTasks(new Task[] { task });

        return new RunJob(sessionId, catalogId, null, job).invoke();
    }
}
