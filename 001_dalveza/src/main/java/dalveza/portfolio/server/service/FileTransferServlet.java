/*
 * Serves two HTTP endpoints from one servlet. Requests whose URI ends in /upload carry multipart
 * posts that upload asset content, set a custom preview on catalog assets, or drop a file into a
 * dated per-user default upload folder. Requests ending in /download stream back the archive made
 * by an asynchronous job. doPost picks the handler from the URI suffix, and doGet delegates to it;
 * a TransferStatusException thrown by a handler becomes the final response status. An upload
 * always parses the multipart parts first, then merges query and form fields, and only then
 * branches on the action value.
 */
package dalveza.portfolio.server.service;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.RTI.RTI_Utils;
import dalveza.portfolio.server.async.AsyncJobManager;
import dalveza.portfolio.server.cataloging.Cataloger;
import dalveza.portfolio.server.cataloging.CatalogerPool;
import dalveza.portfolio.server.dto.JobStatus;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.implementation.MetadataEmbedder;
import dalveza.portfolio.server.implementation.UploadAssetContent;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// handles uploads and downloads
public class FileTransferServlet extends HttpServlet {

	private static final long serialVersionUID = 4303137744261730220L;
	private final static Logger log = LoggerFactory.getLogger(FileTransferServlet.class);

	public static final String SESSION_ID = "sessionId";
	public static final String JOB_ID = "jobId";
	public static final String ACTION = "action";
	public static final String ASSET_IDS = "assetIds";
	public static final String ASSET_ID = "assetId";
	public static final String DESTINATION_FOLDER = "destinationFolder";
	public static final String DESTINATION_FOLDER_RELATIVE = "destinationFolderRelative";
	public static final String FILENAME = "filename";
	public static final String CATALOG_ID = "catalogId";
	public static final String PROPERTIES = "properties";
	public static final String PROPERTIES_BATCHID = "batchId";
	public static final String PROPERTIES_METADATA = "metadata";
	public static final String INGEST_FIELDS = "ingestFields";
	public static final String WATCHFOLDER_ID = "watchfolderId";
	public static final String ACTION_ASSET_UPLOAD = "upload";
	public static final String ACTION_CUSTOM_PREVIEW = "customPreview";
	public static final String ACTION_DEFAULT_UPLOAD = "defaultUpload";
	public static final String ACTION_UPDATE_ASSET_CONTENTS = "updateContents";
	/**
	 * Matches backslash, colon, double quote, angle brackets, slash, question mark, asterisk and
	 * vertical bar, one character at a time.
	 */
	public static final String BAD_FS_CHARS_PATTERN = "[\\\\:\"<>/?*|]";

	/** Fields required for all file transfer requests */
	public static final Set<String> COMMON_REQUIRED_FIELDS;
	/** Additional fields that must be present for a custom preview action */
	public static final Set<String> ACTION_CUSTOM_PREVIEW_REQUIRED_FIELDS;

	static {
		// The custom preview set holds every common field plus three more, so a request that
		// passes the custom preview check has passed the common check too.
		Set<String> s = new HashSet<>();
		s.add(SESSION_ID);
		s.add(ACTION);
		COMMON_REQUIRED_FIELDS = Collections.unmodifiableSet(s);
		Set<String> c = new HashSet<>();
		c.addAll(COMMON_REQUIRED_FIELDS);
		c.add(ASSET_IDS);
		c.add(CATALOG_ID);
		c.add(FILENAME);
		ACTION_CUSTOM_PREVIEW_REQUIRED_FIELDS = Collections.unmodifiableSet(c);
	}


	@Override
	public void init() throws ServletException {
		super.init();
		log.info("Asset Upload Servlet INIT");
	}

	/**
	 * Replaces characters that aren't allowed on all of the filesystems DAM will be storing on.
	 *
	 */
	protected String replaceIllegalFileSystemChars(String pathName, String replacement) {
        // Each matching character is replaced on its own, so "a/b:c" with "_" gives "a_b_c", and
        // an empty replacement deletes them. A null pathName throws NullPointerException.
        return pathName.replaceAll(BAD_FS_CHARS_PATTERN, replacement);
    }

	/**
	 * Gets the POSTed parameters for this request.
	 *
	 * @param request HTTP request object
	 * @return Map of parameter name to parameter value
	 * @throws UnsupportedEncodingException on error
	 * @throws TransferStatusException on error
	 */
	protected Map<String, Object> getParameterValues(HttpServletRequest request, List<FileItem>  items) throws ServletException, UnsupportedEncodingException, TransferStatusException {
		// Values are Strings except under ASSET_IDS, which holds a Set<String>; doUpload casts
		// each entry to match.
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		// Query parameters first; the multipart form fields in the loop below override them.
		String sessionId = request.getParameter(SESSION_ID);
		if(sessionId != null) {
			parameterMap.put(SESSION_ID, sessionId);
		}
		String catalogId = request.getParameter(CATALOG_ID);
		if(catalogId != null) {
			parameterMap.put(CATALOG_ID, catalogId);
		}
		String action = request.getParameter(ACTION);
		if(action != null) {
			parameterMap.put(ACTION, action);
		}
		String filename = request.getParameter(FILENAME);
		if(filename != null) {
			parameterMap.put(FILENAME, filename);
		}
		String destFolder = request.getParameter(DESTINATION_FOLDER);
		if(destFolder != null) {
			parameterMap.put(DESTINATION_FOLDER, destFolder);
		}
		String properties = request.getParameter(PROPERTIES);
		if(properties != null) {
			parameterMap.put(PROPERTIES, properties);
		}
		String ingestFields = request.getParameter(INGEST_FIELDS);
		if(ingestFields != null) {
			parameterMap.put(INGEST_FIELDS,  ingestFields);
		}
		// Ids from the query string and from form fields go into one set, so duplicates collapse
		// and their order is lost.
		String[] assetIds = request.getParameterValues(ASSET_IDS);
		Set<String> assetIdSet = new HashSet<String>();
		if(null != assetIds) {
			assetIdSet.addAll(Arrays.asList(assetIds));
		}

		// Keeps the client file name of the last non-form part seen; it is used only when no
		// filename value was sent.
		String originalFileName = null;
		for(FileItem fi : items) {
			if (fi.isFormField()) {
				String field = fi.getFieldName();
				if(ACTION.equals(field)) {
					action = fi.getString("UTF-8");
					// An empty form value is skipped, so it leaves any query-string value for the
					// same key in place instead of erasing it.
					if(null != action && action.length() > 0) {
						parameterMap.put(field, action);
					}
				} else if(DESTINATION_FOLDER.equals(field)) {
					destFolder = fi.getString("UTF-8");
					if(null != destFolder && destFolder.length() > 0) {
						parameterMap.put(field, destFolder);
					}
				} else if(FILENAME.equals(field)) {
					filename = fi.getString("UTF-8");
					if(null != filename && filename.length() > 0) {
						parameterMap.put(field, filename);
					}
				} else if(SESSION_ID.equals(field)) {
					sessionId = fi.getString("UTF-8");
					if(null != sessionId && sessionId.length() > 0) {
						parameterMap.put(field, sessionId);
					}
				} else if(CATALOG_ID.equals(field)) {
					catalogId = fi.getString("UTF-8");
					if(null != catalogId && catalogId.length() > 0) {
						parameterMap.put(field, catalogId);
					}
				} else if(PROPERTIES.equals(field)) {
					properties = fi.getString("UTF-8");
					if(null != properties && properties.length() > 0) {
						parameterMap.put(field, properties);
					}
				} else if(ASSET_IDS.equals(field)) {
					String ids = fi.getString("UTF-8");
					// Asset ids may be passed comma separated in a single field
					if(ids.contains(",")) {
						// StringTokenizer drops empty tokens, so "a,,b" yields a and b. A value
						// with no comma is added whole, even when it is empty.
						StringTokenizer st = new StringTokenizer(ids, ",");
						while(st.hasMoreElements()) {
							assetIdSet.add(st.nextToken());
						}
					} else {
						assetIdSet.add(ids);
					}
				} else if(INGEST_FIELDS.equals(field)) {
				    ingestFields = fi.getString("UTF-8");
				    if (null != ingestFields && ingestFields.length() > 0) {
				        parameterMap.put(field,  ingestFields);
				    }
				}
			} else {originalFileName = fi.getName();}
		}

		// The key is stored only when at least one id was found, so its presence in a
		// required-field check means a non-empty set.
		if(assetIdSet.size() > 0) {
			parameterMap.put(ASSET_IDS, assetIdSet);
		}
		// A filename from the query or a form field wins. Otherwise the uploaded part's own name
		// is used, and with neither the request fails with 400.
		if(!parameterMap.containsKey(FILENAME)) {
			if (null == originalFileName) {throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "No file upload found");}
			parameterMap.put(FILENAME, originalFileName);
		}

		return parameterMap;

	}



	/**
	 * Performs an asset upload.
	 *
	 * @param request HTTP request object
	 * @throws TransferStatusException when an invalid request is coded or an invalid POST is sent
	 * @throws IOException on exception
	 * @throws ServletException on exception
	 */
	@SuppressWarnings("unchecked")
	protected void doUpload(HttpServletRequest request, HttpServletResponse response) throws TransferStatusException, IOException, ServletException {

		log.debug("Starting upload");

		if (!ServletFileUpload.isMultipartContent(request)) {
			// this shall only handle multipart/form-data, no urlencoded parameters
			throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Content type is not multipart/form-data");
		}

		long startTime = System.currentTimeMillis();

		// Parsing reads the request body, so it happens once, before any field lookup. The same
		// parsed items then feed both the parameter merge and the chosen action.
		List<FileItem> items = getUploadParts(request);

		Map<String, Object> parameterMap = getParameterValues(request, items);
		String sessionId = (String)parameterMap.get(SESSION_ID);
		String catalogId = (String)parameterMap.get(CATALOG_ID);

		// Only the action is checked here. For the upload action, sessionId and catalogId go to
		// UploadAssetContent as found, possibly null.
		if (! parameterMap.containsKey(ACTION)) {
			throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "No action or sessionId");
		}
		String action  = (String)parameterMap.get(ACTION);

		if (action.equals(ACTION_ASSET_UPLOAD)) {

			try {
			    // The asset id returned by the upload is written as a single line of the response
			    // body.
			    String assetId = new UploadAssetContent(sessionId, catalogId, parameterMapToUploadParams(parameterMap), items, null).invoke();
			    response.getWriter().println(assetId);
			}
			// Flash clients get a 200 with the fault code as plain text instead of an error status.
			catch(DamEspException e) {
				// The fault code maps to an HTTP status, which doPost sets as the response status
				// when the exception reaches it.
				int httpStatus = HttpUtils.faultCodeToHttpStatus(e.getFaultCode());
				log.error(e.getMessage());
				String userAgent = request.getHeader("User-Agent");
				if (userAgent == null || ! userAgent.contains("Flash")) {
					throw new TransferStatusException(httpStatus, e.getMessage());
				} else {
					response.setStatus(HttpServletResponse.SC_OK);
					response.setContentType("text/plain");
					response.getWriter().write(e.getFaultCode().toString());
				    response.getWriter().flush();
				}
			} catch (Exception e) {
				// Any other failure is logged with its stack trace but reported to the client only
				// as a generic 500.
				log.error("Error uploading asset: ", e);
				throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error: asset upload");
			}
		} else if(ACTION_CUSTOM_PREVIEW.equals(action)) {
			// Allow cross-origin POST requests
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Methods", "POST");

			// Check for required parameters
			if(parameterMap.keySet().containsAll(ACTION_CUSTOM_PREVIEW_REQUIRED_FIELDS) == false) {
				throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameters for custom preview");
			}

			// Every slash in the name becomes a colon before uploadCustomPreview joins the name to
			// the work folder path.
			String filename = parameterMap.get(FILENAME).toString().replace('/', ':');
			String extension = FilenameUtils.getExtension(filename);
			// The session must be valid for this catalog and hold modifyAssetProperties before any
			// upload data is written to disk.
			SessionFactory.Session session = ImplementationUtils.checkSessionId(parameterMap.get(SESSION_ID).toString(), catalogId);
			ImplementationUtils.checkPermission(session, catalogId, UserPermission.modifyAssetProperties);

			String resolvedFolderPath = GlobalSettingsManager.getWorkFolder(true);
			// The data is first written under the work folder with the original extension;
			// uploadCustomPreview later renames it to its final name.
			File tempfile = UploadAssetContent.writeFileDataToDisk(resolvedFolderPath, items, extension);
			// The cast holds because the required-field check above guarantees this key exists,
			// and it is stored only as a non-empty set.
			String[] assetIds = ((Set<String>)parameterMap.get(ASSET_IDS)).toArray(new String[0]);
			// In vault catalogs, refuse assets checked out by another user or locked
		    if (Cache.getCachedCatalogInfo(catalogId).isVault()) {
		        String username = session.getUsernameLowerCase();
		        for (String id : assetIds) {
		            boolean checkedOutByAnother = false;
		            // Ids are checked in order, and the first conflict ends the request with 409
		            // before any preview is set. A failure of the check itself becomes a 500.
		            try {checkedOutByAnother = ElasticSearchServer.isCheckedOutByAnother(catalogId, String.valueOf(id), username);}
		            catch (Exception e) {throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);}
		            if (checkedOutByAnother) {throw new TransferStatusException(HttpServletResponse.SC_CONFLICT, "File is already checked out by another user");}
		            boolean isLocked = ImplementationUtils.checkIsLocked(catalogId, id);
		            if (isLocked) {throw new TransferStatusException(HttpServletResponse.SC_CONFLICT, "Cannot update properties; asset is locked.");}
		        }
		    }
			try {
				// Any failure while setting the preview is reported to the client as 400.
				uploadCustomPreview(session, catalogId, filename, tempfile, resolvedFolderPath, assetIds);
			} catch (Exception e) {
				throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, e);
			}
		} else if (ACTION_DEFAULT_UPLOAD.equals(action)) {
		    // Both the mobile upload setting and the mobile license must be on; otherwise the
		    // request gets 401.
		    if (! GlobalSettingsManager.getMobileUploadsEnabled() || ! LicenseUtils.isLicensedForPortfolioMobile()) {
		        throw new TransferStatusException(HttpServletResponse.SC_UNAUTHORIZED);
		    }
			// Check for required parameters
			if(parameterMap.keySet().containsAll(COMMON_REQUIRED_FIELDS) == false) {
				throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameters for default upload");
			}
			// The session is checked with no catalog id, since this action writes to a folder
			// rather than to a catalog.
			SessionFactory.Session session = ImplementationUtils.checkSessionId(parameterMap.get(SESSION_ID).toString(), null);
			JSONObject propertiesJson = null;
			JSONObject metadata = null;
			String batchId = null;
			String username = session.getUsernameLowerCase();
			// batchId stays null only when no properties value was sent. When properties lack a
			// batchId, optString returns an empty string.
			if(parameterMap.containsKey(PROPERTIES)) {
				try {
					// Malformed JSON in properties ends the request with 400.
					propertiesJson = new JSONObject((String)parameterMap.get(PROPERTIES));
					batchId = propertiesJson.optString(PROPERTIES_BATCHID);
					metadata = propertiesJson.optJSONObject(PROPERTIES_METADATA);
				}
				catch(JSONException e) {
					throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, e);
				}
			}
			String filename = (String)parameterMap.get(FILENAME);
            String extension = FilenameUtils.getExtension(filename);
		    // The destination is chosen before writing, and the file data is written into the
		    // destination's own folder, so the final rename stays within that directory.
		    Path destination = defaultUploadPath(filename, username, batchId);
		    File tempfile = UploadAssetContent.writeFileDataToDisk(destination.getParent().toString(), items, extension);
		    RTI_Utils.sendEventForMobileUpload();
		    // The rename in the finally block runs even if embedding metadata throws, so the
		    // uploaded file still takes its destination name while the exception keeps
		    // propagating.
		    try {
        		if(null != metadata) {
                    (new MetadataEmbedder()).embedXmpToUncatalogedFile(tempfile, metadata);
                }
		    } finally {tempfile.renameTo(destination.toFile());}
		}
		else {
			// Any action other than the three handled ones is rejected with 400.
			throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST, "unknown action: " + action);
		}
		long endTime = System.currentTimeMillis();

		if (log.isDebugEnabled()) {
			// Elapsed milliseconds are divided by 1000 as a double, so 2500 ms logs as 2.5
			// seconds.
			log.debug("UPLOAD TIME: " + (((double)(endTime - startTime)/1000d)) + " seconds");
		}
	}

	private UploadAssetContent.UploadParameters parameterMapToUploadParams(Map<String, Object> map) {
        UploadAssetContent.UploadParameters result = new UploadAssetContent.UploadParameters();
	    // Each field is cast straight from the map, and a key that is absent gives null.
	    result.assetId = (String) map.get(ASSET_ID);
	    result.filename = (String) map.get(FILENAME);
	    result.watchFolderId = (String) map.get(WATCHFOLDER_ID);
	    result.ingestFields = (String) map.get(INGEST_FIELDS);
	    result.destinationFolder = (String) map.get(DESTINATION_FOLDER);
	    result.relativeDestinationFolder = (String) map.get(DESTINATION_FOLDER_RELATIVE);
	    return result;
	}

	protected Path defaultUploadPath(String filename, String username, String batchId) throws TransferStatusException {
	    String basePath = GlobalSettingsManager.getDefaultUploadFolder();
        StringBuilder pathspec = new StringBuilder();
        pathspec.append(basePath).append(File.separator);
        // The date uses the server's default time zone, and a new formatter is made on each call.
        pathspec.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .append(File.separator);
        pathspec.append(replaceIllegalFileSystemChars(username, "")).append(File.separator);
        if (null != batchId) {
            pathspec.append(replaceIllegalFileSystemChars(batchId, "-")).append(File.separator);
        }
        pathspec.append(replaceIllegalFileSystemChars(filename, "_"));
        Path destination = Paths.get(pathspec.toString());
        try {
            // Missing folders, including the date, user and batch levels, are created before the
            // name is checked for collisions.
            if (!Files.exists(destination.getParent())) {
                Files.createDirectories(destination.getParent());
            }
            int ordinalFileVersion = 0;
            // While the name is taken, a space and a counter go between the base name and
            // extension as ManagerUtils splits them, so the candidates run baseFileName + " 1." +
            // extension, then " 2.", until a free name is found.
            String baseFileName = ManagerUtils.getBaseFilename(destination.getFileName().toString());
            String fileExtension = ManagerUtils.getExtension(destination.getFileName().toString());
            while (Files.exists(destination)) {
                ordinalFileVersion++;
                String tmpFileName;
                if (fileExtension.length() > 0) {
                    tmpFileName = baseFileName + " " + ordinalFileVersion +
                            "." + fileExtension;
                } else {
                    tmpFileName = baseFileName + " " + ordinalFileVersion;
                }
                destination = Paths.get(destination.getParent().toString(), tmpFileName);
            }
        } catch (IOException ioe) {
            // Folder creation or existence checks that fail with IOException become a 500.
            log.error("Default upload encountered an error while trying to create a new file path");
            throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return destination;
	}

	protected List<FileItem> getUploadParts(HttpServletRequest request) throws TransferStatusException{

		List<FileItem> items = null;

		try {
			// Parts up to 10 * 1024 = 10240 bytes stay in memory; larger ones are spooled to
			// temporary files in the work folder.
			FileItemFactory factory = new DiskFileItemFactory(10 * 1024, new File(GlobalSettingsManager.getWorkFolder(true)));
			ServletFileUpload upload = new ServletFileUpload(factory);
			// Any parse failure, such as a malformed body, is logged and reported as 500.
			items = upload.parseRequest(request);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}

		return items;

	}

	protected void uploadDefaultAsset(Map<String, Object> parameterMap, HttpServletRequest request, HttpServletResponse response) throws TransferStatusException, IOException {

		throw new TransferStatusException(HttpServletResponse.SC_NOT_IMPLEMENTED);

	}

	/**
	 * Renames the temporary file to a free name in the work folder. It then passes that file's
	 * absolute path to a pooled Cataloger as the custom preview for every given asset, and finally
	 * deletes the file.
	 */
	protected void uploadCustomPreview(SessionFactory.Session session, String catalogId, String filename, File tempfile, String resolvedFolderPath, String[] assetIds) throws ServletException,
		IOException, TransferStatusException {
		File file = new File(resolvedFolderPath + File.separator + filename);
		String extension = ManagerUtils.getExtension(filename);
		String baseFilename = ManagerUtils.getBaseFilename(filename);

		// Check if the file exists first
		int i = 0;
		String path;
		// Uses the same counter scheme as defaultUploadPath: if "preview.png" exists, it tries
		// "preview 1.png", then "preview 2.png". With no extension, only the counter is appended.
		while(file.exists()) {
			i++;
			filename = baseFilename + " " + i;
			if(extension.length() > 0) {
				filename += "." + extension;
			}
			path = resolvedFolderPath + File.separator + filename;
			file = new File(path);
		}
		Cataloger cataloger = null;
		try {
			tempfile.renameTo(file);
			// A cataloger is borrowed from the pool for this catalog and is returned in the
			// finally block on every path. The session's lower-case user name is set on it before
			// the preview call.
			cataloger = CatalogerPool.catalogerForCatalog(catalogId);
			List<String> idsAsList = Arrays.asList(assetIds);
			cataloger.setUsername(session.getUsernameLowerCase());
			cataloger.setCustomPreview(idsAsList, file.getAbsolutePath());
		} catch (Exception e) {
			// Any failure is wrapped in ServletException; doUpload turns that into a 400 response.
			throw new ServletException(e);
		} finally {
			if(cataloger != null) {
				CatalogerPool.returnCataloger(cataloger);
			}
			// The renamed file is removed whether or not setCustomPreview succeeded.
			if(file.exists()) {
				file.delete();
			}
		}
	}


	/**
	 * Serves files upon client requests.
	 *
	 * @param request HTTP request object
	 * @throws TransferStatusException when an invalid request is coded or an invalid GET is sent
	 * @throws IOException on exception
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	protected void doDownload(HttpServletRequest request, HttpServletResponse response) throws TransferStatusException, IOException {
	    // These are declared outside the try block so the streaming code after it can use them.
	    File archive = null;
	    ImplementationUtils.ArchiveInfo archiveInfo = null;
	    boolean isZipArchive = false;

		try {
			String sessionId = request.getParameter(SESSION_ID);
			String jobId = request.getParameter(JOB_ID);

			// Both the session id and job id are read only from the query string; downloads read
			// no form body.
			if (sessionId == null || jobId == null) {
				throw new TransferStatusException(HttpServletResponse.SC_BAD_REQUEST);
			}

			SessionFactory.Session session = null;

			session = SessionFactory.getInstance().getSession(sessionId);
			if (session == null) {
				throw new TransferStatusException(HttpServletResponse.SC_UNAUTHORIZED);
			}

			// If the stati [] length < 1, the job is not yet running, or does not exist.
			JobStatus[] stati = AsyncJobManager.getStatusForJobs(session.getUsernameLowerCase(), new String[] {jobId});
			if (stati.length < 1) {
				throw new TransferStatusException(HttpServletResponse.SC_NOT_FOUND);
			}

			String archivePath = null;
			// The archive path is looked up by the session's lower-case user name together with
			// the job id.
			archivePath = AsyncJobManager.getArchivePath(session.getUsernameLowerCase(), jobId);

			if (archivePath == null) {
				throw new TransferStatusException(HttpServletResponse.SC_NOT_FOUND);
			}

			archive = new File(archivePath);

			if (!archive.exists()) {
				throw new TransferStatusException(HttpServletResponse.SC_NOT_FOUND);
			}

			// Zip handling is chosen only by the case-sensitive ".zip" suffix of the path. Any
			// other file is sent as a single file.
			isZipArchive = archivePath.endsWith(".zip");
			if(isZipArchive) {
				try {
					archiveInfo = ImplementationUtils.getArchiveInfo(archive);

				} catch (DamEspException e) {
					throw new TransferStatusException(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				archiveInfo = new ImplementationUtils.ArchiveInfo();
				archiveInfo.nFilesInArchive = 1;
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new TransferStatusException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		// A zip with exactly one entry is named after that entry, a zip with three entries becomes
		// "archive.zip", and a file that is not a zip keeps its own name.
		String filename = isZipArchive ? (archiveInfo.nFilesInArchive == 1 ? archiveInfo.firstFilename : "archive.zip") : archive.getName();
		response.addHeader("Content-Transfer-Encoding", "binary");
		response.addHeader("Content-Disposition", ImplementationUtils.makeDispositionHeaderForFilename(filename));

        if (isZipArchive) {
    		// A single-entry zip is unwrapped, so the client receives the entry's bytes rather
    		// than the zip. Content-Length is taken from the size recorded for that entry.
    		if(archiveInfo.nFilesInArchive == 1) {
    			try (
    				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)));
    			) {
    				// getNextEntry positions the stream at the first entry's data, and reads then
    				// end at that entry's end, so only its bytes are copied.
    				ZipEntry entry = zis.getNextEntry();
    				response.setContentType("application/octet-stream");
    				response.addHeader("Content-Length", String.valueOf(entry.getSize()));
    				writeOutResponse(response, zis);
    			}
    		} else {
    			// A zip with several entries is sent unchanged, with its size on disk as the
    			// length.
    			response.setContentType("application/zip");
    			response.addHeader("Content-Length", String.valueOf(archive.length()));
    			try (
    			    InputStream is = new FileInputStream(archive);
    			) {writeOutResponse(response, is);}
    		}
        } else {
            response.setContentType("application/octet-stream");
            response.addHeader("Content-Length", String.valueOf(archive.length()));
            try (
                InputStream is = new FileInputStream(archive);
            ) {writeOutResponse(response, is);}
        }
	}

    /**
     * Copies in chunks of 0x20000 = 131072 bytes until read returns -1, then closes the response
     * output stream. The input stream is closed by the caller's try-with-resources.
     */
    private static void writeOutResponse(HttpServletResponse response, InputStream is) throws IOException {
        OutputStream os = response.getOutputStream();
        byte[] buf = new byte[0x20000];
        int bytesRead;
        while ((bytesRead = is.read(buf)) >= 0) {os.write(buf, 0, bytesRead);}
        os.close();
    }

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests are handled exactly like POST, so a download works with plain query
		// parameters.
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The status stays 200 unless a handler throws TransferStatusException or the URI matches
		// neither route.
		int status = HttpServletResponse.SC_OK;
		String uri = request.getRequestURI();
		// Routing looks only at the end of the request URI, so any path ending in /download or
		// /upload reaches these handlers.
		if(uri.endsWith("/download")) {
			try {
				doDownload(request, response);
			} catch(TransferStatusException se) {
				status = se.getHttpStatusCode();
			}
		} else if(uri.endsWith("/upload")) {
			try {
				doUpload(request, response);
			} catch(TransferStatusException se) {
				status = se.getHttpStatusCode();
			}
		} else {
			status = HttpServletResponse.SC_NOT_FOUND;
		}
	    // The status is set after the handler has run: a TransferStatusException's code replaces
	    // the default 200, and an unmatched URI gets 404.
	    response.setStatus(status);
	}
}
