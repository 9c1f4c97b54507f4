/*
 * Folds the rows of an asset query, one field value per row, into a map of assets keyed by asset
 * id. Each row's data type picks the column that holds the value and how it is turned into text.
 * The text is stored on the asset, or appended when the field already has values. An optional set
 * of field names limits which fields are kept.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.util.DateUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.skife.jdbi.v2.FoldController;
import org.skife.jdbi.v2.Folder3;
import org.skife.jdbi.v2.StatementContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetFolder implements Folder3<Map<Long, Asset>, Map<String, Object>>
{
	private static final Logger		log	= LoggerFactory.getLogger(AssetFolder.class);
	/**
	 * Field names to keep; null or empty keeps every field.
	 */
	private Set<String>				fieldNames;

	public AssetFolder()
	{
		fieldNames = null;
	}

	public AssetFolder(Set<String> fields)
	{
		fieldNames = fields;
	}

	@Override
	public Map<Long, Asset> fold(Map<Long, Asset> acc, Map<String, Object> row, FoldController foldController, StatementContext statementContext) throws SQLException
	{

		Object tmp = row.get("asset_id");
		if (null == tmp)
		{
			log.warn("When folding an asset query, a row was return with no id.");
			return acc;
		}

		Long id = Long.valueOf(tmp.toString());
		Asset asset = acc.get(id);

		// The asset is created and put into the map before its field is checked, so a row that is
		// filtered out or has no value still leaves the asset in the result.
		if (null == asset)
		{ // new asset
			asset = new Asset();
			asset.setAssetId(id.toString());
			acc.put(id, asset);
		}

		Object nameValue = row.get("name");
		String fieldDefName = null == nameValue ? null : nameValue.toString();
		if (null == fieldDefName)
		{
			log.warn("When folding an asset query, a row was return with no field def name.");
			return acc;
		}

		if (null != fieldNames && 0 < fieldNames.size() && !fieldNames.contains(fieldDefName))
		{ // a field filter is set and doesn't contain this name, we skip it
			return acc;
		}

		Integer fieldType 		= Integer.valueOf(row.get("data_type").toString());
		String columnName 		= FieldDefinition.datatypeToColumn(fieldType, true);
		String value = null;
		switch (fieldType)
		{
		// plain values
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
		case 8:
		case 9:
			value = row.get(columnName).toString();
			break;
		// date
		case 3:
			// Type 3 reads a Date and formats it with DateUtils.dateToString; a null date leaves
			// value null and the row is dropped below.
			Date d = (Date) row.get(columnName);
			if (null != d)
				value = DateUtils.dateToString(d, true);
			break;

		// binary
		case 6:
			byte[] blob = (byte[]) row.get(columnName);
			if (blob != null)
			{
				// Type 6 holds raw bytes, stored as a Base64 string.
				value = Base64.encodeBase64String(blob);
			}
			break;

		// Type 7, negative codes and codes above 9 give no value, so the row is logged and
		// dropped.
		default:
			break;
		}

		if (null == value)
		{
			log.warn("When folding an asset query, we could not determine the value for the field: " + fieldDefName);
			return acc;
		}

		// store it
		String[] values = asset.getMultiValuesForName(fieldDefName);
		// When getMultiValuesForName returns an array, it is copied into one a slot longer with
		// the new value last: values a and b plus c give a, b, c.
		if (null == values)
			asset.setAttributeValue(fieldDefName, value);
		else
		{
			// resize the array to receive the new value
			String[] newValues = new String[values.length + 1];
			for (int i = 0; i < values.length; ++i)
				newValues[i] = values[i];

			// store this value
			newValues[values.length] = value;
			asset.setValuesForName(fieldDefName, newValues);
		}

		return acc;
	}

}
