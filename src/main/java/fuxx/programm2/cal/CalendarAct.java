/*
 * Shows appointments fetched from kalender_termine.php in a ScheduleFragment, as a day or week
 * view. Every load goes through HttpAsyncGet into processResult, which parses the JSON array into
 * BlockViews, derives a Monday-to-Sunday range and overlap groups, and hands them to the fragment
 * on the UI thread. The last good response is kept in serverResponse and in clsSettings, so mode
 * switches, "today" and rotation re-render without a request, and a failed parse falls back to
 * that cache. Menu actions, the new-event screen and post results first copy the fragment's date
 * into currentDate, so the view stays on the shown day.
 */
package fuxx.programm2.cal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.ResultsListener;
import fuxx.programm2.R;
import fuxx.programm2.clsSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarAct extends FragmentActivity implements ResultsListener {
	Date currentDate;
	Mode mode;
	private ScheduleFragment schedule;
	/**
	 * Null shows the user's own calendar; a teacher picked in the dialog adds fahrlehrer_id to
	 * every later load and marks the schedule as foreign.
	 */
	protected Integer selectedTeacherId;
	String serverResponse;
	private ArrayList<String> teacherNames;
	private ArrayList<Integer> teacherIDs;

	protected PostQueue.PostQueueResultListener calendarChangeListener = new PostQueue.PostQueueResultListener() {

		@Override
		public void onPostTaskResult(boolean success) {
			// A failed post leaves the shown data untouched.
			if (success) {
				currentDate = schedule.getCurrentDate();
				loadData();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_calendar);

		mode = Mode.DAY_VIEW;
		serverResponse = "";
		currentDate = new Date();
		schedule = (ScheduleFragment) getSupportFragmentManager().findFragmentById(R.id.act_calendar_schedule);

		Bundle extras = getIntent().getExtras();
		// An initialDate extra replaces today as the starting date; a saved instance state below
		// overrides both.
		if (extras != null && extras.containsKey("initialDate"))
			currentDate = (Date) extras.get("initialDate");

		// nur laden, wenn keine gespeicherte Instanz vorhanden
		if (savedInstanceState != null) {
			currentDate = (Date) savedInstanceState.get("currentDate");
			mode = (Mode) savedInstanceState.get("mode");
			// Re-renders the saved response without a request; an empty saved response fails to
			// parse and falls back to the cached calendar data.
			processResult(savedInstanceState.getString("response"));
		} else {
			loadData();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Takes the date from the fragment rather than currentDate, because the user may have
		// moved away from the date last loaded.
		outState.putSerializable("currentDate", schedule.getCurrentDate());
		outState.putString("response", serverResponse);
		outState.putSerializable("mode", mode);
		super.onSaveInstanceState(outState);
	}

	private void loadData() {
		String url = "kalender_termine.php";
		if (selectedTeacherId != null)
			url += "?fahrlehrer_id=" + selectedTeacherId;
		new HttpAsyncGet().setOnResultsListener(this).execute(url);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.cal_teacher);
		item.setVisible(clsSettings.isSupervisor());
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.cal_new_event:
			Intent intent = new Intent(this, NewEventAct.class);
			intent.putExtra("initialDate", schedule.getCurrentDate());
			intent.putExtra("teacherID", selectedTeacherId);
			startActivityForResult(intent, 0);
			break;
		case R.id.cal_switch_mode:
			// No request is needed: columns and title visibility are computed in processResult, so
			// the stored response is parsed again for the new mode.
			mode = mode == Mode.DAY_VIEW ? Mode.WEEK_VIEW : Mode.DAY_VIEW;
			currentDate = schedule.getCurrentDate();
			processResult(serverResponse);
			break;
		case R.id.cal_reload:
			currentDate = schedule.getCurrentDate();
			loadData();
			break;
		case R.id.cal_today:
			// Jumps to now and re-renders the stored response without reloading.
			currentDate = new Date();
			processResult(serverResponse);
			break;
		case R.id.cal_teacher:
			// The teacher list is fetched until it holds teachers, and later taps reuse it. If
			// parsing stops early, the lists hold the teachers read so far.
			if (teacherNames != null && !teacherNames.isEmpty()) {
				handleTeachersResult();
			} else {
				String url = "list_teachers.php";
				new HttpAsyncGet().setOnResultsListener(new ResultsListener() {

					@Override
					public void processResult(String result) {
						teacherNames = new ArrayList<String>();
						teacherIDs = new ArrayList<Integer>();

						try {
							JSONArray jsonResult = new JSONObject(result).getJSONArray("teachers");

							for (int i = 0; i < jsonResult.length(); i++) {
								JSONObject teacher = jsonResult.getJSONObject(i);
								// Shown as name, comma, vorname; for example, name A and vorname B
								// give "A, B".
								teacherNames.add(teacher.getString("name") + ", " + teacher.getString("vorname"));
								teacherIDs.add(teacher.getInt("id"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Also runs after a JSON error, so the dialog then opens with an empty
						// list.
						handleTeachersResult();
					}

					@Override
					public Context getContext() {
						return CalendarAct.this;
					}
				}).execute(url);
			}

			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private void handleTeachersResult() {

		String[] teacherNamesArr = new String[teacherNames.size()];

		new AlertDialog.Builder(this).setTitle(R.string.fahrlehrer_ausw_hlen).setItems(teacherNames.toArray(teacherNamesArr), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int itemInd) {
				// The tapped position is looked up at the same index in teacherIDs, which is
				// filled alongside teacherNames; the title then names the teacher and the calendar
				// reloads for them.
				selectedTeacherId = teacherIDs.get(itemInd);
				setTitle(getString(R.string.kalender) + ": " + teacherNames.get(itemInd));
				dialog.dismiss();
				loadData();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Any request code counts; only RESULT_OK triggers a reload, keeping the fragment's
		// current date.
		if (responseCode == RESULT_OK) {
			currentDate = schedule.getCurrentDate();
			loadData();
		}
	}

	@Override
	public void processResult(String result) {
		// Network results never abort on their own error, so they can still fall back to the
		// cached calendar data.
		processResult(result, false);
	}

	private void processResult(String result, boolean abortOnError) {
		boolean error = false;

		try {
			final List<BlockView> blockList = new ArrayList<BlockView>();

			// The response must be a top-level JSON array of events; anything else throws and is
			// handled after the catch blocks.
			JSONArray eventList = new JSONArray(result);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			long minDate = -1, maxDate = -1;

			// auch Termine zeigen, die vor bis zu 1 Monat begonnen haben
			cal.add(Calendar.MONTH, -1);
			long minTime = cal.getTimeInMillis();

			for (int i = 0; i < eventList.length(); i++) {
				JSONObject event = eventList.getJSONObject(i);
				// id, start, end and className are required, and any one missing aborts the whole
				// parse; the rest default to null, 0 or empty text. Dates must match yyyy-MM-dd
				// HH:mm:ss in the default time zone, or ParseException aborts as well.
				String id = event.getString("id");
				String title = event.optString("title", null);
				long start = format.parse(event.getString("start")).getTime();
				long end = format.parse(event.getString("end")).getTime();
				String className = event.getString("className");
				int studentID = event.optInt("student_id", 0);
				String meetingPlace = event.optString("standort", null);
				String lessonType = event.optString("fs_typ", null);
				int carID = event.optInt("fahrzeug_id", 0);
				String message = event.optString("message", "");
				// Only a value of 1 counts as signed; a missing value means unsigned.
				boolean signed = event.optInt("signed", 0) == 1;

				// minDate and maxDate track only the kept events. If none pass this check, both
				// stay -1 and the range below becomes the current week.
				if (start >= minTime) {
					// cal now holds this event's start, so the weekday read below is the event's
					// own.
					cal.setTimeInMillis(start);

					if (start < minDate || minDate == -1)
						minDate = start;

					if (start > maxDate || maxDate == -1)
						maxDate = start;

					int column = 0;
					boolean emptyTitle = false;

					if (mode == Mode.WEEK_VIEW) {
						// Numbers weekdays from Monday: MONDAY (2) gives 0, SATURDAY (7) gives 5,
						// and SUNDAY (1) gives (1 - 2 + 7) % 7 = 6. Day view keeps every block in
						// column 0, and only portrait week view hides titles.
						column = (cal.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
							emptyTitle = true;
					}
					BlockView blockView = new BlockView(this, id, title, start, end, column, className, emptyTitle, carID, message, signed);
					blockView.setStudentID(studentID);
					blockView.setMeetingPlace(meetingPlace);
					blockView.setLessonType(lessonType);

					blockList.add(blockView);
				}
			}

			if (minDate == -1)
				minDate = maxDate = System.currentTimeMillis();
			// Widens the start to a whole week: a Wednesday 14:30 start becomes that week's Monday
			// at 00:00:00, relying on the Monday first day of week set above. With no kept events,
			// both ends come from the current time.
			cal.setTimeInMillis(minDate);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			final long minDateFinal = cal.getTimeInMillis();

			// Sunday closes a Monday-first week, so this lands on the Sunday after the latest
			// start, keeping its time of day.
			cal.setTimeInMillis(maxDate);
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			final long maxDateFinal = cal.getTimeInMillis();

			// Orders blocks by descending start, latest first; equal starts put the earlier-ending
			// block first, and equal start and end compare as 0.
			Collections.sort(blockList, new Comparator<BlockView>() {

				@Override
				public int compare(BlockView lhs, BlockView rhs) {
					int ret = 0;

					if (lhs.getStartTime() >= rhs.getStartTime()) {
						if (lhs.getStartTime() > rhs.getStartTime())
							ret = -1;
						else if (lhs.getEndTime() < rhs.getEndTime())
							ret = -1;
						else if (lhs.getEndTime() > rhs.getEndTime())
							ret = 1;
					} else
						ret = 1;

					return ret;
				}
			});

			// overlapping bestimmen
			int count = blockList.size();

			// A block not yet grouped collects every later block that intersects it and leads that
			// group; blocks already given an overlap number are skipped as leaders.
			for (int i = 0; i < count; i++) {
				BlockView bv = blockList.get(i);

				if (bv.getOverlapNumber() == 0) {
					ArrayList<BlockView> overlaps = new ArrayList<BlockView>();

					// The test is strict, so blocks that only touch, such as 10:00–11:00 and
					// 11:00–12:00, do not overlap.
					for (int j = i + 1; j < count; j++) {
						BlockView bv2 = blockList.get(j);

						// nur nach vorn suchen, eintragen aber in beide
						if (bv.getStartTime() < bv2.getEndTime() && bv2.getStartTime() < bv.getEndTime())
							overlaps.add(bv2);
					}

					bv.setOverlapIndex(0);
					bv.setOverlapNumber(overlaps.size() + 1);

					// If A overlaps both B and C, A gets index 0, B gets 1 and C gets 2, all with
					// overlap number 3.
					for (int j = 0; j < overlaps.size(); j++) {
						BlockView ol = overlaps.get(j);
						ol.setOverlapIndex(j + 1);
						ol.setOverlapNumber(overlaps.size() + 1);
					}
				}
			}

			// runOnUiThread runs the fragment update on the UI thread, whichever thread delivered
			// the result.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					schedule.setForeignCalendar(selectedTeacherId != null);
					schedule.reloadBlocks(blockList, minDateFinal, maxDateFinal, currentDate, mode);
				}
			});

		} catch (JSONException e) {
			error = true;
			e.printStackTrace();
		} catch (ParseException e) {
			error = true;
			e.printStackTrace();
		}

		// A failing cache replay closes the activity. A success updates both the in-memory and the
		// cached copy. A first failure retries once with the cache, passing abortOnError so the
		// retry cannot recurse. With no cache, a dialog closes the activity.
		if (error && abortOnError)
			finish();
		else if (!error) {
			serverResponse = result;
			clsSettings.setCalendarData(result);
		} else if (clsSettings.getCalendarData() != null) {
			Toast.makeText(this, R.string.die_daten_konnten_nicht_aktualisiert_werden, Toast.LENGTH_LONG).show();
			processResult(clsSettings.getCalendarData(), true);
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.die_daten_konnten_nicht_geladen_werden).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).show();
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

	public enum Mode {
		WEEK_VIEW, DAY_VIEW
	}
}
