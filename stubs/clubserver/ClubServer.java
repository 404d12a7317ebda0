/*
 * Stand-in for the club server: a small HTTP server on the loopback address that answers the
 * app's three requests from the data file clubs.properties beside it and keeps the uploaded
 * archives in a folder.
 *   club_get_akk.php       the club list
 *   club_get_settings.php  a club's event settings (username = the club's id), or 001/002/003
 *   club_send_track.php    an archive (login, passwd, member, file, data in base64): ok or 001/002/003
 * Start: java stubs/clubserver/ClubServer.java [port] [data file] [archive folder]
 */
package clubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ClubServer {

	private final Properties clubs = new Properties();
	private final Path store;
	private final HttpServer server;

	public ClubServer(int port, Path data, Path store) throws IOException
	{
		try (Reader reader = Files.newBufferedReader(data, StandardCharsets.UTF_8)) {
			clubs.load(reader);
		}
		this.store = store;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/club_get_akk.php", ex -> answer(ex, clubList()));
		server.createContext("/club_get_settings.php", ex -> answer(ex, settings(form(ex).get("username"))));
		server.createContext("/club_send_track.php", ex -> answer(ex, upload(form(ex))));
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private String clubList()
	{
		StringBuilder dat = new StringBuilder();
		for (String id : clubs.getProperty("clubs", "").split(",")) {
			if (dat.length() > 0)
				dat.append(',');
			dat.append("{\"name\":").append(quote(clubs.getProperty(id + ".name")))
					.append(",\"username\":").append(quote(id)).append('}');
		}
		return "{\"result\":\"ok\",\"dat\":[" + dat + "]}";
	}

	private String settings(String id)
	{
		if (id == null || id.isEmpty())
			return result("003");
		if (clubs.getProperty(id + ".name") == null)
			return result("001");
		if (clubs.getProperty(id + ".event") == null)
			return result("002");
		return "{\"result\":\"ok\",\"username\":" + quote(id)
				+ ",\"name\":" + quote(clubs.getProperty(id + ".event"))
				+ ",\"pvt\":" + quote(clubs.getProperty(id + ".pvt"))
				+ ",\"type\":" + quote(clubs.getProperty(id + ".type"))
				+ ",\"interval\":" + quote(clubs.getProperty(id + ".interval"))
				+ ",\"pro\":" + quote(clubs.getProperty(id + ".pro"))
				+ ",\"dat\":[{\"start\":" + quote(clubs.getProperty(id + ".start"))
				+ ",\"stop\":" + quote(clubs.getProperty(id + ".stop")) + "}]"
				+ ",\"spd\":[{\"state\":" + quote(clubs.getProperty(id + ".speed.state"))
				+ ",\"speed\":" + quote(clubs.getProperty(id + ".speed.speed"))
				+ ",\"distance\":" + quote(clubs.getProperty(id + ".speed.distance")) + "}]}";
	}

	private String upload(Map<String, String> form) throws IOException
	{
		String login = form.getOrDefault("login", "");
		String file = form.getOrDefault("file", "");
		if (clubs.getProperty(login + ".event") == null)
			return result("001");
		if (!clubs.getProperty(login + ".passwd", "").equals(form.get("passwd")))
			return result("002");
		byte[] data;
		try {
			data = Base64.getDecoder().decode(form.getOrDefault("data", ""));
		} catch (IllegalArgumentException e) {
			return result("003");
		}
		String member = form.getOrDefault("member", "");
		if (data.length == 0 || !file.matches("[\\w.-]+") || !member.matches("[^/\\\\]+") || member.startsWith("."))
			return result("003");
		Path dir = store.resolve(login).resolve(member);
		Files.createDirectories(dir);
		Files.write(dir.resolve(file), data);
		return result("ok");
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange ex, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static String result(String code)
	{
		return "{\"result\":\"" + code + "\"}";
	}

	private static String quote(String value)
	{
		if (value == null)
			return "\"\"";
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/clubserver/clubs.properties");
		Path store = Paths.get(args.length > 2 ? args[2] : "stubs/clubserver/archives");
		new ClubServer(port, data, store);
		System.out.println("club server stand-in on http://127.0.0.1:" + port + "/");
	}
}
