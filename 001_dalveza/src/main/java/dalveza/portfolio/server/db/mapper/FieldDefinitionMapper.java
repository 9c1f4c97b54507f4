/*
 * Maps a field_definition row to a FieldDefinition, copying its settings and then deriving from
 * its type whether the field is searchable and sortable, before validateFieldSettings runs on the
 * finished object.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.FieldDefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class FieldDefinitionMapper implements ResultSetMapper<FieldDefinition>
{
	public FieldDefinitionMapper()
	{
	}

	@Override public FieldDefinition map(int index, ResultSet r, StatementContext ctx) throws SQLException
	{
		FieldDefinition fd = new FieldDefinition();
		fd.setId(r.getString("id"));
		fd.setSystemName(r.getString("name"));
		fd.setInternalName(r.getString("internal_name"));

		String dataType = r.getString("data_type");
		int type;
		// A null data_type becomes type 99, which also makes the field neither searchable nor
		// sortable.
		if(null == dataType)
			type = 99;
		else
			type = Integer.valueOf(dataType);

		fd.setType(type);
		fd.setMaxLength(r.getInt("max_text_length"));
		// Integer flags count as true only when exactly 1; getInt returns 0 for NULL.
		fd.setMultivalued(1==r.getInt("multiple_values"));
		fd.setPrecision(r.getInt("decimal_digits"));
		fd.setShowTime(1==r.getInt("display_time"));
		fd.setHasPredefinedValues(r.getBoolean("has_predefined_values"));
		fd.setHierarchical(r.getBoolean("is_hierarchical"));
		fd.setUsePredefinedOnly(1 == r.getInt("predefined_values_only"));
		fd.setEmbeddable(1 == r.getInt("embed"));
		fd.setExtractable(1 == r.getInt("extract"));
		fd.setSearchable(fd.getType() != 6 && fd.getType() != 8 && fd.getType() != 9 && fd.getType() != 99);
		// Sortable needs searchable, single-valued and not type 5: a single-valued type 1 field is
		// sortable, while a type 5 or multivalued field is not.
		fd.setSortable(fd.isSearchable() && !fd.isMultivalued() && 5 != fd.getType());
		fd.setSystemField(r.getInt("is_system") == 1);
		fd.validateFieldSettings();
		return fd;
	}
}
