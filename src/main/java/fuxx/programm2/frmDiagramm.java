/*
 * Shows an editable diagram for one student, made of checkbox images and text fields whose layout
 * and counts come from the launching intent's extras. onCreate reads the extras, inflates the
 * named layout, wires the back button and starts an asynchronous GET. processResult resets every
 * control and fills it from the semicolon-separated reply, checkbox states first and text fields
 * after them. The back button rebuilds a string in the same format from the controls. It closes
 * with RESULT_OK when that string equals the loaded one, and otherwise queues a POST of it.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import fuxx.library.Form;
import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.PostQueue.PostTask;
import fuxx.library.ResultsListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Implements ResultsListener so the download can call processResult with the reply, and getContext
 * supplies this activity to it.
 */
public class frmDiagramm extends Activity implements ResultsListener {

	int stdID;
	String stdName;
	String stdClass;
	/**
	 * Name of the layout resource, which also prefixes every control id: checkboxes are looked up
	 * as layout + ".chk" + n and text fields as layout + ".ed" + n, with n counted from 1.
	 */
	String layout;
	/**
	 * Every loop runs from 1 up to numofChk or numofEd, so these counts must match the ids present
	 * in the layout.
	 */
	int numofChk;
	int numofEd;
	int typ;
	/**
	 * Null until processResult runs, which the back button checks; afterwards it is compared with
	 * the rebuilt string to detect changes.
	 */
	String datastring;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = this.getIntent().getExtras();
		stdID = b.getInt("stdID");
		stdName = b.getString("stdName");
		stdClass = b.getString("stdClass");
		layout = b.getString("layout");
		typ = b.getInt("typ");
		numofChk = b.getInt("numofChk");
		numofEd = b.getInt("numofEd");

		// getIdentifier resolves the layout by name at run time, so the layout extra must name an
		// existing layout resource.
		setContentView(this.getResources().getIdentifier(layout, "layout", this.getPackageName()));
		Button btnBack = (Button) this.findViewById(this.getResources().getIdentifier(layout + ".btnBack", "id", this.getPackageName()));

		btnBack.setOnClickListener(buttonOnClickListerner);

		LoadData();
	}

	private void LoadData() {
		String url = "a_d.php?student_id=" + stdID + "&klasse=" + stdClass + "&typ=" + typ;
		HttpAsyncGet download = new HttpAsyncGet();
		download.setOnResultsListener(this).execute(url);
	}

	@Override
	public void processResult(String result) {
		// Each checkbox gets tag 0 and the click listener here, and each text field is cleared, so
		// controls the reply does not cover keep these defaults.
		for (int i = 1; i <= this.numofChk; i++) {
			ImageView imgTemp = (ImageView) this.findViewById(this.getResources().getIdentifier(layout + ".chk" + i, "id", this.getPackageName()));
			imgTemp.setTag(0);
			imgTemp.setOnClickListener(chkOnClickListener);
		}
		for (int i = 1; i <= this.numofEd; i++) {
			EditText edTemp = (EditText) this.findViewById(this.getResources().getIdentifier(layout + ".ed" + i, "id", this.getPackageName()));
			edTemp.setText("");
		}
		// Newlines are stripped so the loaded string can be compared with the one the back button
		// builds, which contains none.
		datastring = result.replace("\n", "");
		if (!datastring.equals("")) {
			String[] dataarray = datastring.split(";", -1);
			// A response without ';', such as an error message, is ignored. The limit -1 keeps
			// trailing empty fields, so "1;" yields two fields.
			if (dataarray.length > 1) {
				// With numofChk 3, numofEd 1 and reply "2;0;1;note;", five fields result; i = 1..3
				// set the checkboxes and the later fields are skipped here.
				for (int i = 1; i <= dataarray.length; i++) {
					if (i <= this.numofChk) {
						ImageView imgTemp = (ImageView) this.findViewById(this.getResources().getIdentifier(layout + ".chk" + i, "id", this.getPackageName()));
						int state = 0;
						try {
							// An empty or non-numeric field leaves state 0.
							state = Integer.parseInt(dataarray[i - 1]);
						} catch (NumberFormatException ex) {
						}
						imgTemp.setTag(state);
						// The image is the drawable named "state" followed by the number, e.g.
						// state2.
						imgTemp.setImageResource(this.getResources().getIdentifier("state" + state, "drawable", this.getPackageName()));
					}
				}
				// Text fields follow the checkbox states in the data string
				for (int i = this.numofChk + 1; i <= this.numofChk + this.numofEd; i++) {
					// In the example above only i = 4 runs, filling ed1 with "note"; a reply with
					// fewer fields leaves that text field empty.
					if (dataarray.length >= i) {
						EditText edTemp = (EditText) this.findViewById(this.getResources().getIdentifier(layout + ".ed" + (i - this.numofChk), "id", this.getPackageName()));
						edTemp.setText(dataarray[i - 1]);
					}
				}
			}
		}
	}

	// Cycles a checkbox image through the states 0, 1 and 2
	private final OnClickListener chkOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			ImageView imgTemp = (ImageView) v;
			// The listener is attached only after processResult set the tag, so the tag always
			// holds an Integer; state 2 wraps to 0.
			int new_state = (((int) imgTemp.getTag()) + 1) % 3;
			imgTemp.setTag(new_state);
			int[] images = new int[] { R.drawable.state0, R.drawable.state1, R.drawable.state2 };
			imgTemp.setImageResource(images[new_state]);
		}
	};
	private final OnClickListener buttonOnClickListerner = new OnClickListener() {
		public void onClick(View v) {
			// Before the data has arrived the checkboxes have no state and nothing can have
			// changed, so the screen closes without saving.
			if (datastring == null) {
				finish();
				return;
			}
			// A ';' in a text field would split it into extra fields of the saved string, so
			// saving stops, the field gets focus and a message is shown.
			for (int i = 1; i <= frmDiagramm.this.numofEd; i++) {
				EditText edTemp = (EditText) frmDiagramm.this.findViewById(
						frmDiagramm.this.getResources().getIdentifier(layout + ".ed" + i, "id", frmDiagramm.this.getPackageName()));
				String valString = edTemp.getText().toString();
				if (valString.contains(";")) {
					edTemp.requestFocus();
					Form.ShowMessage(frmDiagramm.this, getString(R.string.text_darf_das_zeichen_nicht_enthalten));
					return;
				}
			}

			String result = "";
			// Stays true only when every checkbox is in state 2, and also when there are no
			// checkboxes.
			boolean finished = true;
			for (int i = 1; i <= frmDiagramm.this.numofChk; i++) {
				ImageView imgTemp = (ImageView) frmDiagramm.this.findViewById(
						frmDiagramm.this.getResources().getIdentifier(layout + ".chk" + i, "id", frmDiagramm.this.getPackageName()));
				int state = (int) imgTemp.getTag();
				// Every field ends with ';', so two checkboxes and one text give e.g. "2;1;abc;";
				// an unchanged diagram compares equal only if the loaded reply has the same
				// trailing ';'.
				result += state + ";";
				if (state != 2) {
					finished = false;
				}
			}
			for (int i = 1; i <= frmDiagramm.this.numofEd; i++) {
				EditText edTemp = (EditText) frmDiagramm.this.findViewById(
						frmDiagramm.this.getResources().getIdentifier(layout + ".ed" + i, "id", frmDiagramm.this.getPackageName()));
				String valString = edTemp.getText().toString();
				result += valString + ";";
			}

			// An unchanged diagram closes the screen without posting.
			if (result.equals(datastring)) {
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				String url = "a_d_post.php";
				// Sends the same student, class and type keys as the load request, plus the
				// finished flag and the diagram string, encoded so that '&', '=' or '+' in a text
				// field cannot break the form data.
				String encodedResult;
				try {
					encodedResult = URLEncoder.encode(result, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					// Java guarantees UTF-8 support, so this branch only satisfies the checked
					// exception.
					encodedResult = result;
				}
				// The finished flag is sent as 1 or 0.
				String data = "student_id=" + stdID + "&klasse=" + stdClass + "&typ=" + typ + "&finished=" + (finished ? 1 : 0) + "&diagramm=" + encodedResult;
				// The task title is the diagram title formatted with the student's name; the queue
				// sends the post and reports through its standard result listener.
				PostQueue.getInstance().postAndSendTask(frmDiagramm.this,
						new PostTask(getString(R.string.ausbildungsdiagramm_s, frmDiagramm.this.stdName), url, data, null),
						PostQueue.getStandartResultListener(frmDiagramm.this));
			}

		}
	};

	/**
	 * Returns this activity for callers of the ResultsListener.
	 */
	@Override
	public Context getContext() {
		return this;
	}

}
