/*
 * Converts values coming from scripts, as Java maps and lists, into server DTOs: asset queries,
 * sort and result options, media processing requests and copy/move task data. A script array may
 * arrive as a Map or a List, and jsArrayToStringList accepts either shape; the query converters
 * call each other and recurse into nested subqueries. Numbers are parsed from their string form
 * and rounded. The copy/move converter also checks input against cached catalog info, loads the
 * source asset from Elasticsearch and resolves native paths, throwing on missing or invalid
 * fields.
 */
package dalveza.portfolio.server.scripting;

import dalveza.portfolio.server.async.CopyMoveTaskHandler;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SortOptions;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.server.util.StorageUtil;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsUtils {
    
    // AssetQuery
    
    public static AssetQuery assetQueryFromJs( Map<?, ?> js)
    {
        AssetQuery result = new AssetQuery();
        String galleryId = (String)js.get( "galleryId");
        result.setGalleryId( galleryId);
        Map<?, ?> queryTerm = (Map<?, ?>)js.get( "queryTerm");
        if ( queryTerm != null)
            result.setQueryTerm( assetQueryTermFromJs( queryTerm));
        Map<?, ?> sortOptions = (Map<?, ?>)js.get( "sortOptions");
        if ( sortOptions != null)
            result.setSortOptions( sortOptionsFromJs( sortOptions));
        return result;
    }
    
    /**
     * The operator must match a QueryOperator constant name exactly, or valueOf throws. Values and
     * subqueries arrive as maps and are taken in the map's iteration order. Each subquery is
     * converted by calling this method again, so nested terms become a tree of AssetQueryTerm.
     */
    public static AssetQueryTerm assetQueryTermFromJs( Map<?, ?> js)
    {
        AssetQueryTerm result = new AssetQueryTerm();
        String fieldName = (String)js.get( "fieldName");
        result.setFieldName( fieldName);
        String operator = (String)js.get( "operator");
        result.setOperator( QueryOperator.valueOf( operator));
        Map<?, ?> values = (Map<?, ?>)js.get( "values");
        if ( values != null) {
            // Sizing the array by the map's size matches the list, because one string is produced
            // per map value.
            result.setValues( jsArrayToStringList( values).toArray( new String[ values.size()]));
        }
        Map<?, ?> subqueries = (Map<?, ?>)js.get( "subqueries");
        if ( subqueries != null) {
            List<AssetQueryTerm> typedSubqueries = new ArrayList<>();
            for ( Object o : subqueries.values()) {
                typedSubqueries.add( assetQueryTermFromJs( (Map<?, ?>)o));
            }
            result.setSubqueries( typedSubqueries.toArray( new AssetQueryTerm[ subqueries.size()]));
        }
        return result;
    }
    
    // SortOptions
    
    public static SortOptions sortOptionsFromJs( Map<?, ?> js)
    {
        SortOptions result = new SortOptions();
    
        result.setSortFieldName( (String)js.get( "sortFieldName"));
        
        Boolean sortOrderAscending = Boolean.TRUE;
        Object o = js.get( "sortOrderAscending");
        if ( o != null)
            sortOrderAscending = Boolean.valueOf( o.toString());
        result.setSortOrderAscending( sortOrderAscending);
        
        return result;
    }
    
    // AssetQueryResultOptions
    
    private static int jsNumberToInt( Object jsNumber) {
        return (int)Math.round( Double.valueOf( jsNumber.toString()).doubleValue());
    }
    
    /**
     * Each option is set only when its key is present, so missing keys leave the new object's
     * values untouched.
     */
    public static AssetQueryResultOptions assetQueryResultOptionsFromJs( Map<?, ?> js)
    {
        AssetQueryResultOptions result = new AssetQueryResultOptions();
        
        Object oFieldNames = js.get( "fieldNames");
        if ( oFieldNames != null) {
            // fieldNames may be a Map or a List.
            List<String> fieldNames = jsArrayToStringList( oFieldNames);        
            result.setFieldNames( fieldNames.toArray( new String[ fieldNames.size()]));
        }
        
        Object oPageSize = js.get( "pageSize");
        if ( oPageSize != null)
            result.setPageSize( jsNumberToInt( oPageSize));
    
        Object oStartingIndex = js.get( "startingIndex");
        if ( oStartingIndex != null)
            result.setStartingIndex( jsNumberToInt( oStartingIndex));
        
        return result;
    }
    
    // JavaScriptArray
        
    public static List<String> jsArrayToStringList( Object jsArray)
    {
        List<String> result =  null;
        if ( Map.class.isAssignableFrom( jsArray.getClass())) {
            Map<?, ?> value = (Map<?,  ?>)jsArray;
            result = new ArrayList<>();
            for ( Object o : value.values()) {
                result.add( o.toString());
            }
        }
        else if ( List.class.isAssignableFrom( jsArray.getClass())) {
            List<?> value = (List<?>)jsArray;
            result = new ArrayList<>();
            for ( Object o : value) {
                result.add( o.toString());
            }
        }
        return result;
    }

    /**
     * Array form of jsArrayToStringList. It is built from the list so the two stay consistent in
     * element order.
     */
    public static String[] jsArrayToStringArray( Object jsArray) {
        List<String> list = jsArrayToStringList( jsArray);
        return list.toArray( new String[ list.size()]);
    }
 
    // MediaProcessor

    public static MediaProcessingRequest jsToMediaProcessingRequest( Map<?, ?> js, String path)
    {
        MediaProcessingRequest result = new MediaProcessingRequest( path, true);
        for ( Map.Entry<?, ?> entry : js.entrySet()) {
            Map<?, ?> jsComp = (Map<?, ?>)entry.getValue();
            MediaProcessingRequest.Component comp = new MediaProcessingRequest.Component( MediaProcessingRequest.eComponentType.valueOf( jsComp.get( "type").toString()));
            for ( Map.Entry<?, ?> compEntry : jsComp.entrySet()) {
                // "type" was already used to build the component, so it is skipped here and never
                // goes to Parameter.valueOf.
                if ( compEntry.getKey().toString().equals( "type"))
                    continue;
                comp.setParameter( Parameter.valueOf( compEntry.getKey().toString()), compEntry.getValue());
            }
            result.addComponent( entry.getKey().toString(), comp);
        }        
        return result;
    }
    
    // Copy/Move
    
    public static CopyMoveTaskHandler.CopyMoveData copyMoveDataFromJs( Map<?, ?> js)
        throws Exception
    {
        CopyMoveTaskHandler.CopyMoveData result = new CopyMoveTaskHandler.CopyMoveData();
        String operation = (String)js.get( "operation");
        if ( !"copy".equals( operation) && !"move".equals( operation))
            throw new Exception( "operation must be copy or move");
        // Operation is already limited to copy or move, so doMove being false means copy.
        result.doMove = "move".equals( operation);
        
        String sourceCatalogId = (String)js.get( "sourceCatalogId");
        if ( sourceCatalogId == null)
            throw new Exception( "no sourceCatalogId provided");
        result.sourceCatalogInfo = Cache.getCachedCatalogInfo( sourceCatalogId);
        if ( result.sourceCatalogInfo == null)
            throw new Exception( "catalog for sourceCatalogId '" + sourceCatalogId + "' not found");
        
        result.destinationCatalogId = (String)js.get( "destinationCatalogId");
        if ( result.destinationCatalogId == null)
            result.destinationCatalogId = sourceCatalogId;

        Cache.CatalogInfo destinationInfo = Cache.getCachedCatalogInfo( result.destinationCatalogId);
        if ( destinationInfo == null)
            throw new Exception( "catalog for destinationCatalogId '" + result.destinationCatalogId + "' not found");
        
        String assetId = (String)js.get( "assetId");
        if ( assetId == null)
            throw new Exception( "no assetId provided");
        
        result.sourceAssetId = assetId;
        result.sourceVersionId = (String)js.get( "versionId");
        
        Set<String> fields = new HashSet<>();
        fields.add( "Path");
        fields.add( "Filename");
        // Only Path and Filename are fetched, since those are the only fields read from the asset
        // below.
        Asset asset = ElasticSearchServer.getAssetById( sourceCatalogId, assetId, fields, null);

        // build source path
        result.sourceContentInternalPath = asset.getSingleValueForName( "Path");
        result.sourceContentNativePath = StorageUtil.acquirePathForAsset( asset, result.sourceVersionId, result.sourceCatalogInfo, true);
        result.filename = asset.getSingleValueForName( "Filename");

        // dest path
        String destinationPath = (String)js.get( "destinationPath");
        if ( destinationPath == null)
            throw new Exception( "no destinationPath provided");
        result.destFolderInternalPath = destinationPath;
        PortfolioPath destValidator = new PortfolioPath( destinationPath);
        // Vault destinations must be Managed_Storage paths, and for them no native folder path is
        // set. Other catalogs need Internal_Network paths, which NativeAgent resolves to
        // destFolderNativePath.
        if ( destinationInfo.isVault()) {
            // vault destinations must be managed storage paths
            if ( destValidator.getType() != PortfolioPath.PathType.Managed_Storage)
                throw new Exception( "invalid destinationPath: " + destinationPath);
        }
        else if ( !destinationInfo.isVault()) {
            if ( destValidator.getType() != PortfolioPath.PathType.Internal_Network)
                throw new Exception( "invalid destinationPath: " + destinationPath + ". Must be in format ::<host>:volume:...");
            result.destFolderNativePath = NativeAgent.resolvePath( destinationPath);
        }

        String username = (String)js.get( "username");
        // When the script supplies no username, the operation runs as "administrator".
        result.username = ( username == null) ? "administrator" : username;
    
        return result;
    }

}
