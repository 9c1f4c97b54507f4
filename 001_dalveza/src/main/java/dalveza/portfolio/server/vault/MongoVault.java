/*
 * Keeps versioned asset content in MongoDB: each version's bytes are a GridFS file named by the
 * asset id, with the version number in its metadata, and a thumbnail is a second file whose name
 * carries a suffix. Version numbers are claimed by inserting rows into a version collection whose
 * unique (asset, version) index makes concurrent writers retry. An asset collection with a unique
 * id index records each asset once. Reads take a shared lock, and in-place updates take an
 * exclusive lock on the same asset-and-version key, so a reader never meets a half-swapped file.
 */
package dalveza.portfolio.server.vault;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import dalveza.portfolio.util.ReadWriteMultiLock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MongoVault implements Vault, VaultFactory.Vault_uncommon {

	private static final String ASSET_COLLECTION = "assetCollection";
	private static final String VERSION_COLLECTION = "versionCollection";
	private static final String ASSET_ID = "asset_id";
	private static final String VERSION_ID = "version_id";

	/**
	 * Appended to an asset id to name its thumbnail file, e.g. asset "a1" has the thumbnail file
	 * "a1_thumbnail".
	 */
	private static final String ASSET_THUMBNAIL = "_thumbnail";


	private static final String PROP_FILENAME = "filename";
	/**
	 * Dotted path into a GridFS file's metadata document, where content and thumbnail files keep
	 * their version number.
	 */
	private static final String PROP_VERSION = "metadata." + VERSION_ID;

	private static final String DEFAULT_VAULT_NAME = "asset";

	private final String vaultName;
	private GridFS gridFs;
	private DBCollection assetCollection;
	private DBCollection versionCollection;

	public MongoVault(String vaultName) throws Exception {
		// A null name falls back to "asset", which PortfolioMongo.getDB turns into the database
		// "assetDb".
		this.vaultName = (vaultName == null) ? DEFAULT_VAULT_NAME : vaultName;
		initialize();
	}

	/**
	 * Both indexes are unique: the first makes a second insert of the same asset id fail, and the
	 * compound one is how getNewVersionId detects that another writer already took a number.
	 */
	private static void createIndexes(DBCollection assetCollection, DBCollection versionCollection) {
		assetCollection.createIndex(new BasicDBObject(ASSET_ID, 1),  new BasicDBObject("unique", true)	);
		versionCollection.createIndex(new BasicDBObject(ASSET_ID, 1).append(VERSION_ID, 1),  new BasicDBObject("unique", true)	);
	}

	private void initialize() throws Exception {
		DB db = PortfolioMongo.instance().getDB(vaultName);
		assetCollection = db.getCollection(ASSET_COLLECTION);
		
		versionCollection = db.getCollection(VERSION_COLLECTION);
		
		// The bucket name follows the vault, e.g. vault "asset" uses bucket "assetFs";
		// updateAssetId edits its ".files" collection directly.
		gridFs = new GridFS(db, vaultName + "Fs");
		
		createIndexes(assetCollection, versionCollection);
	}
	
    @Override
    public Set<String> getAllAssetIds() throws Exception {
        Set<String> result = new HashSet<String> ();
        DBCursor cursor = gridFs.getFileList ();
        while (cursor.hasNext ()) {
        	GridFSDBFile file = (GridFSDBFile) cursor.next (); 
        	// Every filename containing an underscore is skipped, which leaves out thumbnail
        	// files; the versions of one asset share a filename, and the Set keeps that name once.
        	if (file.getFilename ().contains ("_")) {
        		continue;
        	}
        	result.add (file.getFilename ());
        }
        return result;
    }


	/**
	 * Drops the whole database behind this vault, so the asset and version records and every
	 * GridFS file go at once.
	 */
	public void destroy() throws Exception {
		DB db = PortfolioMongo.instance().getDB(vaultName);
		db.dropDatabase();
	}

	/**
	 * Gives 0 when the asset has no version rows; numbers handed out by getNewVersionId start at
	 * 1, so 0 never names a real version.
	 */
	private int getLatestVersionId(final String assetId) throws Exception {
		final DBObject latestVersion = getLatestVersionDBObject(assetId);
		if (latestVersion != null){
			return Integer.valueOf(latestVersion.get(VERSION_ID).toString()).intValue();
		}
		return 0;
	}

	/**
	 * Projecting only version_id and sorting it descending makes findOne yield the highest row,
	 * e.g. rows 1, 2 and 5 give 5.
	 */
	private DBObject getLatestVersionDBObject(final String assetId) throws Exception {
		return versionCollection.findOne(
				new BasicDBObject(ASSET_ID, assetId),
				new BasicDBObject(VERSION_ID, 1),
				new BasicDBObject(VERSION_ID, -1)
				);
	}

	/**
	 * A concurrent writer may claim the same number first; the unique index then throws
	 * DuplicateKeyException and the loop rereads. Example: the latest is 2, another writer inserts
	 * 3 first, this insert of 3 fails, the reread gives 3 and 4 is claimed.
	 */
	private int getNewVersionId(final String assetId) throws Exception {
		while (true) {
			int result = getLatestVersionId(assetId) + 1;
			try {
				versionCollection.insert (new BasicDBObject(ASSET_ID, assetId).append(VERSION_ID, result));
				return result;
			} catch (DuplicateKeyException e) {
				/* intentionally empty */
			}
		}
	}

	@Override
	public String addAssetContent(InputStream in, String assetId, long size) throws Exception {
		BasicDBObject asset = new BasicDBObject(ASSET_ID, assetId);
		// Precondition: the asset id is new, because the unique asset index makes this insert fail
		// for an id added before, and no version is claimed.
		assetCollection.insert(asset);

		int versionId = getNewVersionId(assetId);

		GridFSInputFile gfsFile = gridFs.createFile(in, assetId, false);
		gfsFile.setMetaData(new BasicDBObject(VERSION_ID, versionId));
		gfsFile.save();
		return Integer.toString(versionId);
	}

	@Override
	public void addAssetThumbnail(byte[] data, String assetId, String version) throws Exception {
		// A thumbnail gets no version row of its own; it is tied to a content version only by the
		// number in its metadata.
		int iVersion = Integer.valueOf(version).intValue();
		GridFSInputFile gfsFile = gridFs.createFile(data);
		gfsFile.setFilename(assetId + ASSET_THUMBNAIL);
		gfsFile.setMetaData(new BasicDBObject(VERSION_ID, iVersion));
		gfsFile.save();
	}

	@Override
	public void removeAssetContent(String assetId, String versionId) throws Exception {
		int iVersion = Integer.valueOf(versionId).intValue();
		// The file for exactly this asset and version is removed first, then its version row; if
		// that was the highest number, the next claimed version reuses it.
		DBObject foundFileVersion = gridFs.findOne (new BasicDBObject(PROP_FILENAME, assetId).append(PROP_VERSION, iVersion));
		gridFs.remove(foundFileVersion);
		
		foundFileVersion =
				versionCollection.findOne
				(
						new BasicDBObject (ASSET_ID, assetId)    .append (VERSION_ID, Integer.valueOf (Integer.parseInt (versionId))  )
				)
			;
		versionCollection.remove (foundFileVersion);
	}
	
	@Override
	public void removeAssetThumbnail(String assetId, String version) {
		int iVersion = Integer.valueOf(version).intValue();
		DBObject foundFileVersion = gridFs.findOne (new BasicDBObject(PROP_FILENAME, assetId + ASSET_THUMBNAIL).append(PROP_VERSION, iVersion));
		gridFs.remove(foundFileVersion);
	}

	private int getVersionId(String assetId, String version) throws Exception {
		// A null version means the latest recorded one; an asset with no versions gives 0, which
		// matches no file.
		return (version == null) ? getLatestVersionId(assetId) : Integer.valueOf(version).intValue();
	}

	private GridFSDBFile getFSDBFileForReading(String assetId, int versionId) throws Exception {
		return gridFs.findOne(new BasicDBObject(PROP_FILENAME, assetId).append(PROP_VERSION, versionId));
	}

	@Override
	public long getAssetContentLength(String assetId, String version) throws Exception {
		int versionId = getVersionId(assetId, version);
		GridFSDBFile fsFile = getFSDBFileForReading(assetId, versionId);
		if (fsFile == null) {
			throw new Exception("MongoVault.getAssetContent: id " + assetId + " not found.");
		}
		return fsFile.getLength();
	}

	@Override
	public void getAssetContent(String assetId, String version, OutputStream out) throws Exception {
		int versionId = getVersionId(assetId, version);
		GridFSDBFile fsFile = getFSDBFileForReading(assetId, versionId);

		// A shared lock on "assetId,version" lets readers run together while an in-place update of
		// that version waits.
		readWriteMultiLock.acquireLock(makeAssetVersionLockKey (assetId, versionId), false);
		try {

			// The file is looked up again inside the lock, since an in-place update may have
			// replaced the one found before it.
			fsFile = gridFs.findOne(new BasicDBObject (PROP_FILENAME, assetId).append(PROP_VERSION, versionId));
			if (fsFile == null) {
				throw new Exception("MongoVault.getAssetContent: id " + assetId + " not found.");
			}
			fsFile.writeTo(out);
			out.flush();
			
		} finally {
			readWriteMultiLock.releaseLock (makeAssetVersionLockKey (assetId, versionId), false);
		}
		
	}

	@Override
	public void getAssetContent(String assetId, String version, long offset, long length, OutputStream out) throws Exception {
		int versionId = getVersionId(assetId, version);
		GridFSDBFile fsFile = getFSDBFileForReading(assetId, versionId);

		readWriteMultiLock.acquireLock(makeAssetVersionLockKey (assetId, versionId), false);
		try {
			
			fsFile = gridFs.findOne(new BasicDBObject(PROP_FILENAME, assetId).append(PROP_VERSION, versionId));
			if (fsFile == null) {
				throw new Exception("MongoVault.getAssetContent: id " + assetId + " not found.");
			}

			try (InputStream in = fsFile.getInputStream()) {
				if (offset > 0) {
					in.skip(offset);
				}

				final byte[] buffer = new byte [256 * 1024];

				// A negative length reads to the end: a 1000-byte file with offset 200 and length
				// -1 gives totalToRead 800.
				long totalToRead = (length < 0) ? (fsFile.getLength() - ( (offset > 0)?offset:0))         :length;
				long totalRead = 0;

				for (int n; totalRead < totalToRead; totalRead += n) {
					int toRead = (int)Math.min(buffer.length, totalToRead - totalRead);
					n = in.read(buffer, 0, toRead);
					// Stops when the stream ends, so a length past the end writes only the bytes
					// that exist.
					if (n <= 0) {
						break;
					} 
					out.write(buffer, 0, n);
				}
				out.flush();			
			}
			
		} finally {
			readWriteMultiLock.releaseLock (makeAssetVersionLockKey (assetId, versionId), false);
		}

	}

	@Override
	public byte[] getAssetThumbnail(String assetId, String version) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		getAssetContent(assetId + ASSET_THUMBNAIL, version, baos);
		return baos.toByteArray();
	}

	@Override
	public void updateAssetId(String previousId, String newId) throws Exception {
		// GridFS keeps file names in the bucket's ".files" collection, so a rename updates that
		// collection directly.
		DBCollection c = gridFs.getDB().getCollection(gridFs.getBucketName() + ".files");

		updateCollectionField(c, PROP_FILENAME, previousId, newId);
		updateCollectionField(c, PROP_FILENAME, previousId + ASSET_THUMBNAIL, newId + ASSET_THUMBNAIL);
		updateCollectionField(versionCollection, ASSET_ID, previousId, newId);
		updateCollectionField(assetCollection, ASSET_ID, previousId, newId);
	}

	/**
	 * Sets the field on every document holding the old value; upsert is false and multi is true,
	 * so nothing is created and all matches change, e.g. every version file of one asset.
	 */
	private void updateCollectionField(DBCollection c, String propName, String previousValue, String newValue) {
		BasicDBObject newDoc = new BasicDBObject();
		newDoc.append("$set", new BasicDBObject().append(propName, newValue));

		BasicDBObject queryDoc = new BasicDBObject().append(propName, previousValue);
		c.update(queryDoc, newDoc, false, true);
	}

    // each asset has one or more versions and each version has multiple streams
    // we want to guarantee that when we read a version's stream, we don't end up messing with reads and writes that happens on the
    // stream when it begins to update with a new revision

    private static ReadWriteMultiLock readWriteMultiLock = new ReadWriteMultiLock ();

    /**
     * Keys join id and version, e.g. "a1,3"; the lock is static and keys omit the vault name, so
     * the same id and version in two vaults share one lock.
     */
    private static String makeAssetVersionLockKey (String assetId, int version)  {
    	return assetId + "," + version;
    }

    private enum ContentType {original, thumbnail}
    
	@Override
	public String updateAssetContent(InputStream in, String assetId, boolean shouldCreateVersion) throws Exception {
		return updateAssetContent(in, assetId, shouldCreateVersion, ContentType.original);
	}

	private String updateAssetContent(InputStream in, String assetId, boolean shouldCreateVersion, ContentType contentType) throws Exception {
		DBObject assetObject = null;

		// Precondition: the asset has a content file at its latest version; otherwise this throws
		// before anything is written.
		int iVersionId = getLatestVersionId(assetId);
		if (iVersionId != 0) {
			assetObject = gridFs.findOne(new BasicDBObject(PROP_FILENAME, assetId).append(PROP_VERSION, iVersionId));
		}

		if (assetObject == null) {
			throw new Exception("MongoVault.updateAssetContent: no existing content for assetId " + assetId);
		}

		String contentFilename = assetId;
		DBObject originalFileObject = null;
		if (contentType == ContentType.original) {
			originalFileObject = assetObject;
		} else if (contentType == ContentType.thumbnail) {
			// for thumbnails, the passed in assetId is not the thumbnail's id - file name is always full filename+_thumbnail
			contentFilename = assetId + ASSET_THUMBNAIL;
			// The thumbnail at the same latest version is the one an in-place update removes; it
			// is null when none exists.
			originalFileObject = gridFs.findOne (new BasicDBObject(PROP_FILENAME, contentFilename).append(PROP_VERSION, iVersionId));
		}

		GridFSInputFile inputFile = gridFs.createFile (in, contentFilename, false);

		// With a new version the old files stay and the number grows, e.g. latest 3 returns 4;
		// without one, the new file takes version 3.
		if (shouldCreateVersion) {
			iVersionId = getNewVersionId(assetId);
		}

		inputFile.setMetaData(new BasicDBObject(VERSION_ID, iVersionId));

		// Only in-place updates lock, since they briefly leave two files with one name and
		// version; a new version leaves readers of older ones untouched.
		if(!shouldCreateVersion) {
            readWriteMultiLock.acquireLock (makeAssetVersionLockKey (assetId, iVersionId), true);
		}

		try {
			inputFile.save();
			// Saving before removing means the version always keeps a file; readers wait on the
			// exclusive lock until the old one is gone.
			if(!shouldCreateVersion && originalFileObject != null) {
				gridFs.remove(originalFileObject);
			}
		} finally {
			if(!shouldCreateVersion) {
                readWriteMultiLock.releaseLock (makeAssetVersionLockKey (assetId, iVersionId), true);
			}
		}

		return String.valueOf(iVersionId);
	}

	@Override
	public void updateAssetThumbnailContent(byte[] data, String assetId) throws Exception {
		// Thumbnail updates never create a version; the bytes replace the thumbnail at the latest
		// version.
		try (InputStream inStream = new ByteArrayInputStream(data)){
			updateAssetContent(inStream, assetId, false, ContentType.thumbnail);
		}

	}

	@Override
	public VaultFactory.ContentVersion [] getContentVersions (String assetId) throws Exception {
		final List<GridFSDBFile> files = getSortedFilesForAsset (assetId);

		VaultFactory.ContentVersion [] result = new VaultFactory.ContentVersion [files.size ()];

		int i = 0;
		for (GridFSDBFile file : files) {
			// Each entry pairs a version number with that file's upload time in epoch
			// milliseconds.
			final VaultFactory.ContentVersion pv = new VaultFactory.ContentVersion (file.getMetaData ().get (VERSION_ID).toString (),file.getUploadDate ().getTime ()); 
			result[i] = pv;
			i++;
		}
		return result;
	}

	private List<GridFSDBFile> getSortedFilesForAsset(String assetId) throws Exception {
		// Matches only files named exactly by the asset id, so thumbnails are excluded, and sorts
		// them by version ascending; no files means an exception rather than an empty list.
		List<GridFSDBFile> files = gridFs.find(assetId, new BasicDBObject(PROP_VERSION, 1));

		if (files == null || files.isEmpty ()) {
			throw new Exception ("MongoVault.getAssetVersions: assetId " + assetId + " not found");
		}
		return files;
	}

	
	@Override
	public String[] getAssetVersions(String assetId) throws Exception {
		final List<GridFSDBFile> files = getSortedFilesForAsset (assetId);
		String [] result = new String [files.size ()];

		int i = 0;
		for (GridFSDBFile file : files) {
			result[i] = file.getMetaData ().get (VERSION_ID).toString ();
			i++;
		}
		return result;
	}

	@Override
	public void flattenAssetVersions(String assetId) throws Exception {
		String [] versions = getAssetVersions (assetId);

		// Since the versions are ascending, versions 1, 2 and 5 remove 1 and 2 together with their
		// thumbnails.
		for (int i = 0; i < versions.length - 1; ++i) { // leave the latest version
			removeAssetContent(assetId, versions [i].toString ());
			removeAssetThumbnail(assetId, versions [i].toString ());
		}
	}

	@Override
	public String getLatestAssetVersion(String assetId) throws Exception {
		// Takes the last of the ascending GridFS file list, whereas getLatestVersionId reads the
		// version collection.
		String [] versions = getAssetVersions (assetId);
		//getlast version
		String version = versions [versions.length - 1].toString ();
		return version;
	}

	@Override
	public void eradicateAssetById(String assetId) throws Exception {
		final DBObject assetIdDBO = new BasicDBObject(ASSET_ID, assetId);
		
		// Removing by filename deletes every matching file, so all content versions and all
		// thumbnails go before the records.
		gridFs.remove(new BasicDBObject(PROP_FILENAME, assetId));
		gridFs.remove(new BasicDBObject(PROP_FILENAME, assetId + ASSET_THUMBNAIL));

		assetCollection.remove(assetIdDBO);
		versionCollection.remove(assetIdDBO); 
	}
}
