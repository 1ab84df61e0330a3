/*
 * Drives the payments summary for student 1 and the screens its buttons open: the services,
 * payments and exam-fee tables and the new-payment form. Totals are checked before and after a
 * payment of 12,50 entered under a German locale. An empty description or a zero sum is refused
 * without storing anything.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Payments. */
public class PaymentsTest extends ServerTestBase {

	private frmZahlungsverkehr openPayments() {
		Intent intent = new Intent().putExtra("stdID", 1).putExtra("stdName", "Meier, Anna").putExtra("stdClass", "B");
		frmZahlungsverkehr payments = start(frmZahlungsverkehr.class, intent);
		// Waits for the difference text as a sign the totals have loaded.
		waitUntil(() -> text(payments, R.id.frmZahlungsverkehr_tvDifferenz).length() > 0);
		return payments;
	}

	/** Clicks the button and opens the screen it starts; returns its table once rows are shown. */
	private TableLayout openTable(Activity from, int button, int table, int rows) {
		from.findViewById(button).performClick();
		Intent next = startedBy(from);
		// The started screen's class is taken from the intent, so one helper serves every table.
		Activity list = start(classOf(next), next);
		TableLayout layout = list.findViewById(table);
		// One child more than rows, for the header row.
		waitUntil(() -> layout.getChildCount() == rows + 1);
		return layout;
	}

	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test.
			throw new AssertionError(e);
		}
	}

	private frmZahlung newPayment(frmZahlungsverkehr payments, String sum, String description) {
		payments.findViewById(R.id.frmZahlungsverkehr_btnNeueZahlung).performClick();
		frmZahlung form = start(frmZahlung.class, startedBy(payments));
		((EditText) form.findViewById(R.id.frmZahlung_edSum)).setText(sum);
		((EditText) form.findViewById(R.id.frmZahlung_edDescription)).setText(description);
		form.findViewById(R.id.frmZahlung_btnSave).performClick();
		return form;
	}

	@Test
	public void totalsListsAndANewPayment() {
		frmZahlungsverkehr payments = openPayments();
		assertEquals("Leistungen: 530.00", text(payments, R.id.frmZahlungsverkehr_btnLeistungen));
		assertEquals("Gezahlt: 350.00", text(payments, R.id.frmZahlungsverkehr_btnGezahlt));
		// Difference is paid minus services: 350.00 - 530.00 = -180.00.
		assertEquals("Differenz: -180.00", text(payments, R.id.frmZahlungsverkehr_tvDifferenz));

		TableLayout services = openTable(payments, R.id.frmZahlungsverkehr_btnLeistungen, R.id.frmstudentinfo_tbInfo, 3);
		assertEquals("Posten", cell(services, 0, 1));
		assertEquals("Übungsfahrt 90 min", cell(services, 2, 1));
		// The services table's fourth column is collapsed.
		assertTrue(services.isColumnCollapsed(3));
		TableLayout paid = openTable(payments, R.id.frmZahlungsverkehr_btnGezahlt, R.id.frmstudentinfo_tbInfo, 2);
		assertEquals("Zahlung", cell(paid, 0, 1));
		assertEquals("01.12.2026|Rate Dezember|150.00|Überweisung",
				String.join("|", cell(paid, 2, 0), cell(paid, 2, 1), cell(paid, 2, 2), cell(paid, 2, 3)));
		TableLayout fees = openTable(payments, R.id.frmZahlungsverkehr_btnPruefungsgebuehr, R.id.frmpruefungsgebuehr_tlInfo, 2);
		assertEquals("Praktische Prüfung B", cell(fees, 2, 1));
		// Each fee row starts with a checkbox; the first is ticked, the second not.
		assertTrue(((CheckBox) ((TableRow) fees.getChildAt(1)).getChildAt(0)).isChecked());
		assertFalse(((CheckBox) ((TableRow) fees.getChildAt(2)).getChildAt(0)).isChecked());

		// On a German device, whose decimal separator is a comma.
		Locale locale = Locale.getDefault();
		// The German format reads "12,50" as twelve and a half; the default is restored in finally
		// so later tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		frmZahlung form;
		try {
			form = newPayment(payments, "12,50", "Rate Januar");
			waitUntil(form::isFinishing);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		List<Map<String, String>> stored = server.rows("zahlungen", "description", "Rate Januar");
		// Stored with a point whatever the locale, as type 1.
		assertEquals("12.50", stored.get(0).get("amount"));
		assertEquals("1", stored.get(0).get("type"));

		// The form's own starting intent serves as the request when the result is handed back.
		shadowOf(payments).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
		// 350.00 + 12.50 = 362.50, and 362.50 - 530.00 = -167.50.
		waitUntil(() -> text(payments, R.id.frmZahlungsverkehr_btnGezahlt).equals("Gezahlt: 362.50"));
		assertEquals("Differenz: -167.50", text(payments, R.id.frmZahlungsverkehr_tvDifferenz));
	}

	@Test
	public void anEmptyDescriptionAndAZeroSumAreRefused() {
		frmZahlungsverkehr payments = openPayments();
		frmZahlung form = newPayment(payments, "12,50", "");
		assertEquals(form.getString(R.string.bitte_geben_sie_die_beschreibung_ein_), ShadowToast.getTextOfLatestToast());
		form = newPayment(payments, "0", "Rate Januar");
		assertEquals(form.getString(R.string.bitte_geben_sie_einen_g_ltigen_betrag_ein_), ShadowToast.getTextOfLatestToast());
		// Each refusal shows a toast and keeps the form open; the table keeps its three rows.
		assertFalse(form.isFinishing());
		assertEquals(3, server.table("zahlungen").size());
	}
}
