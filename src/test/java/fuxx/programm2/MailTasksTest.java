/*
 * Drives the mail and task screens against a test server: listing, opening, replying, composing,
 * refusing bad input, and adding a task through a time-picker screen. Table entries start at row
 * 1, so three mails make four children. Results of started screens are handed back by hand, after
 * which the list screens reload.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Map;

import org.junit.Test;

/** Mail, other tasks. */
public class MailTasksTest extends ServerTestBase {

	private static int colour(TableLayout table, int row) {
		// Rows are told apart by their background, read as a ColorDrawable.
		return ((ColorDrawable) table.getChildAt(row).getBackground()).getColor();
	}

	@Test
	public void mailIsListedOpenedAnsweredAndSent() {
		frmMail list = start(frmMail.class);
		TableLayout mails = list.findViewById(R.id.frmmail_tbMails);
		waitUntil(() -> mails.getChildCount() == 4);
		assertEquals("Maria Schulz", cell(mails, 1, 0));
		assertEquals("15.12.2026 16:05", cell(mails, 1, 1));
		// Unread mails have this colour and read ones black; row 1 turns black once it has been
		// opened.
		assertEquals(0xff234e5b, colour(mails, 1));
		assertEquals(0xff234e5b, colour(mails, 2));
		assertEquals("Petra Wagner", cell(mails, 3, 0));
		assertEquals(Color.BLACK, colour(mails, 3));

		((TableRow) mails.getChildAt(1)).getChildAt(0).performClick();
		Intent open = startedBy(list);
		frmMailView view = start(frmMailView.class, open);
		TextView text = view.findViewById(R.id.frmmailview_tvMail);
		waitUntil(() -> text.getText().toString().equals("Die Prüfungstermine sind eingetragen."));
		// Opening a mail marks it read on the server.
		assertEquals("1", server.first("mails", "id", "2").get("read"));
		shadowOf(list).receiveResult(open, shadowOf(view).getResultCode(), null);
		waitUntil(() -> colour(mails, 1) == Color.BLACK);

		view.findViewById(R.id.frmmailview_btnReply).performClick();
		frmNewMail reply = start(frmNewMail.class, startedBy(view));
		Spinner type = reply.findViewById(R.id.frmnewmail_spWorkerType);
		Spinner receiver = reply.findViewById(R.id.frmnewmail_spWorkerList);
		// A reply fixes receiver type and receiver to the mail's sender and disables both
		// spinners.
		assertEquals(1, type.getSelectedItemPosition());
		assertEquals("Maria Schulz", receiver.getSelectedItem().toString());
		assertFalse(type.isEnabled() || receiver.isEnabled());

		list.findViewById(R.id.frmmail_btnNew).performClick();
		frmNewMail compose = start(frmNewMail.class, startedBy(list));
		Spinner workers = compose.findViewById(R.id.frmnewmail_spWorkerList);
		Spinner types = compose.findViewById(R.id.frmnewmail_spWorkerType);
		waitUntil(() -> workers.getAdapter() != null);
		assertEquals("Petra Wagner", workers.getSelectedItem().toString());
		// The touch comes before setSelection, as when a user picks the type; choosing type 1
		// reloads the receivers with Maria Schulz.
		types.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		types.setSelection(1);
		waitUntil(() -> workers.getSelectedItem().toString().equals("Maria Schulz"));
		((EditText) compose.findViewById(R.id.frmnewmail_edTask)).setText("Bitte den Golf tanken & waschen (+50% Rabatt).");
		compose.findViewById(R.id.frmnewmail_btnSend).performClick();
		waitUntil(compose::isFinishing);
		// Text with &, + and % is found unchanged; sender 1, receiver 2, unread.
		Map<String, String> sent = server.first("mails", "text", "Bitte den Golf tanken & waschen (+50% Rabatt).");
		assertEquals("1", sent.get("sender_id"));
		assertEquals("2", sent.get("receiver_id"));
		assertEquals("0", sent.get("read"));
	}

	@Test
	public void mailWithoutTextOrReceiverIsRefused() {
		// Removing every member of type "staff" leaves the receiver list empty.
		server.table("staff").removeIf(member -> "staff".equals(member.get("type")));
		frmNewMail compose = start(frmNewMail.class, new Intent().putExtra("mode", 0));
		waitUntil(() -> ((Spinner) compose.findViewById(R.id.frmnewmail_spWorkerList)).getAdapter() != null);
		compose.findViewById(R.id.frmnewmail_btnSend).performClick();
		// Empty text is checked before the receiver.
		assertEquals(compose.getString(R.string.nachricht_darf_nicht_leer_sein), shownMessage());

		((EditText) compose.findViewById(R.id.frmnewmail_edTask)).setText("Hallo");
		compose.findViewById(R.id.frmnewmail_btnSend).performClick();
		assertEquals(compose.getString(R.string.es_gibt_keinen_empf_nger), shownMessage());
		// Neither refusal adds a mail or closes the screen.
		assertEquals(4, server.table("mails").size());
		assertFalse(compose.isFinishing());
	}

	@Test
	public void tasksAreListedShownAndAdded() {
		frmTasks list = start(frmTasks.class);
		TableLayout tasks = list.findViewById(R.id.frmtasks_tbTasks);
		// Two tasks, sorted latest date first.
		waitUntil(() -> tasks.getChildCount() == 3);
		assertEquals("14.12.2026", cell(tasks, 1, 0));
		assertEquals("08:00 - 09:00", cell(tasks, 1, 1));
		assertEquals("Fahrzeugpflege", cell(tasks, 2, 2));

		((TableRow) tasks.getChildAt(2)).getChildAt(2).performClick();
		// Clicking a task's text opens it read-only: the text is disabled and save is hidden.
		frmNewTask shown = start(frmNewTask.class, startedBy(list));
		EditText description = shown.findViewById(R.id.frmnewtask_edTask);
		DatePicker date = shown.findViewById(R.id.frmnewtask_dpDate);
		assertEquals("Fahrzeugpflege", description.getText().toString());
		assertFalse(description.isEnabled());
		assertEquals(View.INVISIBLE, shown.findViewById(R.id.frmnewtask_btnSave).getVisibility());
		assertEquals("14:00 - 15:30", ((TextView) shown.findViewById(R.id.frmnewtask_edTime)).getText().toString());
		// DatePicker months count from zero, hence the + 1.
		assertEquals("11.12.2026", date.getDayOfMonth() + "." + (date.getMonth() + 1) + "." + date.getYear());

		list.findViewById(R.id.frmtasks_btnNeu).performClick();
		Intent newIntent = startedBy(list);
		frmNewTask task = start(frmNewTask.class, newIntent);
		task.findViewById(R.id.frmnewtask_btnSave).performClick();
		assertEquals(task.getString(R.string.die_beschreibung_darf_nicht_leer_sein_), shownMessage());
		// An empty description is refused before anything is stored.
		assertEquals(3, server.table("tasks").size());

		TextView time = task.findViewById(R.id.frmnewtask_edTime);
		time.performClick();
		Intent pickerIntent = startedBy(task);
		frmTimePicker picker = start(frmTimePicker.class, pickerIntent);
		TimePicker from = picker.findViewById(R.id.frmtimepicker_spFrom);
		TimePicker to = picker.findViewById(R.id.frmtimepicker_spTo);
		from.setCurrentHour(8);
		from.setCurrentMinute(15);
		to.setCurrentHour(9);
		to.setCurrentMinute(45);
		picker.findViewById(R.id.frmtimepicker_btnOK).performClick();
		// The picker's result is handed back by hand and shown as "from - to".
		shadowOf(task).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("08:15 - 09:45", time.getText().toString());

		((DatePicker) task.findViewById(R.id.frmnewtask_dpDate)).updateDate(2026, 11, 18);
		((EditText) task.findViewById(R.id.frmnewtask_edTask)).setText("Werkstattfahrt & Inspektion = 100%");
		task.findViewById(R.id.frmnewtask_btnSave).performClick();
		waitUntil(task::isFinishing);
		Map<String, String> stored = server.first("tasks", "text", "Werkstattfahrt & Inspektion = 100%");
		// Month 11 passed to updateDate is stored as 12, and times keep their leading zeros.
		assertEquals("1|2026-12-18|08:15|09:45", stored.get("teacher_id") + "|" + stored.get("date") + "|"
				+ stored.get("from") + "|" + stored.get("to"));

		shadowOf(list).receiveResult(newIntent, shadowOf(task).getResultCode(), null);
		// The new task comes first, its date being later than the others.
		waitUntil(() -> tasks.getChildCount() == 4);
		assertEquals("18.12.2026", cell(tasks, 1, 0));
		assertEquals("Werkstattfahrt & Inspektion = 100%", cell(tasks, 1, 2));
	}
}
