/*
 * Produces a contact-sheet PDF for the selected assets and adds it to the job's download archive.
 * initializeGlobalState resolves asset IDs from the query when one is given, prepares the download
 * handler and calls createContactSheet. That method renders ContactSheet.ftl into an XSL-FO file
 * inside a per-job temporary folder. It then sends the FO file and the per-asset JPEGs to the
 * media processor, which streams back the PDF. resultPdf and tempFolder carry state from that step
 * to doFinishJob, which archives the PDF as ContactSheet.pdf and deletes the folder, so
 * createContactSheet must run before it.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.FileUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Basically, this class processes the following steps:
 * 
 * 1. build asset list 2. generate context for contact sheet and generate FO
 * file 3. convert FO and preview images to PDF via the media processor 4. add
 * the PDF to the job archive
 */

public class ContactSheetJobProcessor extends JobProcessor {

    private File resultPdf;

    ContactSheetJobProcessor( String username, String catalogId, AssetQuery query, Job job, Map<String, String> assetIdToVersion) throws Exception {
	super( username, catalogId, query, job, assetIdToVersion);
    }

    @Override
    protected void initializeGlobalState() throws Exception {
	try {
	    if( query != null) {
		initializeAssetIdsFromQuery();
	    }
	    downloadTaskHandler.initialize();
	    createContactSheet( new DB());
	} finally {
	    // The DB handle is released even when building the sheet fails.
	    DB.clearHandle();
	}
    }

    /**
     * creates the entire contact sheet, and stores the PDF in resultPdf
     */
    protected void createContactSheet( DB db) throws Exception {
	// A random UUID folder name keeps the files of parallel jobs apart.
	tempFolder = new File (GlobalSettingsManager.getWorkFolder (true) + File.separator + UUID.randomUUID ().toString ());
	tempFolder.mkdir ();
	File fo = new File (tempFolder.getAbsolutePath () + File.separator + "t.fo");
	// The template context and the image file list below both use this list, so they share one
	// asset order.
	for( String id : assetIds) {
	    assetList.add( id);
	}
	// generate FO for contact sheet
	FreemarkerInterface.AssetListContext context = new FreemarkerInterface.AssetListContext ();
	context.temporaryFolder = this.tempFolder;
	context.assetList = assetList;
	context.catalogInfo = catalogInfo;
	context.db = db;
	Task contactSheetTask = job.getDestinationTask();
	// Escaped for XML because the text goes into FO markup, then split on CRLF, CR or LF; for
	// example "A\r\nB" gives ["A","B"]. A null setting gives an empty array.
	String tmp = StringEscapeUtils.escapeXml (contactSheetTask.valueForSetting (TaskSetting.header));
	context.params.put ("headerText", tmp == null ? new String[]{} : tmp.split ("(\r\n?|\n)"));
	tmp = StringEscapeUtils.escapeXml (contactSheetTask.valueForSetting (TaskSetting.footer));
	context.params.put ("footerText", tmp == null ? new String[]{} : tmp.split ("(\r\n?|\n)"));
	// Integer.valueOf and Float.valueOf throw NumberFormatException on a missing or non-numeric
	// setting, which aborts the job.
	int columns = Integer.valueOf (contactSheetTask.valueForSetting (TaskSetting.gridColumns));
	int rows = Integer.valueOf (contactSheetTask.valueForSetting (TaskSetting.gridRows));
	float pageHeight = Float.valueOf (contactSheetTask.valueForSetting (TaskSetting.pageHeight));
	float pageWidth = Float.valueOf (contactSheetTask.valueForSetting (TaskSetting.pageWidth));
	fieldInfo = new LocalizedFieldInfo(catalogInfo, job.getClientLocale(), contactSheetTask, context.db);
	context.setLocalizedFieldInfo( fieldInfo);
	context.params.put ("numOfPropertiesToDisplay", fieldInfo.fields.size ());
	context.params.put ("pageWidth", pageWidth);
	context.params.put ("pageHeight", pageHeight);
	context.params.put ("columns", columns);
	context.params.put ("rows", rows);
	// Windows gets extra fallback fonts; other systems get only Arial Unicode MS and sans-serif.
	final String fontFamilyList = SystemUtils.IS_OS_WINDOWS ? ("Arial Unicode MS, Meiryo, Gulim, Arial, sans-serif") : ("Arial Unicode MS, sans-serif");
	context.params.put ("fontFamily", fontFamilyList);
	// populate the footer date and localize it
	Date date = new Date();
	// move to client timezone
	long GMTDate = date.getTime () + (fieldInfo.timezoneOffset * 60 * 60 * 1000);
	SimpleDateFormat sdf = DateUtils.getDateFormatterForLocale(fieldInfo.locale, false, false, true);
	// With no formatter for the locale, the template receives no footerDate.
	if( null != sdf) {
	    context.params.put ("footerDate", sdf.format (GMTDate));
	}
	// When disk previews are enabled, their folder is verified before the template is rendered.
	checkForPreviewFolder(context.db);
	try (OutputStream os = new FileOutputStream (fo))
	{
	    FreemarkerInterface.processAssetList ("ContactSheet.ftl", context, os);
	}
	// generate the PDF in a streaming fashion
	List<File> files = new ArrayList<File> ();

	for (int i = 0; i < assetList.size (); ++i) {
	    // One image is expected per asset, named by its list position; for example the third asset
	    // maps to img2.jpg in the temporary folder given to the context.
	    files.add (new File (tempFolder.getAbsolutePath () + File.separator + "img" + i + ".jpg"));
	}
	// The FO file goes last; the JSON parameters name it t.fo and request the makePDF task.
	files.add (fo);
	resultPdf = new File(tempFolder.getAbsolutePath() + File.separator + "t.pdf");
	try (OutputStream os = new FileOutputStream (resultPdf)) {
	    MediaProcessor.processBatch (files, "{\"fo\":\"t.fo\",\"task\":\"makePDF\"}", os);
	}
    }
    

    @Override
    protected void doFinishJob( Task task) throws Exception {
	try {
	    downloadTaskHandler.addToArchive( "ContactSheet.pdf", resultPdf.getAbsolutePath(), null);	    
	} finally {
	    // Runs even if archiving throws; deleting the folder also removes t.pdf and the generated
	    // images.
	    if( tempFolder != null) {
		FileUtils.deleteFolderStructure( tempFolder);
	    }	    
	}
    }

    @Override
    protected void cleanup() {
	downloadTaskHandler.cleanup();
    }

    private void checkForPreviewFolder(DB db) throws Exception {
	DiskPreviewInfo dpi = db.getDiskPreviewInfo( catalogInfo.internalId);
	if(dpi.isDiskPreviewsEnabled()) {
	    ImplementationUtils.verifyFolder(dpi.getDiskPreviewPath(), false, false);
	}
    }

    private List<String> assetList = new ArrayList<String> ();
    private File tempFolder = null;
    private LocalizedFieldInfo fieldInfo;
    /**
     * Created together with the processor and bound to it; initialize and cleanup are delegated to
     * it.
     */
    private DownloadTaskHandler downloadTaskHandler = new DownloadTaskHandler(this);
}
