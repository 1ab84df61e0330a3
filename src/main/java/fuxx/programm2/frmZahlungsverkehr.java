/*
 * Shows a student's account summary from zahlungen.php, where the response is one record of
 * '|'-separated fields. Field 3 is the charged services and field 4 the amount paid. processResult
 * puts both on the buttons and shows paid minus services. The buttons open detail screens with the
 * student's ID, name and class. The new-payment screen is started for a result and reloads the
 * summary on RESULT_OK.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.regex.Pattern;

public class frmZahlungsverkehr extends Activity implements View.OnClickListener,
		ResultsListener {
	int stdID;
	private Button btnGezahlt;
	private Button btnLeistungen;
	private TextView tvDifferenz;
	String stdName;
	String stdClass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmzahlungsverkehr);

		// Get Values
		Bundle b = getIntent().getExtras();
		stdID = b.getInt("stdID");
		stdName = b.getString("stdName");
		stdClass = b.getString("stdClass");

		// init UI
		btnGezahlt = (Button) findViewById(R.id.frmZahlungsverkehr_btnGezahlt);
		btnLeistungen = (Button) findViewById(R.id.frmZahlungsverkehr_btnLeistungen);
		tvDifferenz = (TextView) findViewById(R.id.frmZahlungsverkehr_tvDifferenz);
		findViewById(R.id.frmZahlungsverkehr_btnPruefungsgebuehr)
				.setOnClickListener(this);
		findViewById(R.id.frmZahlungsverkehr_btnNeueZahlung).setOnClickListener(
				this);
		btnLeistungen.setOnClickListener(this);
		btnGezahlt.setOnClickListener(this);

		// go
		LoadData();
	}

	private void LoadData() {
		// URL
		String url = "zahlungen.php?student_id=" + stdID;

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
		String[] dataarray = result.split(Pattern.quote("|"));
		// A response with fewer than 7 fields leaves the labels as they are.
		if (dataarray.length >= 7) {
			btnLeistungen.setText(MessageFormat.format(
					getString(R.string.leistungen_0_), dataarray[3]));
			btnGezahlt.setText(MessageFormat.format(
					getString(R.string.gezahlt_0_), dataarray[4]));
			// Spaces are removed before parsing, e.g. "1 250.00" becomes 1250.00; paid 300 minus
			// services 450 gives -150.
			double differ = Double.parseDouble(dataarray[4].replace(" ", ""))
					- Double.parseDouble(dataarray[3].replace(" ", ""));
			// DecimalFormat uses the device locale's separator, so -150 shows as "-150.00" or
			// "-150,00".
			DecimalFormat df = new DecimalFormat("0.00"); // two digits after the decimal point
			String sdiffer = df.format(differ);
			tvDifferenz.setText(MessageFormat.format(
					getString(R.string.differenz_0_), sdiffer));
		}
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		i.putExtra("stdID", stdID);
		i.putExtra("stdClass", stdClass);
		i.putExtra("stdName", stdName);
		Class<?> cls = null;
		switch (v.getId()) {
		case R.id.frmZahlungsverkehr_btnLeistungen:
			cls = frmStudentInfo.class;
			i.putExtra("module", frmStudentInfo.Mode.Leistungen);
			break;
		case R.id.frmZahlungsverkehr_btnGezahlt:
			cls = frmStudentInfo.class;
			i.putExtra("module", frmStudentInfo.Mode.Gezahlt);
			break;
		case R.id.frmZahlungsverkehr_btnPruefungsgebuehr:
			cls = frmPruefungsgebuehr.class;
			break;
		// New payment returns early so it is started for a result; the others fall through to a
		// plain start.
		case R.id.frmZahlungsverkehr_btnNeueZahlung:
			i.setClass(this, frmZahlung.class);
			startActivityForResult(i, 1);
			// Request code 1 is the one onActivityResult checks before reloading.
			return;
		}
		i.setClass(this, cls);
		startActivity(i);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
