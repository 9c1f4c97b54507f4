/*
 * Checks port validation in Port. Legal numbers run from 1 to 65535, a port that is already bound
 * or out of range counts as unavailable, and a randomly chosen available port can really be bound.
 */
package dalveza.esp.dto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class PortTest {

	@Test
	public void portInUseIsNotAvailable() throws Exception {
		try (ServerSocket held = new ServerSocket()) {
			// Binding to port 0 lets the system pick a free port, which this socket then holds
			// while availability is checked.
			held.bind(new InetSocketAddress(0));
			assertFalse(Port.isAvailable(held.getLocalPort()));
		}
		assertFalse(Port.isAvailable(0));
		assertFalse(Port.isAvailable(70000));
	}

	@Test
	public void randomAvailablePortCanBeBound() throws Exception {
		int port = Port.randomAvailable();
		assertTrue(Port.isLegal(port));
		try (ServerSocket socket = new ServerSocket()) {
			socket.bind(new InetSocketAddress(port));
		}
	}

	@Test
	public void legalPortsAreOneTo65535() {
		assertFalse(Port.isLegal(0));
		assertTrue(Port.isLegal(1));
		assertTrue(Port.isLegal(65535));
		assertFalse(Port.isLegal(65536));
		assertFalse(Port.isLegal(-80));
	}
}
