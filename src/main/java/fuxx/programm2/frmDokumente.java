/*
 * Lists one student's documents as read-only checkboxes. onCreate inflates the layout, InitControl
 * reads the student extras and finds the container, then LoadData fetches the list by student id
 * and processResult adds one CheckBox per document.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmDokumente extends Activity implements ResultsListener {

	int stdID;
	String stdName;
	String stdClass;
	LinearLayout llInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmdokumente);
		InitControl();
		LoadData();
	}

	private void InitControl() {
		Bundle b = this.getIntent().getExtras();
		stdID = b.getInt("stdID");
		stdName = b.getString("stdName");
		stdClass = b.getString("stdClass");

		llInfo = (LinearLayout) findViewById(R.id.frmdokumente_llInfo);
	}

	private void LoadData() {
		String url = "student_dok.php?student_id=" + stdID;
		HttpAsyncGet download = new HttpAsyncGet();
		download.setOnResultsListener(this).execute(url);
	}

	@Override
	public void processResult(String data) {
		// Pattern.quote is needed because a bare "|" is regex alternation and would split between
		// characters; documents are separated by '|' and their fields by ';', so "A;1|B;0" gives
		// two boxes.
		String[] documents = data.split(Pattern.quote("|"));
		if (documents.length >= 0) {
			for (String document : documents) {
				String[] details = document.split(";");
				// Entries with fewer than two fields, such as an empty one, are skipped; a box is
				// checked only when its second field is exactly "1".
				if (details.length >= 2) {
					CheckBox chk = new CheckBox(this);
					chk.setGravity(Gravity.CENTER);
					chk.setBackgroundColor(Color.BLACK);
					chk.setText(details[0]);
					chk.setChecked(details[1].equals("1"));
					// Not clickable, so the state shown cannot be toggled by the user.
					chk.setClickable(false);
					llInfo.addView(chk);
				}
			}
		}
	}

	@Override
	public Context getContext() {
		return this;
	}

}
