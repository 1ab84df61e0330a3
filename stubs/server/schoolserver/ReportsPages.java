package schoolserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the daily reports: a teacher's day lists his lessons of that day (table lessons); the
 * signatures of a day, the teacher's and then the supervisor's, are kept in table daily_reports.
 */
class ReportsPages {
	private static final String[][] LESSON_TYPES = { { "U", "Übungsstunde" }, { "UL", "Überlandfahrt" },
			{ "AB", "Autobahnfahrt" }, { "N", "Nachtfahrt" }, { "UT", "Unterweisung" } };

	static void register(final SchoolServer server) {
		// The days of a month on which the teacher has lessons or a report: {"daily_work_list":
		// {"dd-MM-yyyy":1 when signed by the teacher, else 0}}.
		server.register("tagesnachweis_liste.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null || request.value("year").isEmpty() || request.value("month").isEmpty())
				return "Error: missing values";
			String prefix = String.format("%04d-%02d-", Integer.parseInt(request.value("year")),
					Integer.parseInt(request.value("month")));
			TreeMap<String, Integer> days = new TreeMap<String, Integer>();
			for (Map<String, String> lesson : server.rows("lessons", "teacher_id", teacher.get("id")))
				if (lesson.get("date").startsWith(prefix))
					days.put(lesson.get("date"), 0);
			for (Map<String, String> report : server.rows("daily_reports", "teacher_id", teacher.get("id")))
				if (report.get("date").startsWith(prefix))
					days.put(report.get("date"), report.get("teacher_signature").isEmpty() ? 0 : 1);
			StringBuilder json = new StringBuilder();
			for (Map.Entry<String, Integer> day : days.entrySet())
				json.append(json.length() == 0 ? "" : ",").append('"').append(appDate(day.getKey())).append("\":")
						.append(day.getValue());
			return "{\"daily_work_list\":{" + json + "}}";
		});

		// The reports signed by their teacher that wait for the supervisor, of all teachers or of
		// fahrlehrer_id.
		server.register("tagesnachweis_liste_todo.php", request -> {
			if (server.teacherOf(request) == null)
				return "Error: unknown device";
			StringBuilder json = new StringBuilder();
			for (Map<String, String> report : server.table("daily_reports")) {
				if (report.get("teacher_signature").isEmpty() || !report.get("supervisor_signature").isEmpty())
					continue;
				if (request.get("fahrlehrer_id") != null && !request.get("fahrlehrer_id").equals(report.get("teacher_id")))
					continue;
				Map<String, String> teacher = server.first("staff", "id", report.get("teacher_id"));
				json.append(json.length() == 0 ? "" : ",").append(String.format(
						"{\"id\":%s,\"date\":\"%s\",\"fahrlehrer_id\":%s,\"fahrlehrer_name\":\"%s, %s\"}",
						report.get("id"), report.get("date"), report.get("teacher_id"), teacher.get("name"),
						teacher.get("firstname")));
			}
			return "{\"supervisor_todo_list\":[" + json + "]}";
		});

		// The instructors, for the teacher choice of the reports and of the calendar.
		server.register("list_teachers.php", request -> {
			if (server.teacherOf(request) == null)
				return "Error: unknown device";
			StringBuilder json = new StringBuilder();
			for (Map<String, String> staff : server.rows("staff", "type", "instructor"))
				json.append(json.length() == 0 ? "" : ",").append(String.format(
						"{\"id\":%s,\"name\":\"%s\",\"vorname\":\"%s\"}", staff.get("id"), staff.get("name"),
						staff.get("firstname")));
			return "{\"teachers\":[" + json + "]}";
		});

		// The lessons of one day (datum dd-MM-yyyy) of the device's teacher or of fahrlehrer_id:
		// rows "date|from-to|type|minutes|student (class)", each ended by '#'.
		server.register("tagesnachweis.php", request -> {
			Map<String, String> teacher = request.get("fahrlehrer_id") != null
					? server.first("staff", "id", request.get("fahrlehrer_id"))
					: server.teacherOf(request);
			String day = SchoolServer.storedDate(request.value("datum"));
			if (teacher == null || day == null)
				return "Error: missing values";
			List<Map<String, String>> lessons = new ArrayList<Map<String, String>>();
			for (Map<String, String> lesson : server.rows("lessons", "teacher_id", teacher.get("id")))
				if (lesson.get("date").equals(day))
					lessons.add(lesson);
			lessons.sort(Comparator.comparing(lesson -> lesson.get("start")));
			StringBuilder rows = new StringBuilder();
			for (Map<String, String> lesson : lessons) {
				Map<String, String> student = server.first("students", "id", lesson.get("student_id"));
				rows.append(SchoolServer.shownDate(day)).append('|')
						.append(lesson.get("start")).append('-').append(lesson.get("end")).append('|')
						.append(typeName(lesson.get("type"))).append('|')
						.append(minutes(lesson.get("end")) - minutes(lesson.get("start"))).append('|')
						.append(student == null ? "" : student.get("name") + ", " + student.get("firstname"))
						.append(" (").append(lesson.get("klasse")).append(")#");
			}
			return rows.toString();
		});

		// The teacher signs his own report of a day (datum dd-MM-yyyy); the report is made on the
		// first signature.
		server.register("tagesnachweis_sign_fl.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			String day = SchoolServer.storedDate(request.value("datum"));
			if (teacher == null || day == null || request.upload == null)
				return "0";
			Map<String, String> report = null;
			for (Map<String, String> r : server.rows("daily_reports", "teacher_id", teacher.get("id")))
				if (r.get("date").equals(day))
					report = r;
			if (report == null) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("teacher_id", teacher.get("id"));
				row.put("date", day);
				row.put("teacher_signature", "");
				row.put("supervisor_id", "");
				row.put("supervisor_signature", "");
				report = server.first("daily_reports", "id", server.insert("daily_reports", row));
			}
			report.put("teacher_signature", Base64.getEncoder().encodeToString(request.upload));
			return "1";
		});

		// A supervisor countersigns report tagesnachweis_id.
		server.register("tagesnachweis_sign_su.php", request -> {
			Map<String, String> supervisor = server.teacherOf(request);
			Map<String, String> report = server.first("daily_reports", "id", request.get("tagesnachweis_id"));
			if (supervisor == null || report == null || request.upload == null)
				return "0";
			if (!"1".equals(supervisor.get("supervisor")))
				return "Error: not a supervisor";
			report.put("supervisor_id", supervisor.get("id"));
			report.put("supervisor_signature", Base64.getEncoder().encodeToString(request.upload));
			return "1";
		});
	}

	/** yyyy-MM-dd as dd-MM-yyyy. */
	private static String appDate(String isoDate) {
		return isoDate.substring(8, 10) + "-" + isoDate.substring(5, 7) + "-" + isoDate.substring(0, 4);
	}

	private static int minutes(String time) {
		String[] parts = time.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	private static String typeName(String type) {
		for (String[] t : LESSON_TYPES)
			if (t[0].equals(type))
				return t[1];
		return type;
	}
}
