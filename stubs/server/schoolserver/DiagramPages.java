package schoolserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the training diagram: the stage lights and the stored checklists, one per student,
 * class and stage (table diagrams).
 */
class DiagramPages {
	static void register(final SchoolServer server) {
		// "stage;flag" for the stages 1 to 7 joined by '|': flag 1 when that stage's stored
		// checklist is finished (every box in state 2), 0 else.
		server.register("a_d_first.php", request -> {
			if (server.first("students", "id", request.value("student_id")) == null || request.value("klasse").isEmpty())
				return "Error: unknown student or class";
			StringBuilder reply = new StringBuilder();
			for (int typ = 1; typ <= 7; typ++) {
				Map<String, String> diagram = find(server, request.value("student_id"), request.value("klasse"), String.valueOf(typ));
				if (reply.length() > 0)
					reply.append('|');
				reply.append(typ).append(';').append(diagram != null && "1".equals(diagram.get("finished")) ? "1" : "0");
			}
			return reply.toString();
		});

		// The stored checklist: box states, then texts, each ending with ';'; "" when none is stored.
		server.register("a_d.php", request -> {
			Map<String, String> diagram = find(server, request.value("student_id"), request.value("klasse"), request.value("typ"));
			return diagram == null ? "" : diagram.get("diagramm");
		});

		// Stores a changed checklist with its finished flag.
		server.register("a_d_post.php", request -> {
			String student = request.value("student_id"), klasse = request.value("klasse"), typ = request.value("typ");
			if (server.first("students", "id", student) == null || klasse.isEmpty() || !typ.matches("[1-7]")
					|| request.value("diagramm").isEmpty())
				return "0";
			Map<String, String> diagram = find(server, student, klasse, typ);
			if (diagram == null) {
				diagram = new LinkedHashMap<String, String>();
				diagram.put("student_id", student);
				diagram.put("klasse", klasse);
				diagram.put("typ", typ);
				diagram = server.first("diagrams", "id", server.insert("diagrams", diagram));
			}
			diagram.put("diagramm", request.value("diagramm"));
			diagram.put("finished", "1".equals(request.value("finished")) ? "1" : "0");
			return "1";
		});
	}

	private static Map<String, String> find(SchoolServer server, String student, String klasse, String typ) {
		for (Map<String, String> diagram : server.rows("diagrams", "student_id", student))
			if (klasse.equals(diagram.get("klasse")) && typ.equals(diagram.get("typ")))
				return diagram;
		return null;
	}
}
