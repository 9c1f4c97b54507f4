/*
 * Exposes catalog administration over JAX-RS: catalog details and asset counts, creation, renaming
 * and deletion, memberships and admins, watch folders, disk preview settings, field definitions
 * with their flat and nested predefined values, ingest configuration, metadata mappings, exclusion
 * info and cataloging options. Each endpoint takes the session id from the "session" query
 * parameter and the catalog from a path segment, reshapes the request (lists into arrays or sets)
 * and builds one command object. A new InvocableMethodWrapper runs that command; its result is
 * either returned directly or replaced by an empty 200 response. The class holds no fields, so
 * calls share no state and need no set order. Only addWatchFolder first resolves the catalog name
 * to a GUID through Cache.
 */
package dalveza.portfolio.server.service.rest.identity;

import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.IngestConfig;
import dalveza.portfolio.server.dto.MetadataMapping;
import dalveza.portfolio.server.dto.NestedValue;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.implementation.AddFieldDefinitions;
import dalveza.portfolio.server.implementation.AddNestedPredefinedValues;
import dalveza.portfolio.server.implementation.AddOrRemovePredefinedValues;
import dalveza.portfolio.server.implementation.AddOrUpdateMetadataMappings;
import dalveza.portfolio.server.implementation.AddWatchFolder;
import dalveza.portfolio.server.implementation.ChangeNestedPredefinedValue;
import dalveza.portfolio.server.implementation.DeleteNestedPredefinedValues;
import dalveza.portfolio.server.implementation.GetCatalogingOptions;
import dalveza.portfolio.server.implementation.GetExclusionInfo;
import dalveza.portfolio.server.implementation.GetFieldDefinitions;
import dalveza.portfolio.server.implementation.GetIngestConfig;
import dalveza.portfolio.server.implementation.GetMetadataMappings;
import dalveza.portfolio.server.implementation.MoveNestedPredefinedValue;
import dalveza.portfolio.server.implementation.RemoveAllPredefinedValues;
import dalveza.portfolio.server.implementation.RemoveFieldDefinitions;
import dalveza.portfolio.server.implementation.RemoveMetadataMappings;
import dalveza.portfolio.server.implementation.SetDiskPreviewInfo;
import dalveza.portfolio.server.implementation.SetExclusionInfo;
import dalveza.portfolio.server.implementation.SetIngestConfig;
import dalveza.portfolio.server.implementation.UpdateCatalogingOptions;
import dalveza.portfolio.server.implementation.UpdateFieldDefinitions;
import dalveza.portfolio.server.implementation.identity.CreateCatalog;
import dalveza.portfolio.server.implementation.identity.DeleteCatalog;
import dalveza.portfolio.server.implementation.identity.GetAssetCount;
import dalveza.portfolio.server.implementation.identity.GetCatalogDetails;
import dalveza.portfolio.server.implementation.identity.GetCatalogMemberships;
import dalveza.portfolio.server.implementation.identity.GetDiskPreviewInfo;
import dalveza.portfolio.server.implementation.identity.ListCatalogs;
import dalveza.portfolio.server.implementation.identity.RemoveUsersFromCatalog;
import dalveza.portfolio.server.implementation.identity.SetUserAsCatalogAdmin;
import dalveza.portfolio.server.implementation.identity.UpdateCatalogName;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.service.rest.v1.RestFault;
import dalveza.portfolio.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * <p>
 * Service object used to handle API calls relative to catalogs.
 * </p>
  */
public class CatalogResource
{
    /**
     * Builds the detail selection from the repeatable "detail" query parameter and returns
     * whatever Catalog the GetCatalogDetails command yields.
     */
    @GET
    @Path("/{catalogName}/details")
    @Produces(MediaType.APPLICATION_JSON)
    public Catalog getCatalogDetails(@QueryParam("session") String sessionId,
                                     @PathParam("catalogName") String catalgName,
                                     @QueryParam("detail") List<CatalogDetail> detailTokens)
    {
        // Guards the conversion below so that a missing list becomes an empty selection rather
        // than a null dereference.
        if (null == detailTokens)
            detailTokens = new ArrayList<>();
        // Each repeated parameter contributes one entry, so "?detail=A&detail=B" yields an array
        // of length two; with no tokens the array is empty.
        CatalogDetail[] details = detailTokens.toArray(new CatalogDetail[0]);
        return new InvocableMethodWrapper<Catalog>().execute(new GetCatalogDetails(sessionId, catalgName, details));
    }

    /**
     * Returns the command's Integer result through an int return type, so the value is unboxed on
     * the way out.
     */
    @GET
    @Path("/{catalogName}/_asset_count")
    @Produces(MediaType.APPLICATION_JSON)
    public int getAssetCount(@QueryParam("session") String sessionId,
                             @PathParam("catalogName") String catalgName)
    {
        return new InvocableMethodWrapper<Integer>().execute(new GetAssetCount(sessionId, catalgName));
    }


    /**
     * Unlike the other catalog-scoped endpoints here, this one resolves the catalog name to its
     * GUID before running the command, and answers with an empty 200 instead of the created
     * WatchFolder. An absent "create" parameter binds as false.
     */
    @POST
    @Path("/{catalogName}/watch-folder")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addWatchFolder(@QueryParam("session") String sessionId,
                                       @PathParam("catalogName") String catalogName,
                                       WatchFolder rootFolder,
                                       @QueryParam("create") boolean doCreate)
    {
        // Declared outside the try so the resolved info stays in scope after the lookup succeeds.
        Cache.CatalogInfo ci;
        // Any exception from the cache lookup is reported as ItemNotFound, naming the catalog; for
        // a path segment "Photos" the message reads "No catalog for name: Photos".
        try
        { ci = Cache.getCachedCatalogInfoByName(catalogName); }
        catch (Exception x)
        { throw new RestFault(FaultCode.ItemNotFound, "No catalog for name: " + catalogName); }
        // The command receives the GUID rather than the name, the create flag from the query, and
        // a fixed true as its last argument; the WatchFolder it returns is discarded.
        new InvocableMethodWrapper<WatchFolder>().execute(new AddWatchFolder(sessionId, ci.catalogGuid, rootFolder, doCreate, true));
        // The entity is an empty string, so the caller gets status 200 with no watch folder data.
        return Response.ok("").build();
    }


    /**
     * Posts directly to the resource root; both flags are primitive booleans, so omitting
     * "addAdminUser" or "createWatchFolder" passes false.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Catalog createCatalog(@QueryParam("session") String sessionId,
                                 @QueryParam("addAdminUser") boolean addAdminUser,
                                 @QueryParam("createWatchFolder") boolean createWatchFolder,
                                 Catalog catalog)
    {
        // The Catalog from the JSON body goes to the command as received, and the Catalog the
        // command returns is sent back.
        return new InvocableMethodWrapper<Catalog>().execute(new CreateCatalog(sessionId, catalog, addAdminUser, createWatchFolder));
    }

    /**
     * Removes the named users from a catalog; names come from the repeatable "userNames" query
     * parameter.
     */
    @DELETE
    @Path("/{catalogName}/memberships")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeUsersFromCatalog(@QueryParam("session") String sessionId,
                                           @PathParam("catalogName") String catalogName,
                                           @QueryParam("userNames") List<String> userNames)
    {
        // The command takes a Set, so a name repeated in the query counts once.
        Set<String> users = CollectionUtils.emptySetIfNull(userNames);
        new InvocableMethodWrapper<Void>().execute(new RemoveUsersFromCatalog(sessionId, catalogName, users));
        return Response.ok("").build();
    }

    /**
     * The path segment here is named catalogId and goes to the command unchanged, with the single
     * "userName" query value.
     */
    @PUT
    @Path("/{catalogId}/_set_catalog_admin")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setUserAsCatalogAdmin(@QueryParam("session") String sessionId,
                                          @PathParam("catalogId") String catalogId,
                                          @QueryParam("userName") String userName)
    {
        new InvocableMethodWrapper<Void>().execute(new SetUserAsCatalogAdmin(sessionId, catalogId, userName));
        return Response.ok("").build();
    }

    /**
     * Looks up memberships for several catalogs in one call, passing the "catalogNames" list
     * through unchanged.
     */
    @GET
    @Path("/membership/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<UserCatalogInfo> getUserCatalogInfoForCatalogs(@QueryParam("session") String sessionId,
                                       @QueryParam("catalogNames") List<String> catalogNames)
    {
        return new InvocableMethodWrapper<List<UserCatalogInfo>>().execute(new GetCatalogMemberships(sessionId, catalogNames));
    }

    /**
     * Lists catalogs for the session; this is the GET on the resource root, so it takes no path
     * segment.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Catalog> listCatalogs(@QueryParam("session") String sessionId)
    {
        return new InvocableMethodWrapper<List<Catalog>>().execute(new ListCatalogs(sessionId));
    }

    /**
     * Deletes by catalog name; any result of the command is dropped in favour of an empty 200.
     */
    @DELETE
    @Path("/{catalogName}/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteCatalog(@QueryParam("session") String sessionId,
                                  @PathParam("catalogName") String catalogName)
    {
        new InvocableMethodWrapper<Void>().execute(new DeleteCatalog(sessionId, catalogName));
        return Response.ok("").build();
    }

    /**
     * A PUT on the resource root carrying a Catalog body; the work is done by UpdateCatalogName,
     * and the Catalog it returns is sent back.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Catalog updateDatabase(@QueryParam("session") String sessionId,
                                  Catalog catalog)
    {
        return new InvocableMethodWrapper<Catalog>().execute(new UpdateCatalogName(sessionId, catalog));
    }

    /**
     * Reads the disk preview settings of the catalog named in the path.
     */
    @GET
    @Path("/{catalogName}/disk-preview-info")
    @Produces(MediaType.APPLICATION_JSON)
    public DiskPreviewInfo getDiskPreviewInfo(@QueryParam("session") String sessionId,
                                              @PathParam("catalogName") String catalogName)
    {
        return new InvocableMethodWrapper<DiskPreviewInfo>().execute(new GetDiskPreviewInfo(sessionId, catalogName));
    }

    /**
     * Stores the posted DiskPreviewInfo; "create" binds as false when absent and is passed to the
     * command together with the body.
     */
    @PUT
    @Path("/{catalogName}/disk-preview-info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDiskPreviewInfo(@QueryParam("session") String sessionId,
                                       @PathParam("catalogName") String catalogName,
                                       DiskPreviewInfo dpi,
                                       @QueryParam("create") boolean doCreate)
    {
        new InvocableMethodWrapper<Void>().execute(new SetDiskPreviewInfo(sessionId, catalogName, dpi, doCreate));
        // Unlike most writers here, this builds a 200 with no entity at all rather than an empty
        // string.
        return Response.ok().build();
    }

    /**
     * "getpredefined" is a boxed Boolean, so when it is absent the command receives null rather
     * than false.
     */
    @GET
    @Path("/{catalogId}/field-definition/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<FieldDefinition> getFieldDefinitions(@QueryParam("session") String sessionId,
                                                     @PathParam("catalogId") String catalogId,
                                                     @QueryParam("fieldNames") List<String> fieldNames,
                                                     @QueryParam("getpredefined") Boolean getPredefinedValues)
    {
        // Field names are passed as an array in the order they appear in the query.
        Set<FieldDefinition> definitions =
            new InvocableMethodWrapper<Set<FieldDefinition>>().execute(
                new GetFieldDefinitions(sessionId, catalogId, fieldNames.toArray(new String[0]), getPredefinedValues));
        // The command yields a Set; copying it into a list gives a JSON array whose order is the
        // set's iteration order.
        return new ArrayList<>(definitions);
    }

    /**
     * Adds field definitions from the JSON array body and returns the list the command produces;
     * the last command argument is fixed to false for every call through this endpoint.
     */
    @POST
    @Path("/{catalogId}/field-definition/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<FieldDefinition> addFieldDefinitions(@QueryParam("session") String sessionId,
                                                @PathParam("catalogId") String catalogId,
                                                     List<FieldDefinition> fds)
    {
        return new InvocableMethodWrapper<List<FieldDefinition>>().execute(
            new AddFieldDefinitions(sessionId, catalogId, fds.toArray(new FieldDefinition[0]), false));
    }

    /**
     * Updates the posted definitions as one batch and answers with an empty 200; nothing from the
     * command is returned.
     */
    @PUT
    @Path("/{catalogId}/field-definition/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateFieldDefinitions(@QueryParam("session") String sessionId,
                                           @PathParam("catalogId") String catalogId,
                                           List<FieldDefinition> fds)
    {
        new InvocableMethodWrapper<>().execute(
            new UpdateFieldDefinitions(sessionId, catalogId, fds.toArray(new FieldDefinition[0])));
        return Response.ok("").build();
    }

    /**
     * Definitions to remove are named by the repeatable "fdIds" query parameter, so a DELETE body
     * is not needed.
     */
    @DELETE
    @Path("/{catalogId}/field-definition/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeFieldDefinitions(@QueryParam("session") String sessionId,
                                           @PathParam("catalogId") String catalogId,
                                           @QueryParam("fdIds") List<String> fieldIds)
    {
        new InvocableMethodWrapper<>().execute(
            new RemoveFieldDefinitions(sessionId, catalogId, fieldIds.toArray(new String[0])));
        return Response.ok("").build();
    }

    /**
     * Adds and removes predefined values of one field in a single request. The body is a JSON
     * object holding two string arrays, e.g.
     * {"addPredefinedValues":["a","b"],"removePredefinedValues":["c"]}.
     */
    @POST
    @Path("/{catalogId}/field-definition/{fieldDefinitionId}/predefined-value")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addOrRemovePredefinedValues(@QueryParam("session") String sessionId,
                                                @PathParam("catalogId") String catalogId,
                                                @PathParam("fieldDefinitionId") String fieldDefinitionId,
                                                Map<String, List<String>> body)
    {
        // Both keys are read unconditionally, so the body must carry each of them, even if only as
        // an empty array.
        new InvocableMethodWrapper<>().execute(
            new AddOrRemovePredefinedValues(sessionId, catalogId, fieldDefinitionId,
                                            body.get("addPredefinedValues").toArray(new String[0]),
                                            body.get("removePredefinedValues").toArray(new String[0])));
        return Response.ok("").build();
    }

    /**
     * Clears every predefined value of the fields listed in "fdIds" in one catalog; the path names
     * no single field definition.
     */
    @DELETE
    @Path("/{catalogId}/field-definition/predefined-values")
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeAllPredefinedValues(@QueryParam("session") String sessionId,
                                              @PathParam("catalogId") String catalogId,
                                              @QueryParam("fdIds") List<String> fdsfieldIds)
    {
        new InvocableMethodWrapper<>().execute(
            new RemoveAllPredefinedValues(sessionId, catalogId, fdsfieldIds.toArray(new String[0])));
        return Response.ok("").build();
    }

    /**
     * Renames one nested value: the new name arrives in the "name" query parameter and no request
     * body is read.
     */
    @POST
    @Path("/{catalogId}/field-definition/{fieldDefinitionId}/nested-value/{nestedValueId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response changeNestedPredefinedValue(@QueryParam("session") String sessionId,
                                                @PathParam("catalogId") String catalogId,
                                                @PathParam("fieldDefinitionId") String fieldDefinitionId,
                                                @PathParam("nestedValueId") String nestedValueId,
                                                @QueryParam("name") String newName)
    {
        new InvocableMethodWrapper<>().execute(
            new ChangeNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newName));
        return Response.ok("").build();
    }

    /**
     * Deletes several nested values of one field; ids come from the repeatable "ids" query
     * parameter and are passed as the list itself.
     */
    @DELETE
    @Path("/{catalogId}/field-definition/{fieldDefinitionId}/nested-value/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteNestedPredefinedValues(@QueryParam("session") String sessionId,
                                                 @PathParam("catalogId") String catalogId,
                                                 @PathParam("fieldDefinitionId") String fieldDefinitionId,
                                                 @QueryParam("ids") List<String> nestedValueIds)
    {
        new InvocableMethodWrapper<>().execute(
            new DeleteNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, nestedValueIds));
        return Response.ok("").build();
    }

    /**
     * Re-parents one nested value under the node given by "newParentId"; the id is handed over as
     * received.
     */
    @POST
    @Path("/{catalogId}/field-definition/{fieldDefinitionId}/nested-value/{nestedValueId}/_move")
    @Produces(MediaType.APPLICATION_JSON)
    public Response moveNestedPredefinedValue(@QueryParam("session") String sessionId,
                                              @PathParam("catalogId") String catalogId,
                                              @PathParam("fieldDefinitionId") String fieldDefinitionId,
                                              @PathParam("nestedValueId") String nestedValueId,
                                              @QueryParam("newParentId") String newParentId)
    {
        new InvocableMethodWrapper<>().execute(
            new MoveNestedPredefinedValue(sessionId, catalogId, fieldDefinitionId, nestedValueId, newParentId));
        return Response.ok("").build();
    }

    /*
     * NestedValue ->NestedValue
     */
    @POST
    @Path("/{catalogId}/field-definition/{fieldDefinitionId}/nested-value/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<NestedValue> addNestedPredefinedValues(@QueryParam("session") String sessionId,
                                               @PathParam("catalogId") String catalogId,
                                               @PathParam("fieldDefinitionId") String fieldDefinitionId,
                                               List<NestedValue> newValues,
                                               @QueryParam("parentId") String parentId)
    {
        // The new values go in as a list together with the "parentId" query value, and the list
        // the command returns is sent back.
        return new InvocableMethodWrapper<List<NestedValue>>().execute(
                new AddNestedPredefinedValues(sessionId, catalogId, fieldDefinitionId, newValues, parentId));
    }

    /*
     *    Ingest Config
     */

    @GET
    @Path("/{catalogId}/ingest-config")
    @Produces(MediaType.APPLICATION_JSON)
    public IngestConfig getIngestConfig(@QueryParam("session") String sessionId,
                                        @PathParam("catalogId") String catalogId,
                                        @QueryParam("getpredefined") boolean getPredefinedValues)
    {
        // A primitive boolean here, so an absent "getpredefined" means false, unlike the boxed
        // flag on getFieldDefinitions.
        return new InvocableMethodWrapper<IngestConfig>().execute(
            new GetIngestConfig(sessionId, catalogId, getPredefinedValues));
    }

    /**
     * Replaces the ingest configuration with the posted body; the command result is discarded.
     */
    @POST
    @Path("/{catalogId}/ingest-config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setIngestConfig(@QueryParam("session") String sessionId,
                                    @PathParam("catalogId") String catalogId,
                                    IngestConfig ingestConfig)
    {
        new InvocableMethodWrapper<Void>().execute(new SetIngestConfig(sessionId, catalogId, ingestConfig));
        return Response.ok("").build();
    }


    /*
     *    Metadata Mappings
     */
    @GET
    @Path("/{catalogId}/metadata-mapping/")
    @Produces(MediaType.APPLICATION_JSON)
    public List<MetadataMapping> getMetadataMappings(@QueryParam("session") String sessionId,
                                                     @PathParam("catalogId") String catalogId)
    {
        // Reads all mappings of the catalog; there is no filter parameter.
        Set<MetadataMapping> mappings =
            new InvocableMethodWrapper<Set<MetadataMapping>>().execute(
                new GetMetadataMappings(sessionId, catalogId));
        // As with field definitions, the set is copied into a list so it serialises as a JSON
        // array.
        return new ArrayList<>(mappings);
    }

    /**
     * A single POST both adds and updates mappings; the command receives the whole posted list as
     * an array.
     */
    @POST
    @Path("/{catalogId}/metadata-mapping/")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addOrUpdateMetadataMappings(@QueryParam("session") String sessionId,
                                                @PathParam("catalogId") String catalogId,
                                                List<MetadataMapping> mappings)
    {
        new InvocableMethodWrapper<>().execute(
            new AddOrUpdateMetadataMappings(sessionId, catalogId, mappings.toArray(new MetadataMapping[0])));
        return Response.ok("").build();
    }

    /**
     * Deletion goes through POST to "_delete" so the mappings can travel in a JSON body; full
     * MetadataMapping objects are sent, not bare ids.
     */
    @POST
    @Path("/{catalogId}/metadata-mapping/_delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response removeMetadataMappings(@QueryParam("session") String sessionId,
                                           @PathParam("catalogId") String catalogId,
                                           List<MetadataMapping> mappingIds)
    {
        new InvocableMethodWrapper<>().execute(
            new RemoveMetadataMappings(sessionId, catalogId, mappingIds.toArray(new MetadataMapping[0])));
        return Response.ok("").build();
    }


    /*
     *    Exclusion Info
     */
    @GET
    @Path("/{catalogId}/exclusion-info")
    @Produces(MediaType.APPLICATION_JSON)
    public ExclusionInfo getExclusionInfo(@QueryParam("session") String sessionId,
                                          @PathParam("catalogId") String catalogId)
    {
        // Returns the catalog's ExclusionInfo exactly as the command yields it.
        return new InvocableMethodWrapper<ExclusionInfo>().execute(new GetExclusionInfo(sessionId, catalogId));
    }

    /**
     * Overwrites exclusion info with the posted body and answers with an empty 200.
     */
    @PUT
    @Path("/{catalogId}/exclusion-info")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setExclusionInfo(@QueryParam("session") String sessionId,
                                     @PathParam("catalogId") String catalogId,
                                     ExclusionInfo exclusionInfo)
    {
        new InvocableMethodWrapper<Void>().execute(new SetExclusionInfo(sessionId, catalogId, exclusionInfo));
        return Response.ok("").build();
    }


    /*
     *    Cataloging Options
     */
    @GET
    @Path("/{catalogId}/cataloging-options")
    @Produces(MediaType.APPLICATION_JSON)
    public CatalogingOptions getCatalogingOptions(@QueryParam("session") String sessionId,
                                                  @PathParam("catalogId") String catalogId)
    {
        // Returns the CatalogingOptions object produced by the command.
        return new InvocableMethodWrapper<CatalogingOptions>().execute(new GetCatalogingOptions(sessionId, catalogId));
    }

    /**
     * Sends the posted CatalogingOptions to the update command; the response never echoes the
     * stored options.
     */
    @PUT
    @Path("/{catalogId}/cataloging-options")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateCatalogingOptions(@QueryParam("session") String sessionId,
                                            @PathParam("catalogId") String catalogId,
                                            CatalogingOptions catalogingOptions)
    {
        new InvocableMethodWrapper<Void>().execute(
            new UpdateCatalogingOptions(sessionId, catalogId, catalogingOptions));
        return Response.ok("").build();
    }

    /**
     * Carries no HTTP method or path annotation, so the JAX-RS runtime does not route requests to
     * it.
     */
    public void convertLDAPUsers(String sessionId, String passwordHash)
    {
        // Intentionally does nothing.
    }
}
