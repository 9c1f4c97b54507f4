/*
 * Reads a tab-separated import file and writes its values into existing catalog items. The header
 * row names the key column first and the target fields after it. Names are matched
 * case-insensitively against the catalog's field definitions, after alternate ID and description
 * names are rewritten. Each data row becomes a list of field changes, the key value is looked up
 * through ElasticSearchServer, and every matching asset is updated, reading results in pages of
 * 1000. Outcomes are gathered into updated and not-updated lists, which the finally block logs as
 * a summary even when the import aborts.
 */
package dalveza.portfolio.server.async;

import dalveza.esp.util.OSUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryResults;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.Job;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.util.CharacterEncodingUtils;
import dalveza.portfolio.util.DamEspException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportDataJobProcessor extends JobProcessor
{
	private static final Logger log = LoggerFactory.getLogger(ImportDataJobProcessor.class);
	
	File importFile;
	int itemCount;
	
	/**
	 * Reads the file path and the expected row count from the destination task; Integer.valueOf
	 * throws NumberFormatException if the itemCount setting is missing or not a number, so a bad
	 * setting fails the job at construction.
	 */
	public ImportDataJobProcessor(String username, String catalogId, AssetQuery query, Job job, Map<String, String> assetIdToVersion) throws Exception
	{
		super(username, catalogId, query, job, assetIdToVersion);
		Task task = job.getDestinationTask();
		importFile = new File(task.valueForSetting(TaskSetting.importFile));
		itemCount = Integer.valueOf(task.valueForSetting(TaskSetting.itemCount));
	}
	
	@Override
	protected void initializeGlobalState()
	{
	}
	
	@Override
	protected int getTotalFiles()
	{
		// Reports the itemCount setting rather than a count of lines in the file, so the total can
		// differ from the number of incrementCurrentIndex calls.
		return itemCount;
	}
	
	@Override
	protected void doFinishJob(Task task) throws Exception
	{
		// Both lists hold key-column values: one entry per asset attempted, or one for a key with
		// no match. A key matching three assets adds three entries, so the summary totals count
		// assets, not rows.
		List<String> itemsUpdated = new ArrayList<>();
		List<String> itemsNotUpdated = new ArrayList<>();
		DB db = new DB();
		
		// Any exception in this block, including the DamEspExceptions thrown below, is rethrown
		// through damEspExceptionForException.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(importFile), CharacterEncodingUtils.utf8Decoder())))
		{
			String header = reader.readLine();
			if (header == null)
				throw new DamEspException(FaultCode.InvalidParameters, "no header line found");

			// strip a leading byte order mark
			if (header.length() >= 1 && header.charAt(0) == '\ufeff')
			{
				header = header.substring(1);
			}
			header = header.trim();
			// Column 0 is the key used to find items, and columns 1 onward name the fields to
			// write.
			String[] fields = header.split(ImportExportDataConstants.IMPORTEXPORT_FIELD_DELIMITER);
			
			Map<String, FieldDefinition> nameToFieldDef = db.getFieldDefinitionMap(catalogInfo.internalId);
			
			// The lower-cased copy lets header names match regardless of case; if two definitions
			// differ only by case, whichever is iterated last wins.
			Map<String, FieldDefinition> lowerCaseFieldDefNameMap = new HashMap<>();
			for (String key : nameToFieldDef.keySet())
			{
				lowerCaseFieldDefNameMap.put(key.toLowerCase(), nameToFieldDef.get(key));
			}
			
			List<FieldDefinition> fieldDefs = new ArrayList<>();			
			for (String s : fields)
			{
				// Alternate ID or description column names are rewritten to the canonical names
				// before lookup, so a header of 'Item ID' is looked up as RID.
				if (ImportExportDataConstants.ALTERNATE_ID_FIELD_NAMES.contains(s.toLowerCase())) {
					s = "RID";
				}
				if (ImportExportDataConstants.ALTERNATE_DESCRIPTION_NAMES.contains(s.toLowerCase())) {
					s = "File Description";
				}
			
				FieldDefinition fd = lowerCaseFieldDefNameMap.get(s.toLowerCase());
				// An unknown column name aborts the whole import before any data row is processed.
				if (fd == null)
				{
					throw new DamEspException(FaultCode.ItemNotFound, "The field definition '" + s + "' does not exist.");
				}
				fieldDefs.add(fd);
			}
			
			if (fieldDefs.isEmpty())
			{
				throw new DamEspException(FaultCode.InvalidParameters, "There is no header information");
			}
			// The key column plus at least one target field are required.
			if (fieldDefs.size() < 2)
			{
				throw new DamEspException(FaultCode.InvalidParameters, "No fields were specified to import data into.");
			}
			
			Map<String, Map<String, String>> predefinedValuesLowerCaseToMixed = new HashMap<>();
			
			// Only fields restricted to predefined values get a lookup map; values for other
			// fields pass through unchecked.
			Set<FieldDefinition> fieldSet = new HashSet<>();
			for (FieldDefinition fd : fieldDefs)
			{
				if (fd.getHasPredefinedValues() && fd.getUsePredefinedOnly())
				{
					fieldSet.add(fd);
				}
			}
			db.populatePredefinedValues(fieldSet, false, false);
			for (FieldDefinition fd : fieldSet)
			{
				Map<String, String> lcToMixed = new HashMap<>();
				predefinedValuesLowerCaseToMixed.put(fd.getId(), lcToMixed);
				
				List<String> valueList = null;
				// Hierarchical fields are flattened by collecting every value string under each
				// root NestedValue, so nested entries are accepted as well as roots.
				if (fd.isHierarchical())
				{
					valueList = new ArrayList<>();
					List<NestedValue> rootLevelNestedValues = fd.getNestedPredefinedValues();
					for (NestedValue nv : rootLevelNestedValues)
					{
						valueList.addAll(NestedValue.getAllValueStringsForNestedValue(nv));
					}
				}
				else
				{
					valueList = fd.getPredefinedValues();
				}
				
				if (valueList == null)
				{
					continue;
				}
				for (String value : valueList)
				{
					// Maps each lower-cased predefined value to its stored spelling, so an input
					// of 'RED' is written as 'Red' when the list holds 'Red'.
					lcToMixed.put(value.toLowerCase(), value);
				}
			}
			
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				// Progress is counted before any skip, so blank or one-column lines still advance
				// it.
				incrementCurrentIndex();
				
				// String.split drops trailing empty strings. Trailing empty cells therefore
				// produce no change, while an empty cell between filled ones clears its field.
				String[] fieldValues = line.split(ImportExportDataConstants.IMPORTEXPORT_FIELD_DELIMITER);
				if (fieldValues == null || fieldValues.length < 2)
				{
					continue;
				}
				
				List<FieldValuesChange> changes = new ArrayList<>();				
				// The loop stops at the shorter of the row and the header. Extra cells are
				// ignored, and missing trailing cells leave their fields untouched.
				for (int i = 1; i < fieldValues.length && i < fieldDefs.size(); i++)
				{
					String v = fieldValues[i];
					
					v = unescapeSpecialChars(v);
					
					FieldValuesChange change = new FieldValuesChange();
					FieldDefinition fd = fieldDefs.get(i);
					
					change.setFieldName(fieldDefs.get(i).getSystemName());
					
					// An empty cell clears the field; any other value replaces all existing
					// values.
					if (v.isEmpty())
					{
						change.setAction(FieldValuesChangeAction.deleteAllValues);
					}
					else
					{
						change.setAction(FieldValuesChangeAction.replaceAllValues);
						
						if (fd.isMultivalued())
						{
							// Escaped pipes are parked in the placeholder so the split below
							// breaks only on bare pipes, and doubled backslashes collapse to one.
							// For example, red\|blue|green yields 'red|blue' and 'green'.
							v = v.replace("\\|", ImportExportDataConstants.kKrazyKonstant).replace("\\\\", "\\");
							String[] multiValues = v.split("\\" + ImportExportDataConstants.IMPORTEXPORT_MULTIVALUE_DELIMITER);
							List<String> mvList = new ArrayList<>();
							for (String mv : multiValues)
							{
								mv = mv.replace(ImportExportDataConstants.kKrazyKonstant, "|");
								mv = mv.trim();								
								// Each part is trimmed and checked. Parts that end up empty or
								// fall outside a restricted predefined list are dropped, and if
								// none remain the field is left unchanged.
								mv = normalizeAndValidateValueForPredefinedList(mv, fd, predefinedValuesLowerCaseToMixed, fieldValues[0]);								
								if (mv != null)
								{
									mvList.add(mv);
								}
							}
						
							if (mvList.isEmpty())
							{
								continue;
							}
							change.setNewValues(mvList.toArray(new String[0]));
						}
						else
						{
							// A rejected single value skips only this field; the row's other
							// fields are still changed.
							v = normalizeAndValidateValueForPredefinedList(v, fd, predefinedValuesLowerCaseToMixed, fieldValues[0]);
							if (v == null)
							{
								continue;
							}
							change.setNewValues(new String[] { v });
						}
					}
					changes.add(change);
				}
				
				// A row with no usable changes triggers no search and is added to neither list.
				if (changes.isEmpty())
					continue;
				
				int pageSize = 1000;
				int startingIndex = 0;
				
				AssetQueryResultOptions options = new AssetQueryResultOptions();
				options.setPageSize(pageSize);
				options.setStartingIndex(startingIndex);
				options.setFieldNames(new String[] { "Path", "PlaceHolder" });
				
				AssetQuery assetQuery = new AssetQuery();				
				AssetQueryTerm aqt = new AssetQueryTerm();
				assetQuery.setQueryTerm(aqt);
				
				// A key column of RID searches by asset id. Any other key column searches for
				// items whose field equals the key value, which can match many items.
				if (fieldDefs.get(0).getSystemName().equals("RID"))
				{
					aqt.setOperator(QueryOperator.assetsById);
				}
				else
				{
					aqt.setOperator(QueryOperator.equalValue);
					aqt.setFieldName(fieldDefs.get(0).getSystemName());
				}
				
				aqt.setValues(new String[] { fieldValues[0] });
				
				AssetQueryResults aqr = ElasticSearchServer.getAssets(catalogInfo.catalogGuid, assetQuery, options, null);
				
				// A key with no match counts as an error and is listed as not updated.
				if (aqr.getAssets() == null || aqr.getAssets().length == 0)
				{
					addExtendedDetail(ExtendedDetail.assetNotFound, fieldValues[0]);
					incrementFilesWithErrors();
					log.info("No data was imported for items where field '" + fieldDefs.get(0).getSystemName() + "' matched value '" + fieldValues[0] + "' because no matching items were found.");
					itemsNotUpdated.add(fieldValues[0]);
					continue;
				}
				
				boolean moreAssetsToProcess = true;
				
				while (moreAssetsToProcess)
				{					
					for (Asset asset : aqr.getAssets())
					{
						try
						{
							// Each asset is updated separately; a failure is recorded against the
							// key, and the loop moves on to the next asset.
							UpdateAssetFieldValues.updateFieldValuesForSingleAsset(asset.getAssetId(), catalogInfo, changes.toArray(new FieldValuesChange[0]), nameToFieldDef, true, null, username, null);
							itemsUpdated.add(fieldValues[0]);
						}
						catch (Exception e)
						{
							addExtendedDetail(ExtendedDetail.processingFailedForAsset, fieldValues[0]);
							incrementFilesWithErrors();
							itemsNotUpdated.add(fieldValues[0]);
							log.error("No data was imported for the item corresponding to '" + fieldValues[0] + "' due to error: " + e.getMessage());
						}
					}
					
					// Pages through the results. With 2500 matches, queries start at 0, 1000 and
					// 2000, and paging stops once 2500 no longer exceeds startingIndex plus 1000.
					if (aqr.getTotalNumberOfAssets() > startingIndex + pageSize)
					{
						startingIndex += pageSize;
						options.setStartingIndex(startingIndex);						
						aqr = ElasticSearchServer.getAssets(catalogInfo.catalogGuid, assetQuery, options, null);						
					}
					else
					{
						moreAssetsToProcess = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			throw DamEspException.damEspExceptionForException(e);
		}
		finally
		{
			StringBuilder sb = new StringBuilder();
			
			// Summary lines end with CRLF on Windows and LF elsewhere.
			String eol = OSUtils.isWin() ? ImportExportDataConstants.IMPORTEXPORT_LINE_DELIMITER : "\n";
			sb.append("Data Import done.");
			sb.append(eol);
			sb.append("Filename: " + this.destinationTask.valueForSetting(TaskSetting.filename));
			sb.append(eol);
			sb.append("Total Items: " + (itemsUpdated.size() + itemsNotUpdated.size()));
			sb.append(eol);
			sb.append("Total items updated: " + itemsUpdated.size());
			sb.append(eol);
			sb.append("Total items not updated: " + itemsNotUpdated.size());
			
			if (!itemsUpdated.isEmpty())
			{
				sb.append(eol + "List of items updated:" + eol);
				// Sorting makes the logged lists follow key order, not file order.
				Collections.sort(itemsUpdated);
				for (String s : itemsUpdated)
				{
					sb.append("    ");
					sb.append(s);
					sb.append(eol);
				}
			}
			
			if (!itemsNotUpdated.isEmpty())
			{
				sb.append(eol + "List of items not updated:" + eol);
				Collections.sort(itemsNotUpdated);
				for (String s : itemsNotUpdated)
				{
					sb.append("    ");
					sb.append(s);
					sb.append(eol);
				}
			}
			
			log.info(sb.toString());
		}
	}
	
	private String unescapeSpecialChars(String v)
	{
		// Unescapes in three steps. Doubled backslashes are parked in the placeholder first so the
		// newline step cannot consume them; then backslash-n becomes a line break; then the
		// placeholder becomes one backslash. So a, two backslashes, n, b ends as a, one backslash,
		// n, b, while a, one backslash, n, b gains a real line break.
		v = v.replaceAll(ImportExportDataConstants.kEscapedDoubleBackslash, ImportExportDataConstants.kKrazyKonstant);  
		v = v.replaceAll(ImportExportDataConstants.kEscapedNewline, "\n");
		v = v.replaceAll(ImportExportDataConstants.kKrazyKonstant, ImportExportDataConstants.kEscapedSingleBackslash);
		return v;
	}

	/**
	 * Truncates first, then turns an empty result into null. For fields limited to predefined
	 * values, the result is swapped for its stored spelling, or becomes null when the value is not
	 * in the list. The filename parameter receives the row's key value and appears only in log
	 * messages.
	 */
	protected static String normalizeAndValidateValueForPredefinedList(String value, FieldDefinition fd, Map<String, Map<String, String>> predefinedValuesLowerCaseToMixed, String filename)
	{
		String result = truncateToMaxLength(value, fd, filename);
		if (result.isEmpty())
		{
			result = null;
		}
		if (result != null && fd.getUsePredefinedOnly())
		{
			Map<String, String> pdlValues = predefinedValuesLowerCaseToMixed.get(fd.getId());
			result = (pdlValues == null) ? null : pdlValues.get(result.toLowerCase());
			if (result == null)
			{
				log.info("skipping import of '" + fd.getSystemName() + "' values for filename '" + filename + "'");
				log.info("reason: 'Allow Only Predefined Values' enabled and value '" + value + "' not in predefined list");
			}
		}
		return result;
	}
	private static String truncateToMaxLength(String v, FieldDefinition fd, String filename)
	{
		// field types 5, 8 and 9 have no length limit
		int maxLength = (fd.getType() != 5 && fd.getType() != 8 && fd.getType() != 9) ? fd.getMaxLength() : 0;
		if (v.length() > maxLength && maxLength > 0)
		{
			log.info("Truncating field '" + fd.getSystemName() + "' for filename '" + filename);
			log.info("Reason: Input is over Max Length of " + maxLength);
			v = v.substring(0, maxLength);
		}
		return v;
	}
}
