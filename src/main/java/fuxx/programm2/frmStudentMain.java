/*
 * Shows the menu for one student, passed in by id, name and class through the intent extras, with
 * one button per sub-screen and six status lights. Each button forwards the same three extras to
 * its activity. The lights come from a ';'-separated server reply fetched by LoadData. The raw
 * reply is kept in savedData and written to the saved-instance bundle, so a recreated activity
 * redraws the lights from it instead of fetching again.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.text.MessageFormat;

public class frmStudentMain extends Activity implements ResultsListener {

	ImageView[] imagelist;
	int stdID;
	String stdName;
	String stdClass;

	/**
	 * Last server reply as received; stays null until processResult runs, and is stored under
	 * "data" in onSaveInstanceState.
	 */
	private String savedData;

	private Button btnGpsTrace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Main Layout laden
		setContentView(R.layout.studentmain);
		// Übergebene Daten laden
		Bundle extras = getIntent().getExtras();
		// The extras come from frmStudentList.loadStudent, which always puts stdID, stdName and
		// stdClass.
		stdID = extras.getInt("stdID");
		stdName = extras.getString("stdName");
		stdClass = extras.getString("stdClass");
		setTitle(MessageFormat.format(getString(R.string._0_klasse_n_1_),
				stdName, stdClass));
		// Button-Listener setzen
		this.findViewById(R.id.studentmain_btnStammdaten).setOnClickListener(
				btnOnClickListener);
		this.findViewById(R.id.studentmain_btnZahlung).setOnClickListener(
				btnOnClickListener);
		this.findViewById(R.id.studentmain_btnAusbildung).setOnClickListener(
				btnOnClickListener);
		this.findViewById(R.id.studentmain_btnDokumente).setOnClickListener(
				btnOnClickListener);
		this.findViewById(R.id.studentmain_btnPraxis).setOnClickListener(
				btnOnClickListener);
		this.findViewById(R.id.studentmain_btnDiagramm).setOnClickListener(
				btnOnClickListener);
		this.findViewById(R.id.studentmain_btnGpsTraceList)
				.setOnClickListener(btnOnClickListener);
		btnGpsTrace = ((Button) this.findViewById(R.id.studentmain_btnGpsTrace));
		btnGpsTrace.setOnClickListener(btnOnClickListener);
		// Check if the Maps library (MapView) is available
		try {
			// Loading the MapView class by name tests whether the Maps library exists on the
			// device; without it the GPS trace screen cannot run, so its button is disabled.
			Class.forName("com.google.android.maps.MapView");
		} catch (ClassNotFoundException e) {
			btnGpsTrace.setEnabled(false);
		}
		// Layout ImageViews
		imagelist = new ImageView[6];
		imagelist[0] = ((ImageView) this
				.findViewById(R.id.studentmain_imgStammdaten));
		imagelist[1] = ((ImageView) this
				.findViewById(R.id.studentmain_imgZahlung));
		imagelist[2] = ((ImageView) this
				.findViewById(R.id.studentmain_imgAusbildung));
		imagelist[3] = ((ImageView) this
				.findViewById(R.id.studentmain_imgDokumente));
		imagelist[4] = ((ImageView) this
				.findViewById(R.id.studentmain_imgPraxis));
		imagelist[5] = ((ImageView) this
				.findViewById(R.id.studentmain_imgDiagramm));
		// After a configuration change the saved reply is replayed through processResult, skipping
		// the network; a null entry means no reply had arrived yet, so it fetches again.
		if (savedInstanceState != null
				&& savedInstanceState.getString("data") != null) {
			// resume old state
			processResult(savedInstanceState.getString("data"));
		} else {
			// get data from server
			LoadData();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("data", savedData);
	}

	/*
	 * Öffnet die zum Button gehörende Activity
	 */
	private final View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent();
			// Schülerdaten übergeben
			myIntent.putExtra("stdID", stdID);
			myIntent.putExtra("stdName", stdName);
			myIntent.putExtra("stdClass", stdClass);
			// Zur entsprechenden Activity weiterlaufen
			Class<?> actClass = null;
			// Every button shares this listener, and the view id picks the target activity; all
			// targets get the same student extras.
			switch (v.getId()) {
			case R.id.studentmain_btnStammdaten:
				actClass = frmStammdaten.class;
				break;
			case R.id.studentmain_btnZahlung:
				actClass = frmZahlungsverkehr.class;
				break;
			case R.id.studentmain_btnAusbildung:
				actClass = frmAusbildungsstand.class;
				break;
			case R.id.studentmain_btnDokumente:
				actClass = frmDokumente.class;
				break;
			case R.id.studentmain_btnPraxis:
				actClass = frmPraxis.class;
				break;
			case R.id.studentmain_btnDiagramm:
				actClass = frmAusbildungsdiagramm.class;
				break;
			case R.id.studentmain_btnGpsTrace:
				actClass = frmGpsTrace.class;
				break;
			case R.id.studentmain_btnGpsTraceList:
				actClass = frmGpsTraceList.class;
				break;

			}
			myIntent.setClass(frmStudentMain.this, actClass);
			startActivity(myIntent);
		}
	};

	// Lade nötige Daten
	private void LoadData() {
		// The student id selects the record; the reply comes back asynchronously through
		// processResult.
		String url = "student.php?student_id=" + stdID;
		HttpAsyncGet asyncGet = new HttpAsyncGet();
		asyncGet.setOnResultsListener(this).execute(url);
	}

	@Override
	public void processResult(String result) {
		savedData = result;
		// Fields 3 to 8 are flags for the six lights, and "1" shows green while anything else
		// shows red; e.g. "a;b;c;1;0;1;1;0;0" gives lights 0, 2 and 3 green. Replies with fewer
		// than 9 fields leave the images untouched.
		String[] images = result.split(";");
		if (images.length >= 9) {
			for (int i = 3; i < 9; i++) {
				imagelist[i - 3]
						.setImageResource(images[i].equals("1") ? R.drawable.green_light
								: R.drawable.red_light);
			}
		}
	}

	@Override
	public Context getContext() {
		return this;
	}
}
