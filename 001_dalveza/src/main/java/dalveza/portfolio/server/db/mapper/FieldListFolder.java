/*
 * Folds rows that join field lists to their field definitions into one FieldList per list id, each
 * list collecting the ids of its field definitions as strings.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.FieldList;

import java.sql.SQLException;
import java.util.Map;

import org.skife.jdbi.v2.FoldController;
import org.skife.jdbi.v2.Folder3;
import org.skife.jdbi.v2.StatementContext;

public class FieldListFolder implements Folder3<Map<String, FieldList>, Map<String, Object>>
{
	@Override public Map<String, FieldList> fold(Map<String, FieldList> fieldListsById, Map<String, Object> row, FoldController foldController, StatementContext statementContext) throws SQLException
	{
		Integer id 				= (Integer)row.get("id");
		String name 			= (String)row.get("name");
		Boolean isPublic 		= (Boolean)row.get("is_public");
		Integer fieldDefId		= (Integer)row.get("field_definition_id");

		FieldList fieldList 		= fieldListsById.get(id.toString());
		// Name and public flag come from the first row of each list; later rows only add fields.
		if (null == fieldList)
		{
			fieldList = new FieldList();
			fieldList.setId(id.toString());
			fieldList.setIsPublic(isPublic);
			fieldList.setName(name);
			fieldListsById.put(id.toString(), fieldList);
		}

		String fieldDefIdString = Integer.toString(fieldDefId);
		// A repeated field id is added once: rows for list 7 with fields 3, 5, 3 give fields 3 and
		// 5.
		if (!fieldList.getFields().contains(fieldDefIdString))
		{
			fieldList.getFields().add(fieldDefIdString);
		}

		return fieldListsById;
	}
}
