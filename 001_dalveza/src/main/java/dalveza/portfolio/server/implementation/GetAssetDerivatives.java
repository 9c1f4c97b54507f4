/*
 * Builds and runs a job that exports assets, either as originals or converted with caller-supplied
 * image options, and returns the resulting zip file or only a job id. The assets come from a
 * comma-separated id list, where each id may carry a ":version" suffix and the list is turned into
 * an assetsById query, or from a query passed in directly. invoke validates the input and creates
 * a Job whose completion semaphore permit is taken first. It then assembles a download-only or
 * convert-then-download task list and starts it through AsyncJobManager. Unless async is set, it
 * polls the job until it is complete or canceled and returns the archive.
 * JSONImageOptionsToTaskSettings turns the JSON image options into convert settings and fills in
 * defaults.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.async.JobProcessor;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class GetAssetDerivatives implements Invocable<GetAssetDerivatives.Response> {

    private String sessionId;
    private String catalogId;
    private AssetQuery query;
    private JSONObject imageOptions;
    /**
     * Filled only by the id-list constructor; the query constructor leaves it null, and it is
     * passed to createJobProcessor either way.
     */
    private Map<String, String> assetIdToVersion = null;
    
    /**
     * When true, invoke returns right after starting the job with only username and jobId set;
     * file and mimeType stay null.
     */
    public boolean async = false;
    /**
     * Copied as a string into the download task's exactBinary setting.
     */
    public boolean exactBinary = false;
    /**
     * Null means asset data is not collected. A non-null list also makes runJob's second argument
     * true and receives the job's asset data after a synchronous run.
     */
    private List<Asset> assetData = null;
    private String anonymousUsername = null;
    
    /**
     * Result of invoke. file and mimeType are set only for synchronous runs, and mimeType is then
     * always "application/zip".
     */
    public static class Response {
        public File file;
        public String mimeType;
        public String jobId;
        public String username;
    }

    /*
    {"originalOnly":false,"outputFileFormat":".png",
     "compressionQuality":13,
     "colors":"false",
     "colorMode":"Grays",
     "resizeType":"fitWithin",
     "resizeWidth":1600,
     "resizeHeight":1200,
     "resolution":0,
     "retainTransparency":true,
     "watermark":"a watermark"}"
     */
    public GetAssetDerivatives(String sessionId, String catalogId, String assetIds, JSONObject imageOptions) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;

        List<String> assetIdList = new ArrayList<>();
        assetIdToVersion = new HashMap<>();
        // For example, "a1:3,a2" yields the id list [a1, a2] and the version map {a1=3}. The ids
        // then become a single assetsById query term.
        assetIdsToListAndVersionMap(assetIds, assetIdList, assetIdToVersion);
        this.query = assetIdsToQuery(assetIdList);

        this.imageOptions = imageOptions;
    }
    
    public GetAssetDerivatives(String sessionId, String catalogId, AssetQuery query, JSONObject imageOptions) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.query = query;
        this.imageOptions = imageOptions;
    }
    
    public void setCollectAssetData(boolean v) {
        // true installs a new empty list and false switches collection off, so calling it again
        // discards anything collected before.
        assetData = v ? new ArrayList<>() : null;
    }
    
    public List<Asset> getAssetData() {
        return assetData;
    }
    
    public String getAnonymousUsername() {
        return anonymousUsername;
    }
    
    public void setAnonymousUsername(String un) {
        this.anonymousUsername = un;
    }
    
    @Override
    public Response invoke() throws DamEspException {
        ValidationUtils.checkNullOrEmptyParameter(sessionId, "sessionId");
        ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ValidationUtils.checkNullParameter(query, "query");
        ValidationUtils.checkNullParameter(imageOptions, "imageOptions");
        
        SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
        // Anonymous sessions are flagged so the job processor can be given the separately stored
        // anonymous user name.
        boolean isAnonymousSession = session.getType() == SessionFactory.SessionType.Anonymous;

        // Create a simple job that converts the requested assets and returns them

        Job job = new Job();
        
        try {
            // The permit is taken before the job is started; waitForJobToComplete calls tryAcquire
            // on the same semaphore in each polling round.
            job.completionSemaphore.acquire();
        } catch (Exception e) {
            throw DamEspException.damEspExceptionForException(e);
        }

        // Both options default to false when absent. originalOnly decides whether a convert task
        // is added at all.
        boolean originalsOnly = imageOptions.optBoolean(TaskSetting.originalOnly.toString(), false);
        boolean forCheckout = imageOptions.optBoolean(TaskSetting.forCheckout.toString(), false);

        Task download = new Task();
        download.setType(TaskType.download);
        // The download task always carries exactBinary and forCheckout as the strings "true" or
        // "false".
        download.setSettings(new Attribute[] {
            new Attribute(TaskSetting.exactBinary.toString(), String.valueOf(exactBinary)),
            new Attribute(TaskSetting.forCheckout.toString(), String.valueOf(forCheckout))
        });
        
        Task convert = new Task();
        convert.setType(TaskType.convert);
        
        // Conversion runs before download, so the download picks up converted output. With
        // originalOnly, only the download task is set.
        job.setTasks( originalsOnly                                            ? 
                      new Task[] { download }                                  : 
                      new Task[] { convert, download } );
        
        if (!originalsOnly) {
            // Convert settings are built only when the convert task is actually part of the job.
            List<Attribute> convertSettings = JSONImageOptionsToTaskSettings(imageOptions);
            convert.setSettings(convertSettings.toArray(new Attribute[0]));
        }
        
        // The lowercased user name becomes the job owner. Status polling and the archive-path
        // lookup below must use the same lowercased name to find the job.
        JobProcessor pjob = AsyncJobManager.createJobProcessor(session.getUsernameLowerCase(), catalogId, query, job, assetIdToVersion);
        
        pjob.setAnonymousUsername(isAnonymousSession, getAnonymousUsername());
        
        // The second argument is true exactly when the caller asked for asset data through
        // setCollectAssetData(true).
        String jobId = AsyncJobManager.runJob(pjob, assetData != null);
        
        Response result = new Response();
        
        result.username = session.getUsernameLowerCase();
        result.jobId = jobId;
        
        if (!async) {
            // The calling thread stays in this method until the job's status is complete or
            // canceled.
            JobStatus jobStatus = waitForJobToComplete(job, session.getUsernameLowerCase(), jobId);
            
            if (assetData != null)
                assetData.addAll(jobStatus.getAssetData());
            
            String archivePath = AsyncJobManager.getArchivePath(session.getUsernameLowerCase(), jobId);
            // A finished job, canceled ones included, that left no archive on disk is reported as
            // UnexpectedError instead of returning a missing file.
            if (archivePath == null || !new File(archivePath).exists())
                throw new DamEspException(FaultCode.UnexpectedError, "job produced no archive");
            
            result.file = new File(archivePath);
            result.mimeType = "application/zip";
        }
        
        return result;
    }

    /**
     * Each pass calls tryAcquire, then reads the job's status. The loop ends only when the status
     * is complete or canceled, and it throws if the manager returns no status for the job.
     */
    public static JobStatus waitForJobToComplete(Job job, String username, String jobId) throws DamEspException {
        JobStatus finalStatus = null;
        while (finalStatus == null) {
            
            job.completionSemaphore.tryAcquire(1000);
            JobStatus[] status = AsyncJobManager.getStatusForJobs(username, new String[] { jobId });
            if (status == null || status.length == 0)
                throw new DamEspException(FaultCode.UnexpectedError, "no status for job " + jobId);
            switch (status[0].getStatus()) {
                case complete:
                case canceled:
                    finalStatus = status[0];
                    break;
                default:
                    break;
            }
        }
        return finalStatus;
    }

    private static void addValueToSettings(TaskSetting setting, JSONObject imageOptions, List<Attribute> convertSettings) {
        addValueToSettings(setting, imageOptions, convertSettings, null);
    }
    
    /**
     * An absent option falls back to defaultValue, and if that is also null the setting is left
     * out. For example, a missing outputFileFormat is added as an empty string, while a missing
     * colorMode adds nothing.
     */
    private static void addValueToSettings(TaskSetting setting, JSONObject imageOptions, List<Attribute> convertSettings, String defaultValue) {
        Object settingValue = imageOptions.opt(setting.toString());
        if (settingValue == null)
            settingValue = defaultValue;
        if (settingValue != null)
            convertSettings.add(new Attribute(setting.toString(), settingValue.toString()));
    }

    private static void assetIdsToListAndVersionMap(String assetIds, List<String> assetIdList, Map<String, String> assetIdToVersion) {
        String[] idArray = assetIds.split(",");
        for (String id: idArray) {
            // Only the first two ":"-separated pieces are used, so "a1:3:x" maps a1 to version 3.
            // An id without a ":" goes into the list with no version entry.
            String[] idAndVersion = id.split(":");
            if (idAndVersion != null) {
                if (idAndVersion.length >= 1)
                    assetIdList.add(idAndVersion[0]);
                if (idAndVersion.length >= 2)
                    assetIdToVersion.put(idAndVersion[0], idAndVersion[1]);
            }
        }
    }

    private static AssetQuery assetIdsToQuery(List<String> assetIds) {
        AssetQuery query = new AssetQuery();
        AssetQueryTerm aqt = new AssetQueryTerm();
        query.setQueryTerm(aqt);
        aqt.setOperator(QueryOperator.assetsById);
        // All ids go into one query term, so the job selects every listed asset in a single query.
        aqt.setValues(assetIds.toArray(new String[assetIds.size()]));
        return query;
    }
    
    public static List<Attribute> JSONImageOptionsToTaskSettings(JSONObject imageOptions) {
        List<Attribute> convertSettings = new ArrayList<>();
        // outputFileFormat is always present in the settings, as an empty string when the caller
        // gave none.
        addValueToSettings(TaskSetting.outputFileFormat, imageOptions, convertSettings, "");
        addValueToSettings(TaskSetting.colorMode, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.colors, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.retainTransparency, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.shouldRemoveAlpha, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.processImageFilesOnly, imageOptions, convertSettings);

        // compressionQuality defaults to 100 when not present
            String settingName = TaskSetting.compressionQuality.toString();
            // compressionQuality is always sent, 100 when absent, and optInt gives the default for
            // a value that is not numeric as well.
            int quality = imageOptions.optInt(settingName, 100);
            convertSettings.add(new Attribute(settingName, String.valueOf(quality)));

        addValueToSettings(TaskSetting.compressionType, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.endian, imageOptions, convertSettings);
        
        int width = imageOptions.optInt(TaskSetting.resizeWidth.toString(), 0);
        int height = imageOptions.optInt(TaskSetting.resizeHeight.toString(), 0);

        // Resize settings are added only if width or height is nonzero, and resizeType is always
        // fitWithin whatever the options say. For example, width 1600 and no height gives
        // fitWithin, 1600 and 0.
        if (width != 0 || height != 0) {
            // force resizeType to fitWithin
            convertSettings.add(new Attribute(TaskSetting.resizeType.toString(), Task.ResizeType.fitWithin.toString()));
            convertSettings.add(new Attribute(TaskSetting.resizeWidth.toString(), String.valueOf(width)));
            convertSettings.add(new Attribute(TaskSetting.resizeHeight.toString(), String.valueOf(height)));
        }
        
        addValueToSettings(TaskSetting.resolution, imageOptions, convertSettings);

        settingName = TaskSetting.dngEmbedRawFile.toString();
        // dngEmbedRawFile is always sent and defaults to true when absent.
        convertSettings.add(new Attribute(settingName, String.valueOf(imageOptions.optBoolean(settingName, true))));
        
        // send dngJpegPreview only if it's present
        addValueToSettings(TaskSetting.dngJpegPreview, imageOptions, convertSettings);
        
        addValueToSettings(TaskSetting.dngCameraRawVersion, imageOptions, convertSettings);
        
        addValueToSettings(TaskSetting.sidCompressionRatio, imageOptions, convertSettings);
        
        addValueToSettings(TaskSetting.applyDynamicRangeStretch, imageOptions, convertSettings);
        
        // Watermark Properties
        
        addValueToSettings(TaskSetting.watermark, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.watermarkType, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.watermarkPosition, imageOptions, convertSettings);
        
        // watermarkFont is always sent, with a built-in default name, even when no watermark is
        // requested; watermarkFontStyle is sent only if given.
        String watermarkFont = imageOptions.optString(TaskSetting.watermarkFont.toString(), "Journal Sans"); // default font name
        String watermarkFontStyle = imageOptions.optString(TaskSetting.watermarkFontStyle.toString(), null); 

        convertSettings.add(new Attribute(TaskSetting.watermarkFont.toString(), watermarkFont)); // font name
 
        if (watermarkFontStyle != null)
            convertSettings.add(new Attribute(TaskSetting.watermarkFontStyle.toString(), watermarkFontStyle)); // font style
        
        addValueToSettings(TaskSetting.watermarkFontSize, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.watermarkColor, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.watermarkTransparency, imageOptions, convertSettings);
        
        // Tiled Watermark Properties
        addValueToSettings(TaskSetting.watermarkIsTiled, imageOptions, convertSettings);
        addValueToSettings(TaskSetting.watermarkTileSpacing, imageOptions, convertSettings);
        
        // The list keeps the order of the calls above, and only the settings that had values, or
        // that are always sent, appear in it.
        return convertSettings;
    }
}
