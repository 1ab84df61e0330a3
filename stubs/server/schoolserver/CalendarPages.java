package schoolserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the calendar: a teacher's appointments, the unconfirmed ones, and new, deleted and
 * confirmed or changed appointments. Times are stored as "yyyy-MM-dd HH:mm" and answered with
 * seconds, as the app parses them.
 */
class CalendarPages {
	static void register(final SchoolServer server) {
		// All appointments of the device's teacher, or of the teacher given as fahrlehrer_id.
		server.register("kalender_termine.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			String teacherId = request.get("fahrlehrer_id") != null ? request.get("fahrlehrer_id") : teacher.get("id");
			StringBuilder json = new StringBuilder("[");
			for (Map<String, String> event : server.rows("events", "teacher_id", teacherId)) {
				if (json.length() > 1)
					json.append(',');
				json.append(String.format("{\"id\":\"%s\",\"title\":\"%s\",\"start\":\"%s:00\",\"end\":\"%s:00\",\"className\":\"%s\","
						+ "\"student_id\":\"%s\",\"standort\":\"%s\",\"fs_typ\":\"%s\",\"fahrzeug_id\":\"%s\",\"message\":\"%s\",\"signed\":\"%s\"}",
						event.get("id"), quote(title(server, event)), event.get("start"), event.get("end"), className(event),
						value(event, "student_id", "0"), quote(value(event, "place", "")), value(event, "lesson_type", ""),
						value(event, "car_id", "0"), quote(value(event, "message", "")), signed(server, event) ? "1" : "0"));
			}
			return json.append(']').toString();
		});

		// The device teacher's appointments that are not confirmed (confirmed != "1", as start.php counts them).
		server.register("kalender_termine_unconf.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			StringBuilder json = new StringBuilder("[");
			for (Map<String, String> event : server.rows("events", "teacher_id", teacher.get("id"))) {
				if ("1".equals(event.get("confirmed")))
					continue;
				if (json.length() > 1)
					json.append(',');
				json.append(String.format("{\"id\":\"%s\",\"title\":\"%s\",\"start\":\"%s:00\",\"end\":\"%s:00\"}",
						event.get("id"), quote(title(server, event)), event.get("start"), event.get("end")));
			}
			return json.append(']').toString();
		});

		server.register("kalender_termin_delete.php", request -> {
			Map<String, String> event = server.first("events", "id", request.value("termin_id"));
			return event != null && server.table("events").remove(event) ? "1" : "0";
		});

		// Confirms an appointment unchanged, or stores the teacher's change (confirmed=0, changed=1).
		server.register("kalender_termin_confirm.php", request -> {
			Map<String, String> event = server.first("events", "id", request.value("termin_id"));
			if (event == null || time(request.value("start")) == null || time(request.value("end")) == null)
				return "0";
			event.put("start", time(request.value("start")));
			event.put("end", time(request.value("end")));
			event.put("confirmed", request.value("confirmed"));
			event.put("place", request.value("standort"));
			event.put("lesson_type", request.value("fs_typ"));
			event.put("car_id", request.value("fahrzeug_id"));
			event.put("changed", request.value("changed"));
			return "1";
		});

		// A new appointment: typ 0 a lesson (needs sid and standort), typ 1 private. A private one,
		// and a lesson the teacher enters himself, is confirmed; a lesson a supervisor enters for a
		// teacher is not.
		server.register("kalender_termin_post.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			String start = time(request.value("start")), end = time(request.value("end"));
			boolean lesson = request.value("typ").equals("0");
			if (teacher == null || start == null || end == null || !lesson && !request.value("typ").equals("1"))
				return "0";
			if (lesson && (request.value("sid").matches("0?") || request.value("standort").isEmpty()))
				return "0";
			String teacherId = request.get("fahrlehrer_id") != null ? request.get("fahrlehrer_id") : teacher.get("id");
			Map<String, String> event = new LinkedHashMap<String, String>();
			event.put("teacher_id", teacherId);
			event.put("student_id", lesson ? request.value("sid") : "");
			event.put("start", start);
			event.put("end", end);
			event.put("title", request.value("title"));
			event.put("type", lesson ? "fs" : "privat");
			event.put("confirmed", !lesson || teacherId.equals(teacher.get("id")) ? "1" : "0");
			event.put("place", request.value("standort"));
			event.put("lesson_type", request.value("fs_typ"));
			event.put("car_id", request.value("fahrzeug_id"));
			event.put("message", "");
			event.put("changed", "0");
			server.insert("events", event);
			return "1";
		});
	}

	/** "yyyy-MM-dd HH:mm[:ss]" as stored ("yyyy-MM-dd HH:mm"), or null when it is no time. */
	private static String time(String value) {
		return value.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d(:\\d\\d)?") ? value.substring(0, 16) : null;
	}

	private static String value(Map<String, String> row, String column, String empty) {
		String v = row.get(column);
		return v == null || v.isEmpty() ? empty : v;
	}

	/** A lesson is titled with its student's name, anything else with its own title. */
	private static String title(SchoolServer server, Map<String, String> event) {
		Map<String, String> student = server.first("students", "id", event.get("student_id"));
		return student == null ? event.get("title") : student.get("name") + ", " + student.get("firstname");
	}

	/** fs (confirmed), fs_unconfirmed, fs_changed (changed by the teacher), or the event's type. */
	private static String className(Map<String, String> event) {
		if (!"fs".equals(event.get("type")))
			return event.get("type");
		if ("1".equals(event.get("changed")))
			return "fs_changed";
		return "1".equals(event.get("confirmed")) ? "fs" : "fs_unconfirmed";
	}

	/** A lesson is signed once a practice lesson of its student was recorded at its date and start. */
	private static boolean signed(SchoolServer server, Map<String, String> event) {
		for (Map<String, String> lesson : server.rows("lessons", "student_id", event.get("student_id")))
			if ((lesson.get("date") + " " + lesson.get("start")).equals(event.get("start")))
				return true;
		return false;
	}

	private static String quote(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
