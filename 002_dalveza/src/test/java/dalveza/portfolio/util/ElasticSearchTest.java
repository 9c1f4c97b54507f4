/*
 * Starts one Elasticsearch node in a temporary directory on ports found free, points ElasticSearch
 * at it through the dalveza.elasticsearch.url property and initializes it once for the class;
 * stopElasticsearch clears the property, stops the node and deletes the directory.
 * createCatalogIndex builds a catalog index with a fixed asset mapping and numbered documents, and
 * Tagger turns each document a reader yields into a bulk partial update that countTagged checks.
 * The tests share the node, so those that count compare with counts taken at their start.
 */
package dalveza.portfolio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ElasticSearch against a real Elasticsearch 5.6 started for the test: requests and their answers,
 * errors, counts, paged reading with bulk updates, regular expression escaping and the Document Text
 * truncation.
 */
public class ElasticSearchTest {

	private static ElasticsearchClusterRunner runner;
	private static File home;

	@BeforeClass
	public static void startElasticsearch() throws Exception {
		// Each port comes from binding a server socket to port 0 and closing it again, leaving it
		// free for the node.
		int port = freePort();
		int transportPort = freePort();
		home = Files.createTempDirectory("es-test").toFile();
		runner = new ElasticsearchClusterRunner();
		// With the base one below the port and the maximum at the port, the range holds only that
		// one port for the single node.
		runner.setMaxHttpPort(port);
		runner.setMaxTransportPort(transportPort);
		runner.build(ElasticsearchClusterRunner.newConfigs()
				.basePath(home.getAbsolutePath())
				.numOfNode(1)
				.baseHttpPort(port - 1)
				.baseTransportPort(transportPort - 1)
				.clusterName("elasticsearch-test")
				.disableESLogger());
		// Blocks until the cluster is at least yellow, which a single node reaches with replicas
		// unassigned, before any request is sent.
		runner.ensureYellow();
		System.setProperty("dalveza.elasticsearch.url", "http://localhost:" + port + "/");
		ElasticSearch.initialize();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@AfterClass
	public static void stopElasticsearch() throws Exception {
		System.clearProperty("dalveza.elasticsearch.url");
		if (runner != null) {
			runner.close();
			runner.clean();
		}
		if (home != null && home.exists()) {
			// Reverse order puts every file ahead of the directory holding it, as File.delete
			// removes only empty directories.
			try (Stream<java.nio.file.Path> paths = Files.walk(home.toPath())) {
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private static JSONObject json(String text) throws Exception {
		return (JSONObject) new JSONParser().parse(text);
	}

	private static void createCatalogIndex(long id, String... paths) throws Exception {
		// The tests rely on this name being cat_ followed by the id, e.g. 101 gives cat_101.
		String index = ElasticSearch.indexNameFromCatalogId(id);
		ElasticSearch.sendToElasticSearch("PUT", "/" + index + "/", null);
		// Path, Directory Path and Tag are keyword fields, indexed as whole values, so term counts
		// and regular expressions match the full value rather than words of it.
		ElasticSearch.createType(index, "asset", "{\"asset\":{\"properties\":{"
				+ "\"Path\":{\"type\":\"keyword\"},\"Directory Path\":{\"type\":\"keyword\"},"
				+ "\"Document Text\":{\"type\":\"text\"},\"Tag\":{\"type\":\"keyword\"}}}}");
		for (int i = 0; i < paths.length; i++) {
			// The directory is the path up to its last slash, e.g. /a/one.jpg gives /a; documents
			// get ids 1, 2, and so on in argument order.
			String dir = paths[i].substring(0, paths[i].lastIndexOf('/'));
			ElasticSearch.sendToElasticSearch("PUT", "/" + index + "/asset/" + (i + 1),
					"{\"Path\":\"" + paths[i] + "\",\"Directory Path\":\"" + dir + "\"}");
		}
		// Without the refresh the new documents might not yet show in the counts and searches that
		// follow.
		ElasticSearch.sendToElasticSearch("POST", "/" + index + "/_refresh", null);
	}

	private static long countTagged(long catalogId, String tag) throws Exception {
		String answer = ElasticSearch.sendToElasticSearch("POST",
				"/" + ElasticSearch.indexNameFromCatalogId(catalogId) + "/asset/_count",
				"{\"query\":{\"term\":{\"Tag\":\"" + tag + "\"}}}");
		return ((Number) json(answer).get("count")).longValue();
	}

	/** tags every document it reads with the given tag */
	private static class Tagger extends ElasticSearch.BulkProcessReader {
		private final String tag;

		Tagger(long catalogId, String tag) {
			super(ElasticSearch.indexNameFromCatalogId(catalogId));
			this.tag = tag;
		}

		@Override
		protected void writeBulkEntry(Object value) throws IOException {
			// Each entry is two bulk lines: the update action naming id, type and index, then the
			// partial document setting Tag; out and indexName come from BulkProcessReader.
			out.write(("{\"update\":{\"_id\":\"" + value + "\",\"_type\":\"asset\",\"_index\":\"" + indexName + "\"}}\n")
					.getBytes(StandardCharsets.UTF_8));
			out.write(("{\"doc\":{\"Tag\":\"" + tag + "\"}}\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void sendsRequestsReadsAnswersAndCounts() throws Exception {
		assertTrue(ElasticSearch.IS_VERSION_5);
		// Taken first because other tests of the class add indexes to the same node in an order
		// JUnit does not fix.
		int catalogsBefore = ElasticSearch.countCatalogs();
		long assetsBefore = ElasticSearch.countAssets();

		createCatalogIndex(101, "/a/one.jpg", "/a/two.jpg");
		createCatalogIndex(102, "/b/three.jpg");

		JSONObject doc = json(ElasticSearch.sendToElasticSearch("GET", "/cat_101/asset/2", null));
		assertEquals(Boolean.TRUE, doc.get("found"));
		assertEquals("/a/two.jpg", ((JSONObject) doc.get("_source")).get("Path"));
		assertEquals(catalogsBefore + 2, ElasticSearch.countCatalogs());
		assertEquals(assetsBefore + 3, ElasticSearch.countAssets());

		JSONObject health = json(ElasticSearch.getShardHealth());
		assertTrue(((JSONObject) health.get("indices")).containsKey("cat_101"));

		ElasticSearch.deleteIndex("cat_102");
		assertEquals(catalogsBefore + 1, ElasticSearch.countCatalogs());
		try {
			ElasticSearch.sendToElasticSearch("GET", "/cat_102/asset/1", null);
			fail("a request for a deleted index must fail");
		} catch (IOException e) {
			// The failed request surfaces as an IOException whose message carries the 404 status.
			assertTrue(e.getMessage(), e.getMessage().contains("404"));
		}
	}

	@Test
	public void scrollsAndChunksThroughAllDocumentsWithBulkUpdates() throws Exception {
		createCatalogIndex(103, "/c/1.jpg", "/c/2.jpg", "/c/3.jpg", "/c/4.jpg", "/c/5.jpg");

		// pages of two documents, the search in the 1.x form (a top-level filter)
		Tagger scrolled = new Tagger(103, "scrolled");
		new ElasticSearch.ProcessAssetsByScrolling("/cat_103/asset/",
				"{\"filter\":{\"prefix\":{\"Directory Path\":\"/c\"}}}", 2, scrolled).process();
		// Five documents in pages of two take three pages (2, 2, 1); each is counted and updated
		// once.
		assertEquals(5, scrolled.numberOfAssets);
		assertEquals(5, countTagged(103, "scrolled"));

		// three of the ids, one of them unknown
		Tagger chunked = new Tagger(103, "chunked");
		new ElasticSearch.ProcessAssetIdsInChunks("/cat_103/asset/_mget", new String[0], chunked)
				.process(Arrays.asList("2", "4", "99").iterator());
		// Id 99 does not exist, so only 2 and 4 are read and tagged.
		assertEquals(2, chunked.numberOfAssets);
		assertEquals(2, countTagged(103, "chunked"));

		// a reader that stops after the first document
		final List<Object> seen = new ArrayList<Object>();
		new ElasticSearch.ProcessAssetsByScrolling("/cat_103/asset/", null, 2, new AssetFieldsReader() {
			@Override
			protected boolean getFieldValues(String key, Object value) {
				if ("_id".equals(key)) {
					seen.add(value);
					// Returning false on the first _id stops the processing, so one id is seen
					// although five documents are there.
					return false;
				}
				return true;
			}
		}).process();
		assertEquals(1, seen.size());
	}

	@Test
	public void escapedTextMatchesItselfInRegularExpressions() throws Exception {
		String dir = "/d/a+b (1).[x]";
		createCatalogIndex(104, dir + "/in.jpg", "/d/aab 1x/out.jpg");
		// A Lucene regular expression must match the whole term, so .* is added to reach past the
		// directory to the file name.
		String regexp = ElasticSearch.escapeForRegularExpression(dir) + ".*";
		JSONObject query = new JSONObject();
		JSONObject term = new JSONObject();
		term.put("Path", regexp);
		JSONObject re = new JSONObject();
		re.put("regexp", term);
		query.put("query", re);
		JSONObject answer = json(ElasticSearch.sendToElasticSearch("POST", "/cat_104/asset/_search", query.toJSONString()));
		assertEquals(1L, ((Number) ((JSONObject) answer.get("hits")).get("total")).longValue());
	}

	@Test
	public void truncatesOnlyTooLongDocumentText() throws Exception {
		createCatalogIndex(105, "/e/long.pdf", "/e/short.pdf");
		char[] text = new char[50];
		Arrays.fill(text, 'x');
		ElasticSearch.sendToElasticSearch("POST", "/cat_105/asset/1/_update?refresh=true",
				"{\"doc\":{\"Document Text\":\"" + new String(text) + "\"}}");
		ElasticSearch.sendToElasticSearch("POST", "/cat_105/asset/2/_update?refresh=true",
				"{\"doc\":{\"Document Text\":\"short\"}}");

		// Only the 50-character text is longer than 20, so its id alone comes back and is cut to
		// its first 20 characters, while short stays as it was.
		assertArrayEquals(new String[] { "1" }, ElasticSearch.truncateDocumentText(20));

		JSONObject doc = json(ElasticSearch.sendToElasticSearch("GET", "/cat_105/asset/1", null));
		assertEquals(new String(text, 0, 20), ((JSONObject) doc.get("_source")).get("Document Text"));
		doc = json(ElasticSearch.sendToElasticSearch("GET", "/cat_105/asset/2", null));
		assertEquals("short", ((JSONObject) doc.get("_source")).get("Document Text"));
	}
}
