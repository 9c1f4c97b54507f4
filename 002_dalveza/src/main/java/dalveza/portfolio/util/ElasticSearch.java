package dalveza.portfolio.util;

import dalveza.esp.preferences.PreferencesManager;
import dalveza.portfolio.server.dto.FieldDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain HTTP/JSON access to the Elasticsearch server that holds the catalogs: one index per catalog
 * ({@code cat_<internal id>}, see {@link #indexNameFromCatalogId(long)}) with the types asset,
 * collection, checkout, version and interim_version. The server's address is the system property
 * {@value #URL_PROPERTY}, else the preference {@value #URL_PREFERENCE}, else {@value #DEFAULT_URL}.
 * {@link #initialize()} reads the address again, waits for the server and takes its version from it.
 * <p>
 * Requests whose answer is large are read as a stream by an {@link AssetFieldsReader}; the nested
 * processors page through a search ({@link ProcessAssetsByScrolling}) or a list of asset ids
 * ({@link ProcessAssetIdsInChunks}) that way, and a {@link BulkProcessReader} turns every document it
 * reads into bulk actions, sent after each page.
 */
public class ElasticSearch {

	private static final Logger log = LoggerFactory.getLogger(ElasticSearch.class);

	private static final String URL_PROPERTY = "dalveza.elasticsearch.url";
	private static final String URL_PREFERENCE = "elasticsearch.url";
	private static final String DEFAULT_URL = "http://localhost:9200";

	private static final String INDEX_PREFIX = "cat_";
	private static final String FIELD_NAME_PREFIX = "field_";
	private static final String SCROLL_KEEP_ALIVE = "1m";
	private static final String DOCUMENT_TEXT_FIELD = "Document Text";

	/** how long initialize waits for the server to answer and for its indices to be usable */
	private static final long START_WAIT_MILLIS = 60000L;

	/** Lucene regular expression operators, escaped by escapeForRegularExpression */
	private static final String REGEXP_OPERATORS = ".?+*|{}[]()\"\\#@&<>~";

	/** the address of the server, without a trailing '/' */
	public static String ELASTICSEARCH_URL = urlSetting();

	/**
	 * Whether the server is version 5 or later (else the 1.x request forms are used). Set by
	 * initialize from the version the server reports.
	 */
	public static boolean IS_VERSION_5 = true;

	protected ElasticSearch() {
	}

	private static String urlSetting() {
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.trim().isEmpty()) {
			url = new PreferencesManager().getDefaultPreference(URL_PREFERENCE);
		}
		if (url == null || url.trim().isEmpty()) {
			url = DEFAULT_URL;
		}
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Reads the server address from the settings, waits until the server answers and its indices are
	 * usable (status yellow), and sets IS_VERSION_5 from the version it reports.
	 *
	 * @throws Exception if the server does not answer within a minute
	 */
	public static synchronized void initialize() throws Exception {
		ELASTICSEARCH_URL = urlSetting();

		long deadline = System.currentTimeMillis() + START_WAIT_MILLIS;
		String answer = null;
		while (answer == null) {
			try {
				answer = sendToElasticSearch("GET", "/", null);
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) {
					throw new IOException("Elasticsearch does not answer at " + ELASTICSEARCH_URL, e);
				}
				log.info("waiting for Elasticsearch at " + ELASTICSEARCH_URL + ": " + e.getMessage());
				Thread.sleep(1000L);
			}
		}

		JSONObject version = (JSONObject) ((JSONObject) new JSONParser().parse(answer)).get("version");
		String number = (version == null) ? null : (String) version.get("number");
		if (number == null) {
			throw new IOException("Elasticsearch at " + ELASTICSEARCH_URL + " reports no version: " + answer);
		}
		IS_VERSION_5 = Integer.parseInt(number.substring(0, number.indexOf('.'))) >= 5;
		log.info("Elasticsearch " + number + " at " + ELASTICSEARCH_URL);

		long secondsLeft = Math.max(1L, (deadline - System.currentTimeMillis()) / 1000L);
		sendToElasticSearch("GET", "/_cluster/health?wait_for_status=yellow&timeout=" + secondsLeft + "s", null);
	}

	/**
	 * Sends a request and returns the text of the answer.
	 *
	 * @param method the HTTP method
	 * @param uri the path (and query) on the server, starting with '/'
	 * @param content the body, or null for none: JSON, bulk lines or a plain scroll id
	 * @throws IOException if the server cannot be reached or answers with an error status
	 */
	public static String sendToElasticSearch(String method, String uri, String content) throws Exception {
		HttpURLConnection conn = send(method, uri, content);
		checkStatus(conn, method, uri);
		try (InputStream in = conn.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Sends a request and hands the documents of the answer to the reader as the answer is parsed
	 * (an _mget answer as a multi-get, any other as a search). The reader's scrollId is updated from
	 * the answer.
	 */
	public static void sendToElasticSearch(String method, String uri, String content, AssetFieldsReader reader)
			throws Exception {
		HttpURLConnection conn = send(method, uri, content);
		checkStatus(conn, method, uri);
		try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
			reader.read(in, resultsTypeFor(uri));
		}
	}

	private static HttpURLConnection send(String method, String uri, String content) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug(method + " " + uri + (content == null ? "" : " " + content));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(ELASTICSEARCH_URL + uri).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("Accept", "application/json");
		if (content != null && !content.isEmpty()) {
			byte[] body = content.getBytes(StandardCharsets.UTF_8);
			conn.setRequestProperty("Content-Type", contentType(uri, content));
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
		}
		return conn;
	}

	/** bulk lines, JSON, or else plain text (a scroll id, which Elasticsearch takes as it is) */
	private static String contentType(String uri, String content) {
		if (uri.contains("_bulk")) {
			return "application/x-ndjson";
		}
		String start = content.trim();
		if (start.startsWith("{") || start.startsWith("[")) {
			return "application/json; charset=UTF-8";
		}
		return "text/plain; charset=UTF-8";
	}

	private static void checkStatus(HttpURLConnection conn, String method, String uri) throws IOException {
		int status = conn.getResponseCode();
		if (status >= 400) {
			String answer = "";
			InputStream err = conn.getErrorStream();
			if (err != null) {
				try (InputStream in = err) {
					answer = new String(readAll(in), StandardCharsets.UTF_8);
				}
			}
			throw new IOException("Elasticsearch answered " + status + " to " + method + " " + uri + ": " + answer);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[65536];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static AssetFieldsReader.ResultsType resultsTypeFor(String uri) {
		return uri.contains("_mget") ? AssetFieldsReader.ResultsType.mget : AssetFieldsReader.ResultsType.query;
	}

	/**
	 * Sends a request and hands the answer to the reader, counting the documents in it.
	 *
	 * @return the number of documents in the answer, or -1 if the reader stopped reading
	 */
	private static int readDocuments(String method, String uri, String content, AssetFieldsReader reader)
			throws Exception {
		AssetFieldsReader.ResultsType type = resultsTypeFor(uri);
		ContentHandler handler = reader.getContentHandler();
		if (handler instanceof AssetFieldsReader.QueryContentHandler) {
			((AssetFieldsReader.QueryContentHandler) handler).setResultsType(type);
		}
		DocumentCounter counter = new DocumentCounter(handler, type);
		HttpURLConnection conn = send(method, uri, content);
		checkStatus(conn, method, uri);
		try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
			new JSONParser().parse(in, counter);
		}
		return counter.stopped ? -1 : counter.documents;
	}

	/** sends the bulk actions a BulkProcessReader has gathered */
	private static void endOfPage(AssetFieldsReader reader) throws Exception {
		if (reader instanceof BulkProcessReader) {
			((BulkProcessReader) reader).sendBulk();
		}
	}

	/**
	 * @return the name of the index of the catalog with the given internal id
	 */
	public static String indexNameFromCatalogId(long catalogId) {
		return INDEX_PREFIX + catalogId;
	}

	/**
	 * Gives a custom field its name in the catalog index: {@code field_<id>}, made from the field
	 * definition's id alone, so that no character of the name the user chose (a dot, for one, which
	 * Elasticsearch reads as a path) reaches the mapping.
	 */
	public static void setElasticsearchFieldName(FieldDefinition fd) {
		fd.setInternalName(FIELD_NAME_PREFIX + fd.getId());
	}

	/**
	 * @return the URI of a type in the indices of all catalogs, ending with '/'
	 */
	protected static String makeUriForType(String type) {
		return "/" + INDEX_PREFIX + "*/" + type + "/";
	}

	/**
	 * Adds a type, or new fields of a type, to an index.
	 *
	 * @param mapping the mapping: {"type": {...}}
	 */
	public static void createType(String indexName, String type, String mapping) throws Exception {
		sendToElasticSearch("PUT", "/" + indexName + "/_mapping/" + type, mapping);
	}

	/**
	 * Deletes an index and everything in it.
	 */
	public static void deleteIndex(String indexName) throws Exception {
		sendToElasticSearch("DELETE", "/" + indexName + "/", null);
	}

	/**
	 * @return the text with every operator of Lucene regular expressions escaped, so that it matches
	 *         itself in a regexp query
	 */
	public static String escapeForRegularExpression(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (REGEXP_OPERATORS.indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return the cluster health with one entry per index ("indices": {name: {status, active_shards,
	 *         initializing_shards, ...}}), as JSON text
	 */
	public static String getShardHealth() throws Exception {
		return sendToElasticSearch("GET", "/_cluster/health?level=indices", null);
	}

	/**
	 * @return the number of catalog indices
	 */
	public static int countCatalogs() throws Exception {
		String answer = sendToElasticSearch("GET", "/" + INDEX_PREFIX + "*/_settings/index.uuid", null);
		return ((JSONObject) new JSONParser().parse(answer)).size();
	}

	/**
	 * @return the number of assets in all catalogs
	 */
	public static long countAssets() throws Exception {
		String answer = sendToElasticSearch("GET", makeUriForType("asset") + "_count", null);
		Object count = ((JSONObject) new JSONParser().parse(answer)).get("count");
		return ((Number) count).longValue();
	}

	/**
	 * Shortens the Document Text of every asset in all catalogs to at most maxLength characters.
	 *
	 * @return the ids of the assets whose text was shortened
	 */
	@SuppressWarnings("unchecked")
	public static String[] truncateDocumentText(int maxLength) throws Exception {
		JSONObject field = new JSONObject();
		field.put("field", DOCUMENT_TEXT_FIELD);
		JSONObject exists = new JSONObject();
		exists.put("exists", field);

		JSONObject lengthScript = new JSONObject();
		lengthScript.put("lang", "painless");
		lengthScript.put("inline", "def t = params['_source'][params.field]; return t == null ? 0 : t.toString().length();");
		lengthScript.put("params", field);
		JSONObject length = new JSONObject();
		length.put("script", lengthScript);
		JSONObject scriptFields = new JSONObject();
		scriptFields.put(DocumentTextTruncator.LENGTH_KEY, length);

		JSONObject query = new JSONObject();
		query.put("query", exists);
		query.put("_source", Boolean.FALSE);
		query.put("script_fields", scriptFields);

		DocumentTextTruncator truncator = new DocumentTextTruncator(maxLength);
		new ProcessAssetsByScrolling(makeUriForType("asset"), query.toJSONString(), 2000, truncator).process();
		return truncator.ids.toArray(new String[truncator.ids.size()]);
	}

	/**
	 * Reads the asset ids, indices and Document Text lengths of a search and writes an update that
	 * shortens the text for each asset whose text is too long.
	 */
	private static class DocumentTextTruncator extends BulkProcessReader {

		static final String LENGTH_KEY = "documentTextLength";

		final List<String> ids = new ArrayList<String>();

		private final int maxLength;
		private final String updateLine;

		private String index;
		private String id;
		private long length;

		@SuppressWarnings("unchecked")
		DocumentTextTruncator(int maxLength) {
			super(null);
			JSONObject params = new JSONObject();
			params.put("field", DOCUMENT_TEXT_FIELD);
			params.put("max", Integer.valueOf(maxLength));
			JSONObject script = new JSONObject();
			script.put("lang", "painless");
			script.put("inline", "ctx._source[params.field] = ctx._source[params.field].toString().substring(0, params.max)");
			script.put("params", params);
			JSONObject update = new JSONObject();
			update.put("script", script);
			this.updateLine = update.toJSONString() + "\n";
			this.maxLength = maxLength;
		}

		@Override
		protected boolean getFieldValues(String key, Object value) {
			if ("_index".equals(key)) {
				index = String.valueOf(value);
			} else if ("_id".equals(key)) {
				id = String.valueOf(value);
			} else if (LENGTH_KEY.equals(key) && value instanceof Number) {
				length = ((Number) value).longValue();
			}
			return true;
		}

		@Override
		protected void endFieldValues() {
			if (id != null && length > maxLength) {
				try {
					writeBulkEntry(id);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				ids.add(id);
				numberOfAssets++;
			}
			index = null;
			id = null;
			length = 0;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void writeBulkEntry(Object value) throws IOException {
			JSONObject target = new JSONObject();
			target.put("_index", index);
			target.put("_type", "asset");
			target.put("_id", value.toString());
			JSONObject action = new JSONObject();
			action.put("update", target);
			out.write((action.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
			out.write(updateLine.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Turns every document it reads into bulk actions (writeBulkEntry with the document's id), which
	 * the processors send to the server after each page of documents.
	 */
	public abstract static class BulkProcessReader extends AssetFieldsReader {

		/** the index the actions are for */
		protected final String indexName;

		/** the bulk lines not yet sent */
		protected final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/** the number of documents read */
		public int numberOfAssets = 0;

		protected BulkProcessReader(String indexName) {
			this.indexName = indexName;
		}

		/**
		 * Writes the bulk lines (action line, and source line where the action has one) for the
		 * document with the given id to out.
		 */
		protected abstract void writeBulkEntry(Object value) throws IOException;

		@Override
		protected boolean getFieldValues(String key, Object value) {
			if ("_id".equals(key)) {
				try {
					writeBulkEntry(value);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
				numberOfAssets++;
			}
			return true;
		}

		/**
		 * Sends the bulk lines written so far, if any, and refreshes the indices.
		 */
		public void sendBulk() throws Exception {
			if (out.size() == 0) {
				return;
			}
			String answer = sendToElasticSearch("POST", "/_bulk?refresh=true", out.toString("UTF-8"));
			out.reset();
			JSONObject result = (JSONObject) new JSONParser().parse(answer);
			if (Boolean.TRUE.equals(result.get("errors"))) {
				for (Object item : (JSONArray) result.get("items")) {
					for (Object action : ((JSONObject) item).values()) {
						Object error = ((JSONObject) action).get("error");
						if (error != null) {
							log.warn("bulk action failed for " + ((JSONObject) action).get("_id") + ": " + error);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs a search over all its results, a page at a time, handing the documents to a reader: a
	 * scrolled search in Elasticsearch 5 (a scan in 1.x). The search is given in the 1.x or the 5 form;
	 * for version 5, a top-level "filter" without a "query" becomes a filtering bool query and a
	 * top-level "fields" list the "_source" list.
	 */
	public static class ProcessAssetsByScrolling {

		private final String uri;
		private final String query;
		private final int pageSize;
		private final AssetFieldsReader reader;

		/**
		 * @param uri the URI of the indices and type to search, ending with '/'
		 * @param query the search request (JSON), or null for all documents
		 * @param pageSize the number of documents in a page
		 */
		public ProcessAssetsByScrolling(String uri, String query, int pageSize, AssetFieldsReader reader) {
			this.uri = uri;
			this.query = query;
			this.pageSize = pageSize;
			this.reader = reader;
		}

		public void process() throws Exception {
			String searchUri = uri + "_search?scroll=" + SCROLL_KEEP_ALIVE;
			if (!IS_VERSION_5) {
				searchUri += "&search_type=scan&size=" + pageSize;
			}
			reader.scrollId = null;
			int count = readDocuments("POST", searchUri, searchRequest(), reader);
			try {
				endOfPage(reader);
				// the first answer of a scan holds no documents
				boolean more = IS_VERSION_5 ? count > 0 : count >= 0;
				while (more && reader.scrollId != null) {
					count = readDocuments("POST", "/_search/scroll?scroll=" + SCROLL_KEEP_ALIVE, reader.scrollId, reader);
					endOfPage(reader);
					more = count > 0;
				}
			} finally {
				if (reader.scrollId != null) {
					try {
						sendToElasticSearch("DELETE", "/_search/scroll", reader.scrollId);
					} catch (Exception e) {
						log.debug("unable to clear scroll", e);
					}
				}
			}
		}

		@SuppressWarnings("unchecked")
		private String searchRequest() throws ParseException {
			JSONObject request = (query == null || query.trim().isEmpty())
					? new JSONObject()
					: (JSONObject) new JSONParser().parse(query);
			if (IS_VERSION_5) {
				if (request.containsKey("filter") && !request.containsKey("query")) {
					JSONObject bool = new JSONObject();
					bool.put("filter", request.remove("filter"));
					JSONObject boolQuery = new JSONObject();
					boolQuery.put("bool", bool);
					request.put("query", boolQuery);
				}
				if (request.containsKey("fields") && !request.containsKey("_source")) {
					request.put("_source", request.remove("fields"));
				}
				request.put("size", Integer.valueOf(pageSize));
			}
			return request.toJSONString();
		}
	}

	/**
	 * Hands the documents of a list of asset ids to a reader, reading them by multi-get a chunk of ids
	 * at a time.
	 */
	public static class ProcessAssetIdsInChunks extends ProcessInChunks<String> {

		private static final int CHUNK_SIZE = 1000;

		private final String uri;
		private final String[] fields;
		private final AssetFieldsReader reader;
		private final List<String> ids = new ArrayList<String>();
		private boolean stopped = false;

		/**
		 * @param uri the _mget URI of the index and type
		 * @param fields the fields to read, or none for the ids alone
		 */
		public ProcessAssetIdsInChunks(String uri, String[] fields, AssetFieldsReader reader) {
			super(CHUNK_SIZE);
			this.uri = uri;
			this.fields = (fields == null) ? new String[0] : fields;
			this.reader = reader;
		}

		@Override
		public void handleItem(String id) {
			ids.add(id);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void processChunk() throws DamEspException {
			try {
				if (stopped) {
					return;
				}
				JSONArray docs = new JSONArray();
				for (String id : ids) {
					JSONObject doc = new JSONObject();
					doc.put("_id", id);
					if (fields.length > 0) {
						JSONArray fieldList = new JSONArray();
						fieldList.addAll(Arrays.asList(fields));
						doc.put(IS_VERSION_5 ? "_source" : "fields", fieldList);
					} else if (IS_VERSION_5) {
						doc.put("_source", Boolean.FALSE);
					}
					docs.add(doc);
				}
				JSONObject request = new JSONObject();
				request.put("docs", docs);
				stopped = readDocuments("POST", uri, request.toJSONString(), reader) < 0;
				endOfPage(reader);
			} catch (DamEspException e) {
				throw e;
			} catch (Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			} finally {
				ids.clear();
			}
		}
	}

	/**
	 * Passes the parse of an answer on to a reader's handler and counts the documents in it (the
	 * elements of hits.hits, or of docs for a multi-get).
	 */
	private static class DocumentCounter implements ContentHandler {

		private final ContentHandler handler;
		private final List<String> documentPath;
		private final List<String> keys = new ArrayList<String>();
		private int depth = 0;

		int documents = 0;
		boolean stopped = false;

		DocumentCounter(ContentHandler handler, AssetFieldsReader.ResultsType type) {
			this.handler = handler;
			this.documentPath = (type == AssetFieldsReader.ResultsType.mget)
					? Arrays.asList("docs")
					: Arrays.asList("hits", "hits");
		}

		private boolean go(boolean goOn) {
			if (!goOn) {
				stopped = true;
			}
			return goOn;
		}

		@Override
		public void startJSON() throws ParseException, IOException {
			handler.startJSON();
		}

		@Override
		public void endJSON() throws ParseException, IOException {
			handler.endJSON();
		}

		@Override
		public boolean startObject() throws ParseException, IOException {
			if (depth == documentPath.size() + 1 && keys.equals(documentPath)) {
				documents++;
			}
			depth++;
			return go(handler.startObject());
		}

		@Override
		public boolean endObject() throws ParseException, IOException {
			depth--;
			return go(handler.endObject());
		}

		@Override
		public boolean startObjectEntry(String key) throws ParseException, IOException {
			keys.add(key);
			return go(handler.startObjectEntry(key));
		}

		@Override
		public boolean endObjectEntry() throws ParseException, IOException {
			keys.remove(keys.size() - 1);
			return go(handler.endObjectEntry());
		}

		@Override
		public boolean startArray() throws ParseException, IOException {
			depth++;
			return go(handler.startArray());
		}

		@Override
		public boolean endArray() throws ParseException, IOException {
			depth--;
			return go(handler.endArray());
		}

		@Override
		public boolean primitive(Object value) throws ParseException, IOException {
			return go(handler.primitive(value));
		}
	}
}
