/*
 * Manages a folder watch held by a native agent for one path, then queries that agent for the
 * folder's tree and its changes. activate stores the client id the agent returns and deactivate
 * clears it, and that id is what isActivated reports. The query methods send JSON requests holding
 * the native path, client id and folder options. They stream-parse each reply through a
 * ContentHandler into a ServerFolderTree.Root or a list of FileSystemChange records. When a query
 * throws, the monitor deactivates itself and logs the error, unless the server state could not be
 * read or was Stopping.
 */
package dalveza.portfolio.server.autosync;

import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.portfolio.server.dto.Folder;
import dalveza.portfolio.util.NativeAgent;
import dalveza.portfolio.util.PortfolioPath;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.json.simple.parser.ContentHandler;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemMonitor {
	private static final Logger log = LoggerFactory.getLogger(FileSystemMonitor.class);

	/**
	 * A mutable record of one change, whose public fields the changes handler fills key by key.
	 * statusFlags and timeOfChange stay zero unless the reply carries f or r.
	 */
	public static class FileSystemChange {
		public enum ChangeType {
			addFile,
			addFolder,
			deleteFile,
			deleteFolder,
			modifyFile,
			moveFile,
			moveFolder,
			folderStatus
		}
		public ChangeType changeType;
		public String path1;
		public String path2;
		public ServerFolderTree.FileInfo info;
		public long statusFlags = 0;
		public long timeOfChange = 0;

		public FileSystemChange() {
		}
		public FileSystemChange(ChangeType changeType_, String path1_, String path2_, ServerFolderTree.FileInfo info_) {
			this.changeType = changeType_;
			this.path1 = path1_;
			this.path2 = path2_;
			this.info = info_;
			this.timeOfChange = 0;
		}
		public FileSystemChange(ChangeType changeType_, String path1_, String path2_, ServerFolderTree.FileInfo info_, long changeTime_) {
			this.changeType = changeType_;
			this.path1 = path1_;
			this.path2 = path2_;
			this.info = info_;
			this.timeOfChange = changeTime_;
		}
	}

	protected PortfolioPath internalPath;
	protected String nativePath;
	protected String clientId;
	protected final AutoSyncLogger logger;
	private NativeAgent.FolderOptions folderOptions;

	public FileSystemMonitor(String path, String nativePath, AutoSyncLogger logger) {
		super();
		this.setPath(path, nativePath);
		this.logger = logger;		
	}

	/**
	 * Deactivation must happen before the field is overwritten, because stopWatchingFolder is
	 * called with this.nativePath. The first assignment, or setting the same path again, keeps the
	 * watch. Nothing here starts a new watch.
	 */
	public void setNativePath(String nativePath) {
		if (this.nativePath != null && !this.nativePath.equals(nativePath)) {
			deactivate();
		}
		this.nativePath = nativePath;
	}
	
	private void setPath(String path, String nativePath) {
		this.internalPath = new PortfolioPath(path);
		this.nativePath = nativePath;
	}

	/**
	 * Does nothing when a client id is already held or no native path is known. The options are
	 * stored so that later requests and stopWatchingFolder reuse the same ones.
	 */
	public void activate(NativeAgent.FolderOptions options) {
		if (options == null) {
			options = new NativeAgent.FolderOptions();
		}
		String serverState = null;
		if (this.clientId == null && this.nativePath != null) {
			try {
				logger.log(AutoSyncLogger.kLog_basic, "activating monitor");
				serverState = StateManager.getInstance().getStateLocal();
				this.folderOptions = options;
				this.clientId = NativeAgent.startWatchingFolder(this.nativePath, this.folderOptions); 
			} catch (Exception e) {
				// serverState is still null if getStateLocal itself threw, and then nothing is
				// logged. clientId stays null, so activate can be tried again.
				if (serverState != null && !State.Stopping.equals(serverState))
					log.error("unable to start watching folder ["+this.nativePath+"]", e);
			}
		}
	}

	public void deactivate() {
		String serverState = null;
		if (this.clientId != null && this.nativePath != null) {
			try {
				logger.log(AutoSyncLogger.kLog_basic, "deactivating monitor");
				serverState = StateManager.getInstance().getStateLocal();
				NativeAgent.stopWatchingFolder(this.nativePath, this.folderOptions, this.clientId);
			} catch (Exception e) {
				if (serverState != null && !State.Stopping.equals(serverState))
					log.error("exception trying to stop watching folder ["+this.nativePath+"]", e);
			}
			// Cleared even when stopping failed, so isActivated becomes false and a later activate
			// starts a new watch.
			this.clientId = null;
		}
	}

	public boolean isActivated() {
		return this.clientId != null;
	}

	/**
	 * Rebuilds the folder tree from nested JSON objects in which fi and fo are arrays of file and
	 * folder objects. folderStack holds the folders under construction, with the root at the
	 * bottom. Each open object gets one slot in fileOrFolderNameStack, so its name n can arrive
	 * before the object closes. arrayKeyStack records which array each open object sits in.
	 */
	static class FolderTreeContentHandler implements ContentHandler {
		List<ServerFolderTree> folderStack = new java.util.ArrayList<ServerFolderTree>();
		ServerFolderTree.Root root = null;
		String key = null;
		List<String> arrayKeyStack = new java.util.ArrayList<String>();
		List<String> fileOrFolderNameStack = new java.util.ArrayList<String>();
		ServerFolderTree.FileInfo fileInfo = null;
		
		private int lastIndex(List<?> l) {
			return l.size()-1;
		}
		
		private <T> T removeLast(List<T> l) {
			return l.remove(lastIndex(l));
		}
		
		/**
		 * Returns null on an empty list, whereas removeLast throws on one.
		 */
		private <T> T last(List<T> l) {
			T r = null;
			int size = l.size();
			if (size > 0) {
				r = l.get(size-1);
			}
			return r;
		}
		
		@Override
		public void startJSON() throws ParseException, IOException {
		}

		@Override
		public void endJSON() throws ParseException, IOException {
		}

		@Override
		public boolean primitive(Object value) throws ParseException, IOException {
			// n overwrites the top name slot, so the name belongs to the innermost open object.
			// These casts throw ClassCastException if the agent sends another type.
			if ("n".equals(key)) {
				fileOrFolderNameStack.set(lastIndex(fileOrFolderNameStack), (String)value);
			} else if ("versionGuid".equals(key)) {
				root.setVersionGuid((String)value);
			} else if ("changeNumber".equals(key)) {
				root.setChangeNumber(((Number)value).intValue());
			} else if ("f".equals(key)) {
				// f sets flags on the folder at the top of the stack, which is the root for
				// top-level entries.
				last(folderStack).setFlags(((Number)value).intValue());
			} else if ("m".equals(key)) {
				fileInfo.modified = ((Number)value).longValue();
			}
			return true;
		}

		@Override
		public boolean startArray() throws ParseException, IOException {
			arrayKeyStack.add(key);
			return true;
		}

		@Override
		public boolean startObject() throws ParseException, IOException {
			// Every object pushes a name slot, and endObject pops it, so the stacks stay aligned
			// even for objects that are neither files nor folders.
			fileOrFolderNameStack.add("");
			// key is never reset, so it is null only for the outermost object, which is mapped
			// onto the preset root.
			if (key == null) {
				folderStack.add(root);
			} else if ("fi".equals(last(arrayKeyStack))) {
				fileInfo = new ServerFolderTree.FileInfo();
			} else if ("fo".equals(last(arrayKeyStack))) {
				folderStack.add(new ServerFolderTree(root));
			}
			return true;
		}

		@Override
		public boolean startObjectEntry(String key) throws ParseException, IOException {
			this.key = key;
			// Returning false stops the parser. getFolderTree then still returns the partial root,
			// now flagged unavailable and in error.
			if ("error".equals(key)) {
				if (root != null) {
					root.setFlags(root.getFlags() | Folder.kFlag_Unavailable | Folder.kFlag_Error);
				}
				return false;
			}
			return true;
		}

		@Override
		public boolean endArray() throws ParseException, IOException {
			arrayKeyStack.remove(lastIndex(arrayKeyStack));
			return true;
		}

		@Override
		public boolean endObject() throws ParseException, IOException {
			// When a file object closes, the file is added by name to the innermost folder. When a
			// folder object closes, it is popped and attached by name to its parent. The size
			// check makes sure a parent remains below it.
			if ("fi".equals(last(arrayKeyStack))) {
				last(folderStack).addFile(last(fileOrFolderNameStack), fileInfo);
			} else if ("fo".equals(last(arrayKeyStack))) {
				if (folderStack.size() >= 2) {
					ServerFolderTree newTree = removeLast(folderStack);
					ServerFolderTree parent = last(folderStack);
					parent.addSubtree(last(fileOrFolderNameStack), newTree);
				}
			}
			removeLast(fileOrFolderNameStack);
			return true;
		}

		@Override
		public boolean endObjectEntry() throws ParseException, IOException {
			return true;
		}
	}

	/**
	 * Returns the parsed root, or null after deactivating if anything threw. The agent round trip
	 * and the parse are timed separately, and the raw JSON is logged only when data logging is
	 * enabled.
	 */
	public ServerFolderTree.Root getFolderTree() {
		logger.log(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data, "retrieving folder tree from native agent");
		ServerFolderTree.Root result = null;
		String serverState = null;
		try {
			serverState = StateManager.getInstance().getStateLocal();
			JSONObject jsonRequest = NativeAgent.makeJsonRequestForNativeAgent("get folder tree");
			JSONObject params = (JSONObject)jsonRequest.get("parameters");
			params.put("path", this.nativePath);
			params.put("clientId", this.clientId);
			NativeAgent.addFolderOptionsToParams(this.folderOptions, params);
			FolderTreeContentHandler contentHandler = new FolderTreeContentHandler();
			JSONParser parser = new JSONParser();
			// The root must exist before parsing, so that startObject can push it and primitive
			// can set versionGuid and changeNumber on it.
			contentHandler.root = new ServerFolderTree.Root(0);
			long t1 = new java.util.Date().getTime();
			String jsonRequestStr = jsonRequest.toString();
			String json = NativeAgent.sendNativeAgentRequest(jsonRequestStr);
			logger.log(AutoSyncLogger.kLog_basic, "retrieving folder tree elapsed time: "+(new java.util.Date().getTime()-t1));
			logger.log(AutoSyncLogger.kLog_data, json);
			t1 = new java.util.Date().getTime();
			parser.parse(json, contentHandler);
			logger.log(AutoSyncLogger.kLog_basic, "parsing folder tree elapsed time: "+(new java.util.Date().getTime()-t1));
			result = contentHandler.root;
			if (result != null) {
				result.setLogger(logger);
			}
		}
		catch (Exception e) {
			deactivate();
			if (serverState != null && !State.Stopping.equals(serverState))
				log.error("error retrieving folder tree ["+this.nativePath+"]", e);
		}
		return result;
	}

	/**
	 * Only objects inside the changes array become FileSystemChange records. t gives the type
	 * code, p and p2 the paths, m the modified time, f the status flags and r the change time.
	 * found records whether the agent knew the path. Only the latest array key is kept, and
	 * endArray resets it to null.
	 */
	static class FileSystemChangesContentHandler implements ContentHandler {
		String key = null;
		@SuppressWarnings("unused")
		String arrayKey = null;
		boolean found = false;
		List<FileSystemChange> changes = new java.util.ArrayList<FileSystemChange>();
		FileSystemChange change = null;
		@SuppressWarnings("unused")
		int changeNumber = -1;

		public void startJSON() throws ParseException, IOException {
		}

		public void endJSON() throws ParseException, IOException {
		}

		/**
		 * Codes 1 to 8 map onto ChangeType in declaration order, so 4 gives deleteFolder. Any
		 * other code yields null.
		 */
		FileSystemChange.ChangeType numberToChangeType(int n) {
			switch(n) {
			case 1: return FileSystemChange.ChangeType.addFile;
			case 2: return FileSystemChange.ChangeType.addFolder;
			case 3: return FileSystemChange.ChangeType.deleteFile;
			case 4: return FileSystemChange.ChangeType.deleteFolder;
			case 5: return FileSystemChange.ChangeType.modifyFile;
			case 6: return FileSystemChange.ChangeType.moveFile;
			case 7: return FileSystemChange.ChangeType.moveFolder;
			case 8: return FileSystemChange.ChangeType.folderStatus;
			}
			return null;
		}
		
		/**
		 * info is created only when m appears, so changes without m keep info null.
		 */
		private void ensureFileInfo() {
			if (this.change != null && this.change.info == null) {
				this.change.info = new ServerFolderTree.FileInfo();
			}
		}

		public boolean primitive(Object value) throws ParseException, IOException {
			if ("found".equals(key)) {
				found = (Boolean)value;
			} else if ("changeNumber".equals(key)) {
				changeNumber = ((Number)value).intValue();
			} else if ("t".equals(key)) {
				change.changeType = numberToChangeType(((Number)value).intValue());
			} else if ("p".equals(key)) {
				change.path1 = value.toString();
			} else if ("p2".equals(key)) {
				change.path2 = value.toString();
			} else if ("m".equals(key)) {
				ensureFileInfo();
				change.info.modified = ((Number)value).longValue();
			} else if ("f".equals(key)) {
				change.statusFlags = ((Number)value).longValue();
			} else if ("r".equals(key)) {
				change.timeOfChange = ((Number)value).longValue();
			}
			return true;
		}

		public boolean startArray() throws ParseException, IOException {
			arrayKey = key;
			return true;
		}

		public boolean startObject() throws ParseException, IOException {
			// The outer reply object starts before any array, while arrayKey is still null, so it
			// never becomes a change.
			if ("changes".equals(arrayKey)) {
				change = new FileSystemChange();
			}
			return true;
		}

		public boolean startObjectEntry(String key) throws ParseException, IOException {
			this.key = key;
			return true;
		}

		public boolean endArray() throws ParseException, IOException {
			arrayKey = null;
			return true;
		}

		public boolean endObject() throws ParseException, IOException {
			// The outer object closes after endArray has reset arrayKey, so it is not appended.
			if ("changes".equals(arrayKey)) {
				changes.add(change);
				change = null;
			}
			return true;
		}

		public boolean endObjectEntry() throws ParseException, IOException {
			return true;
		}
	}

	/**
	 * Returns null when the agent does not report found:true or a request throws (the monitor is
	 * then deactivated). Otherwise it returns the list, which may be empty. With block set, it
	 * polls once a second until a non-empty list arrives.
	 */
	public List<FileSystemChange> getChanges(String versionGuid, int changeNumber, boolean block, boolean waitForInactivity) {
		List<FileSystemChange> changes = null;
		String serverState = null;
		try {
			serverState = StateManager.getInstance().getStateLocal();
			String json;
			long t1;
			long t2;
			do {
				JSONObject jsonRequest = NativeAgent.makeJsonRequestForNativeAgent("get changes for folder");
				JSONObject params = (JSONObject)jsonRequest.get("parameters");
				params.put("path", this.nativePath);
				params.put("versionGuid", versionGuid);
				params.put("changeNumber", Integer.valueOf(changeNumber));
				params.put("clientId", this.clientId);
				NativeAgent.addFolderOptionsToParams(this.folderOptions, params);
				json = NativeAgent.sendNativeAgentRequest(jsonRequest.toString());
				FileSystemChangesContentHandler contentHandler = new FileSystemChangesContentHandler();
				JSONParser parser = new JSONParser();

				t1 = new java.util.Date().getTime();
				parser.parse(json, contentHandler);
				t2 = new java.util.Date().getTime();

				// On the first pass changes stays null here, so the loop breaks and null is
				// returned.
				if (contentHandler.found) {
					changes = contentHandler.changes;
				} else {
					logger.log(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data, "native agent didn't recognize the path: "+this.nativePath);
				}

				// poll again after a second while nothing has changed and blocking was requested
				if (changes != null && changes.isEmpty() && block) {
					try {
						// An interrupt during the sleep is swallowed and polling continues.
						Thread.sleep(1000);
					} catch (Exception ee) { }
				} else {
					break;
				}
			} while (true);

			// Logging happens only when changes exist, so empty polls stay quiet.
			if (changes != null && !changes.isEmpty()) {
				logger.log(AutoSyncLogger.kLog_basic | AutoSyncLogger.kLog_data, "change number sent: "+changeNumber+", time to parse: "+(t2-t1));
				logger.log(AutoSyncLogger.kLog_data, json);
			}
		}
		catch (Exception e) {
			deactivate();
			if (serverState != null && !State.Stopping.equals(serverState))
				log.error("error retrieving changes for folder ["+this.nativePath+"]", e);
		}
		return changes;
	}

	/**
	 * Returns true as soon as any change adds, deletes or moves a folder. Lists holding only file
	 * or status changes give false.
	 */
	private static boolean hasStructureChanges(List<FileSystemChange> changes) {
		for (FileSystemChange c : changes) {
			switch (c.changeType) {
			case addFolder:
			case deleteFolder:
			case moveFolder:
				return true;
			default:
				continue;
			}
		}
		return false;
	}

	String folderClientId = null;

	/**
	 * Parses a fixed reply holding two changes with codes 2 and 4, which are addFolder and
	 * deleteFolder for /abc. It prints the count, which is 2.
	 */
	public static void main(String[] args) throws Exception {
		FileSystemChangesContentHandler ch = new FileSystemChangesContentHandler();
		String s = "{\"found\":true,\"changes\":[{"+
		        "\"t\":2,"+
		        "\"p\":\"/abc\","+
		        "\"m\":0,"+
		        "\"p2\":\"\""+
		    "},{"+
		        "\"t\":4,"+
		        "\"p\":\"/abc\","+
		        "\"m\":0,"+
		        "\"p2\":\"\""+
		    "}]}";
		JSONParser p = new JSONParser();
		p.parse(s, ch);
		System.out.println("found "+ch.changes.size()+" changes");
	}

}
