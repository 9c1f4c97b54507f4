package dalveza.portfolio.server.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A selection of server-wide properties fetched together; only the requested properties are
 * set, the others stay null.
 */
public class ServerProperties {

	/**
	 * The properties that can be requested; the names are the request tokens and JSON keys.
	 */
	public enum PropertyType {
		serverFeatures,
		systemInformation,
		reachoutMessages,
		audioExtensions,
		videoExtensions
	}

	/**
	 * A message the server passes on to the client applications it is meant for.
	 */
	public static class ReachoutMessage {

		private String id;
		private String title;
		private String message;
		private String url;
		private List<String> targetApps = new ArrayList<String>();

		public ReachoutMessage() {
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		/**
		 * A link that goes with the message, or null.
		 */
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		/**
		 * The applications the message is meant for (such as "portfolio-client").
		 */
		public List<String> getTargetApps() {
			return targetApps;
		}

		public void setTargetApps(List<String> targetApps) {
			this.targetApps = (null == targetApps) ? new ArrayList<String>() : targetApps;
		}
	}

	private Set<String> serverFeatures;
	private Attribute[] systemInformation;
	private List<ReachoutMessage> reachoutMessages;
	private List<String> audioExtensions;
	private List<String> videoExtensions;

	public ServerProperties() {
	}

	public Set<String> getServerFeatures() {
		return serverFeatures;
	}

	public void setServerFeatures(Set<String> serverFeatures) {
		this.serverFeatures = serverFeatures;
	}

	public Attribute[] getSystemInformation() {
		return systemInformation;
	}

	public void setSystemInformation(Attribute[] systemInformation) {
		this.systemInformation = systemInformation;
	}

	public List<ReachoutMessage> getReachoutMessages() {
		return reachoutMessages;
	}

	/**
	 * Keeps the given messages, in their order, in a list of its own (null clears them).
	 */
	public void setReachoutMessages(Iterable<ReachoutMessage> reachoutMessages) {
		if (null == reachoutMessages) {
			this.reachoutMessages = null;
			return;
		}
		List<ReachoutMessage> messages = new ArrayList<ReachoutMessage>();
		for (ReachoutMessage message : reachoutMessages) {
			messages.add(message);
		}
		this.reachoutMessages = messages;
	}

	public List<String> getAudioExtensions() {
		return audioExtensions;
	}

	public void setAudioExtensions(List<String> audioExtensions) {
		this.audioExtensions = audioExtensions;
	}

	public List<String> getVideoExtensions() {
		return videoExtensions;
	}

	public void setVideoExtensions(List<String> videoExtensions) {
		this.videoExtensions = videoExtensions;
	}
}
