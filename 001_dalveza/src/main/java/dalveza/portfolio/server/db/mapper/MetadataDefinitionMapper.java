/*
 * Turns a metadata definition row into a MetadataDefinition, converting its integer id columns to
 * strings and three integer code columns into enums. The map method reads the columns and hands
 * each code to one of three public static converters, which other code can also call. Each
 * converter logs an unknown code and falls back to a default. The embed flag is derived from the
 * filled object once the types are set, and is_editable is read last.
 */
package dalveza.portfolio.server.db.mapper;

import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.MetadataType;
import dalveza.portfolio.server.dto.MultiValueType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataDefinitionMapper implements ResultSetMapper<MetadataDefinition> {
    private final static Logger log = LoggerFactory.getLogger(MetadataDefinitionMapper.class);


    public MetadataDefinition map(int index, ResultSet r, StatementContext ctx) throws SQLException {
        //metadata_definition.id, metadata_definition.parent_id, metadata_definition.display_name,
        // metadata_definition.label, metadata_definition.multivalue_type, metadata_definition.data_type,
        // metadata_definition.metadata_type, metadata_definition.is_editable
        MetadataDefinition m = new MetadataDefinition();
        // getInt yields 0 for SQL NULL, so a NULL id would come out as the string "0".
        m.setId( String.valueOf(r.getInt( "id" )));

        m.setParentId( String.valueOf( r.getInt( "parent_id")) );
        // wasNull refers to the parent_id read just above; without this check a NULL parent would
        // be stored as "0" instead of null.
        if ( r.wasNull() ) {
            m.setParentId( null );
        }
        m.setDisplayName( r.getString("display_name") );
        m.setTag( r.getString("label") );

        // metadata type
        int db_type = r.getInt( "metadata_type" );
        MetadataType metadataType = dbIntToMetadataType(db_type);
        m.setMetadataType( metadataType );

        // data type
        db_type = r.getInt( "data_type" );
        DataType dataType = dbIntToDataType(db_type);
        m.setDataType( dataType );

        // multivalue type
        db_type = r.getInt( "multivalue_type" );
        MultiValueType multiValueType = dbIntToMultiValueType( db_type );
        m.setMultiValueType( multiValueType );

        // Computed from the definition itself and called after the metadata, data and multivalue
        // types are set, so those are already in place when it runs.
        m.setCanEmbed( m.computeCanEmbedValue() );

        // can be edit?
        m.setIsEditable( r.getBoolean( "is_editable" ) );

        return m;
    }

    /**
     * Maps codes 2 to 8 to metadata types. Any other code, including 0 and 1, is logged and
     * returns null, so callers must handle a null type.
     */
    public static MetadataType dbIntToMetadataType(int db_type) {
        MetadataType metadataType = null;
        switch( db_type ) {
            case 2:
                metadataType = MetadataType.XMP;
                break;
            case 3:
                metadataType = MetadataType.EXIF;
                break;
            case 4:
                metadataType = MetadataType.IPTC;
                break;
            case 5:
                metadataType = MetadataType.MSOffice;
                break;
            case 6:
                metadataType = MetadataType.Movie;
                break;
            case 7:
                metadataType = MetadataType.GEO;
                break;
            case 8:
                metadataType = MetadataType.General;
                break;
            default:
                log.error( "unrecognized db value for metadata type" );
                break;
        }
        return metadataType;
    }

    /**
     * Maps codes 0 to 7, 100 and 101 to data types, and any other code is logged and yields
     * String. For example, 100 gives Structure, while 8 logs an error and gives String.
     */
    public static DataType dbIntToDataType(int db_type) {
        DataType result = DataType.String;
        switch( db_type ) {
            case 0:
                result = DataType.String;
                break;
            case 1:
                result = DataType.Number;
                break;
            case 2:
                result = DataType.Decimal;
                break;
            case 3:
                result = DataType.DateTime;
                break;
            case 4:
                result = DataType.URL;
                break;
            case 5:
                result = DataType.TextBlock;
                break;
            case 6:
                result = DataType.Blob;
                break;
            case 7:
                result = DataType.Boolean;
                break;
            case 100:
                result = DataType.Structure;
                break;
            case 101:
                result = DataType.LangAlt;
                break;
            default:
                log.error( "unrecognized db value, " + db_type + " for data type");
                break;
        }
        return result;
    }

    /**
     * Maps 0, 1 and 2 to NotMultiValued, Ordered and Unordered. Any other code is logged and
     * treated as NotMultiValued.
     */
    public static MultiValueType dbIntToMultiValueType(int db_type) {
        MultiValueType result = MultiValueType.NotMultiValued;
        switch( db_type ) {
            case 0:
                result = MultiValueType.NotMultiValued;
                break;
            case 1:
                result = MultiValueType.Ordered;
                break;
            case 2:
                result = MultiValueType.Unordered;
                break;
            default:
                log.error( "unrecognized db value, " +db_type + " for multivalue type" );
                break;
        }
        return result;
    }
}
