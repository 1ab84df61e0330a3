/*
 * Exercises the daily-report screen frmTagesnachweis against the in-process school server, first
 * as teacher 1 browsing months and signing a day, then as a supervisor signing unsigned reports
 * filtered by teacher. addLesson writes rows straight into the server's lessons table. rows and
 * days read the list back as "text|text" strings. signDay drives the details screen from the tap
 * on a row to the saved signature, then hands RESULT_OK back to the list. Every check polls
 * through waitUntil, because the data arrives from requests whose results land on the main looper.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Daily reports of a month, their details and signatures, the supervisor's to-do list. */
public class ReportsTest extends ServerTestBase {

	/**
	 * Every lesson gets teacher 1, class B, car 1 and an empty signature, and its date is written
	 * as yyyy-MM-dd from the given day.
	 */
	private void addLesson(Calendar day, String student, String type, String start, String end) {
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (String[] v : new String[][] { { "student_id", student }, { "teacher_id", "1" }, { "klasse", "B" },
				{ "type", type }, { "car_id", "1" }, { "date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) },
				{ "start", start }, { "end", end }, { "signature", "" } })
			row.put(v[0], v[1]);
		server.insert("lessons", row);
	}

	/** The rows the list shows: the texts of their two text views, joined by '|'. */
	private static List<String> rows(ListView list, int first, int second) {
		List<String> rows = new ArrayList<String>();
		// The adapter is checked on every pass because the list has none until its first load. A
		// null adapter yields an empty result, so waitUntil keeps polling instead of failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, so the texts
			// come from the adapter and not from rows on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(first)).getText() + "|" + ((TextView) row.findViewById(second)).getText());
		}
		return rows;
	}

	private static List<String> days(frmTagesnachweis form) {
		// In month mode an unsigned day reads as its date text plus "|" with nothing after, and a
		// signed day ends in "|✓".
		return rows(form.listView1, R.id.tvDate, R.id.tvSigned);
	}

	private static String day(Calendar c) {
		// Matches the list's date text; day 3 of a month falling on a Tuesday gives "03. Dienstag"
		// under the German locale.
		return new SimpleDateFormat("dd. EEEE", Locale.GERMANY).format(c.getTime());
	}

	/** Opens a row's details, checks the sum of minutes, draws and saves a signature. */
	private void signDay(frmTagesnachweis form, int position, String sum) {
		// The id is taken from the adapter, so the click listener sees the same position and id a
		// real tap would give.
		form.listView1.performItemClick(null, position, form.listView1.getAdapter().getItemId(position));
		// The launched intent is kept so it can be handed back with the result at the end.
		Intent intent = startedBy(form);
		frmTagesnachweisdetails details = start(frmTagesnachweisdetails.class, intent);
		TableLayout table = details.findViewById(R.id.tlDetails);
		// More than one child means rows beyond the first one have arrived.
		waitUntil(() -> table.getChildCount() > 1);
		// The last row holds the total; its fourth cell is the minute sum. In the teacher test
		// this is 45 + 90 = 135, from 10:00–10:45 and 08:00–09:30.
		TableRow sumRow = (TableRow) table.getChildAt(table.getChildCount() - 1);
		assertEquals(sum, ((TextView) sumRow.getChildAt(3)).getText().toString());

		View save = details.findViewById(R.id.btnSave);
		// Saving stays disabled until something has been drawn.
		assertFalse(save.isEnabled());
		// The stroke is only sent once the view is laid out and has a width.
		waitUntil(() -> details.signatureView.getWidth() > 0);
		// A down at (10,10) and an up at (60,30) 5 ms later make one stroke, which must enable the
		// save button.
		details.signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		details.signatureView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 60, 30, 0));
		assertTrue(save.isEnabled());
		save.performClick();
		waitUntil(details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// Delivers RESULT_OK to the list as Android would after the details close; the callers
		// then wait for the refreshed rows.
		shadowOf(form).receiveResult(intent, Activity.RESULT_OK, null);
	}

	@Test
	public void teacherSignsADayOfTheMonth() {
		Calendar today = Calendar.getInstance();
		// Pinning day 3 keeps the date valid in every month, so subtracting a month never clamps
		// the day as it would from the 31st.
		today.set(Calendar.DAY_OF_MONTH, 3);
		Calendar lastMonth = (Calendar) today.clone();
		lastMonth.add(Calendar.MONTH, -1);
		// Today's two lessons sum to 135 minutes; the one from last month must only show in that
		// month.
		addLesson(today, "1", "AB", "10:00", "10:45");
		addLesson(today, "2", "U", "08:00", "09:30");
		addLesson(lastMonth, "1", "N", "18:00", "19:00");

		main menu = start(main.class);
		menu.findViewById(R.id.main_btnTagesnachweis).performClick();
		frmTagesnachweis form = start(frmTagesnachweis.class, startedBy(menu));
		waitUntil(() -> days(form).contains(day(today) + "|"));
		// The header shows the month as "MMM yyyy" in German.
		assertEquals(new SimpleDateFormat("MMM yyyy", Locale.GERMANY).format(today.getTime()), form.tvMonth.getText().toString());

		// Going back shows last month's day and hides today's row; going forward brings it back.
		form.btnPrev.performClick();
		waitUntil(() -> days(form).contains(day(lastMonth) + "|"));
		assertFalse(days(form).contains(day(today) + "|"));
		form.btnNext.performClick();
		waitUntil(() -> days(form).contains(day(today) + "|"));

		signDay(form, days(form).indexOf(day(today) + "|"), "135");
		waitUntil(() -> days(form).contains(day(today) + "|✓"));
		Map<String, String> report = server.rows("daily_reports", "date",
				new SimpleDateFormat("yyyy-MM-dd").format(today.getTime())).get(0);
		assertEquals("1", report.get("teacher_id"));
		// Bytes 1 to 3 of a PNG file are the letters "PNG", so this checks that the base64
		// signature holds a PNG without decoding the image.
		assertEquals("PNG", new String(Base64.getDecoder().decode(report.get("teacher_signature")), 1, 3));
	}

	@Test
	public void supervisorSignsTheReportsOfAllOrOneTeacher() {
		// The supervisor device; the signed report below is expected to carry supervisor_id 2.
		setSerial("DEV-2002");
		clsSettings.setIsSupervisor(true);
		// A report of teacher 2 that the teacher has signed but no supervisor has; with the
		// server's own data the unsigned list shows two rows.
		Map<String, String> own = new LinkedHashMap<String, String>();
		own.put("teacher_id", "2");
		own.put("date", "2026-11-02");
		own.put("teacher_signature", "x");
		own.put("supervisor_signature", "");
		server.insert("daily_reports", own);

		frmTagesnachweis form = start(frmTagesnachweis.class);
		// In supervisor mode the rows use the platform's two-line ids text1 and text2 instead of
		// the month layout's ids.
		waitUntil(() -> rows(form.listView1, android.R.id.text1, android.R.id.text2).size() == 2);
		assertEquals(form.getString(R.string.ununterschriebene_tagesnachweise), form.getTitle().toString());
		assertEquals(View.GONE, form.tvMonth.getVisibility());

		shadowOf(form).clickMenuItem(R.id.choose_teacher);
		// ProgressDialog is an AlertDialog subclass, so the wait skips the loading dialog and
		// stops only at a chooser whose items are set.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
		assertEquals("Becker, Thomas", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		// Choosing the first teacher narrows the list to one row whose second text is that
		// teacher's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> rows(form.listView1, android.R.id.text1, android.R.id.text2).size() == 1);
		assertTrue(rows(form.listView1, android.R.id.text1, android.R.id.text2).get(0).endsWith("|Becker, Thomas"));

		signDay(form, 0, "90");
		// Once signed, the report leaves the unsigned list, which then empties.
		waitUntil(() -> form.listView1.getAdapter().getCount() == 0);
		assertEquals("2", server.first("daily_reports", "id", "1").get("supervisor_id"));
		assertFalse(server.first("daily_reports", "id", "1").get("supervisor_signature").isEmpty());

		// The mode switch goes back to the monthly view, showing the month header again and
		// changing the title.
		shadowOf(form).clickMenuItem(R.id.mode_switch);
		waitUntil(() -> form.tvMonth.getVisibility() == View.VISIBLE);
		assertEquals(form.getString(R.string.monatliche_tagesnachweise), form.getTitle().toString());
	}
}
