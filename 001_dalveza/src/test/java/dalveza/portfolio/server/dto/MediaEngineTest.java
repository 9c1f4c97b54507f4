/*
 * Checks MediaEngine.getAddressIdentifier, which joins the trimmed, lowercased host and the port
 * as "host:port". Engines that differ only in the case or spacing of the host share one
 * identifier, while a different port gives a different one.
 */
package dalveza.portfolio.server.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MediaEngineTest {

	@Test
	public void addressIdentifierIgnoresCaseAndSpacesOfTheHost() {
		assertEquals("media1.example.com:40372", MediaEngine.getAddressIdentifier(engine(" Media1.Example.com ", 40372)));
		assertEquals(MediaEngine.getAddressIdentifier(engine("localhost", 40372)),
				MediaEngine.getAddressIdentifier(engine("LOCALHOST", 40372)));
		assertNotEquals(MediaEngine.getAddressIdentifier(engine("localhost", 40372)),
				MediaEngine.getAddressIdentifier(engine("localhost", 40373)));
		// With no address set and the default port, the identifier is ":0", so a missing host
		// becomes an empty string.
		assertEquals(":0", MediaEngine.getAddressIdentifier(new MediaEngine()));
	}

	private static MediaEngine engine(String address, int port) {
		MediaEngine me = new MediaEngine();
		me.setAddress(address);
		me.setPort(port);
		return me;
	}
}
