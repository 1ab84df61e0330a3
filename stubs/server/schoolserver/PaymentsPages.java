package schoolserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in school server (see SchoolServer).
 * Pages of the payments: a student's totals, services, payments and exam fees, and a new payment.
 * Amounts are stored with a '.', dates as yyyy-mm-dd and shown as dd.mm.yyyy.
 */
class PaymentsPages {
	/** The payment types in the order of the app's list, whose position is posted as zahlungsart. */
	private static final String[] TYPES = { "Nicht bestimmt", "Bar", "Überweisung", "Scheck", "Rechnung" };

	static void register(final SchoolServer server) {
		// name|firstname|classes|services|paid|paid minus services|unpaid exam fees
		server.register("zahlungen.php", request -> {
			String student = request.value("student_id");
			Map<String, String> row = server.first("students", "id", student);
			if (row == null)
				return "Error: unknown student";
			double services = sum(server.rows("leistungen", "student_id", student), "amount");
			double paid = sum(server.rows("zahlungen", "student_id", student), "amount");
			double fees = 0;
			for (Map<String, String> fee : server.rows("pruefungsgebuehren", "student_id", student))
				if (!"1".equals(fee.get("paid")))
					fees += Double.parseDouble(fee.get("fee"));
			return String.join("|", row.get("name"), row.get("firstname"), row.get("classes"),
					money(services), money(paid), money(paid - services), money(fees));
		});

		// One record per service, each ended by '#': date|item|amount
		server.register("student_leistungen.php", request -> {
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> row : server.rows("leistungen", "student_id", request.value("student_id")))
				reply.append(String.join("|", SchoolServer.shownDate(row.get("date")), row.get("item"),
						money(Double.parseDouble(row.get("amount"))))).append('#');
			return reply.toString();
		});

		// One record per payment, each ended by '#': date|description|amount|type
		server.register("student_zahlungen.php", request -> {
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> row : server.rows("zahlungen", "student_id", request.value("student_id")))
				reply.append(String.join("|", SchoolServer.shownDate(row.get("date")), row.get("description"),
						money(Double.parseDouble(row.get("amount"))), TYPES[Integer.parseInt(row.get("type"))])).append('#');
			return reply.toString();
		});

		// One record per exam fee, each ended by '#': exam|date|fee|paid (1 or 0)
		server.register("pruefungsgeb.php", request -> {
			StringBuilder reply = new StringBuilder();
			for (Map<String, String> row : server.rows("pruefungsgebuehren", "student_id", request.value("student_id")))
				reply.append(String.join("|", row.get("exam"), SchoolServer.shownDate(row.get("date")),
						money(Double.parseDouble(row.get("fee"))), row.get("paid"))).append('#');
			return reply.toString();
		});

		// Stores a payment: zahlungsart (list position), datum (dd-mm-yyyy), betrag (decimal dot), description, student_id.
		server.register("zahlung_neu.php", request -> {
			String date = SchoolServer.storedDate(request.value("datum"));
			double amount;
			int type;
			try {
				amount = Double.parseDouble(request.value("betrag"));
				type = Integer.parseInt(request.value("zahlungsart"));
			} catch (NumberFormatException e) {
				return "0";
			}
			if (server.first("students", "id", request.value("student_id")) == null || date == null
					|| request.value("description").trim().isEmpty() || amount <= 0 || type < 0 || type >= TYPES.length)
				return "0";
			Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("student_id", request.value("student_id"));
			row.put("date", date);
			row.put("description", request.value("description"));
			row.put("amount", money(amount));
			row.put("type", String.valueOf(type));
			server.insert("zahlungen", row);
			return "1";
		});
	}

	static double sum(List<Map<String, String>> rows, String column) {
		double total = 0;
		for (Map<String, String> row : rows)
			total += Double.parseDouble(row.get(column));
		return total;
	}

	private static String money(double value) {
		return String.format(Locale.ROOT, "%.2f", value);
	}
}
