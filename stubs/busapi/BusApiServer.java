/*
 * Stand-in for the city bus operator's web API, on a loopback port. Login signs any credentials in
 * with a fresh token (a plain sign-in stand-in). Arrivals need a token it issued, or get status
 * 401, and are read on every request from a data file of buses that the caller gives: one bus a
 * line, "stop;line;destination;seconds to arrival;metres away", lines starting with # skipped.
 */
package busapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusApiServer {

	/** Starts the server on a free loopback port and returns its base address. */
	public static String start(final File buses) throws IOException {
		final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

		server.createContext("/mobilitylabs/user/login/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				reply(ex, 200, data(Collections.singletonMap("accessToken", token)));
			}
		});

		server.createContext("/transport/busemtmad/stops/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				// Any method is accepted and the body is ignored, whereas the real arrivals
				// endpoint takes a POST with a JSON body.
				if (!tokens.contains(ex.getRequestHeaders().getFirst("accessToken"))) {
					reply(ex, 401, "{}");
					return;
				}
				// The path is /transport/busemtmad/stops/<stop>/arrives/
				String stop = ex.getRequestURI().getPath().split("/")[4];
				JSONArray arrive = new JSONArray();
				for (String line : Files.readAllLines(buses.toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split(";");
					if (!line.startsWith("#") && f.length == 5 && f[0].trim().equals(stop)) {
						Map<String, Object> bus = new HashMap<String, Object>();
						bus.put("line", f[1].trim());
						bus.put("destination", f[2].trim());
						bus.put("estimateArrive", Integer.parseInt(f[3].trim()));
						bus.put("DistanceBus", Integer.parseInt(f[4].trim()));
						arrive.put(new JSONObject(bus));
					}
				}
				reply(ex, 200, data(Collections.singletonMap("Arrive", arrive)));
			}
		});

		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	/** {"data":[element]} */
	private static String data(Map<String, ?> element) {
		// Only data is sent, whereas real MobilityLabs replies also carry code and description
		// fields.
		return new JSONObject(Collections.singletonMap("data", new JSONArray().put(new JSONObject(element)))).toString();
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
