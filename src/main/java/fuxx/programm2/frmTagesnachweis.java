/*
 * Lists daily work reports in one of two modes and opens a detail screen for the tapped one. In
 * teacher mode it fetches one month's reports, with buttons moving currentDate about a month back
 * or forward; in supervisor mode it fetches unsigned reports, optionally narrowed to one teacher
 * picked from a dialog. Each fetch ends in processResult, which rebuilds the shared reports list,
 * sorts it by date and binds it through a MatrixCursor, so list positions match indexes into
 * reports. Supervisors get an options menu that switches mode or picks a teacher, and returning
 * from the detail screen reloads the list.
 */
package fuxx.programm2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frmTagesnachweis extends Activity implements View.OnClickListener,
		ResultsListener, AdapterView.OnItemClickListener {

	Button btnNext;
	Button btnPrev;
	ListView listView1;
	TextView tvMonth;
	/**
	 * Only its year and month matter for teacher-mode requests; it is saved across configuration
	 * changes so the shown month survives recreation.
	 */
	Date currentDate;
	/**
	 * Rebuilt by each result handler in the same sorted order as the cursor rows, so onItemClick
	 * can index it by list position.
	 */
	private ArrayList<DailyReport> reports;
	Mode mode;
	/**
	 * Null means all teachers; once chosen in the dialog it narrows every later supervisor-mode
	 * request, including after switching modes back and forth.
	 */
	protected Integer selectedTeacherId;
	private ArrayList<String> teacherNames;
	private ArrayList<Integer> teacherIDs;

	private enum Mode {
		SUPERVISOR_MODE, TEACHER_MODE
	}

	/**
	 * One report row; supervisor rows fill reportID, teacherID and teacherName, teacher rows fill
	 * signed, and both fill date.
	 */
	public static class DailyReport implements Comparable<DailyReport> {
		public Date date;
		public boolean signed;
		public int reportID;
		public int teacherID;
		public String teacherName;

		@Override
		public int compareTo(DailyReport another) {
			// Orders reports by date ascending, which Collections.sort uses before the rows are
			// built.
			return Long.compare(this.date.getTime(), another.date.getTime());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmtagesnachweis);

		listView1 = (ListView) findViewById(R.id.listView1);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
		tvMonth = (TextView) findViewById(R.id.tvMonth);

		btnNext.setOnClickListener(this);
		btnPrev.setOnClickListener(this);

		if (savedInstanceState != null) {
			currentDate = (Date) savedInstanceState.get("date");
		} else {
			currentDate = new Date();
			// day 15, so that stepping by 30 days always lands in the adjacent month
			currentDate.setDate(15);
		}

		// The starting mode follows the user's role; only supervisors can switch later through the
		// options menu.
		mode = (clsSettings.isSupervisor()) ? Mode.SUPERVISOR_MODE
				: Mode.TEACHER_MODE;

		updateUI();
		loadData();
	}

	void updateUI() {
		// Supervisor mode lists open reports across all dates, so the month label and the month
		// buttons are hidden.
		if (mode == Mode.SUPERVISOR_MODE) {
			setTitle(R.string.ununterschriebene_tagesnachweise);
			tvMonth.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnPrev.setVisibility(View.GONE);
		} else {
			setTitle(R.string.monatliche_tagesnachweise);
			tvMonth.setText(new SimpleDateFormat("MMM yyyy", Locale.GERMANY)
					.format(currentDate));
			tvMonth.setVisibility(View.VISIBLE);
			btnNext.setVisibility(View.VISIBLE);
			btnPrev.setVisibility(View.VISIBLE);
		}
	}

	private void loadData() {
		String url;
		if (mode == Mode.SUPERVISOR_MODE) {
			// ununterschriebene_tagesnachweise
			url = "tagesnachweis_liste_todo.php";
			if (selectedTeacherId != null) {
				url += "?fahrlehrer_id=" + selectedTeacherId;
			}
		} else {
			url = "tagesnachweis_liste.php";
			// Date.getYear counts from 1900 and getMonth from 0, so the values are shifted; a Date
			// with getYear 124 and getMonth 0 requests year=2024&month=1.
			url += "?year=" + (currentDate.getYear() + 1900);
			url += "&month=" + (currentDate.getMonth() + 1);
		}
		HttpAsyncGet asyncGet = new HttpAsyncGet();
		asyncGet.setOnResultsListener(this).execute(url);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("date", currentDate);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNext:
			// Steps are a fixed 30 days rather than calendar months; starting on day 15 of a
			// 31-day month, +30 days gives day 14 of the next month.
			currentDate = new Date(currentDate.getTime()
					+ (1000L * 60 * 60 * 24 * 30));
			break;
		case R.id.btnPrev:
			currentDate = new Date(currentDate.getTime()
					- (1000L * 60 * 60 * 24 * 30));
			break;
		}
		loadData();
	}

	@Override
	public void processResult(String result) {
		switch (mode) {
		case SUPERVISOR_MODE:
			processSupervisorResult(result);
			break;
		default:
			processTeacherResult(result);
			break;
		}
		// updateUI runs after each result so that a mode switched from the menu also updates the
		// title and the month controls.
		updateUI();
	}

	private void processSupervisorResult(String result) {
		// A JSON or date parse error stops the loop, leaving the reports read so far in the list;
		// only the JSON error shows a toast.
		reports = new ArrayList<DailyReport>();
		try {
			JSONObject jObj = new JSONObject(result);
			JSONArray todoList = jObj.getJSONArray("supervisor_todo_list");
			for (int i = 0; i < todoList.length(); ++i) {
				JSONObject jsonReport = todoList.getJSONObject(i);
				DailyReport report = new DailyReport();
				report.reportID = jsonReport.getInt("id");
				report.date = new SimpleDateFormat("yyyy-MM-dd")
						.parse(jsonReport.getString("date"));
				report.teacherID = jsonReport.getInt("fahrlehrer_id");
				report.teacherName = jsonReport.getString("fahrlehrer_name");
				reports.add(report);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.die_daten_konnten_nicht_geladen_werden, Toast.LENGTH_LONG).show();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Collections.sort(reports);

		// SimpleCursorAdapter needs an "_id" column; here it carries the report id, which arrives
		// as the id argument of onItemClick.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "title",
				"subtitle" });
		for (DailyReport report : reports) {
			c.addRow(new Object[] {
					report.reportID,
					new SimpleDateFormat("dd.MM.yyyy (EEE)", Locale.GERMANY)
							.format(report.date), report.teacherName });
		}
		SimpleCursorAdapter arrayAdapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, c, new String[] {
						"title", "subtitle" }, new int[] { android.R.id.text1,
						android.R.id.text2 });

		listView1.setAdapter(arrayAdapter);
		listView1.setOnItemClickListener(this);
	}

	private void processTeacherResult(String result) {
		// The reply maps date keys in "dd-MM-yyyy" form to 1 when the report is signed; JSON keys
		// have no fixed order, which is why the list is sorted afterwards.
		reports = new ArrayList<DailyReport>();
		try {
			JSONObject jObj = new JSONObject(result);
			JSONObject jsonReports = jObj.getJSONObject("daily_work_list");
			for (Iterator<String> keysIterator = jsonReports.keys(); keysIterator
					.hasNext();) {
				String reportDate = keysIterator.next();
				DailyReport report = new DailyReport();
				report.date = new SimpleDateFormat("dd-MM-yyyy")
						.parse(reportDate);
				report.signed = (jsonReports.getInt(reportDate) == 1);
				reports.add(report);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.die_daten_konnten_nicht_geladen_werden, Toast.LENGTH_LONG).show();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Collections.sort(reports);

		// Teacher rows have no report id, so the sorted position serves as _id.
		int i = 0;
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "date",
				"signed" });
		for (DailyReport r : reports) {
			c.addRow(new Object[] {
					i++,
					new SimpleDateFormat("dd. EEEE", Locale.GERMANY)
							.format(r.date), r.signed ? "✓" : "" });
		}
		SimpleCursorAdapter arrayAdapter = new SimpleCursorAdapter(this,
				R.layout.report_row, c, new String[] { "date", "signed" },
				new int[] { R.id.tvDate, R.id.tvSigned });

		listView1.setAdapter(arrayAdapter);
		listView1.setOnItemClickListener(this);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long reportID) {
		Intent intent = new Intent(this, frmTagesnachweisdetails.class);
		// Indexing reports by pos works because the cursor rows were added in the order of the
		// sorted reports list.
		DailyReport r = reports.get(pos);
		intent.putExtra("date", r.date);
		if (mode == Mode.SUPERVISOR_MODE) {
			intent.putExtra("teacherName", r.teacherName);
			intent.putExtra("teacherID", r.teacherID);
			// reportID here is the cursor's _id, i.e. the server report id in supervisor mode,
			// passed as a long.
			intent.putExtra("reportID", reportID);
		} else {
			intent.putExtra("signed", r.signed);
		}
		// The request code is not checked on return; onActivityResult reloads the list whatever
		// the result.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		loadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (clsSettings.isSupervisor()) {
			// add option to switch mode if user is allowed to be
			getMenuInflater().inflate(R.menu.tagesnachweis, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void handleTeachersResult() {
		// The empty array only gives toArray its type and size; the dialog lists names in the same
		// order as teacherIDs, so itemInd indexes both lists.
		String[] teacherNamesArr = new String[teacherNames.size()];
		new AlertDialog.Builder(this)
				.setTitle(R.string.fahrlehrer_ausw_hlen)
				.setItems(teacherNames.toArray(teacherNamesArr),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int itemInd) {
								selectedTeacherId = teacherIDs.get(itemInd);
								setTitle(getString(R.string.kalender) + ": "
										+ teacherNames.get(itemInd));
								dialog.dismiss();
								loadData();
							}

						}).show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Picking a teacher acts only in supervisor mode; the list is fetched from the server once
		// and reused while it holds entries.
		if (id == R.id.choose_teacher) {
			if (mode == Mode.SUPERVISOR_MODE) {
				// The teacher list is fetched until it holds teachers, then reused for later selections.
				if (teacherNames != null && !teacherNames.isEmpty()) {
					handleTeachersResult();
				} else {
					String url = "list_teachers.php";
					HttpAsyncGet asyncGet = new HttpAsyncGet();
					asyncGet.setOnResultsListener(new ResultsListener() {

						@Override
						public Context getContext() {
							return frmTagesnachweis.this;
						}

						@Override
						public void processResult(String result) {
							// Both lists are replaced together so names and ids stay aligned; a
							// JSON error leaves them partly filled and the dialog still opens with
							// what was read.
							teacherNames = new ArrayList<String>();
							teacherIDs = new ArrayList<Integer>();
							try {
								JSONObject jobj = new JSONObject(result);
								JSONArray jsonResult = jobj
										.getJSONArray("teachers");
								for (int i = 0; i < jsonResult.length(); ++i) {
									JSONObject teacher = jsonResult
											.getJSONObject(i);
									teacherNames.add(teacher.getString("name")
											+ ", "
											+ teacher.getString("vorname"));
									teacherIDs
											.add(teacher.getInt("id"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							handleTeachersResult();
						}
					}).execute(url);
				}
			}
		} else {
			// Any other item toggles the mode and relabels the item with the mode it would switch
			// to next; updateUI runs once the new data arrives.
			if (mode == Mode.SUPERVISOR_MODE) {
				mode = Mode.TEACHER_MODE;
				item.setTitle(R.string.verant_leiter_modus);
			} else {
				mode = Mode.SUPERVISOR_MODE;
				item.setTitle(R.string.fahrlehrer_modus);
			}
			loadData();
		}
		return true;
	}

}
