package dalveza.stubs.bonfire;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Bonfire licence server (the admin server's account licence activation and its
 * daily LicenseJob), not the real one: it answers every request with 401 Unauthorized, so no
 * account signs in and no serial number is ever handed out. Listens on localhost and the port given
 * (8093, the default of the admin server's preference bonfire.url).
 */
public class RefusingLicenceServer {

	private static final byte[] REFUSAL = "{\"error\":\"unauthorized\",\"message\":\"this licence server refuses every request\"}"
			.getBytes(StandardCharsets.UTF_8);

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8093;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", RefusingLicenceServer::refuse);
		server.start();
		System.out.println("Refusing Bonfire licence server stand-in listening on " + server.getAddress());
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(401, REFUSAL.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(REFUSAL);
		}
	}
}
