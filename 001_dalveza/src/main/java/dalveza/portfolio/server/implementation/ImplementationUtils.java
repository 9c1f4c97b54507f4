package dalveza.portfolio.server.implementation;

import dalveza.esp.core.manager.SystemManager;
import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Port;
import dalveza.esp.exception.EspException;
import dalveza.esp.exception.InvalidCredentialsException;
import dalveza.esp.exception.SerialNumberException;
import dalveza.esp.license.LicenseManagerIF;
import dalveza.esp.license.ProductId;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.esp.product.ServerVersionProperties;
import dalveza.esp.util.UUID;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.AssetQuery;
import dalveza.portfolio.server.dto.AssetQueryResultOptions;
import dalveza.portfolio.server.dto.AssetQueryTerm;
import dalveza.portfolio.server.dto.AssetVersion;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.Catalog;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.Gallery;
import dalveza.portfolio.server.dto.GalleryAccessType;
import dalveza.portfolio.server.dto.QueryOperator;
import dalveza.portfolio.server.dto.SyncOptions;
import dalveza.portfolio.server.dto.UserCatalogInfo;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.dto.WatchFolder;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.service.AssetFault;
import dalveza.portfolio.server.util.ServerPreviewUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.AssetFieldsReader;
import dalveza.portfolio.util.AssetIdsQueryReader;
import dalveza.portfolio.util.ByteRange;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;
import dalveza.portfolio.util.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

/**
 * Helpers shared by the commands of this package and the services that call them: the session,
 * catalog and permission checks every command starts with, asset look-ups, the autosync ignore list,
 * HTTP response helpers and server information.
 */
public class ImplementationUtils {

	private static final Logger log = LoggerFactory.getLogger(ImplementationUtils.class);

	/**
	 * Prefix of the session ids the server's own services (NetPublish, Workfront) run commands with in
	 * place of a user session; checkSessionId accepts any session id starting with it. It is made anew
	 * at every start of the server, so it cannot be known from outside.
	 */
	public static final String SKELETON_KEY = "SKELETON-" + new UUID().toString() + "-";

	/** api tokens (users created as tokens) begin with this */
	private static final String API_TOKEN_PREFIX = "TOKEN-";

	private static final String FIELD_PREVIEW = "com.dalveza.portfolio.Preview";
	private static final String FIELD_STILL_PREVIEW_STATUS = "com.dalveza.portfolio.stillPreviewStatus";
	private static final String FIELD_CHECKED_OUT_BY = "com.dalveza.portfolio.checkedOutBy";
	private static final String FIELD_CHECKOUT_STATUS = "com.dalveza.portfolio.checkoutStatus";

	/** query fields that are no field definitions of the catalog */
	private static final String PSEUDO_FIELD_PREFIX = "com.dalveza.portfolio.";
	private static final String FIELD_ASSET_ID = "asset_id";

	private static final int SECONDS_PER_DAY = 24 * 60 * 60;

	private ImplementationUtils() {
	}

	// ------------------------------------------------------------------
	// sessions and permissions

	/**
	 * @return true if the session id is an api token rather than the id of a login session
	 */
	public static boolean isApiToken(String sessionId) {
		return (sessionId != null) && sessionId.startsWith(API_TOKEN_PREFIX);
	}

	/**
	 * Checks that the session id belongs to a valid session and, if a catalog is given, that the
	 * session's user may access the catalog (is a member of it, or is the server administrator).
	 * A session id starting with SKELETON_KEY stands for the server itself and passes.
	 *
	 * @return the session
	 * @throws DamEspException InvalidCredentials if the session id is unknown or the session expired,
	 *         InsufficientPrivileges if the user may not access the catalog
	 */
	public static SessionFactory.Session checkSessionId(String sessionId, String catalogId) throws DamEspException {
		if ((sessionId != null) && sessionId.startsWith(SKELETON_KEY)) {
			return SessionFactory.createAnonymousSession(sessionId);
		}

		SessionFactory.Session session;
		try {
			session = SessionFactory.getInstance().getSession(sessionId);
		} catch (InvalidCredentialsException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}
		if (session == null) {
			throw new DamEspException(FaultCode.InvalidCredentials, "session-id is invalid or expired.");
		}

		if ((catalogId != null) && !session.isAdmin()) {
			boolean hasAccess;
			try {
				hasAccess = session.hasCatalogAccess(catalogId);
			} catch (EspException e) {
				throw DamEspException.damEspExceptionForEspException(e);
			}
			if (!hasAccess) {
				throw new DamEspException(FaultCode.InsufficientPrivileges,
						"user " + session.getUsernameLowerCase() + " has no access to catalog " + catalogId);
			}
		}
		return session;
	}

	/**
	 * Checks that the catalog id names an existing catalog.
	 *
	 * @throws DamEspException InvalidParameters if no id is given, ItemNotFound if there is no such catalog
	 */
	public static void checkValidCatalog(String catalogId) throws DamEspException {
		ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
		// reading the catalog's info fails with ItemNotFound for an unknown catalog
		Cache.getCachedCatalogInfo(catalogId);
	}

	/**
	 * @return true if the session is the server administrator's
	 */
	public static boolean isServerAdministrator(SessionFactory.Session session) {
		return (session != null) && session.isAdmin();
	}

	/**
	 * Checks that the session's user has the permission in the catalog (in any catalog if catalogId
	 * is null).
	 *
	 * @throws DamEspException InsufficientPrivileges if not
	 */
	public static void checkPermission(SessionFactory.Session session, String catalogId, UserPermission permission) throws DamEspException {
		try {
			if (!session.hasPermission(catalogId, permission)) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, missingPermissionMessage(session, catalogId, permission.name()));
			}
		} catch (EspException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}
	}

	/**
	 * Checks that the session's user has at least one of the permissions in the catalog.
	 *
	 * @throws DamEspException InsufficientPrivileges if the user has none of them
	 */
	public static void checkAnyPermission(SessionFactory.Session session, String catalogId, UserPermission[] permissions) throws DamEspException {
		try {
			for (UserPermission permission : permissions) {
				if (session.hasPermission(catalogId, permission)) {
					return;
				}
			}
		} catch (EspException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}

		List<String> names = new ArrayList<String>();
		for (UserPermission permission : permissions) {
			names.add(permission.name());
		}
		throw new DamEspException(FaultCode.InsufficientPrivileges, missingPermissionMessage(session, catalogId, "any of " + names));
	}

	private static String missingPermissionMessage(SessionFactory.Session session, String catalogId, String permission) {
		return "user " + session.getUsernameLowerCase() + " lacks permission " + permission
				+ ((catalogId != null) ? " in catalog " + catalogId : "");
	}

	/**
	 * @return the permissions the session's user has in the catalog, or null if the user is no
	 *         member of the catalog
	 */
	public static Set<UserPermission> getPermissionSet(SessionFactory.Session session, String catalogId) throws DamEspException {
		try {
			if (!session.hasCatalogAccess(catalogId)) {
				return null;
			}
			return session.getPermissionsForCatalog(catalogId);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * Checks that the session is valid and its user is the server administrator or, if
	 * allowCatalogAdmin, the administrator of at least one catalog.
	 *
	 * @throws DamEspException InvalidCredentials for an invalid session, InsufficientPrivileges for
	 *         another user
	 */
	public static void checkIfAdmin(String sessionId, boolean allowCatalogAdmin) throws DamEspException {
		SessionFactory.Session session = checkSessionId(sessionId, null);
		if (session.isAdmin()) {
			return;
		}

		if (allowCatalogAdmin) {
			try {
				if (session.isCatalogAdmin()) {
					return;
				}
			} catch (EspException e) {
				throw DamEspException.damEspExceptionForEspException(e);
			}
			throw new DamEspException(FaultCode.InsufficientPrivileges,
					"user " + session.getUsernameLowerCase() + " is neither server nor catalog administrator");
		}
		throw new DamEspException(FaultCode.InsufficientPrivileges,
				"user " + session.getUsernameLowerCase() + " is not the server administrator");
	}

	/**
	 * Checks that the session is valid and its user is the server administrator or the
	 * administrator of at least one catalog.
	 */
	public static void checkIfAdminOrCatalogAdmin(String sessionId) throws DamEspException {
		checkIfAdmin(sessionId, true);
	}

	/**
	 * Checks that the session's user may change the contents of a gallery of the catalog: the
	 * catalog administrator may change any gallery, the owner his own, and a user who may manage
	 * public galleries the public ones.
	 *
	 * @throws DamEspException ItemNotFound if the catalog has no such gallery, InsufficientPrivileges
	 *         if the user may not change it
	 */
	public static void checkGalleryPermissions(SessionFactory.Session session, String catalogId, String galleryId) throws DamEspException {
		Gallery gallery = getGalleryOfCatalog(catalogId, galleryId);
		checkGalleryAccess(session, catalogId, gallery);
	}

	/**
	 * Checks that the session's user may change the gallery original of the catalog into updated:
	 * the rules of checkGalleryPermissions for the original, and a gallery that is not private
	 * afterwards needs the catalog administrator or a user who may manage public galleries.
	 */
	public static void checkGalleryPermissions(SessionFactory.Session session, String catalogId, Gallery original, Gallery updated) throws DamEspException {
		if (original == null) {
			throw new DamEspException(FaultCode.ItemNotFound, "gallery not found");
		}
		getGalleryOfCatalog(catalogId, original.getGalleryId());
		checkGalleryAccess(session, catalogId, original);

		if ((updated != null) && (updated.getAccessType() != null) && (GalleryAccessType.privateAccess != updated.getAccessType())) {
			checkAnyPermission(session, catalogId,
					new UserPermission[] { UserPermission.canAdministerCatalog, UserPermission.canManagePublicGallery });
		}
	}

	private static Gallery getGalleryOfCatalog(String catalogId, String galleryId) throws DamEspException {
		ValidationUtils.checkNullOrEmptyParameter(galleryId, "galleryId");
		long id;
		try {
			id = Long.parseLong(galleryId);
		} catch (NumberFormatException e) {
			throw new DamEspException(FaultCode.ItemNotFound, "gallery " + galleryId + " not found");
		}

		DB db = new DB();
		Gallery gallery = db.getGalleryById(id);
		String galleryCatalogId;
		try {
			galleryCatalogId = db.getCatalogIdForGallery(id);
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
		if ((gallery == null) || (galleryCatalogId == null) || !galleryCatalogId.equalsIgnoreCase(catalogId)) {
			throw new DamEspException(FaultCode.ItemNotFound, "gallery " + galleryId + " not found in catalog " + catalogId);
		}
		return gallery;
	}

	private static void checkGalleryAccess(SessionFactory.Session session, String catalogId, Gallery gallery) throws DamEspException {
		try {
			if (session.hasPermission(catalogId, UserPermission.canAdministerCatalog)) {
				return;
			}
			if (session.getUsernameLowerCase().equalsIgnoreCase(gallery.getOwner())) {
				return;
			}
			if (gallery.isPublic() && session.hasPermission(catalogId, UserPermission.canManagePublicGallery)) {
				return;
			}
		} catch (EspException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}
		throw new DamEspException(FaultCode.InsufficientPrivileges,
				"user " + session.getUsernameLowerCase() + " may not change gallery " + gallery.getGalleryId());
	}

	/**
	 * Checks that the server is licensed for NetPublish.
	 *
	 * @throws DamEspException NotSerialized if it is not
	 */
	public static void checkHasNPLicense() throws DamEspException {
		boolean licensed;
		try {
			licensed = LicenseUtils.isLicensedForNP();
		} catch (SerialNumberException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}
		if (!licensed) {
			throw new DamEspException(FaultCode.NotSerialized, "Portfolio is not serialized for NetPublish.");
		}
	}

	/**
	 * Checks that the session is valid and its user may publish NetPublish sites of the catalog.
	 */
	public static void checkNetPublishPermissions(String sessionId, String catalogId) throws DamEspException {
		SessionFactory.Session session = checkSessionId(sessionId, catalogId);
		checkPermission(session, catalogId, UserPermission.canPublishNetPublishSites);
	}

	/**
	 * Reverts the check-outs the user holds in the vault catalogs among the given ones: the
	 * interim versions are dropped and the assets are checked in unchanged.
	 */
	public static void revertCheckoutsForUser(String userName, Set<String> catalogIds) throws DamEspException {
		AssetQueryResultOptions options = new AssetQueryResultOptions();
		options.setFieldNames(new String[] { FIELD_CHECKOUT_STATUS });

		for (String catalogId : catalogIds) {
			if (!Cache.getCachedCatalogInfo(catalogId).isVault()) {
				continue;
			}

			AssetQuery checkedOutByUser = new AssetQuery();
			checkedOutByUser.setQueryTerm(new AssetQueryTerm(QueryOperator.equalValue, FIELD_CHECKED_OUT_BY, new String[] { userName }, null));
			AssetIdsQueryReader reader = new AssetIdsQueryReader();
			try {
				ElasticSearchServer.processAssets(catalogId, checkedOutByUser, null, reader);
			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}

			if (!reader.ids.isEmpty()) {
				AssetQuery byId = new AssetQuery();
				byId.setQueryTerm(new AssetQueryTerm(QueryOperator.assetsById, null, reader.ids.toArray(new String[0]), null));
				RevertCheckout.revertCheckoutForAssetQuery(catalogId, userName, byId, options, false);
			}
		}
	}

	// ------------------------------------------------------------------
	// assets and queries

	/**
	 * @return the query for the asset with the given id
	 */
	public static AssetQuery getGetAssetByIdQuery(String assetId) {
		AssetQuery result = new AssetQuery();
		result.setQueryTerm(new AssetQueryTerm(QueryOperator.assetsById, null, new String[] { assetId }, null));
		return result;
	}

	/**
	 * @return the asset with the given fields (all for null), or null if there is none
	 */
	public static Asset getAssetById(String catalogId, String assetId, Set<String> fields) throws DamEspException {
		return getAssetById(catalogId, assetId, fields, null);
	}

	/**
	 * @return the asset with the given fields (all for null) as the user sees it (in vault catalogs
	 *         the user's interim version of an asset he has checked out), or null if there is none
	 */
	public static Asset getAssetById(String catalogId, String assetId, Set<String> fields, String userName) throws DamEspException {
		return ElasticSearchServer.getAssetById(catalogId, assetId, fields, userName);
	}

	/**
	 * @return the asset (all fields) cataloged with the given path, or null if there is none
	 */
	public static Asset getAssetByPath(String catalogId, String path) throws DamEspException {
		return ElasticSearchServer.getAssetByPath(catalogId, path, null);
	}

	/**
	 * @return the id of the asset cataloged with the given path (also one added so recently that the
	 *         search does not show it yet), or null if there is none
	 */
	public static String getAssetIdByPath(String catalogId, String path) throws DamEspException {
		String result = ElasticSearchServer.getRecentlyAddedAssetId(catalogId, path);
		if (result == null) {
			Set<String> fields = new HashSet<String>();
			fields.add("Path");
			Asset asset = ElasticSearchServer.getAssetByPath(catalogId, path, fields);
			if (asset != null) {
				result = asset.getAssetId();
			}
		}
		return result;
	}

	/**
	 * @return true if the asset is locked
	 */
	public static boolean checkIsLocked(String catalogId, String assetId) throws DamEspException {
		long id;
		try {
			id = Long.parseLong(assetId);
		} catch (NumberFormatException e) {
			throw new DamEspException(FaultCode.InvalidParameters, "bad asset id " + assetId + " in catalog " + catalogId);
		}
		return Boolean.TRUE.equals(new DB().getIsLocked(id));
	}

	/**
	 * Checks an asset query: it must be given and, if validate, be well formed (every term has an
	 * operator, the terms combining subqueries have some, the others name a field of the catalog
	 * and carry the values their operator needs).
	 *
	 * @throws DamEspException InvalidParameters if the query is not valid
	 */
	public static void checkValidQuery(String catalogId, AssetQuery query, boolean validate) throws DamEspException {
		ValidationUtils.checkNullParameter(query, "assetQuery");
		if (validate && (query.getQueryTerm() != null)) {
			Map<String, FieldDefinition> fieldDefinitions = Cache.getCachedCatalogInfo(catalogId).fieldDefinitionMap;
			checkValidQueryTerm(query.getQueryTerm(), fieldDefinitions);
		}
	}

	private static void checkValidQueryTerm(AssetQueryTerm term, Map<String, FieldDefinition> fieldDefinitions) throws DamEspException {
		QueryOperator op = term.getOperator();
		if (op == null) {
			throw new DamEspException(FaultCode.InvalidParameters, "query term without operator");
		}
		String[] values = term.getValues();
		boolean hasValues = (values != null) && (values.length > 0);

		switch (op) {
		case operatorAnd:
		case operatorOr:
			if ((term.getSubqueries() == null) || (term.getSubqueries().length == 0)) {
				throw new DamEspException(FaultCode.InvalidParameters, op + " query term without subqueries");
			}
			for (AssetQueryTerm subquery : term.getSubqueries()) {
				if (subquery == null) {
					throw new DamEspException(FaultCode.InvalidParameters, op + " query term with an empty subquery");
				}
				checkValidQueryTerm(subquery, fieldDefinitions);
			}
			return;
		case assetsById:
		case assetsNotHavingId:
		case matchUnparsedQueryString:
			if (!hasValues) {
				throw new DamEspException(FaultCode.InvalidParameters, op + " query term without values");
			}
			return;
		default:
			break;
		}

		String fieldName = term.getFieldName();
		if ((fieldName == null) || fieldName.isEmpty()) {
			throw new DamEspException(FaultCode.InvalidParameters, op + " query term without field name");
		}
		if (!fieldDefinitions.containsKey(fieldName) && !fieldName.startsWith(PSEUDO_FIELD_PREFIX) && !FIELD_ASSET_ID.equals(fieldName)) {
			throw new DamEspException(FaultCode.InvalidParameters, "query term for unknown field " + fieldName);
		}

		if ((op == QueryOperator.nullValue) || (op == QueryOperator.notNullValue) || AssetQueryTerm.isDateRangeWithNoValuesOperator(op)) {
			return;
		}
		if (!hasValues) {
			throw new DamEspException(FaultCode.InvalidParameters, op + " query term for field " + fieldName + " without values");
		}
		if (AssetQueryTerm.isValueCountOperator(op) || AssetQueryTerm.isDateRangeWithOneValueOperator(op)) {
			try {
				Integer.parseInt(values[0].trim());
			} catch (NumberFormatException e) {
				throw new DamEspException(FaultCode.InvalidParameters, op + " query term for field " + fieldName + " needs a whole number, not " + values[0]);
			}
		}
	}

	/**
	 * Saves a version of the asset if the catalog is a vault catalog (whose assets have versions).
	 *
	 * @return the asset as versioned (re-read for check-ins and edits), or the asset itself for other catalogs
	 */
	public static Asset createAssetVersionIfVaultBasedCatalog(Asset asset, AssetVersion.AssetVersionCause cause, String contentVersion,
			String catalogId, String userName, Map<String, FieldDefinition> fieldDefsByName, String comment) throws DamEspException {
		if (!Cache.getCachedCatalogInfo(catalogId).isVault()) {
			return asset;
		}
		return ElasticSearchServer.createAssetVersion(asset, cause, contentVersion, catalogId, userName, fieldDefsByName, comment);
	}

	/**
	 * Hands every asset below the folder path to the reader (an update of their paths).
	 */
	public static void updateAssetPaths(String catalogId, String folderPath, AssetFieldsReader reader) throws Exception {
		AssetQuery query = new AssetQuery();
		query.setQueryTerm(new AssetQueryTerm(QueryOperator.startsWithValue, "Path",
				new String[] { new PortfolioPath(folderPath).pathEndingWithSeparator() }, null));
		ElasticSearchServer.processAssets(catalogId, query, null, reader);
	}

	/**
	 * @return the disk preview settings of the catalog
	 * @throws RemoteException never here; declared because GetVideo handles it apart from the faults
	 */
	public static DiskPreviewInfo getDiskPreviewInfo(String catalogId) throws DamEspException, RemoteException {
		return Cache.getCachedCatalogInfo(catalogId).dpi;
	}

	/**
	 * Fills in the disk preview fields a search asked for, which are not in the search index: the
	 * stored still preview (Base64, "" if there is none) and its status (a JSON object).
	 */
	public static void populateDiskPreviewData(String catalogId, Asset asset, Set<String> fieldsNotInElasticSearch) {
		boolean wantsPreview = fieldsNotInElasticSearch.contains(FIELD_PREVIEW);
		boolean wantsStatus = fieldsNotInElasticSearch.contains(FIELD_STILL_PREVIEW_STATUS);
		if (!wantsPreview && !wantsStatus) {
			return;
		}

		try {
			DiskPreviewInfo dpi = Cache.getCachedCatalogInfo(catalogId).dpi;
			boolean enabled = (dpi != null) && dpi.isDiskPreviewsEnabled();

			if (wantsPreview) {
				String preview = "";
				if (enabled) {
					File file = ServerPreviewUtils.getStillPreviewFile(catalogId, asset.getAssetId());
					if (file != null) {
						try {
							if (file.exists()) {
								preview = Base64.encodeBase64String(FileUtils.readFileToByteArray(file));
							}
						} finally {
							ServerPreviewUtils.releasePreviewFile(catalogId, asset.getAssetId(), file);
						}
					}
				}
				asset.setSingleValueForName(FIELD_PREVIEW, preview);
			}

			if (wantsStatus) {
				ServerPreviewUtils.PreviewStatus status = enabled
						? ServerPreviewUtils.getPreviewStatus(catalogId, asset.getAssetId(), ServerPreviewUtils.PreviewType.still)
						: ServerPreviewUtils.PreviewStatus.none;
				JSONObject json = new JSONObject();
				json.put("status", status.name());
				asset.setSingleValueForName(FIELD_STILL_PREVIEW_STATUS, json.toString());
			}
		} catch (Exception e) {
			log.error("unable to read the disk preview of asset " + asset.getAssetId() + " in catalog " + catalogId, e);
		}
	}

	// ------------------------------------------------------------------
	// field definitions

	/**
	 * Checks that the field definition has one of the data types fields can have.
	 *
	 * @throws DamEspException InvalidParameters if not
	 */
	public static void checkValidFieldDefinitionType(FieldDefinition fd) throws DamEspException {
		ValidationUtils.checkNullParameter(fd, "field definition");
		if (DB.datatypeToColumn(fd.getType(), false) == null) {
			throw new DamEspException(FaultCode.InvalidParameters,
					"invalid type " + fd.getType() + " of field definition " + fd.getSystemName());
		}
	}

	/**
	 * Makes sure the display names of the fields in each language are read. FieldDefinition has no
	 * member to carry them, so the field definition is left as it is.
	 */
	public static void addLocalizedNames(FieldDefinition fd) throws DamEspException {
		try {
			ManagerUtils.readSystemFieldTranslations();
		} catch (Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	// ------------------------------------------------------------------
	// paths and folders

	/**
	 * @return the file-system path of a path as the server stores it (the native agent resolves
	 *         the server's own path forms; a path it cannot resolve is returned as it is)
	 */
	public static String resolvePath(String path) {
		return NativeAgent.resolvePath(path);
	}

	/**
	 * Checks that a folder exists (creating it if doCreate).
	 *
	 * @return the path the server stores for the folder if doReturnInternalPath, else its
	 *         file-system path
	 * @throws DamEspException InvalidPath for an invalid path or one that is no folder, FileNotFound
	 *         if the folder does not exist, InsufficientPrivileges if it cannot be created
	 */
	public static String verifyFolder(String path, boolean doCreate, boolean doReturnInternalPath) throws DamEspException {
		ValidationUtils.checkNullOrEmptyParameter(path, "path");
		if (new PortfolioPath(path).getType() == PortfolioPath.PathType.Invalid) {
			throw new DamEspException(FaultCode.InvalidPath, "invalid path '" + path + "'");
		}

		String nativePath = NativeAgent.resolvePath(path);
		File folder = new File(nativePath);
		if (!folder.exists()) {
			if (!doCreate) {
				throw new DamEspException(FaultCode.FileNotFound, "folder not found '" + nativePath + "'");
			}
			if (!folder.mkdirs() && !folder.isDirectory()) {
				throw new DamEspException(FaultCode.InsufficientPrivileges, "unable to create directory '" + nativePath + "'");
			}
		}
		if (!folder.isDirectory()) {
			throw new DamEspException(FaultCode.InvalidPath, "path points to file '" + nativePath + "'");
		}

		if (!doReturnInternalPath) {
			return nativePath;
		}
		try {
			return NativeAgent.getBestInternalPath(nativePath);
		} catch (IOException e) {
			throw DamEspException.damEspExceptionForException(e);
		}
	}

	/**
	 * @return the folder holding the catalog settings (catalog types, templates)
	 */
	public static String getCatalogSettingsFolder() {
		return Manifest.getCatalogSettingsDirectory().getAbsolutePath();
	}

	/**
	 * Checks the synchronization settings of a watch folder: a folder synchronized on a schedule
	 * needs a positive frequency, and the start time must lie within a day.
	 *
	 * @throws DamEspException InvalidParameters if they are not valid
	 */
	public static void validateWatchFolderSettings(WatchFolder folder) throws DamEspException {
		ValidationUtils.checkNullParameter(folder, "folder");
		if ((SyncOptions.onSchedule == folder.getSynchronize()) && (folder.getSyncFrequencyInSeconds() <= 0)) {
			throw new DamEspException(FaultCode.InvalidParameters, "a folder synchronized on a schedule needs a positive sync frequency");
		}
		int startTime = folder.getSyncStartTimeInSecondsFromMidnight();
		if ((startTime < 0) || (startTime >= SECONDS_PER_DAY)) {
			throw new DamEspException(FaultCode.InvalidParameters, "sync start time " + startTime + " is not within a day");
		}
	}

	/**
	 * Checks a new watch folder: its settings, and that no catalog watches the same folder or a
	 * folder containing it.
	 *
	 * @throws DamEspException DuplicateFile if the folder is watched already, InvalidPath if it lies
	 *         inside a watched folder
	 */
	public static void validateWatchFolder(WatchFolder folder) throws DamEspException {
		validateWatchFolderSettings(folder);
		PortfolioPath path = new PortfolioPath(folder.getPath());
		if (path.getType() == PortfolioPath.PathType.Invalid) {
			throw new DamEspException(FaultCode.InvalidPath, "Watch folder path " + folder.getPath() + " is invalid.");
		}

		DB db = new DB();
		for (Catalog catalog : db.listCatalogs()) {
			Cache.CatalogInfo info = Cache.getCachedCatalogInfo(catalog.getCatalogId());
			if (info.isVault()) {
				continue;
			}
			List<WatchFolder> existingFolders;
			try {
				existingFolders = db.listWatchFolders(info.internalId);
			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}
			for (WatchFolder existing : existingFolders) {
				PortfolioPath existingPath = new PortfolioPath(existing.getPath());
				if (existingPath.pathEndingWithSeparator().equalsIgnoreCase(path.pathEndingWithSeparator())) {
					throw new DamEspException(FaultCode.DuplicateFile,
							"the folder " + folder.getPath() + " is watched already by catalog " + catalog.getName());
				}
				if (existingPath.isContainingFolderOf(folder.getPath())) {
					throw new DamEspException(FaultCode.InvalidPath, "the folder " + folder.getPath()
							+ " lies inside the watch folder " + existing.getPath() + " of catalog " + catalog.getName());
				}
			}
		}
	}

	// ------------------------------------------------------------------
	// autosync ignore list

	/**
	 * Files and folders the server itself is writing, so that autosync leaves the changes it sees
	 * there alone. A path is ignored while it is in use (it may be added more than once) and, once
	 * released, for the changes that happened up to its release; the manager thread forgets released
	 * paths after IGNORE_LIST_RETENTION_MILLIS.
	 */
	private static final Map<String, IgnoreListEntry> ignoredFiles = new HashMap<String, IgnoreListEntry>();
	private static final Map<String, IgnoreListEntry> ignoredFolders = new HashMap<String, IgnoreListEntry>();
	private static IgnoreListManager ignoreListManager = null;

	private static final long IGNORE_LIST_RETENTION_MILLIS = 60 * 1000;
	private static final long IGNORE_LIST_CLEANUP_INTERVAL_MILLIS = 10 * 1000;

	private static class IgnoreListEntry {
		int useCount = 0;
		long releasedAt = 0;

		boolean ignores(long timeOfChange) {
			return (useCount > 0) || (timeOfChange <= releasedAt);
		}
	}

	private static class IgnoreListManager extends Thread {
		private volatile boolean active = true;

		IgnoreListManager() {
			super("IgnoreListManager");
			setDaemon(true);
		}

		@Override
		public void run() {
			while (active) {
				try {
					Thread.sleep(IGNORE_LIST_CLEANUP_INTERVAL_MILLIS);
				} catch (InterruptedException e) {
					continue;
				}
				long expiry = System.currentTimeMillis() - IGNORE_LIST_RETENTION_MILLIS;
				synchronized (ignoredFiles) {
					removeReleasedBefore(ignoredFiles, expiry);
					removeReleasedBefore(ignoredFolders, expiry);
				}
			}
		}

		private static void removeReleasedBefore(Map<String, IgnoreListEntry> entries, long expiry) {
			Iterator<IgnoreListEntry> it = entries.values().iterator();
			while (it.hasNext()) {
				IgnoreListEntry entry = it.next();
				if ((entry.useCount == 0) && (entry.releasedAt < expiry)) {
					it.remove();
				}
			}
		}
	}

	private static String ignoreListKey(String path) {
		return (path == null) ? null : NativeAgent.resolvePath(path);
	}

	private static void updateIgnoreList(Map<String, IgnoreListEntry> entries, String path, boolean add) {
		String key = ignoreListKey(path);
		if (key == null) {
			return;
		}
		synchronized (ignoredFiles) {
			IgnoreListEntry entry = entries.get(key);
			if (add) {
				if (entry == null) {
					entry = new IgnoreListEntry();
					entries.put(key, entry);
				}
				entry.useCount++;
				if (ignoreListManager == null) {
					ignoreListManager = new IgnoreListManager();
					ignoreListManager.start();
				}
			} else if ((entry != null) && (entry.useCount > 0)) {
				entry.useCount--;
				if (entry.useCount == 0) {
					entry.releasedAt = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Adds the file to the ignore list (add) or releases it.
	 */
	public static void updateIgnoreListForFile(String path, boolean add) {
		updateIgnoreList(ignoredFiles, path, add);
	}

	/**
	 * Adds the files to the ignore list (add) or releases them.
	 */
	public static void updateIgnoreListWithFiles(Set<String> paths, boolean add) {
		for (String path : paths) {
			updateIgnoreList(ignoredFiles, path, add);
		}
	}

	/**
	 * Adds the folder, and so everything in it, to the ignore list (add) or releases it.
	 */
	public static void updateIgnoreListForFolder(String path, boolean add) {
		updateIgnoreList(ignoredFolders, path, add);
	}

	/**
	 * @param timeOfChange when the change was made (milliseconds; 0 if not known)
	 * @return true if a change to the file made then is to be ignored: the file, or a folder
	 *         holding it, is in use or was released after the change
	 */
	public static boolean isFileInIgnoreList(String path, long timeOfChange) {
		String key = ignoreListKey(path);
		if (key == null) {
			return false;
		}
		synchronized (ignoredFiles) {
			IgnoreListEntry entry = ignoredFiles.get(key);
			if ((entry != null) && entry.ignores(timeOfChange)) {
				return true;
			}
			for (Map.Entry<String, IgnoreListEntry> folder : ignoredFolders.entrySet()) {
				if (folder.getValue().ignores(timeOfChange)
						&& (folder.getKey().equals(key) || new PortfolioPath(folder.getKey()).isContainingFolderOf(key))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stops the thread that cleans up the ignore list (at server shutdown).
	 */
	public static void shutdownIgnoreListManager() {
		synchronized (ignoredFiles) {
			if (ignoreListManager != null) {
				ignoreListManager.active = false;
				ignoreListManager.interrupt();
				ignoreListManager = null;
			}
		}
	}

	// ------------------------------------------------------------------
	// HTTP responses

	/**
	 * @return the headers that begin a part of a multipart/byteranges response
	 */
	public static String makePartHeaders(ByteRange range, String partSeparator, String contentType) {
		return "\r\n--" + partSeparator + "\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Range: bytes " + range.first() + "-" + range.last() + "/" + range.total() + "\r\n"
				+ "\r\n";
	}

	/**
	 * @return a Content-Disposition header value offering the content as a download of the file
	 *         name: a plain ASCII form for old clients and the exact name in UTF-8 (RFC 6266)
	 */
	public static String makeDispositionHeaderForFilename(String filename) {
		String asciiName = filename.replaceAll("[^\\x20-\\x7e]", "_").replace('"', '_').replace('\\', '_');
		String encodedName;
		try {
			encodedName = URLEncoder.encode(filename, "UTF-8").replace("+", "%20").replace("*", "%2A");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
		return "attachment; filename=\"" + asciiName + "\"; filename*=UTF-8''" + encodedName;
	}

	/**
	 * What a download archive (zip) holds: the number of entries and the name and size of the first.
	 */
	public static class ArchiveInfo {
		public int nFilesInArchive;
		public String firstFilename;
		public long contentLengthOfFirstEntry;
	}

	/**
	 * @return what the zip archive holds
	 * @throws DamEspException FileNotFound if there is no such file, UnexpectedError if it cannot be read
	 */
	public static ArchiveInfo getArchiveInfo(File archive) throws DamEspException {
		if ((archive == null) || !archive.isFile()) {
			throw new DamEspException(FaultCode.FileNotFound, "archive not found: " + archive);
		}

		ArchiveInfo result = new ArchiveInfo();
		try (ZipFile zip = new ZipFile(archive)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (result.nFilesInArchive == 0) {
					String name = entry.getName();
					result.firstFilename = name.substring(name.lastIndexOf('/', name.length() - 2) + 1);
					result.contentLengthOfFirstEntry = entry.getSize();
				}
				result.nFilesInArchive++;
			}
		} catch (IOException e) {
			throw new DamEspException(FaultCode.UnexpectedError, "unable to read archive " + archive + ": " + e.getMessage(), e);
		}
		return result;
	}

	// ------------------------------------------------------------------
	// NetPublish

	/**
	 * @return the name of a site as it appears in its URL: letters and digits kept (in lower case),
	 *         every other run of characters turned into one '_'
	 */
	public static String humanReadableNameToUrlName(String name) {
		String result = (name == null) ? "" : name.trim().toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", "_");
		result = result.replaceAll("^_+|_+$", "");
		return result.isEmpty() ? "site" : result;
	}

	/**
	 * @return the changes of site access in a site's JSON ("users": [{"id": user id, "hasAccess":
	 *         boolean}]), user id to whether the user may access the site; empty if there are none
	 * @throws DamEspException InvalidParameters if an entry lacks its id or access
	 */
	public static Map<String, Boolean> jsonToUserAccessMap(JSONObject json) throws DamEspException {
		Map<String, Boolean> result = new HashMap<String, Boolean>();
		JSONArray users = (json == null) ? null : json.optJSONArray("users");
		if (users == null) {
			return result;
		}
		try {
			for (int i = 0; i < users.length(); i++) {
				JSONObject user = users.getJSONObject(i);
				result.put(user.getString("id"), user.getBoolean("hasAccess"));
			}
		} catch (JSONException e) {
			throw new DamEspException(FaultCode.InvalidParameters, "site users need an id and hasAccess: " + e.getMessage());
		}
		return result;
	}

	// ------------------------------------------------------------------
	// server

	/**
	 * @return the features the server's licences enable: the names of the licensed products, and
	 *         PortfolioSmartKeywords while smart keywords are licensed
	 */
	public static Set<String> getServerFeatures() throws DamEspException {
		Set<String> result = new TreeSet<String>();
		try {
			LicenseManagerIF licenseManager = LicenseManagerImpl.getInstance();
			for (ProductId pid : ProductId.values()) {
				if ((pid != ProductId.Unknown) && licenseManager.isLicensed(pid)) {
					result.add(pid.toString());
				}
			}
			// the demo licenses these as well
			if (LicenseUtils.isLicensedForNP()) {
				result.add(ProductId.NetPublish.toString());
			}
			if (LicenseUtils.isLicensedForMediaEngine()) {
				result.add(DamConstants.FEATURE_MEDIA_ENGINE);
			}
			if (LicenseUtils.isLicensedForApi()) {
				result.add(ProductId.PortfolioAPI.toString());
			}
			if (LicenseUtils.isLicensedForSSO()) {
				result.add(ProductId.PortfolioSingleSignOn.toString());
			}
			if (LicenseUtils.isLicensedForSmartKeywords()) {
				result.add("PortfolioSmartKeywords");
			}
		} catch (SerialNumberException e) {
			throw DamEspException.damEspExceptionForEspException(e);
		}
		return result;
	}

	/**
	 * @return the server's version, its operating system, Java and memory, and the ports it is bound to
	 */
	public static Attribute[] getServerSystemInformation() {
		List<Attribute> result = new ArrayList<Attribute>();

		String version = "";
		try {
			Properties versionProperties = ServerVersionProperties.getServerProperties();
			version = versionProperties.getProperty("version.product.esp", "");
		} catch (IOException e) {
			log.error("unable to read the server version", e);
		}
		result.add(new Attribute("version.product.esp", version));

		for (String property : new String[] { "os.name", "os.version", "os.arch", "java.version", "java.vendor" }) {
			result.add(new Attribute(property, System.getProperty(property)));
		}

		Runtime runtime = Runtime.getRuntime();
		result.add(new Attribute("availableProcessors", String.valueOf(runtime.availableProcessors())));
		result.add(new Attribute("maxMemory", String.valueOf(runtime.maxMemory())));
		result.add(new Attribute("totalMemory", String.valueOf(runtime.totalMemory())));
		result.add(new Attribute("freeMemory", String.valueOf(runtime.freeMemory())));

		for (Port port : getCurrentlyBoundPorts()) {
			result.add(new Attribute(port.getToken(), String.valueOf(port.getPort())));
		}
		return result.toArray(new Attribute[result.size()]);
	}

	/**
	 * @return the ports the server is bound to
	 */
	public static List<Port> getCurrentlyBoundPorts() {
		return new ArrayList<Port>(SystemManager.getInstance().getCurrentlyBoundPorts());
	}

	/**
	 * Sets the status of each membership's user: "online" while the user is connected (has a
	 * seated session), else "offline".
	 */
	public static void populateOnlineStatus(List<UserCatalogInfo> infos) {
		Set<String> connectedUsers = new HashSet<String>(SessionFactory.getInstance().listUsersWithSeatedSessions());
		for (UserCatalogInfo info : infos) {
			boolean online = (info.getAccountName() != null) && connectedUsers.contains(info.getAccountName().toLowerCase());
			info.setUserStatus(online ? "online" : "offline");
		}
	}

	/**
	 * @return the credentials for Amazon S3, as the AWS SDK finds them (system properties
	 *         aws.accessKeyId and aws.secretKey, the environment, the profile)
	 */
	public static AWSCredentials getAmazonCredentials() {
		return DefaultAWSCredentialsProviderChain.getInstance().getCredentials();
	}

	// ------------------------------------------------------------------
	// logging

	private static boolean isExpectedFault(FaultCode code) {
		return (code != FaultCode.UnexpectedError) && (code != FaultCode.ImageGenerationError) && (code != FaultCode.OperationTimedOut);
	}

	/**
	 * Logs an exception: a fault the server reports in the normal course of things (a
	 * DamEspException other than an unexpected error) with its message, anything else as an error
	 * with its stack.
	 */
	public static void printExceptionAppropriately(Logger logger, Exception e, String message) {
		if ((e instanceof DamEspException) && isExpectedFault(((DamEspException) e).getFaultCode())) {
			logger.info(message + ": " + e.getMessage());
			logger.debug(message, e);
		} else {
			logger.error(message, e);
		}
	}

	/**
	 * Logs a fault about to be returned: invalid credentials at debug level, unexpected errors as
	 * errors, the other faults with their message.
	 */
	public static void printExceptionAppropriately(Logger logger, AssetFault fault) {
		String message = fault.getFaultCode() + ": " + fault.getMessage();
		if ((fault.getFaultCode() == FaultCode.InvalidCredentials) || (fault.getFaultCode() == FaultCode.SessionExpired)) {
			logger.debug(message);
		} else if (isExpectedFault(fault.getFaultCode())) {
			logger.info(message);
		} else {
			logger.error(message, fault);
		}
	}
}
