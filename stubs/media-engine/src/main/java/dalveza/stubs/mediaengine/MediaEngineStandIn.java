package dalveza.stubs.mediaengine;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the maker's media engine and tile service, not the real ones: written from the main
 * server's calls (MediaProcessor, MediaProcessingRequest, MediaProcessingResponse, GeneralInfo,
 * Cataloger, ConvertTaskHandler, MetadataEmbedder, GetAssetTile). It does the work for the images
 * that Java ImageIO reads (JPEG, PNG, GIF, BMP, TIFF) with {@link Imaging} and
 * {@link ImageMetadata}; for any other file it answers processFile without components, which the
 * server treats as "no derivative" (it shows the file type's icon).
 *
 * <p>Media engine, on localhost and the first port given (40372, the built-in engine's):
 * {@code POST /portfolio-media-processor/MediaProcessor/} (multipart: action processFile or
 * getHardwareInformation), {@code GET .../initializeForServerStartup}. The batch calls
 * ({@code .../batch...}), there for their one task, makePDF (XSL-FO and images to PDF: contact sheets),
 * are refused with 501: there is no XSL-FO renderer here.
 *
 * <p>Tile service, on localhost and the second port given (8888):
 * {@code GET /decode?image=<path>[&scene=<n>][&bounds=<x>,<y>,<w>,<h>][&width=<w>][&height=<h>][&format=jpeg|png]}
 * answers the region of the image (pixels of the upright image, default all of it) of image
 * {@code scene} in the file (default 0), fitted into width x height, as JPEG (or PNG).
 */
public class MediaEngineStandIn {

	private static final String kPrefix = "/portfolio-media-processor/MediaProcessor/";

	private static final Pattern kPartName = Pattern.compile("name=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		int enginePort = args.length > 0 ? Integer.parseInt(args[0]) : 40372;
		int tilePort = args.length > 1 ? Integer.parseInt(args[1]) : 8888;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		int threads = Runtime.getRuntime().availableProcessors();

		HttpServer engine = HttpServer.create(new InetSocketAddress(loopback, enginePort), 0);
		engine.createContext(kPrefix, exchange -> answer(exchange, MediaEngineStandIn::engine));
		engine.setExecutor(Executors.newFixedThreadPool(threads));
		engine.start();

		HttpServer tiles = HttpServer.create(new InetSocketAddress(loopback, tilePort), 0);
		tiles.createContext("/decode", exchange -> answer(exchange, MediaEngineStandIn::tile));
		tiles.setExecutor(Executors.newFixedThreadPool(threads));
		tiles.start();
		System.out.println("Media engine stand-in on http://" + engine.getAddress().getHostString() + ":" + enginePort + kPrefix
				+ ", tile service on http://" + tiles.getAddress().getHostString() + ":" + tilePort + "/decode");
	}

	private interface Handler {
		void handle(HttpExchange exchange) throws Exception;
	}

	private static void answer(HttpExchange exchange, Handler handler) {
		try {
			handler.handle(exchange);
		} catch (Exception e) {
			System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
			try {
				reply(exchange, e instanceof IllegalArgumentException ? 400 : 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client has gone
			}
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---------------------------------------------------------------- media engine

	private static void engine(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String rest = exchange.getRequestURI().getRawPath().substring(kPrefix.length());
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (method.equals("GET") && rest.equals("initializeForServerStartup")) {
			reply(exchange, 200, "text/plain", "ready".getBytes(StandardCharsets.UTF_8));
		} else if (rest.equals("batch") || rest.startsWith("batch/")) {
			// the batches are there for their one task, makePDF (XSL-FO and images to PDF): refused at the start
			reply(exchange, 501, "text/plain", "this media engine stand-in runs no batches: it has no XSL-FO renderer".getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("POST") && rest.isEmpty()) {
			Map<String, byte[]> parts = parts(body, exchange.getRequestHeaders().getFirst("Content-Type"));
			String action = text(parts.get("action"));
			if ("getHardwareInformation".equals(action)) {
				byte[] json = ("{\"number of hardware threads\": " + Runtime.getRuntime().availableProcessors()
						+ ", \"clock speed\": " + clockSpeedInMegaHertz() + "}").getBytes(StandardCharsets.UTF_8);
				reply(exchange, 200, "application/octet-stream", component(action, json));
			} else if ("processFile".equals(action)) {
				reply(exchange, 200, "application/octet-stream", processFile(parts));
			} else {
				throw new IllegalArgumentException("unknown action " + action);
			}
		} else {
			reply(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * @return the reply to processFile: each component made, as name, length and bytes
	 */
	private static byte[] processFile(Map<String, byte[]> parts) throws Exception {
		String path = text(parts.get("path"));
		byte[] media = path != null ? readFile(path) : parts.get("Filedata");
		String xml = text(parts.get("components"));
		if (xml == null) {
			throw new IllegalArgumentException("no components part");
		}
		String label = path != null ? path : text(parts.get("filename"));
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		if (media == null || !Imaging.canRead(media)) {
			System.out.println("processFile " + label + ": no such file, or not an image ImageIO reads: no components");
			return reply.toByteArray();
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		NodeList components = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagName("component");
		for (int i = 0; i < components.getLength(); i++) {
			Element component = (Element) components.item(i);
			String name = component.getAttribute("name");
			String type = component.getAttribute("type");
			Map<String, String> parameters = new LinkedHashMap<>();
			NodeList ps = component.getElementsByTagName("parameter");
			for (int j = 0; j < ps.getLength(); j++) {
				parameters.put(((Element) ps.item(j)).getAttribute("name"), ps.item(j).getTextContent());
			}
			try {
				byte[] result = makeComponent(type, parameters, media, path);
				if (result != null) {
					reply.write(component(name, result));
				}
				System.out.println("processFile " + label + ": " + type + " " + name + (result == null ? " not made" : ", " + result.length + " bytes"));
			} catch (Exception e) {
				System.err.println("processFile " + label + ": " + type + " " + name + " failed: " + e);
			}
		}
		return reply.toByteArray();
	}

	/**
	 * @return the bytes of the component, or null if it is not made for this media
	 */
	private static byte[] makeComponent(String type, Map<String, String> p, byte[] media, String path) throws Exception {
		switch (type) {
			case "GeneralInformation":
				return Imaging.generalInfo(media).getBytes(StandardCharsets.UTF_8);
			case "Metadata":
				String metadata = ImageMetadata.extract(p.get("MetadataType"), media);
				return metadata == null ? null : metadata.getBytes(StandardCharsets.UTF_8);
			case "Derivative":
				byte[] derivative = Imaging.derivative(media, p);
				String destination = p.get("Destination");
				if (derivative != null && destination != null && !destination.isEmpty()) {
					Files.write(Path.of(destination), derivative);
					return new byte[0];
				}
				return derivative;
			case "ModifyMetadata":
				if (path == null || !"XMP".equals(p.get("MetadataType")) || p.get("MetadataContent") == null) {
					return null;
				}
				String packet = ImageMetadata.writeXmp(new File(path), media, p.get("MetadataContent"));
				return packet == null ? null : packet.getBytes(StandardCharsets.UTF_8);
			default:
				return null;
		}
	}

	private static byte[] component(String name, byte[] content) {
		byte[] head = (name + "\n" + content.length + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] result = Arrays.copyOf(head, head.length + content.length);
		System.arraycopy(content, 0, result, head.length, content.length);
		return result;
	}

	private static byte[] readFile(String path) throws IOException {
		File file = new File(path);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/**
	 * The parts of a multipart/form-data body, by name: each introduced by CRLF--boundary, headers,
	 * a blank line and the value; CRLF--boundary-- ends the body.
	 */
	static Map<String, byte[]> parts(byte[] body, String contentType) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			throw new IllegalArgumentException("not a multipart request");
		}
		byte[] delimiter = ("\r\n--" + contentType.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> result = new HashMap<>();
		int pos = ImageMetadata.indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = ImageMetadata.indexOf(body, blankLine, start);
			if (headersEnd < 0) {
				break;
			}
			int next = ImageMetadata.indexOf(body, delimiter, headersEnd + 4);
			Matcher name = kPartName.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
			if (name.find()) {
				result.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next < 0 ? body.length : next));
			}
			pos = next;
		}
		return result;
	}

	private static String text(byte[] part) {
		return part == null ? null : new String(part, StandardCharsets.UTF_8);
	}

	/**
	 * @return the clock speed in MHz the system tells (Linux cpuinfo or cpufreq), or 0 if it does not
	 */
	private static int clockSpeedInMegaHertz() {
		try {
			for (String line : Files.readAllLines(Path.of("/proc/cpuinfo"))) {
				if (line.startsWith("cpu MHz")) {
					return (int) Math.round(Double.parseDouble(line.substring(line.indexOf(':') + 1).trim()));
				}
			}
			Path maxFreq = Path.of("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			if (Files.exists(maxFreq)) {
				return (int) (Long.parseLong(Files.readString(maxFreq).trim()) / 1000);
			}
		} catch (IOException | NumberFormatException e) {
			// not told
		}
		return 0;
	}

	// ---------------------------------------------------------------- tile service

	private static void tile(HttpExchange exchange) throws Exception {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String image = query.get("image");
		byte[] media = image == null ? null : readFile(image);
		if (media == null || !Imaging.canRead(media)) {
			reply(exchange, 404, "text/plain", ("no image ImageIO reads at " + image).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String format = "png".equalsIgnoreCase(query.get("format")) ? "png" : "jpeg";
		reply(exchange, 200, "image/" + format, Imaging.tile(media, query, format));
	}
}
