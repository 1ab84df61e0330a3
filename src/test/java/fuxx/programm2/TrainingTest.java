/*
 * Tests the training-status screen, its theory and practice lists, and recording a practical
 * lesson in frmPraxis with a drawn signature. The tests insert or change rows in the server's
 * lessons and cars tables and read the posted lessons and signatures back. openList and openPraxis
 * start the screen a button launched and wait for its data. sign draws one stroke, and pickTime
 * goes through frmTimePicker. After a save, the tests check the server rows and that PostQueue
 * holds no pending task.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import fuxx.library.PostQueue;
import fuxx.library.SignatureView;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Training status, theory and practice lists, recording a lesson. */
public class TrainingTest extends ServerTestBase {

	/**
	 * Builds the same id, name and class extras the student screens read.
	 */
	private static Intent student(int id, String name, String classes) {
		return new Intent().putExtra("stdID", id).putExtra("stdName", name).putExtra("stdClass", classes);
	}

	/** The cells of the table's rows below the header, "a|b|c|d" each. */
	private static String rows(frmPruefungInfo info) {
		// Row 0 is skipped; each later row becomes its cells joined by '|' with a newline after.
		TableLayout table = info.findViewById(R.id.frmpruefunginfo_tbInfo);
		StringBuilder rows = new StringBuilder();
		for (int r = 1; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				rows.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
			rows.append('\n');
		}
		return rows.toString();
	}

	private static frmPruefungInfo openList(frmAusbildungsstand status, int button) {
		status.findViewById(button).performClick();
		frmPruefungInfo info = start(frmPruefungInfo.class, startedBy(status));
		TableLayout table = info.findViewById(R.id.frmpruefunginfo_tbInfo);
		// More than one child means rows beyond the first have been added.
		waitUntil(() -> table.getChildCount() > 1);
		return info;
	}

	/** frmPraxis once the server's car list is shown. */
	private static frmPraxis openPraxis(Intent intent) {
		frmPraxis praxis = start(frmPraxis.class, intent);
		// A dialog is shown while the cars load; once the latest one is no longer showing, the car
		// spinner is filled.
		waitUntil(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return praxis;
	}

	private static void sign(frmPraxis praxis) {
		SignatureView view = praxis.findViewById(R.id.signatureView);
		// All three events share the down time t, so they form one gesture: down at (20,20), move
		// to (80,60), up at (140,30).
		long t = System.currentTimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 140, 30, 0));
	}

	@Test
	public void statusShowsTheCountsPerClassAndOpensTheLists() {
		// A 90-minute AB lesson in class BE for student 2; it should only count once BE is
		// selected.
		server.insert("lessons", Map.of("student_id", "2", "klasse", "BE", "type", "AB", "date", "2026-12-01",
				"start", "08:00", "end", "09:30"));

		frmAusbildungsstand status = start(frmAusbildungsstand.class, student(2, "Jonas Schmidt", "B,BE"));
		waitUntil(() -> !text(status, R.id.frmausbildungsstand_tvAllgemein).isEmpty());
		assertEquals("Allgemein (B):", text(status, R.id.frmausbildungsstand_tvTheorieAll));
		// Seven counts in screen order: general, special, U, UL, AB, N and instruction. For class
		// B only one general theory lesson exists.
		assertEquals("1 0 0 0 0 0 0", counts(status));

		((Spinner) status.findViewById(R.id.frmausbildungsstand_spClass)).setSelection(1);
		// The earlier reply for B may still come in after the selection; the last reply is BE's.
		waitUntil(() -> counts(status).equals("1 1 0 0 1 0 0"));
		assertEquals("AB-Fahrten (BE):", text(status, R.id.frmausbildungsstand_tvPraxisAB));

		frmPruefungInfo theory = openList(status, R.id.frmausbildungsstand_btnTheorie);
		// The theory list offers no new button.
		assertEquals(View.INVISIBLE, theory.findViewById(R.id.frmpruefunginfo_btnNeu).getVisibility());
		// Theory rows read topic|class|kind|date.
		assertEquals("Grundformen des Verkehrsverhaltens|B|Allgemein|2026-11-04\nAnhänger|BE|Spezial|2026-11-12\n", rows(theory));

		frmPruefungInfo practice = openList(status, R.id.frmausbildungsstand_btnPraxis);
		assertEquals("BE|AB|08:00 - 09:30|2026-12-01\n", rows(practice));
		// From the practice list the new button starts frmPraxis with the student's classes.
		practice.findViewById(R.id.frmpruefunginfo_btnNeu).performClick();
		Intent next = startedBy(practice);
		assertEquals(frmPraxis.class.getName(), next.getComponent().getClassName());
		assertEquals("B,BE", next.getStringExtra("stdClass"));
	}

	/**
	 * Joins the seven count texts with single spaces, e.g. "1 0 0 0 0 0 0", so one string holds
	 * every count.
	 */
	private static String counts(Activity status) {
		int[] ids = { R.id.frmausbildungsstand_tvAllgemein, R.id.frmausbildungsstand_tvSpezial,
				R.id.frmausbildungsstand_tvUFahrten, R.id.frmausbildungsstand_tvULFahrten,
				R.id.frmausbildungsstand_tvABFahrten, R.id.frmausbildungsstand_tvNFahrten,
				R.id.frmausbildungsstand_tvUnterweisung };
		String counts = "";
		for (int id : ids)
			counts += " " + text(status, id);
		return counts.trim();
	}

	@Test
	public void aSignedLessonIsPostedWithItsSignature() {
		frmAusbildungsstand status = start(frmAusbildungsstand.class, student(1, "Anna Meier", "B"));
		frmPruefungInfo practice = openList(status, R.id.frmausbildungsstand_btnPraxis);
		practice.findViewById(R.id.frmpruefunginfo_btnNeu).performClick();
		// The lesson form is started for a result, so its intent is read with
		// getNextStartedActivityForResult and reused for later forms.
		Intent newLesson = shadowOf(practice).getNextStartedActivityForResult().intent;
		frmPraxis praxis = openPraxis(newLesson);
		assertEquals("Ich, Anna Meier, bestätige mit meiner Unterschrift folgende Fahrstunde der Klasse B:",
				text(praxis, R.id.frmpraxis_tvStatement));
		((Spinner) praxis.findViewById(R.id.frmpraxis_spCars)).setSelection(1);
		((Spinner) praxis.findViewById(R.id.frmpraxis_spType)).setSelection(2);
		sign(praxis);
		// The row count before saving gives the index of the new lesson row.
		int before = server.table("lessons").size();
		praxis.findViewById(R.id.btnSave).performClick();
		waitUntil(praxis::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(praxis).getResultCode());

		Map<String, String> stored = server.table("lessons").get(before);
		String file = stored.get("signature");
		// Expects student 1 and teacher 1, class B, type AB from position 2 of the type spinner,
		// and car id 2 from position 1 of the car spinner.
		assertEquals("1|1|B|AB|2", String.join("|", stored.get("student_id"), stored.get("teacher_id"),
				stored.get("klasse"), stored.get("type"), stored.get("car_id")));
		// The file name is "student_1_B_" followed by digit groups shaped like
		// 12-34-5678_12-34_56-78, then ".png"; a failure shows the actual name.
		assertTrue(file, file.matches("student_1_B_\\d\\d-\\d\\d-\\d{4}_\\d\\d-\\d\\d_\\d\\d-\\d\\d\\.png"));
		// The file name is the key in the signatures table, and the png column holds the image as
		// base64.
		byte[] png = Base64.getDecoder().decode(server.first("signatures", "name", file).get("png"));
		assertEquals("PNG", new String(png, 1, 3));
		// An empty queue means the post went through and nothing waits for a retry.
		assertTrue(PostQueue.getInstance().getTaskList().isEmpty());

		shadowOf(practice).receiveResult(newLesson, Activity.RESULT_OK, null);
		// After the result the practice list reloads and holds three rows, the last being the new
		// lesson with its stored times and date.
		waitUntil(() -> rows(practice).split("\n").length == 3);
		assertTrue(rows(practice).endsWith("B|AB|" + stored.get("start") + " - " + stored.get("end") + "|" + stored.get("date") + "\n"));

		frmPraxis again = openPraxis(newLesson);
		// A new lesson form preselects the car used last.
		assertEquals("Audi A3", ((Spinner) again.findViewById(R.id.frmpraxis_spCars)).getSelectedItem());
		frmAusbildungsstand updated = start(frmAusbildungsstand.class, student(1, "Anna Meier", "B"));
		waitUntil(() -> !text(updated, R.id.frmausbildungsstand_tvAllgemein).isEmpty());
		// The new AB lesson raises the counts of the first five kinds.
		assertEquals("2 1 1 1 1 0 0", counts(updated));

		// A car listed without a number comes first; the spinner leaves it out.
		server.first("cars", "id", "1").put("id", "");
		// The entry without a number comes first in the server list; the spinner skips it, so the
		// same car stays selected and the lesson again gets car 2.
		frmPraxis third = openPraxis(newLesson);
		assertEquals("Audi A3", ((Spinner) third.findViewById(R.id.frmpraxis_spCars)).getSelectedItem());
		sign(third);
		third.findViewById(R.id.btnSave).performClick();
		waitUntil(third::isFinishing);
		assertEquals("2", server.table("lessons").get(before + 1).get("car_id"));
	}

	@Test
	public void aSignatureThatCannotBeStoredPostsNothing() throws IOException {
		frmPraxis praxis = openPraxis(student(1, "Anna Meier", "B"));
		((Spinner) praxis.findViewById(R.id.frmpraxis_spType)).setSelection(2);
		sign(praxis);
		// storageFails puts a plain file in place of the app's files folder, so the signature PNG
		// cannot be written.
		storageFails();
		praxis.findViewById(R.id.btnSave).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		// The failure ends in a toast; the lessons table keeps its two rows, and the form stays
		// open.
		assertEquals("Die Daten konnten momentan nicht gesendet werden.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.table("lessons").size());
		assertFalse(praxis.isFinishing());
	}

	/**
	 * Sets both hours and zeroes both minutes, then presses OK; the picker is returned so the
	 * caller can see whether it finished.
	 */
	private static frmTimePicker pickTime(frmPraxis praxis, int from, int to) {
		praxis.findViewById(R.id.frmpraxis_edTime).performClick();
		frmTimePicker picker = start(frmTimePicker.class, startedBy(praxis));
		((TimePicker) picker.findViewById(R.id.frmtimepicker_spFrom)).setCurrentHour(from);
		((TimePicker) picker.findViewById(R.id.frmtimepicker_spTo)).setCurrentHour(to);
		((TimePicker) picker.findViewById(R.id.frmtimepicker_spTo)).setCurrentMinute(0);
		((TimePicker) picker.findViewById(R.id.frmtimepicker_spFrom)).setCurrentMinute(0);
		picker.findViewById(R.id.frmtimepicker_btnOK).performClick();
		return picker;
	}

	@Test
	public void lessonsWithoutSignatureTimeOrCarAreRefused() {
		Intent intent = student(1, "Anna Meier", "B");
		frmPraxis praxis = openPraxis(intent);
		// Without a signature the save is refused first.
		praxis.findViewById(R.id.btnSave).performClick();
		assertEquals(praxis.getString(R.string.bitte_geben_sie_die_unterschrift_ein_), shownMessage());

		// An end before the start is refused inside the picker, which stays open. A span from
		// 10:00 to 10:00 passes the picker's check.
		frmTimePicker picker = pickTime(praxis, 10, 9);
		assertEquals(praxis.getString(R.string.endzeit_muss_gr_er_als_startzeit_sein_), shownMessage());
		assertFalse(picker.isFinishing());
		picker = pickTime(praxis, 10, 10);
		assertTrue(picker.isFinishing());
		// The picker's result intent is handed to the form, which shows "10:00 - 10:00". Saving
		// still asks for the time, so a zero-length span is refused at save.
		shadowOf(praxis).receiveResult(new Intent(praxis, frmTimePicker.class), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("10:00 - 10:00", text(praxis, R.id.frmpraxis_edTime));
		sign(praxis);
		praxis.findViewById(R.id.btnSave).performClick();
		assertEquals(praxis.getString(R.string.bitte_geben_sie_die_zeit_ein_), shownMessage());

		// With no cars on the server there is nothing to select, and saving asks for a vehicle.
		server.table("cars").clear();
		frmPraxis noCars = openPraxis(intent);
		sign(noCars);
		noCars.findViewById(R.id.btnSave).performClick();
		assertEquals(praxis.getString(R.string.bitte_w_hlen_sie_ein_fahrzeug_), shownMessage());
		// None of the refused saves reached the server or left a task in PostQueue.
		assertEquals(2, server.table("lessons").size());
		assertTrue(PostQueue.getInstance().getTaskList().isEmpty());
	}
}
