/*
 * Tests the calendar screens against the local test server: day and week pages, the block dialog,
 * the supervisor's choice of teacher, reloads while the server is down, new lessons and private
 * appointments, and the list of unconfirmed appointments. Before each test the time zone is fixed
 * to Berlin, the car list file is cached, and every appointment is shifted so that event 1 starts
 * today at 08:00. open() and settled() wait until no progress dialog is showing, so assertions
 * only see loaded data. blocks() reads only the workspace screen now shown. newEvent() keeps the
 * intent it started in add, so the calendar can later be handed that form's result.
 */
package fuxx.programm2.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fuxx.library.FileData;
import fuxx.programm2.FuxxApp;
import fuxx.programm2.R;
import fuxx.programm2.ServerTestBase;
import fuxx.programm2.clsSettings;
import fuxx.programm2.frmPraxis;
import fuxx.programm2.frmStudentList;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Calendar, new appointment, unconfirmed appointments. */
public class CalendarTest extends ServerTestBase {
	/**
	 * Formats a day the way the day page's title shows it, in German.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("EEEE, dd. MMMM yyyy", Locale.GERMANY);
	/**
	 * The week page's title starts with its Monday in this short form.
	 */
	private static final SimpleDateFormat WEEK_START = new SimpleDateFormat("dd. MMM", Locale.GERMANY);

	@Before
	public void inBerlinWithCachedCars() {
		// Fixed so that day boundaries and the 08:00 start parse the same on every machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		FileData.SaveFile("fahrzeug.txt", "1;VW Golf|2;Audi A3", FuxxApp.getContext()); // as cars_list.php answered before
		appointmentsFromToday();
	}

	/** Moves the data file's appointments by whole days, so that the first one (08:00) is today. */
	private void appointmentsFromToday() {
		// The first ten characters are the yyyy-MM-dd part of a start or end. The rest, the time,
		// is kept as it is.
		LocalDate first = LocalDate.parse(server.first("events", "id", "1").get("start").substring(0, 10));
		// For example, if event 1 starts three days before today, days is 3 and each start and end
		// moves three days later. An event 1 in the future gives a negative shift.
		long days = ChronoUnit.DAYS.between(first, LocalDate.now());
		for (Map<String, String> event : server.table("events"))
			for (String column : new String[] { "start", "end" })
				event.put(column, LocalDate.parse(event.get(column).substring(0, 10)).plusDays(days) + event.get(column).substring(10));
	}

	/** Runs queued work until no request runs. */
	private static void settled() {
		// Done once the latest dialog is not a ProgressDialog that is still showing.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
	}

	private static CalendarAct open(Date initialDate) {
		Intent intent = new Intent();
		// Without the extra, the calendar picks its own first day.
		if (initialDate != null)
			intent.putExtra("initialDate", initialDate);
		CalendarAct cal = start(CalendarAct.class, intent);
		settled();
		return cal;
	}

	private static Date todayAtEight() throws Exception {
		// Parsed in the default zone, which is set to Berlin, so this is the same instant as event
		// 1's start.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(LocalDate.now() + " 08:00");
	}

	private static String title(Activity cal) {
		return ((TextView) cal.findViewById(R.id.block_title)).getText().toString();
	}

	/** The blocks of the page shown. */
	private static List<BlockView> blocks(Activity cal) {
		Workspace workspace = cal.findViewById(R.id.workspace);
		// Only the screen now shown; blocks on other pages are not in the list.
		ViewGroup layout = workspace.getChildAt(workspace.getCurrentScreen()).findViewById(R.id.blocks);
		List<BlockView> blocks = new ArrayList<BlockView>();
		for (int i = 0; i < layout.getChildCount(); i++)
			blocks.add((BlockView) layout.getChildAt(i));
		return blocks;
	}

	private static BlockView block(Activity cal, String id) {
		for (BlockView block : blocks(cal))
			if (block.getBlockId().equals(id))
				return block;
		// Null when no block on the shown page has that id.
		return null;
	}

	/** Taps the block, then the given button of its dialog. */
	private static void press(BlockView block, int button) {
		block.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the work the button posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void calendarShowsDayAndWeekPages() {
		Calendar wednesday = Calendar.getInstance();
		wednesday.setFirstDayOfWeek(Calendar.MONDAY);
		// With Monday as the first day, this is the Wednesday of the current week. Adding seven
		// days makes it next week's Wednesday.
		wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		wednesday.add(Calendar.DAY_OF_MONTH, 7);
		// A copy, so event 3 itself stays as it is. insert gives the new row's id.
		Map<String, String> event = new java.util.HashMap<String, String>(server.first("events", "id", "3"));
		event.put("start", new SimpleDateFormat("yyyy-MM-dd").format(wednesday.getTime()) + " 14:00");
		event.put("end", new SimpleDateFormat("yyyy-MM-dd").format(wednesday.getTime()) + " 15:30");
		String nextWeek = server.insert("events", event);
		CalendarAct cal = open(null);
		Calendar day = Calendar.getInstance();
		day.setFirstDayOfWeek(Calendar.MONDAY);
		assertEquals(DAY.format(day.getTime()), title(cal));
		cal.findViewById(R.id.indicator_right).performClick();
		day.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(DAY.format(day.getTime()), title(cal));

		shadowOf(cal).clickMenuItem(R.id.cal_switch_mode);
		// Monday of the shown day's week, which starts the week title.
		day.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		assertTrue(title(cal), title(cal).startsWith(WEEK_START.format(day.getTime())));
		cal.findViewById(R.id.indicator_right).performClick();
		day.add(Calendar.DAY_OF_MONTH, 7);
		assertTrue(title(cal), title(cal).startsWith(WEEK_START.format(day.getTime())));
		// Columns count from Monday as 0, so Wednesday is column 2.
		assertEquals(2, block(cal, nextWeek).getColumn());

		shadowOf(cal).clickMenuItem(R.id.cal_switch_mode);
		// Back to day mode first, then jump to today.
		shadowOf(cal).clickMenuItem(R.id.cal_today);
		assertEquals(DAY.format(new Date()), title(cal));
	}

	@Test
	public void blockDialogConfirmsSignsAndDeletes() throws Exception {
		CalendarAct cal = open(todayAtEight());
		// After the shift, events 1 and 2 fall on today.
		assertEquals(2, blocks(cal).size());

		// Positive on unconfirmed event 1 opens NewEventAct in confirmation mode.
		press(block(cal, "1"), DialogInterface.BUTTON_POSITIVE);
		Intent confirm = startedBy(cal);
		assertEquals(NewEventAct.Mode.CONFIRMATION_MODE, confirm.getSerializableExtra("mode"));
		NewEventAct form = start(NewEventAct.class, confirm);
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(form::isFinishing);
		assertEquals("1", server.first("events", "id", "1").get("confirmed"));
		// Handing the OK result back makes the calendar reload. The block then gets the class name
		// "fs".
		shadowOf(cal).receiveResult(confirm, Activity.RESULT_OK, null);
		settled();
		assertEquals("fs", block(cal, "1").getClassName());

		// For event 2 the same button opens frmPraxis with the event's student.
		press(block(cal, "2"), DialogInterface.BUTTON_POSITIVE);
		Intent sign = startedBy(cal);
		assertEquals(frmPraxis.class.getName(), sign.getComponent().getClassName());
		assertEquals(2, sign.getIntExtra("stdID", 0));

		// Negative deletes event 2 on the server and removes its block.
		press(block(cal, "2"), DialogInterface.BUTTON_NEGATIVE);
		settled();
		assertNull(server.first("events", "id", "2"));
		assertEquals(1, blocks(cal).size());
	}

	@Test
	public void supervisorChoosesATeacher() throws Exception {
		setSerial("DEV-2002");
		clsSettings.setIsSupervisor(true);
		CalendarAct cal = open(todayAtEight());
		// As a supervisor with this serial, no blocks show until a teacher is chosen.
		assertEquals(0, blocks(cal).size());
		shadowOf(cal).clickMenuItem(R.id.cal_teacher);
		// Waits only for the teacher list dialog, which replaces the progress dialog.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Becker, Thomas", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settled();
		assertEquals(2, blocks(cal).size());
		// The chosen teacher's name is added to the screen title.
		assertEquals(cal.getString(R.string.kalender) + ": Becker, Thomas", cal.getTitle().toString());
	}

	@Test
	public void serverFailureShowsTheLastData() {
		CalendarAct cal = open(null);
		server.stop();
		// With the server gone, a reload keeps the last data, shows a toast and stays on today.
		shadowOf(cal).clickMenuItem(R.id.cal_reload);
		settled();
		assertEquals(cal.getString(R.string.die_daten_konnten_nicht_aktualisiert_werden), ShadowToast.getTextOfLatestToast());
		assertEquals(DAY.format(new Date()), title(cal));

		// With no cached calendar data, opening shows an error message.
		clsSettings.setCalendarData(null);
		open(null);
		assertEquals(cal.getString(R.string.die_daten_konnten_nicht_geladen_werden), shownMessage());
	}

	/**
	 * The intent of the last form opened from the calendar, kept so its result can be handed back.
	 */
	private Intent add;

	private NewEventAct newEvent(CalendarAct cal) {
		shadowOf(cal).clickMenuItem(R.id.cal_new_event);
		add = startedBy(cal);
		return start(NewEventAct.class, add);
	}

	@Test
	public void withNoAppointmentKeptTheCalendarOpensOnToday() {
		server.table("events").clear();
		CalendarAct cal = open(null);
		assertEquals(DAY.format(new Date()), title(cal));
		NewEventAct form = newEvent(cal);
		// Three y's still format the full year. An empty calendar means the form takes today as
		// its date.
		assertEquals(new SimpleDateFormat("EEE dd. MMM yyy", Locale.GERMANY).format(new Date()), text(form, R.id.tvDate));
	}

	@Test
	public void newLessonNeedsStudentAndMeetingPlace() {
		CalendarAct cal = open(null);
		NewEventAct form = newEvent(cal);
		// The checks come in order: first the student, then the meeting place.
		form.findViewById(R.id.btnSave).performClick();
		assertEquals(form.getString(R.string.bitte_w_hlen_sie_einen_student_aus_), shownMessage());

		form.findViewById(R.id.tvStudent).performClick();
		Intent pick = startedBy(form);
		// The student list is asked to return stdID and stdName to the caller.
		assertTrue(pick.getBooleanExtra(frmStudentList.RETURN_TO_CALLER, false));
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("stdID", 2).putExtra("stdName", "Schmidt, Jonas"));
		form.findViewById(R.id.btnSave).performClick();
		assertEquals(form.getString(R.string.bitte_w_hlen_sie_einen_treffpunkt_aus_), shownMessage());

		((EditText) form.findViewById(R.id.etMeetingPlace)).setText("Bahnhof");
		form.findViewById(R.id.tvStartTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateTime(10, 0);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A 10:00 start sets the end 90 minutes later.
		assertEquals("11:30", ((TextView) form.findViewById(R.id.tvEndTime)).getText().toString());
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(form::isFinishing);
		// The new lesson is stored under id 6.
		Map<String, String> stored = server.first("events", "id", "6");
		assertEquals("2", stored.get("student_id"));
		assertEquals("Bahnhof", stored.get("place"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 10:00", stored.get("start"));
		// Handing back the result reloads the calendar, and the block is titled with the student's
		// name.
		shadowOf(cal).receiveResult(add, Activity.RESULT_OK, null);
		settled();
		assertEquals("Schmidt, Jonas", block(cal, "6").getTitle());

		form = newEvent(cal);
		((Spinner) form.findViewById(R.id.spEventType)).setSelection(1);
		((EditText) form.findViewById(R.id.etDescription)).setText("Friseur");
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(form::isFinishing);
		assertEquals("privat", server.first("events", "title", "Friseur").get("type"));
	}

	/** A lesson form, once the car list is loaded, with student 2 and the given meeting place. */
	private NewEventAct lessonForm(CalendarAct cal, String place) {
		NewEventAct form = newEvent(cal);
		// Waits until the car list has loaded, so the car spinner is filled.
		settled();
		form.findViewById(R.id.tvStudent).performClick();
		shadowOf(form).receiveResult(startedBy(form), Activity.RESULT_OK, new Intent().putExtra("stdID", 2).putExtra("stdName", "Schmidt, Jonas"));
		((EditText) form.findViewById(R.id.etMeetingPlace)).setText(place);
		return form;
	}

	@Test
	public void lessonKeepsTypedPlaceAndChosenCar() {
		Map<String, String> rental = new java.util.HashMap<String, String>();
		// The cars table on the server gets an extra entry first, with an empty id.
		rental.put("id", ""); // a rental car, without the school's number
		rental.put("name", "Mietwagen");
		server.table("cars").add(0, rental);
		// The ampersand and equals sign must come through the post unchanged.
		NewEventAct form = lessonForm(open(null), "Post & Bank, Tor 3=Ost");
		((Spinner) form.findViewById(R.id.spCars)).setSelection(1);
		assertEquals("Audi A3", ((Spinner) form.findViewById(R.id.spCars)).getSelectedItem());
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(form::isFinishing);
		assertEquals("Post & Bank, Tor 3=Ost", server.first("events", "id", "6").get("place"));
		// The chosen Audi A3 is stored as car 2.
		assertEquals("2", server.first("events", "id", "6").get("car_id"));
	}

	@Test
	public void withoutCarsALessonIsRefusedAndAPrivateAppointmentSaved() {
		// With no cars on the server, the lesson is refused.
		server.table("cars").clear();
		NewEventAct form = lessonForm(open(null), "Bahnhof");
		form.findViewById(R.id.btnSave).performClick();
		assertEquals(form.getString(R.string.bitte_w_hlen_sie_ein_fahrzeug_), shownMessage());

		((Spinner) form.findViewById(R.id.spEventType)).setSelection(1);
		((EditText) form.findViewById(R.id.etDescription)).setText("Friseur & 50% Rabatt");
		form.findViewById(R.id.btnSave).performClick();
		waitUntil(form::isFinishing);
		assertEquals("privat", server.first("events", "title", "Friseur & 50% Rabatt").get("type"));
	}

	@Test
	public void unconfirmedListOpensTheCalendarOnThatDay() throws Exception {
		EventListAct list = start(EventListAct.class);
		settled();
		// Only event 1 is unconfirmed, so the list has one row.
		assertEquals(1, list.getListAdapter().getCount());
		shadowOf(list.getListView()).performItemClick(0);
		Intent next = startedBy(list);
		// The tapped row passes the appointment's start as initialDate, so the calendar opens on
		// that day.
		CalendarAct cal = open((Date) next.getSerializableExtra("initialDate"));
		assertEquals(DAY.format(todayAtEight()), title(cal));

		// Once event 1 is confirmed on the server, the result makes the list reload, find nothing
		// and close.
		server.first("events", "id", "1").put("confirmed", "1");
		shadowOf(list).receiveResult(next, Activity.RESULT_OK, null);
		waitUntil(list::isFinishing);
	}
}
