/*
 * Writes asset metadata to a UTF-8 tab-separated text file in the work folder, with one row per
 * asset, and hands that file to a DownloadTaskHandler for archiving when the job finishes.
 * initialize must run first: it loads the catalog's field definitions, sorts the exported field
 * names, opens the writer, writes the header row and initializes the download handler. handleTask
 * then appends one row per item using the same field order. onFinishJob closes the file and adds
 * it to the archive, and cleanup delegates to the download handler.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeSet;

public class ExportDataTaskHandler extends TaskHandler {
	public ExportDataTaskHandler (JobProcessor processor) {
		super (processor);
		// This handler owns its own download handler and uses it only to package the finished
		// export file.
		downloadTaskHandler = new DownloadTaskHandler (processor);
	}

	@Override
	public boolean willHandleTask (Task task) {
		return task.getType () == TaskType.exportData;
	}

	@Override
	public void handleTask (Task task, JobProcessor.JobItemState state) throws Exception {
		Asset	asset = ElasticSearchServer.getAssetById (pjob.catalogInfo.catalogGuid, state.assetId, fieldNamesInOrder, null);
		String	corruptFile = asset.getSingleValueForName ("CorruptFile");

		// Assets whose CorruptFile value is set to anything other than "0" produce no row at all;
		// a missing value counts as not corrupt.
		if ((null == corruptFile) || corruptFile.equals ("0")) {
			// Each row starts with the asset id, and a tab follows every field value, so the
			// columns line up with the header and each row ends in a tab before CRLF.
			writer.print (state.assetId);
			writer.print ("\t");
			for (String fieldName: fieldNamesInOrder) {		
				FieldDefinition	fieldDef = fieldDefs.get (fieldName);
		
				if (null == fieldDef) {
					// Throwing here leaves a partially written row in the file.
					throw (new Exception ("Field name '" + fieldName + "' not found in fieldDefs."));
				}
		
				// Multiple values share one cell, joined by "|", e.g. ["red","blue"] becomes
				// red|blue; a null value array or null single value leaves the cell empty.
				if (fieldDef.isMultivalued ()) {
					String[] values = asset.getMultiValuesForName (fieldName);
		
					if (null != values) {
						boolean	first = true;
		
						for (String value: values) {
							if (first) {
								first = false;
							} else {
								writer.print ("|");
							}
		
							value = escapeSpecialChars (value);
		
							writer.print (value);
						}
					}
				} else {
					String	value = asset.getSingleValueForName (fieldName);
		
					if (null != value) {
						value = escapeSpecialChars (value);
		
						writer.print (value);
					}
				}
				writer.print ("\t");
			}
			writer.print ("\r\n");
		}
	}

	@Override
	public void initialize () throws Exception {
		fieldDefs = new DB ().getFieldDefinitionMap (pjob.catalogInfo.internalId);
		// A TreeSet keeps the names in alphabetical order, which is the single column order used
		// by both the header and every row.
		fieldNamesInOrder = new TreeSet<String> ();

		for (String fieldName: fieldDefs.keySet ()) {
			if (!ImportExportDataConstants.excludedExportFields.contains (fieldName)) {
				fieldNamesInOrder.add (fieldName);
			}
		}

		// The file name records the current time to the minute, and the quoted part is a literal
		// suffix; two exports started within the same minute get the same name.
		filename = new SimpleDateFormat ("yyyy-MM-dd_HH-mm_'Export.txt'").format (new Date ());
		filepath = new File (GlobalSettingsManager.getWorkFolder (true), filename).getAbsolutePath ();

		writer = new PrintWriter (filepath, "UTF-8");

		writer.print (DamConstants.Strings.ASSET_ID.forLocale ("en_US"));

		for (String fieldName: fieldNamesInOrder) {
			writer.print ("\t");

			// The "File Description" column is written with the header "Description"; row values
			// are still read under the original field name.
			if (fieldName.equalsIgnoreCase ("File Description")) {
				writer.print ("Description");
			} else {
				writer.print (fieldName);
			}
		}

		writer.print ("\r\n");

		downloadTaskHandler.initialize ();
	}

	@Override
	public void onFinishJob (Task t) throws Exception {
		// writer stays null if initialize failed before opening the file, in which case nothing is
		// archived.
		if (writer != null) {
			writer.close ();

			downloadTaskHandler.addToArchive (filename, filepath, null);
		}
	}

	@Override
	public void cleanup () {
		downloadTaskHandler.cleanup ();
	}

	/**
	 * Backslashes are first swapped for a placeholder marker so that the backslashes added for
	 * line breaks are not doubled; then each CRLF, CR or LF becomes a literal backslash-n, and
	 * finally each placeholder becomes two backslashes. For example, a\b followed by a line break
	 * and c becomes a\\b\nc on one line.
	 */
	private static String escapeSpecialChars (String value) {
		value = value.replaceAll ("\\\\", "\ufadeAWAYaway");
		value = value.replaceAll ("(\\r\\n|\\r|\\n)", "\\\\n");
		value = value.replaceAll ("\ufadeAWAYaway", "\\\\\\\\");

		return (value);
	}


	private Map <String, FieldDefinition>	fieldDefs;
	private TreeSet <String>				fieldNamesInOrder;
	private String							filename;
	private String							filepath;
	private PrintWriter						writer;

	private DownloadTaskHandler				downloadTaskHandler;
}
