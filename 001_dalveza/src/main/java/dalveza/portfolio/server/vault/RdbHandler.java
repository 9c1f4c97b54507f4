/*
 * Keeps a catalog's tree in the relational database. The string catalog id is resolved once, at
 * construction, to its internal numeric id through the catalog cache. Reads use a fresh DB object,
 * and saves run inside a DB.Transaction subclass whose runDatabaseCommands writes the tree.
 */
package dalveza.portfolio.server.vault;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.manager.Cache;

class RdbHandler extends TreePersistenceHandler {
	private long internalCatalogId;
	
	public RdbHandler(String catalogId) throws Exception{
		super(catalogId);
		internalCatalogId = Cache.getCachedCatalogInfo(catalogId).internalId;
	}

	@Override
	public String getTree() throws Exception  {
		DB db = new DB();
		return db.getVaultTree(internalCatalogId);
	}

	@Override
	public void saveTree(String jsonTree) throws Exception {
		new SaveVaultTreeTransaction(jsonTree).execute();
	}
	
	private class SaveVaultTreeTransaction extends DB.Transaction<Void> {
		String tree;
		public SaveVaultTreeTransaction(String tree) {
			super(new DB());
			this.tree = tree;			
		}
		
		@Override
		public Void runDatabaseCommands() throws Exception{
			db.saveVaultTree(internalCatalogId, tree);
			return null;
		}
	}

	@Override
	public void removeTree() throws Exception {
	}

}
