/*
 * Stores, loads and deletes one catalog's tree as a JSON string by passing the inherited catalog
 * id to the shared PortfolioMongo instance's catalog-document methods.
 */
package dalveza.portfolio.server.vault;

class MongoHandler extends TreePersistenceHandler {

	public MongoHandler(String catalogId) {
		super(catalogId);
	}

	@Override
	public String getTree() throws Exception {
		return PortfolioMongo.instance().getTreeDocumentForCatalog(catalogId);
	}

	@Override
	public void saveTree(String jsonTree) throws Exception {
		PortfolioMongo.instance().saveTreeDocumentForCatalog(catalogId, jsonTree);
	}

	@Override
	public void removeTree() throws Exception {
		PortfolioMongo.instance().removeTreeDocumentForCatalog(catalogId);
	}

}
