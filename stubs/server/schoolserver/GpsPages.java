package schoolserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the GPS routes: save a recorded route, list a student's routes, one route's data, delete.
 * A route is a row of "routes"; its track points are rows of "route_points", its marked points
 * rows of "route_pois".
 */
class GpsPages {
	static void register(final SchoolServer server) {
		// Form values dauer (minutes), laenge (km), daten_strecke ("lat;lon|..."), daten_poi
		// ("L,lat,lon;category;description;drawable|..."), name, pruefung.
		server.register("post_praxis_aufnahme.php", request -> {
			String student = request.value("student_id");
			if (server.first("students", "id", student) == null || request.value("name").isEmpty()
					|| request.value("dauer").isEmpty() || request.value("laenge").isEmpty())
				return "0";
			LocalDateTime now = LocalDateTime.now();
			Map<String, String> route = new LinkedHashMap<String, String>();
			route.put("student_id", student);
			route.put("name", request.value("name"));
			route.put("date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
			route.put("time", now.format(DateTimeFormatter.ofPattern("HH:mm")));
			route.put("dauer", request.value("dauer"));
			route.put("laenge", request.value("laenge"));
			route.put("pruefung", request.value("pruefung"));
			String id = server.insert("routes", route);
			for (String point : request.value("daten_strecke").split("\\|")) {
				String[] latLon = point.split(";");
				if (latLon.length == 2)
					server.insert("route_points", row("route_id", id, "lat", latLon[0], "lon", latLon[1]));
			}
			for (String poi : request.value("daten_poi").split("\\|")) {
				String[] parts = poi.split(";", -1);
				if (parts.length < 4)
					continue;
				String[] position = parts[0].split(",");
				server.insert("route_pois", row("route_id", id, "level", position[0], "lat", position[1], "lon", position[2],
						"category", parts[1], "description", parts[2], "drawable", parts[3]));
			}
			return "1";
		});

		// "id|name|date|time|minutes|km" per route, routes separated by '#'.
		server.register("get_route_list.php", request -> {
			List<String> routes = new ArrayList<String>();
			for (Map<String, String> route : server.rows("routes", "student_id", request.value("student_id")))
				routes.add(header(route));
			return String.join("#", routes);
		});

		// The route's fields as in the list, then "{lat;lon|...}" and "{L|lat,lon|drawable|category|description#...}".
		server.register("get_route_data.php", request -> {
			Map<String, String> route = routeOf(server, request);
			if (route == null)
				return "Error: unknown route";
			List<String> points = new ArrayList<String>();
			for (Map<String, String> p : server.rows("route_points", "route_id", route.get("id")))
				points.add(p.get("lat") + ";" + p.get("lon"));
			List<String> pois = new ArrayList<String>();
			for (Map<String, String> p : server.rows("route_pois", "route_id", route.get("id")))
				pois.add(String.join("|", p.get("level"), p.get("lat") + "," + p.get("lon"), p.get("drawable"),
						p.get("category"), p.get("description")));
			return header(route) + "{" + String.join("|", points) + "}{" + String.join("#", pois) + "}";
		});

		server.register("delete_route.php", request -> {
			Map<String, String> route = routeOf(server, request);
			if (route == null)
				return "0";
			server.table("routes").remove(route);
			server.table("route_points").removeIf(p -> route.get("id").equals(p.get("route_id")));
			server.table("route_pois").removeIf(p -> route.get("id").equals(p.get("route_id")));
			return "1";
		});
	}

	/** The route named by route_id, when it belongs to the student named by student_id. */
	private static Map<String, String> routeOf(SchoolServer server, SchoolServer.Request request) {
		Map<String, String> route = server.first("routes", "id", request.value("route_id"));
		return route != null && route.get("student_id").equals(request.value("student_id")) ? route : null;
	}

	private static String header(Map<String, String> route) {
		return String.join("|", route.get("id"), route.get("name"), route.get("date"), route.get("time"),
				route.get("dauer"), route.get("laenge"));
	}

	private static Map<String, String> row(String... namesAndValues) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			row.put(namesAndValues[i], namesAndValues[i + 1]);
		return row;
	}
}
