/*
 * Builds a Catalog record holding a requested set of detail attributes for one catalog, for admins
 * or catalog admins. invoke checks the session and the token array, resolves the catalog through
 * the in-memory Cache, then runs a DB transaction. In that transaction, getDetails reads settings
 * from the cache entry and the database. It fetches member, connected-user and asset counts only
 * when a token asks for them, and emits one Attribute per recognised token in the caller's order.
 * A status attribute is always appended after the requested ones.
 */
package dalveza.portfolio.server.implementation.identity;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.CatalogingOptions;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GetCatalogDetails
  implements Invocable<Catalog> {
    private String sessionId;
    private String catalogName;
    private CatalogDetail[] detailTokens;

    public GetCatalogDetails(String sessionId, String catalogName, CatalogDetail[] detailTokens) {
        this.sessionId = sessionId;
        this.catalogName = catalogName;
        this.detailTokens = detailTokens;
    }

    @Override
    public Catalog invoke()
      throws DamEspException {

        // The permission check runs before parameter validation, so an unauthorised caller is
        // rejected before its input is examined.
        ImplementationUtils.checkIfAdminOrCatalogAdmin(sessionId);

        // A null for catalog details will yield an exception from Arrays.asList,
        // so let's just deal with it now.
        ValidationUtils.checkNullParameter(detailTokens, "detailTokens");

        try {
            // The cache lookup happens outside the transaction and its result, which may be null,
            // is handed in; getDetails rejects a null entry before any database call.
            Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfoByName(catalogName);
            return (new GetCatalogDetailsTransaction(catalogName, detailTokens, catalogInfo)).execute();
        }

        catch (Exception e) {
            // Any failure, including a DamEspException raised inside getDetails, passes through
            // damEspExceptionForException, so invoke only ever throws DamEspException.
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Runs getDetails inside a DB.Transaction using the DB created in the constructor. getDetails
     * is public static and takes the DB as a parameter, so it can also run against a DB the caller
     * already holds.
     */
    public static class GetCatalogDetailsTransaction extends DB.Transaction<Catalog> {

        private String catalogName;
        private CatalogDetail[] detailTokens;
        private Cache.CatalogInfo catalogInfo;

        public GetCatalogDetailsTransaction(String catalogName, CatalogDetail[] detailTokens, Cache.CatalogInfo catalogInfo) {
            super(new DB());
            this.catalogName = catalogName;
            this.detailTokens = detailTokens;
            this.catalogInfo = catalogInfo;
        }


        @Override
        public Catalog runDatabaseCommands()
          throws Exception {
            return getDetails(catalogName, detailTokens, catalogInfo, db);
        }

        public static Catalog getDetails(String catalogName, CatalogDetail[] detailTokens, Cache.CatalogInfo catalogInfo, DB db)
          throws Exception {
            Catalog result = new Catalog();
            result.setName(catalogName);
            long catalogId;

            // These starting values stand for any step that never fills them; further down, tokens
            // whose value is still null produce no attribute.
            String status = "offline";
            String storageType = null;
            String isVersioningEnabled = String.valueOf(true);
            String catalogTypeLocale = null;
            String collation = null;
            String sizeOnDisk = "1";
            String creationDate = null;
            String lastModifiedDate = null;
            String diskPreviewsEnabled = String.valueOf(false);
            DiskPreviewInfo dpi = null;
            int numAssets = 0;
            int numberOfUsersConnectedWithDesktopClient = 0;
            int numberOfCatalogMembers = 0;
            int numberOfConnectedUsers = numberOfUsersConnectedWithDesktopClient;
            try {
                if ( null == catalogInfo)
                    throw new DamEspException(FaultCode.ItemNotFound, "no catalog found named: " + catalogName);
                catalogId = catalogInfo.internalId;
                if (catalogInfo != null) {
                    status = "online";
                    dpi = catalogInfo.dpi;
                    diskPreviewsEnabled = String.valueOf(dpi != null && dpi.isDiskPreviewsEnabled());
                    collation = db.getCollationForCatalog(catalogId);
                    storageType = catalogInfo.getStorageType().toString();
                    isVersioningEnabled = String.valueOf(catalogInfo.isVersioningEnabled);
                    CatalogingOptions options = db.getCatalogingOptions(catalogId);
                    if(null != options)
                      catalogTypeLocale = options.getLocale();
                    String kCreationDateDefault = "2000-01-01T00:00:00Z";
                    // When the database holds no info document for the catalog, the creation date
                    // is taken from the search index, or the fixed default if the index has none.
                    // It is then written back as a one-field JSON document, so later calls read it
                    // from the database.
                    String jsonDoc = db.getCatalogInfo(catalogId);

                    if (null == jsonDoc) {
                        creationDate = ElasticSearchServer.getCatalogInfoField(catalogInfo.catalogGuid, "date_created");
                        if (null == creationDate)
                            creationDate = kCreationDateDefault;
                        db.saveCatalogInfo(catalogId, "{\"date_created\":\"" + creationDate + "\"}");

                    } else {

                        // A stored document without a date_created key yields the default; any
                        // other value is used through toString, so a non-string JSON value becomes
                        // its text form.
                        JSONObject jsonObj = new JSONObject(db.getCatalogInfo(catalogId));
                        Object dateValue = jsonObj.opt("date_created");
                        if (null == dateValue)
                            creationDate = kCreationDateDefault;
                        else
                            creationDate = dateValue.toString();
                    }
                }

            } catch (Exception e) {
                // Failures while reading the settings are rethrown as UnexpectedError with the
                // original exception as cause.
                throw new DamEspException(FaultCode.UnexpectedError, "error getting catalog details", e);
            }

            // Membership and asset counts need extra database, session and search-index queries,
            // so they are computed only when the token list asks for them.
            List<CatalogDetail> detailsList = Arrays.<CatalogDetail>asList(detailTokens);

            if (detailsList.contains(CatalogDetail.numberOfMembers) || detailsList.contains(
              CatalogDetail.numberOfUsersConnected)) {
                // numberOfMembers and numberOfUsersConnected share this one member query, so
                // requesting either one computes both counts.
                List<String> catalogMembers = db.listCatalogMemberNames(catalogId);
                numberOfCatalogMembers = catalogMembers.size();

                // A connected user is a member whose name appears among users with seated
                // sessions. For example, members a, b, c and seated users b, c, d give 2.
                // List.contains compares exactly, so the names must match in case.
                List<String> webClientUsers = SessionFactory.getInstance().listUsersWithSeatedSessions();
                for (String user : webClientUsers) {
                    if (catalogMembers.contains(user))
                        numberOfConnectedUsers++;
                }

            }
            if (detailsList.contains(CatalogDetail.assetCount)) {
                // The index returns a long, which is narrowed to int before being turned into
                // attribute text.
                numAssets = (int)ElasticSearchServer.countAssets(catalogInfo.catalogGuid);
            }
            ArrayList<Attribute> details = new ArrayList<Attribute>();
            // Output follows the caller's token order. A token repeated in the array yields a
            // repeated attribute, and a token with no branch here, or whose value is null, adds
            // nothing.
            for (CatalogDetail token : detailTokens) {
                if (CatalogDetail.collation == token && null != collation)
                    details.add(new Attribute(token.name(), collation));
                else if (CatalogDetail.sizeOnDisk == token && null != sizeOnDisk)
                    details.add(new Attribute(token.name(), sizeOnDisk));
                else if (CatalogDetail.creationDate == token && null != creationDate)
                    details.add(new Attribute(token.name(), creationDate));
                else if (CatalogDetail.lastModifiedDate == token && null != lastModifiedDate)
                    details.add(new Attribute(token.name(), lastModifiedDate));
                else if (CatalogDetail.numberOfUsersConnected == token)
                    details.add(new Attribute(token.name(), String.valueOf(numberOfConnectedUsers)));
                else if (CatalogDetail.numberOfMembers == token)
                    details.add(new Attribute(token.name(), String.valueOf(numberOfCatalogMembers)));
                else if (CatalogDetail.diskPreviewsEnabled == token && null != diskPreviewsEnabled)
                    details.add(new Attribute(token.name(), diskPreviewsEnabled));
                else if (CatalogDetail.catalogTypeLocale == token && null != catalogTypeLocale)
                    details.add(new Attribute(token.name(), catalogTypeLocale));
                else if (CatalogDetail.storageType == token)
                    details.add(new Attribute(token.name(), storageType));
                else if (CatalogDetail.isVersioningEnabled == token)
                    details.add(new Attribute(token.name(), isVersioningEnabled));
                else if (CatalogDetail.assetCount == token)
                    details.add(new Attribute(token.name(), String.valueOf(numAssets)));
            }
            // status is added whether or not it was requested, and always after the requested
            // tokens.
            details.add(new Attribute(CatalogDetail.status.name(), status));
            result.setDetails(details.toArray(new Attribute[details.size()]));
            return result;
        }
    }
}
