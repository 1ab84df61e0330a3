/*
 * Shows a student's payments or charged items in a table, depending on the Mode passed under the
 * "module" extra. The mode sets the title, the first header label, whether the fourth column is
 * collapsed, and which page LoadData requests. processResult clears all rows below the header and
 * splits the reply into records at '#' and fields at '|'. Each record with at least three fields
 * becomes a row of four cells.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmStudentInfo extends Activity implements ResultsListener {

	int stdID;
	String stdName;
	String stdClass;
	Mode mode;
	TableLayout tblayout;

	public enum Mode {
		Gezahlt, Leistungen
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmstudentinfo);

		tblayout = (TableLayout) findViewById(R.id.frmstudentinfo_tbInfo);

		// get the vars
		Bundle extras = getIntent().getExtras();
		stdID = extras.getInt("stdID");
		stdName = extras.getString("stdName");
		stdClass = extras.getString("stdClass");
		// Read under the key "module", and it must hold a Mode value as put in by the caller.
		mode = (Mode) extras.get("module");

		// set Title
		setTitle(mode == Mode.Gezahlt ? R.string.gezahlt
				: R.string.leistungen);

		if (mode == Mode.Gezahlt) {
			((TextView) findViewById(R.id.frmstudentinfo_tvColName1))
					.setText(R.string.zahlung);
			// Column index 3 is the fourth column. It is visible only for payments and collapsed
			// for charged items, though rows always add a fourth cell.
			tblayout.setColumnCollapsed(3, false);
		} else {
			((TextView) findViewById(R.id.frmstudentinfo_tvColName1))
					.setText(R.string.posten);
			tblayout.setColumnCollapsed(3, true);
		}

		LoadData();
	}

	private void LoadData() {

		String url;
		// assign output page
		if (mode == Mode.Gezahlt)
			url = "student_zahlungen.php?student_id=" + stdID;
		else
			url = "student_leistungen.php?student_id=" + stdID;

		new HttpAsyncGet().setOnResultsListener(this).execute(url);
	}

	@Override
	public void processResult(String result) {

		// cleanup
		tblayout.removeViews(1, tblayout.getChildCount() - 1);

		// Because trailing empty records are dropped, a reply made only of '#' characters gives an
		// empty array.
		String[] data = result.split("#");

		if (data.length <= 0)
			return;

		for (String element : data) {

			// A limit of -1 keeps trailing empty fields, so "a|b|" still counts as three fields
			// and makes a row with an empty third cell.
			String[] values = element.split(Pattern.quote("|"), -1);

			// Three fields are the minimum here, unlike the other tables, because the fourth is
			// optional.
			if (values.length < 3)
				continue;

			AddNewTableRow(values);
		}
	}

	private void AddNewTableRow(String[] data) {
		TableRow row = new TableRow(this);
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		row.setBackgroundColor(0xff000000);

		TextView tv1 = new TextView(this);
		tv1.setText(data[0]);

		TextView tv2 = new TextView(this);
		tv2.setText(data[1]);

		TextView tv3 = new TextView(this);
		tv3.setText(data[2]);

		TextView tv4 = new TextView(this);
		// A three-field record leaves the fourth cell empty. The cell is still added so every row
		// has four cells aligned with the collapsible column.
		if (data.length >= 4)
			tv4.setText(data[3]);

		row.addView(tv1);
		row.addView(tv2);
		row.addView(tv3);
		row.addView(tv4);

		// add the new row to the table
		tblayout.addView(row);
	}

	@Override
	public Context getContext() {
		return this;
	}

}
