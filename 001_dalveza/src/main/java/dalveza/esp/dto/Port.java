package dalveza.esp.dto;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A TCP port a server setting names: the setting's token (a property such as
 * {@code esp.port.http}, see {@code PortType}) and the port number. The static
 * helpers check port numbers and probe this machine for free ports.
 */
public class Port {

	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535;

	/** randomAvailable() picks from the registered ports, below the usual ephemeral range */
	private static final int RANDOM_LOW = 1024;
	private static final int RANDOM_HIGH = 49151;
	private static final int RANDOM_TRIES = 100;

	private String token;
	private Integer port;

	public Port() {
	}

	public Port(String token, Integer port) {
		this.token = token;
		this.port = port;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * @return true if the number is a valid TCP port (1 to 65535)
	 */
	public static boolean isLegal(int port) {
		return port >= MIN_PORT && port <= MAX_PORT;
	}

	/**
	 * @return true if the port is legal and a server socket can be bound to it
	 * on all interfaces and on the loopback interface right now
	 */
	public static boolean isAvailable(int port) {
		if (!isLegal(port)) {
			return false;
		}
		return canBind(new InetSocketAddress(port))
				&& canBind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	/**
	 * @return a port that is free right now: a random one of 1024-49151 if one of
	 * a number of tries is free, else one the operating system hands out
	 * @throws IllegalStateException if no port can be bound at all
	 */
	public static int randomAvailable() {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		for (int i = 0; i < RANDOM_TRIES; i++) {
			int candidate = random.nextInt(RANDOM_LOW, RANDOM_HIGH + 1);
			if (isAvailable(candidate)) {
				return candidate;
			}
		}
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException("No free port found", e);
		}
	}

	private static boolean canBind(InetSocketAddress address) {
		try (ServerSocket socket = new ServerSocket()) {
			socket.setReuseAddress(false);
			socket.bind(address);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Port)) {
			return false;
		}
		Port that = (Port) obj;
		return Objects.equals(token, that.token) && Objects.equals(port, that.port);
	}

	@Override
	public int hashCode() {
		return Objects.hash(token, port);
	}
}
