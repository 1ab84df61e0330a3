/*
 * Lists recent tasks from fst_last.php and opens frmNewTask to create or view one. processResult
 * rebuilds the whole table, header included, from records separated by '|' whose ';' fields are
 * from, to, activity and date. Each parsed record goes into taskList, and every cell of its row
 * carries that list index as its tag, which taskOnClickListener uses to open the task in mode "1".
 * The new-task button opens mode "0" with empty extras and reloads when that screen returns
 * RESULT_OK.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class frmTasks extends Activity implements View.OnClickListener, ResultsListener {
	/**
	 * Filled by processResult; a cell's tag is the index of its task here.
	 */
	ArrayList<Task> taskList = new ArrayList<Task>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmtasks);

		// Buttons
		Button btnNewTask = (Button) findViewById(R.id.frmtasks_btnNeu);
		btnNewTask.setOnClickListener(this);

		// go
		LoadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.frmtasks_btnNeu:
			Intent i = new Intent(this, frmNewTask.class);
			i.putExtra("Von", "");
			i.putExtra("Bis", "");
			i.putExtra("Message", "");
			i.putExtra("mode", "0");
			i.putExtra("Date", "");
			// Request code 1 is the one onActivityResult checks before reloading.
			startActivityForResult(i, 1);
			break;
		}
	}

	private void LoadData() {
		// URL
		String url = "fst_last.php";

		// Get Results
		new HttpAsyncGet().setOnResultsListener(this).execute(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// Refresh
				LoadData();
			}
			break;
		}
	}

	@Override
	public void processResult(String result) {
		// Init Layout
		TableLayout tbTasks = (TableLayout) findViewById(R.id.frmtasks_tbTasks);
		TableRow tbrow1;
		TextView tv4, tv5, tv6;
		// The header row is built in code, so the table is emptied completely and rebuilt on each
		// result.
		tbTasks.removeAllViews();
		tbrow1 = new TableRow(this); 
		ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tbrow1.setLayoutParams(l);
		tbrow1.setBackgroundColor(Color.BLACK);
		tv4 = new TextView(this);
		tv4.setText(R.string.datum);
		tv4.setPadding(0,0,4,0);
		tv5 = new TextView(this);
		tv5.setText(R.string.zeit);
		tv5.setPadding(0,0,4,0);
		tv6 = new TextView(this);
		tv6.setText(R.string.t_tigkeit);
		tv6.setPadding(0,0,5,0);
		tbrow1.addView(tv4);
		tbrow1.addView(tv5);
		tbrow1.addView(tv6);
		// and add the row to the tablelayout
				tbTasks.addView(tbrow1);
		// Rows
		if (!result.equals("")) {
			// Records are split on a literal '|'; split without a limit drops trailing empty
			// records.
			String[] dataarray = result.split(Pattern.quote("|"));
			for (String string : dataarray) {
				String[] datadetails = string.split(";");
				// Records with fewer than 4 fields are skipped and never reach taskList, so the
				// indexes stay aligned with the shown rows.
				if (datadetails.length >= 4) {
					//1 Row -----------------------------------------------------------------
					tbrow1 = new TableRow(this); 
					ViewGroup.LayoutParams r = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					tbrow1.setLayoutParams(r);
					// Time is stored as "from - to" and split apart again in the click listener.
					taskList.add(new Task(datadetails[3], datadetails[0] + " - " + datadetails[1], datadetails[2]));

					// Colors
					tbrow1.setBackgroundColor(Color.BLACK);

					// Date
					tv4 = new TextView(this);
					tv4.setText(datadetails[3]);
					// All three cells of the row get the same index, so a tap anywhere on the row
					// opens the same task.
					tv4.setTag(taskList.size()-1);
					tv4.setPadding(0,0,4,0);
					tv4.setOnClickListener(taskOnClickListener);

					// Von - Bis
					tv5 = new TextView(this);
					tv5.setText(datadetails[0] + " - " + datadetails[1]);
					tv5.setTag(taskList.size()-1);
					tv5.setPadding(0,0,4,0);
					tv5.setOnClickListener(taskOnClickListener);

					// Tätigkeit
					tv6 = new TextView(this);
					tv6.setText(datadetails[2]);
					tv6.setTag(taskList.size()-1);
					tv6.setPadding(0,0,5,0);
					tv6.setOnClickListener(taskOnClickListener);


					// add all to the tablerow
					tbrow1.addView(tv4);
					tbrow1.addView(tv5);
					tbrow1.addView(tv6);

					// and add the row to the tablelayout

					tbTasks.addView(tbrow1);
				}
			}
		}
	}

	private final View.OnClickListener taskOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Task task = taskList.get(Integer.parseInt(v.getTag().toString()));
			// E.g. "08:00 - 09:30" splits into "08:00 " and " 09:30", trimmed to "08:00" and
			// "09:30".
			String Von = task.time.split("-")[0].trim();
			String Bis = task.time.split("-")[1].trim();
			Intent i = new Intent(frmTasks.this, frmNewTask.class);
			i.putExtra("Von", Von);
			i.putExtra("Bis", Bis);
			i.putExtra("Message", task.Message);
			i.putExtra("mode", "1");
			i.putExtra("Date", task.date);
			// Started without a request code, so returning from view mode does not reload the
			// list.
			startActivity(i);
		}
	};

	@Override
	public Context getContext() {
		return this;
	}

	private class Task {
		String date;
		String time;
		String Message;

		public Task(String Date, String Time, String message) {
			date = Date;
			time = Time;
			Message = message;
		}
	}

}
