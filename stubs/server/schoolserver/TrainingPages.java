package schoolserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the training status and of recording a lesson: counts per class, theory and practice
 * lists, cars, a new lesson and its signature.
 */
class TrainingPages {
	/** The lesson kinds in the order of astand.php's practice fields. */
	private static final String[] LESSON_TYPES = { "U", "UL", "AB", "N", "UT" };

	static void register(final SchoolServer server) {
		// "general|special|U|UL|AB|N|UT": the student's general theory lessons, the special ones
		// of the class, and the practice lessons of the class by kind.
		server.register("astand.php", request -> {
			String student = request.value("student_id");
			String klasse = request.value("klasse");
			if (server.first("students", "id", student) == null)
				return "Error: unknown student";
			int general = 0, special = 0;
			for (Map<String, String> row : server.rows("theory", "student_id", student)) {
				if ("Allgemein".equals(row.get("type")))
					general++;
				else if (klasse.equals(row.get("klasse")))
					special++;
			}
			StringBuilder reply = new StringBuilder(general + "|" + special);
			for (String type : LESSON_TYPES) {
				int count = 0;
				for (Map<String, String> lesson : server.rows("lessons", "student_id", student))
					if (klasse.equals(lesson.get("klasse")) && type.equals(lesson.get("type")))
						count++;
				reply.append('|').append(count);
			}
			return reply.toString();
		});

		// "topic|class|type|date#" per theory lesson of the student, oldest first.
		server.register("student_theorie.php", request -> {
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> row : sorted(server.rows("theory", "student_id", request.value("student_id"))))
				reply.append(row.get("topic")).append('|').append(row.get("klasse")).append('|')
						.append(row.get("type")).append('|').append(row.get("date")).append('#');
			return reply.toString();
		});

		// "class|type|start - end|date#" per practice lesson of the student, oldest first.
		server.register("student_praxis.php", request -> {
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> row : sorted(server.rows("lessons", "student_id", request.value("student_id"))))
				reply.append(row.get("klasse")).append('|').append(row.get("type")).append('|')
						.append(row.get("start")).append(" - ").append(row.get("end")).append('|')
						.append(row.get("date")).append('#');
			return reply.toString();
		});

		// "id;name|" per car.
		server.register("cars_list.php", request -> {
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> car : server.table("cars"))
				reply.append(car.get("id")).append(';').append(car.get("name")).append('|');
			return reply.toString();
		});

		// A lesson of the device's teacher; datum comes as dd-MM-yyyy and is kept as yyyy-MM-dd.
		server.register("post_praxis.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			String date = SchoolServer.storedDate(request.value("datum"));
			if (teacher == null || date == null || server.first("students", "id", request.value("student_id")) == null)
				return "0";
			Map<String, String> lesson = new LinkedHashMap<String, String>();
			lesson.put("student_id", request.value("student_id"));
			lesson.put("teacher_id", teacher.get("id"));
			lesson.put("klasse", request.value("klasse"));
			lesson.put("type", request.value("art"));
			lesson.put("car_id", request.value("fahrzeug"));
			lesson.put("date", date);
			lesson.put("start", request.value("von"));
			lesson.put("end", request.value("bis"));
			lesson.put("signature", request.value("file"));
			for (String value : lesson.values())
				if (value.isEmpty())
					return "0";
			server.insert("lessons", lesson);
			return "1";
		});

		// Keeps the uploaded signature in the signatures table, base64-encoded under its file name.
		server.register("post_praxis_upload.php", request -> {
			if (request.uploadName == null || request.upload == null || request.upload.length == 0)
				return "0";
			Map<String, String> signature = server.first("signatures", "name", request.uploadName);
			if (signature == null) {
				signature = new LinkedHashMap<String, String>();
				signature.put("name", request.uploadName);
				server.table("signatures").add(signature);
			}
			signature.put("png", Base64.getEncoder().encodeToString(request.upload));
			return "1";
		});
	}

	private static List<Map<String, String>> sorted(List<Map<String, String>> rows) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>(rows);
		result.sort(Comparator.comparing((Map<String, String> row) -> row.get("date"))
				.thenComparing(row -> String.valueOf(row.get("start"))));
		return result;
	}
}
