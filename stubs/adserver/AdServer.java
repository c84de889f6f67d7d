// Stand-in for the ad server (init and statistics), JDK only, listening on 127.0.0.1.
// Run: java stubs/adserver/AdServer.java <port> <data folder>
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
	/** The fields of each statistics request received, oldest first. */
	public final List<Map<String, String>> statistics = new CopyOnWriteArrayList<>();
	private final Path dataFolder;
	private final HttpServer server;

	public AdServer(int port, Path dataFolder) throws IOException {
		this.dataFolder = dataFolder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/adlib/init/excuteInitPackageList.ctv", this::init);
		server.createContext("/adlib/statistics/excuteStatistics.ctv", this::statistics);
		server.start();
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	/** Answers with the data file named after the form's package, or code "N" when there is none. */
	private void init(HttpExchange exchange) throws IOException {
		Path data = dataFolder.resolve(form(exchange).get("package") + ".json");
		answer(exchange, Files.isRegularFile(data)
				? "{\"code\":\"Y\",\"desc\":\"\",\"data\":" + Files.readString(data) + "}"
				: "{\"code\":\"N\",\"desc\":\"This app is not registered.\"}");
	}

	private void statistics(HttpExchange exchange) throws IOException {
		Map<String, String> fields = form(exchange);
		System.out.println("statistics " + fields);
		statistics.add(fields);
		answer(exchange, "{\"code\":\"Y\",\"desc\":\"\"}");
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		AdServer server = new AdServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("ad server on 127.0.0.1:" + server.port() + ", data in " + args[1]);
	}
}
