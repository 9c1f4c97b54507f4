package dalveza.portfolio.server.dto;

import java.util.Locale;
import java.util.Objects;

/**
 * A media engine the server sends media processing to: where it listens, whether it is
 * enabled, its type (the built-in engine or another) and, once queried, its capacity and
 * performance index. Engines are equal when their uuid, address, port and type are equal.
 */
public class MediaEngine {

	/**
	 * Engine types; compared by name with getType().
	 */
	public enum eType {
		BuiltIn
	}

	private String uuid;
	private String address;
	private int port;
	private String type;
	private boolean enabled;
	private String filter;
	private int version;
	private int capacity;
	private int performanceIndex;

	public MediaEngine() {
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * The number of requests the engine can work on at once.
	 */
	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public int getPerformanceIndex() {
		return performanceIndex;
	}

	public void setPerformanceIndex(int performanceIndex) {
		this.performanceIndex = performanceIndex;
	}

	/**
	 * The engine's address as "host:port", the host trimmed and in lower case, so that two
	 * engines at the same place give the same identifier.
	 */
	public static String getAddressIdentifier(MediaEngine engine) {
		String host = (null == engine.getAddress()) ? "" : engine.getAddress().trim().toLowerCase(Locale.ROOT);
		return host + ":" + engine.getPort();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MediaEngine)) {
			return false;
		}
		MediaEngine other = (MediaEngine) o;
		return port == other.port && Objects.equals(uuid, other.uuid) && Objects.equals(address, other.address)
				&& Objects.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uuid, address, port, type);
	}
}
