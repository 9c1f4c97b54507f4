/*
 * Keeps a snapshot of server health problems as localizable messages, rebuilt by a background
 * thread every 15 seconds once initialize has started it. Each pass of updateHealthProblems checks
 * free space on the server home, the work folder, and the shard health of each ElasticSearch
 * index. When the server state is Started, it also checks the error list reported by the main
 * server's status endpoint. Results go into a local list, and the list replaces the healthProblems
 * array only at the end of the pass. So getHealthProblems returns either the empty initial array
 * or the last completed snapshot.
 */
package dalveza.portfolio.admin.server;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.dto.Attribute;
import dalveza.esp.dto.LocalizableMessage;
import dalveza.esp.state.State;
import dalveza.esp.state.StateManager;
import dalveza.portfolio.admin.server.util.MainServerUtils;
import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.util.ElasticSearch;
import dalveza.portfolio.util.FolderUtils;
import dalveza.portfolio.util.LocalizableMessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHealthManager {

	private final static Logger log = LoggerFactory.getLogger(ServerHealthManager.class);

	/**
	 * Single updater shared by the class; Thread.start throws IllegalThreadStateException if
	 * initialize is called a second time.
	 */
	private final static HealthUpdaterThread healthUpdater = new HealthUpdaterThread();

	/**
	 * Until the first pass finishes, about 15 seconds after this call, getHealthProblems returns
	 * an empty array.
	 */
	public static void initialize() {
		healthUpdater.start();
	}

	/**
	 * this thread periodically updates the list of health problems
	 *
	 */
	private static class HealthUpdaterThread extends Thread {

		/**
		 * wait this many seconds in between health checks
		 */
		private static final int UPDATE_INTERVAL = 15;

		public HealthUpdaterThread() {
		}

		@Override
		public void run() {
			// The sleep comes before the check, so the first pass runs one full interval after
			// start; an interrupt during the sleep ends the loop and the thread.
			while (true) {
				try {
					Thread.sleep(UPDATE_INTERVAL * 1000);
				} catch (InterruptedException e) {
					log.info("Interrupted, exiting");
					break;
				}

				updateHealthProblems();
			}
		}
	}

	/**
	 * Set before ElasticSearch.initialize is called, so a failed initialize is logged once and not
	 * retried; only the updater thread reads or writes it.
	 */
	private static boolean wasElasticSearchInitialized = false;

	private static void updateHealthProblems() {
		// ElasticSearch is initialized once, on the first update
		if (!wasElasticSearchInitialized) {
			wasElasticSearchInitialized = true;
			try {
				ElasticSearch.initialize();
			} catch (Exception e) {
				log.error("exception in ElasticSearch.initialize", e);
			}
		}

		List<LocalizableMessage> problems = new ArrayList<LocalizableMessage>();
		
		// minimum free space is 5 GB
		if (Manifest.getServerHome().getUsableSpace() < 5368709120L) {
			problems.add(new LocalizableMessage("STATUS_MSG_STARTUP_DRIVE_SPACE_UNDER_MINIMUM",
					new Attribute("minGB", String.valueOf(5L))));
		}

		try {
			File workFolder = new File(GlobalSettingsManager.getWorkFolder(false));
			// The same byte threshold as the drive check is passed here, and 5L is the figure in
			// GB the messages show; any exception while reading or checking the folder becomes one
			// generic message instead.
			List<FolderUtils.WorkFolderError> errors = FolderUtils.checkWorkFolder(workFolder, 5368709120L);
			problems.addAll(LocalizableMessageUtils.workFolderErrorsToLocalizedMessages(errors, 5L));
		} catch (Exception e) {
			problems.add(new LocalizableMessage("STATUS_MSG_WORK_FOLDER_CANT_GET_STATUS"));
		}

		try {
			// A red index yields only the red message; other indices can add both the
			// initializing-shards message and the fewer-than-5-active-shards message. Any parse or
			// lookup failure stops the loop and adds one can't-get-status message, keeping
			// messages already added for earlier indices.
			JSONObject clusterHealth = new JSONObject(ElasticSearch.getShardHealth());
			JSONObject indices = clusterHealth.getJSONObject("indices");
			Iterator<String> iter = indices.keys();
			while (iter.hasNext()) {
				String indexName = iter.next();
				if (".kibana".equals(indexName)) {
					continue;
				}
				JSONObject index = indices.getJSONObject(indexName);
				String status = index.getString("status");

				if ("red".equals(status)) {
					problems.add(new LocalizableMessage("STATUS_MSG_ELASTICSEARCH_INDEX_STATUS_RED",
							new Attribute("indexName", indexName)));
				} else {
					int initializingShards = index.getInt("initializing_shards");
					if (initializingShards > 0) {
						problems.add(new LocalizableMessage("STATUS_MSG_ELASTICSEARCH_INDEX_UNINITIALIZED_SHARDS",
								new Attribute("indexName", indexName)));
					}
					int activeShards = index.getInt("active_shards");
					if (activeShards < 5) {
						problems.add(new LocalizableMessage("STATUS_MSG_ELASTICSEARCH_INDEX_NOT_ALL_SHARDS_ACTIVE",
								new Attribute("indexName", indexName)));
					}
				}
			}
		} catch (Exception e) {
			problems.add(new LocalizableMessage("STATUS_MSG_ELASTICSEARCH_CANT_GET_STATUS"));
		}

		// Errors from the main server are merged by id, so a token already in the list, from the
		// checks above or earlier in the same response, is not added twice; parameters come from
		// the optional name/value array.
		if (State.Started.toString().equals(StateManager.getInstance().getServerState())) {

			String url = MainServerUtils.getServerBaseUri() + "server/status";
			HttpGet request = new HttpGet(url);

			MainServerUtils.ResponseHandler handler = new MainServerUtils.ResponseHandler() {
				@Override
				public void handleResponse(HttpResponse response) throws Exception {
					// Stores the UTF-8 body in the handler's textResponse field, which is parsed
					// after executeRequest returns.
					textResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			};
			try {
				MainServerUtils.executeRequest(request, handler);
				JSONObject  status = new JSONObject(handler.textResponse);

				JSONArray errors = status.getJSONArray("errors");
				for (int i = 0; i < errors.length(); i++) {
					JSONObject message = errors.getJSONObject(i);
					String messageToken = message.getString("id");

					if (!containsMessageToken(problems, messageToken)) {
						LocalizableMessage iMessage = new LocalizableMessage(messageToken);
						problems.add(iMessage);

						JSONArray params = message.optJSONArray("parameters");
						if (params != null) {
							for (int j = 0; j < params.length(); j++) {
								JSONObject o = params.getJSONObject(j);
								iMessage.addParameter(new Attribute(o.getString("name"), o.getString("value")));
							}
						}
					}
				}

			} catch (Exception e) {
				problems.add(new LocalizableMessage("STATUS_MSG_CANT_GET_ERRORS_FROM_SERVER"));
			}
		}

		// One assignment swaps in the new snapshot, so readers never see a partly built list.
		healthProblems = problems.toArray(new LocalizableMessage[problems.size()]);
	}

	private static boolean containsMessageToken(List<LocalizableMessage> messages, String token) {
		for (LocalizableMessage msg : messages) {
			// Linear scan comparing ids with equals; a message whose id is null never matches.
			if (token.equals(msg.getMessageId())) {
				return true;
			}
		}
		return false;
	}

	private static LocalizableMessage[] healthProblems = new LocalizableMessage[0];
	public static LocalizableMessage[] getHealthProblems() {
		// Returns the shared array itself rather than a copy; each pass assigns a new array
		// instead of changing this one.
		return healthProblems;
	}
}
