package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the driving school's web server (the pages under fmobile/), which can't be had
 * here. It listens on 127.0.0.1, reads its starting data from schoolserver.data beside it and
 * answers each page from that data and the request's values. Writes change the data in memory.
 *
 * Start: java SchoolServer PORT [--data FILE] [--activate DEVICE_ID]
 */
public class SchoolServer {
	/** One page: gets the request, returns the reply body. */
	public interface Page {
		String answer(Request request);
	}

	/** The values of one request: query and form values, and an uploaded file. */
	public static class Request {
		public final Map<String, String> params = new HashMap<String, String>();
		public String uploadName;
		public byte[] upload;

		public String get(String name) {
			return params.get(name);
		}

		/** The value, or "" when it is missing. */
		public String value(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		/** The device's serial number, which ReadData adds to every request. */
		public String deviceId() {
			return value("id");
		}
	}

	private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
	private final Map<String, Page> pages = new HashMap<String, Page>();
	private HttpServer http;

	public SchoolServer(Path dataFile) throws IOException {
		load(dataFile);
		StartPages.register(this);
		ReportsPages.register(this);
		StudentsPages.register(this);
		GpsPages.register(this);
		MailPages.register(this);
		TrainingPages.register(this);
		PaymentsPages.register(this);
		DiagramPages.register(this);
		CalendarPages.register(this);
	}

	public static Path defaultDataFile() {
		return Paths.get("stubs", "server", "schoolserver", "schoolserver.data");
	}

	/** Starts on 127.0.0.1; port 0 takes a free port. */
	public static SchoolServer start(int port, Path dataFile) throws IOException {
		SchoolServer server = new SchoolServer(dataFile);
		server.listen(port);
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path data = defaultDataFile();
		List<String> activate = new ArrayList<String>();
		for (int i = 1; i + 1 < args.length; i += 2) {
			if (args[i].equals("--data"))
				data = Paths.get(args[i + 1]);
			else if (args[i].equals("--activate"))
				activate.add(args[i + 1]);
		}
		SchoolServer server = new SchoolServer(data);
		for (String device : activate)
			server.activate(device);
		server.listen(port);
		System.out.println("School server on " + server.address());
	}

	private void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/fmobile/", this::handle);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The address to enter in the app, with its trailing slash. */
	public String address() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public void register(String page, Page handler) {
		pages.put(page, handler);
	}

	/** Makes a device known to the school and active, as its website does. */
	public synchronized void activate(String deviceId) {
		Map<String, String> device = first("devices", "id", deviceId);
		if (device == null) {
			device = new LinkedHashMap<String, String>();
			device.put("id", deviceId);
			device.put("teacher_id", table("staff").isEmpty() ? "1" : table("staff").get(0).get("id"));
			table("devices").add(device);
		}
		device.put("active", "1");
	}

	// ---- data ----

	/** The rows of a table; an unknown table is created empty. */
	public synchronized List<Map<String, String>> table(String name) {
		List<Map<String, String>> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<Map<String, String>>();
			tables.put(name, rows);
		}
		return rows;
	}

	public synchronized List<Map<String, String>> rows(String table, String column, String value) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table(table))
			if (value != null && value.equals(row.get(column)))
				found.add(row);
		return found;
	}

	public synchronized Map<String, String> first(String table, String column, String value) {
		List<Map<String, String>> found = rows(table, column, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Adds a row with the next free numeric id and returns that id. */
	public synchronized String insert(String table, Map<String, String> row) {
		int max = 0;
		for (Map<String, String> r : table(table)) {
			try {
				max = Math.max(max, Integer.parseInt(r.get("id")));
			} catch (NumberFormatException e) {
			}
		}
		String id = String.valueOf(max + 1);
		Map<String, String> stored = new LinkedHashMap<String, String>();
		stored.put("id", id);
		stored.putAll(row);
		stored.put("id", id);
		table(table).add(stored);
		return id;
	}

	/** The staff member whose device sent the request, or null for an unknown device. */
	public synchronized Map<String, String> teacherOf(Request request) {
		Map<String, String> device = first("devices", "id", request.deviceId());
		return device == null ? null : first("staff", "id", device.get("teacher_id"));
	}

	/** The app's dd-MM-yyyy as the data's yyyy-MM-dd, or null when it is no such date. */
	public static String storedDate(String appDate) {
		String[] parts = appDate.split("-");
		return parts.length == 3 ? parts[2] + "-" + parts[1] + "-" + parts[0] : null;
	}

	/** The data's yyyy-MM-dd[ HH:mm] as dd.MM.yyyy[ HH:mm], as the lists show dates. */
	public static String shownDate(String stored) {
		return stored.substring(8, 10) + "." + stored.substring(5, 7) + "." + stored.substring(0, 4) + stored.substring(10);
	}

	/**
	 * The data file: "[table]" starts a table, its next line names the columns, each further line
	 * is a row; values are separated by '|'. Lines starting with '#' are comments.
	 */
	private void load(Path dataFile) throws IOException {
		String[] columns = null;
		List<Map<String, String>> current = null;
		for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[") && line.trim().endsWith("]")) {
				current = table(line.trim().substring(1, line.trim().length() - 1));
				columns = null;
			} else if (columns == null) {
				columns = line.split("\\|", -1);
			} else {
				String[] values = line.split("\\|", -1);
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 0; i < columns.length; i++)
					row.put(columns[i], i < values.length ? values[i] : "");
				current.add(row);
			}
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring("/fmobile/".length());
		Request request = new Request();
		parseForm(exchange.getRequestURI().getRawQuery(), request.params);
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data"))
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), request);
		else if (body.length > 0)
			parseForm(new String(body, StandardCharsets.UTF_8), request.params);

		Page handler = pages.get(page);
		String reply;
		int status = 200;
		if (handler == null) {
			status = 404;
			reply = "Error: unknown page " + page;
		} else {
			synchronized (this) {
				reply = handler.answer(request);
			}
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Takes the part named "uploadedfile" out of a multipart body. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.contains("name=\"uploadedfile\""))
				continue;
			String headers = part.substring(0, headerEnd);
			int fn = headers.indexOf("filename=\"");
			if (fn >= 0)
				request.uploadName = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n"))
				content = content.substring(0, content.length() - 2);
			request.upload = content.getBytes(StandardCharsets.ISO_8859_1);
		}
	}
}
