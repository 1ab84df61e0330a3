package schoolserver;

import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the students: the list, the overview lights, master data and documents.
 */
class StudentsPages {
	/** The master data columns, in the order student_stammdaten.php answers them after id and name. */
	static final String[] DATA = { "street", "zip_city", "birthday", "phone", "mobile", "email", "nationality",
			"licenses", "branch", "registered", "office", "applied", "theory_exam", "practice_exam", "bf17", "glasses" };
	/** The master data a school needs of every student. */
	static final String[] REQUIRED = { "street", "zip_city", "birthday", "mobile", "email", "nationality" };

	static void register(final SchoolServer server) {
		// "name, firstname;id;class,class,|" per student: all, or with me=1 the device's teacher's.
		server.register("student_list.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			StringBuilder out = new StringBuilder();
			for (Map<String, String> s : server.table("students"))
				if (!request.value("me").equals("1") || teacher.get("id").equals(s.get("teacher_id")))
					out.append(s.get("name")).append(", ").append(s.get("firstname")).append(';').append(s.get("id"))
							.append(';').append(classes(s)).append('|');
			return out.toString();
		});

		// "id;name;classes;" and six lights, 1 = green: master data complete, nothing left to pay,
		// theory exam passed, documents complete, lessons recorded, special drives done.
		server.register("student.php", request -> {
			Map<String, String> s = student(server, request);
			if (s == null)
				return "Error: unknown student";
			String id = s.get("id");
			Map<String, String> data = server.first("student_data", "student_id", id);
			boolean complete = data != null;
			for (String column : REQUIRED)
				complete &= data != null && !data.get(column).isEmpty();
			boolean paid = Math.round(PaymentsPages.sum(server.rows("zahlungen", "student_id", id), "amount") * 100)
					>= Math.round(PaymentsPages.sum(server.rows("leistungen", "student_id", id), "amount") * 100);
			boolean theory = data != null && !data.get("theory_exam").isEmpty();
			List<Map<String, String>> docs = server.rows("student_documents", "student_id", id);
			boolean documents = !docs.isEmpty();
			for (Map<String, String> doc : docs)
				documents &= "1".equals(doc.get("present"));
			List<Map<String, String>> lessons = server.rows("lessons", "student_id", id);
			boolean ul = false, ab = false, n = false;
			for (Map<String, String> lesson : lessons) {
				ul |= "UL".equals(lesson.get("type"));
				ab |= "AB".equals(lesson.get("type"));
				n |= "N".equals(lesson.get("type"));
			}
			return id + ";" + s.get("name") + ", " + s.get("firstname") + ";" + s.get("classes") + ";"
					+ light(complete) + light(paid) + light(theory) + light(documents) + light(!lessons.isEmpty())
					+ light(ul && ab && n);
		});

		// "id|name|firstname|" and the 16 master data fields, each followed by '|'.
		server.register("student_stammdaten.php", request -> {
			Map<String, String> s = student(server, request);
			if (s == null)
				return "Error: unknown student";
			Map<String, String> data = server.first("student_data", "student_id", s.get("id"));
			StringBuilder out = new StringBuilder(s.get("id") + "|" + s.get("name") + "|" + s.get("firstname") + "|");
			for (String column : DATA)
				out.append(data == null ? "" : data.get(column)).append('|');
			return out.toString();
		});

		// "document;1|" for a document the school holds, "document;0|" for a missing one.
		server.register("student_dok.php", request -> {
			Map<String, String> s = student(server, request);
			if (s == null)
				return "Error: unknown student";
			StringBuilder out = new StringBuilder();
			for (Map<String, String> doc : server.rows("student_documents", "student_id", s.get("id")))
				out.append(doc.get("name")).append(';').append(doc.get("present")).append('|');
			return out.toString();
		});
	}

	/** The student named by student_id, for a known device; null else. */
	private static Map<String, String> student(SchoolServer server, SchoolServer.Request request) {
		if (server.teacherOf(request) == null)
			return null;
		return server.first("students", "id", request.value("student_id"));
	}

	/** Each class followed by ','. */
	private static String classes(Map<String, String> s) {
		StringBuilder out = new StringBuilder();
		for (String c : s.get("classes").split(","))
			if (!c.isEmpty())
				out.append(c).append(',');
		return out.toString();
	}

	private static String light(boolean green) {
		return green ? "1;" : "0;";
	}
}
