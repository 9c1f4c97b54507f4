package dalveza.portfolio.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the native agent (see NativeAgentManager) and the file-system questions the server
 * asks about native paths. A request to the agent is a JSON object {"command": ..., "parameters":
 * {...}} posted to http://localhost:&lt;port&gt;/; the reply is JSON.
 * <p>
 * Paths the file system takes as they are (Unix, Windows and UNC paths) need no agent; only
 * internal network paths ({@code ::host:volume:...}) are resolved by it. Where no agent runs
 * (always on Linux) a path is left as it is.
 */
public class NativeAgent {

	private static final Logger log = LoggerFactory.getLogger(NativeAgent.class);

	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * How the agent watches a folder.
	 */
	public static class FolderOptions {
		/** names a one-off scan, so that its results are not mixed with those of another */
		public String identifier;
		/** scan the folder once instead of watching it for changes */
		public boolean scanOnlyOnce;
	}

	private NativeAgent() {
	}

	/**
	 * @return a request for the command with an empty "parameters" object to fill in
	 */
	public static JSONObject makeJsonRequestForNativeAgent(String command) {
		JSONObject request = new JSONObject();
		request.put("command", command);
		request.put("parameters", new JSONObject());
		return request;
	}

	public static void addFolderOptionsToParams(FolderOptions options, JSONObject params) {
		if (options == null) {
			return;
		}
		if (options.identifier != null) {
			params.put("identifier", options.identifier);
		}
		params.put("scanOnlyOnce", options.scanOnlyOnce);
	}

	/**
	 * Sends a request to the native agent.
	 *
	 * @return the reply
	 * @throws IOException if the agent does not run or the request fails
	 */
	public static String sendNativeAgentRequest(String jsonRequest) throws IOException {
		int port = NativeAgentManager.getInstance().getPort();
		if (port < 0) {
			throw new IOException("The native agent is not running");
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(jsonRequest.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("The native agent answered " + status + " " + conn.getResponseMessage());
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					reply.write(buffer, 0, n);
				}
				return new String(reply.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Has the agent watch a folder for changes (or scan it once).
	 *
	 * @return the id of this watch, for the folder tree and change requests and for stopping it
	 */
	public static String startWatchingFolder(String nativePath, FolderOptions options) throws IOException {
		JSONObject request = makeJsonRequestForNativeAgent("start watching folder");
		JSONObject params = request.getJSONObject("parameters");
		params.put("path", nativePath);
		addFolderOptionsToParams(options, params);
		return new JSONObject(sendNativeAgentRequest(request.toString())).getString("clientId");
	}

	public static void stopWatchingFolder(String nativePath, FolderOptions options, String clientId) throws IOException {
		JSONObject request = makeJsonRequestForNativeAgent("stop watching folder");
		JSONObject params = request.getJSONObject("parameters");
		params.put("path", nativePath);
		params.put("clientId", clientId);
		addFolderOptionsToParams(options, params);
		sendNativeAgentRequest(request.toString());
	}

	/**
	 * @return the file-system path of a path as the server stores it: Unix, Windows and UNC paths
	 *         as they are, others as the native agent resolves them; a path the agent cannot resolve
	 *         (or any, where no agent runs) is returned as it is
	 */
	public static String resolvePath(String path) {
		if (path == null || isFileSystemPath(path) || NativeAgentManager.getInstance().getPort() < 0) {
			return path;
		}
		try {
			return askForPath("resolve path", path);
		} catch (IOException | RuntimeException e) {
			log.warn("The native agent could not resolve " + path + ": " + e.getMessage());
			return path;
		}
	}

	/**
	 * @return the path to store for a file-system path: the network path the native agent finds
	 *         for it (e.g. of a mounted server volume), or the path itself where no agent runs
	 * @throws IOException if the agent fails
	 */
	public static String getBestInternalPath(String path) throws IOException {
		if (NativeAgentManager.getInstance().getPort() < 0) {
			return path;
		}
		return askForPath("get best internal path", path);
	}

	/**
	 * @return the bytes free for this program on the volume holding the path (or, if the path
	 *         does not exist yet, its nearest existing parent); 0 if there is none
	 */
	public static long getVolumeDiskspace(String path) {
		File file = new File(path).getAbsoluteFile();
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		return (file == null) ? 0 : file.getUsableSpace();
	}

	/**
	 * @return the creation time of the file, in seconds since 1970
	 */
	public static long getFileCreationDate(String path) throws IOException {
		BasicFileAttributes attrs = Files.readAttributes(Paths.get(path), BasicFileAttributes.class);
		return attrs.creationTime().to(TimeUnit.SECONDS);
	}

	private static String askForPath(String command, String path) throws IOException {
		JSONObject request = makeJsonRequestForNativeAgent(command);
		request.getJSONObject("parameters").put("path", path);
		return new JSONObject(sendNativeAgentRequest(request.toString())).getString("path");
	}

	private static boolean isFileSystemPath(String path) {
		switch (new PortfolioPath(path).getType()) {
		case Unix:
		case Windows:
		case UNC:
			return true;
		default:
			return false;
		}
	}
}
