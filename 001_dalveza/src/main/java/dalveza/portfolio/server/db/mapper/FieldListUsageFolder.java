/*
 * Folds usage rows into one FieldListUsage per context string, each holding a field list whose
 * field definition ids are gathered from the rows. The first row of a context supplies the usage
 * id, catalog, user, context type and list details; later rows with that context only add field
 * ids.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.FieldList;
import dalveza.portfolio.server.dto.FieldListContextType;
import dalveza.portfolio.server.dto.FieldListUsage;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.skife.jdbi.v2.FoldController;
import org.skife.jdbi.v2.Folder3;
import org.skife.jdbi.v2.StatementContext;

public class FieldListUsageFolder implements Folder3<Map<String, FieldListUsage>, Map<String, Object>>
{
	@Override public Map<String, FieldListUsage> fold(Map<String, FieldListUsage> flusByContext, Map<String, Object> row, FoldController foldController, StatementContext statementContext) throws SQLException
	{
		Integer id 				= (Integer)row.get("id");
		String catalogId	 	= (String)row.get("catalog_guid");
		String userName		 	= (String)row.get("shortname");
		String context 			= (String)row.get("context");
		String flName 			= (String)row.get("name");
		Boolean isPublic 		= (Boolean)row.get("is_public");
		Integer flId 			= (Integer)row.get("field_list_id");
		Integer fieldDefId		= (Integer)row.get("field_definition_id");

		FieldListUsage flu		= flusByContext.get(context);
		if(null == flu)
		{ // new one
			flu	= new FieldListUsage();
			flu.setId(id.toString());
			flu.setCatalogId(catalogId.toString());
			flu.setUserName(userName);
			// The context text must match a FieldListContextType constant name, or valueOf throws
			// IllegalArgumentException.
			flu.setUsageContext(FieldListContextType.valueOf(context));
			FieldList fl = new FieldList();
			fl.setName(flName);
			fl.setId(flId.toString());
			fl.setIsPublic(isPublic);
			flu.setFieldList(fl);
			flusByContext.put(context, flu);
		}

		FieldList fl = flu.getFieldList();
		List<String> fields = fl.getFields();

		// A row with a null field_definition_id adds nothing, and, unlike FieldListFolder, no
		// duplicate check is made, so a repeated id is stored twice.
		if(null != fieldDefId && null != fields)
			fields.add(Integer.toString(fieldDefId));

		return flusByContext;
	}
}
