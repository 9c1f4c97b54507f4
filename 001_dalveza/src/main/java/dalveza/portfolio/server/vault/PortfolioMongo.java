/*
 * Holds the process-wide MongoDB connection, opened once in a static initializer to localhost port
 * 37017, and maps names to databases by appending "Db". Its catalog collection in the default
 * "assetDb" keeps one tree document per catalog under a unique catalog id. Vaults and tree
 * handlers reach both through instance().
 */
package dalveza.portfolio.server.vault;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.WriteResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PortfolioMongo {
	private static final Logger log = LoggerFactory.getLogger(PortfolioMongo.class);

	private static final String DEFAULT_DB_PREFIX = "asset";
	private static final String DB_SUFFIX = "Db";

	private static final String CATALOG_ID = "catalog_id";
	private static final String TREE_DOCUMENT = "tree_document";

	private static PortfolioMongo inst = null;
	static {
		try {
			inst = new PortfolioMongo();
		} catch (Exception e) {
			log.error("unable to initialize MongoClient", e);
		}
	}

	public static PortfolioMongo instance() throws Exception {
		return inst;
	}

	private MongoClient mongoClient;
	private DBCollection catalogCollection;


	private PortfolioMongo() throws Exception {
		mongoClient = new MongoClient("localhost", 37017);
		catalogCollection = getDB(null).getCollection("catalogCollection");
		catalogCollection.createIndex(new BasicDBObject(CATALOG_ID, 1),  new BasicDBObject("unique", true)	);
	}

	public MongoClient getMongoClient() {
		return mongoClient;
	}

	public DB getDB(String name) {
		if (name == null) {
			name = DEFAULT_DB_PREFIX;
		}
		return getMongoClient().getDB(name + DB_SUFFIX);
	}
	
	public void saveTreeDocumentForCatalog(String catalogId, String treeDoc) {
		WriteResult result = catalogCollection.update(new BasicDBObject(CATALOG_ID, catalogId),  new BasicDBObject("$set", new BasicDBObject(TREE_DOCUMENT, treeDoc)));
		// The update runs first; when it matched no document getN is 0, and a new document is
		// inserted instead.
		if (result.getN() == 0){
			catalogCollection.insert(new BasicDBObject(CATALOG_ID, catalogId).append(TREE_DOCUMENT, treeDoc));
		}
	}
	
	public String getTreeDocumentForCatalog(String catalogId) {
		String result = null;
		DBObject obj = catalogCollection.findOne(new BasicDBObject(CATALOG_ID, catalogId));
		if (obj != null){
			// Null is returned when the catalog has no stored tree.
			result = obj.get(TREE_DOCUMENT).toString();
		}
		return result;
	}
	
	public void removeTreeDocumentForCatalog(String catalogId) {
		catalogCollection.remove(new BasicDBObject(CATALOG_ID, catalogId));
	}
}
