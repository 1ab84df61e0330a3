package schoolserver;

import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the start: device check, main menu counts, push token.
 */
class StartPages {
	static void register(final SchoolServer server) {
		// "1" for a device that the school has activated, "0" else.
		server.register("check_pda.php", request -> {
			Map<String, String> device = server.first("devices", "id", request.deviceId());
			return device != null && "1".equals(device.get("active")) ? "1" : "0";
		});

		// The counts of the device's teacher: unread mails and unconfirmed appointments.
		server.register("start.php", request -> {
			Map<String, String> teacher = server.teacherOf(request);
			if (teacher == null)
				return "Error: unknown device";
			int mails = 0, events = 0;
			for (Map<String, String> mail : server.rows("mails", "receiver_id", teacher.get("id")))
				if (!"1".equals(mail.get("read")))
					mails++;
			for (Map<String, String> event : server.rows("events", "teacher_id", teacher.get("id")))
				if (!"1".equals(event.get("confirmed")))
					events++;
			return String.format("{\"num_new_events\":\"%d\",\"num_new_messages\":\"%d\",\"supervisor\":\"%s\"}",
					events, mails, teacher.get("supervisor"));
		});

		// Stores the device's push token.
		server.register("token_update.php", request -> {
			Map<String, String> device = server.first("devices", "id", request.deviceId());
			if (device == null || request.value("pda_token").isEmpty())
				return "0";
			device.put("token", request.value("pda_token"));
			return "1";
		});
	}
}
