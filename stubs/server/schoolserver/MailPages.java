package schoolserver;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the mail between staff members and of the other tasks ("sonstige Tätigkeiten").
 * Dates are stored as "yyyy-MM-dd[ HH:mm]" and shown as "dd.MM.yyyy[ HH:mm]". Each list entry ends
 * with its separator, so the line end that the app's reader adds stays out of the last value.
 */
class MailPages {
	static void register(final SchoolServer server) {
		// The mails the device's teacher received, newest first:
		// "sender;id;date;sender id;sender type;read|" each; type 0 = staff, 1 = instructor.
		server.register("mail_last.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			List<Map<String, String>> mails = new ArrayList<Map<String, String>>(
					server.rows("mails", "receiver_id", teacher.get("id")));
			mails.sort(Comparator.comparing((Map<String, String> m) -> m.get("date")).reversed());
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> mail : mails) {
				Map<String, String> sender = server.first("staff", "id", mail.get("sender_id"));
				reply.append(sender == null ? "" : fullName(sender)).append(';')
						.append(mail.get("id")).append(';')
						.append(SchoolServer.shownDate(mail.get("date"))).append(';')
						.append(mail.get("sender_id")).append(';')
						.append(sender != null && "staff".equals(sender.get("type")) ? "0" : "1").append(';')
						.append("1".equals(mail.get("read")) ? "1" : "0").append('|');
			}
			return reply.toString();
		});

		// One received mail as "subject;text;date"; it is read from then on.
		server.register("mail_open.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			Map<String, String> mail = server.first("mails", "id", request.value("mail_id"));
			if (teacher == null || mail == null || !teacher.get("id").equals(mail.get("receiver_id")))
				return "";
			mail.put("read", "1");
			return mail.get("subject") + ";" + mail.get("text") + ";" + SchoolServer.shownDate(mail.get("date"));
		});

		// The possible receivers besides the device's teacher: "name;id|" each of the other staff,
		// then '#', then those of the instructors.
		server.register("mail_f_m.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			StringBuilder staff = new StringBuilder(), instructors = new StringBuilder();
			for (Map<String, String> member : server.table("staff")) {
				if (member.get("id").equals(teacher.get("id")))
					continue;
				StringBuilder list = "staff".equals(member.get("type")) ? staff : instructors;
				list.append(fullName(member)).append(';').append(member.get("id")).append('|');
			}
			return staff + "#" + instructors;
		});

		// A mail from the device's teacher: message, and the receiver in zu (instructor) or zu_m (staff).
		server.register("mail_post.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			String receiverId = request.value("zu").isEmpty() ? request.value("zu_m") : request.value("zu");
			if (teacher == null || request.value("message").trim().isEmpty()
					|| server.first("staff", "id", receiverId) == null)
				return "0";
			Map<String, String> mail = new LinkedHashMap<String, String>();
			mail.put("sender_id", teacher.get("id"));
			mail.put("receiver_id", receiverId);
			mail.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
			mail.put("subject", "");
			mail.put("text", request.value("message").trim());
			mail.put("read", "0");
			server.insert("mails", mail);
			return "1";
		});

		// The device teacher's tasks, newest first: "from;to;description;dd.MM.yyyy|" each.
		server.register("fst_last.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			List<Map<String, String>> tasks = new ArrayList<Map<String, String>>(
					server.rows("tasks", "teacher_id", teacher.get("id")));
			tasks.sort(Comparator.comparing((Map<String, String> t) -> t.get("date") + " "
					+ LocalTime.parse(t.get("from"), DateTimeFormatter.ofPattern("H:mm"))).reversed());
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> task : tasks)
				reply.append(task.get("from")).append(';').append(task.get("to")).append(';')
						.append(task.get("text")).append(';').append(SchoolServer.shownDate(task.get("date"))).append('|');
			return reply.toString();
		});

		// A new task of the device's teacher: von, bis, message and datum (dd-MM-yyyy).
		server.register("fst_post.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			String date = SchoolServer.storedDate(request.value("datum"));
			if (teacher == null || request.value("message").trim().isEmpty() || request.value("von").isEmpty()
					|| request.value("bis").isEmpty() || date == null)
				return "0";
			Map<String, String> task = new LinkedHashMap<String, String>();
			task.put("teacher_id", teacher.get("id"));
			task.put("date", date);
			task.put("from", request.value("von"));
			task.put("to", request.value("bis"));
			task.put("text", request.value("message").trim());
			server.insert("tasks", task);
			return "1";
		});
	}

	private static String fullName(Map<String, String> member) {
		return member.get("firstname") + " " + member.get("name");
	}
}
