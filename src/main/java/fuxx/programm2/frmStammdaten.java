/*
 * Shows a student's master data and turns the contact fields into actions. Name and classes come
 * from the extras. The other fields come from student_stammdaten.php as one '|'-separated record,
 * which is kept in data so onSaveInstanceState can keep it across recreation. processResult fills
 * the views only if the record has at least 19 fields. Street, postcode, both phone numbers and
 * email are coloured green and made clickable. A click builds a map query, a call/SMS dialog or a
 * mailto intent, and tryToOpenIntent starts it only if some activity can handle it.
 */
package fuxx.programm2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.regex.Pattern;

public class frmStammdaten extends Activity implements
		android.view.View.OnClickListener, ResultsListener {

	String stdClass;
	String stdName;
	int stdID;
	/**
	 * Kept as fields because tapping either the street or the postcode reads both to build one
	 * address.
	 */
	private TextView tvStreet;
	private TextView tvPLZ;
	/**
	 * The last raw reply, saved in onSaveInstanceState.
	 */
	String data = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stammdaten);

		Bundle extras = getIntent().getExtras();
		stdID = extras.getInt("stdID");
		stdName = extras.getString("stdName");
		stdClass = extras.getString("stdClass");

		TextView tvStdName = (TextView) findViewById(R.id.stammdaten_tvStudentName);
		tvStdName.setText(stdName);
		
		TextView tvStdClass = (TextView) findViewById(R.id.stammdaten_tvClasses);
		tvStdClass.setText(stdClass);
		
		// After recreation the saved response is parsed again instead of fetching it anew, unless
		// none had arrived yet.
		if (savedInstanceState != null && savedInstanceState.getString("data").length() > 0)
			processResult(savedInstanceState.getString("data"));
		else
			LoadData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("data", data);
	}

	private void LoadData() {

		String url = "student_stammdaten.php?student_id=" + stdID;

		new HttpAsyncGet()
				.setOnResultsListener(this)
				.execute(url);
	}

	@Override
	public void processResult(String result) {
		// Stored before the length check, so even a short reply is saved and parsed again after
		// recreation.
		data = result;

		// Split limit -1 keeps trailing empty fields, so a record whose last field is empty still
		// has 19.
		String[] stammdaten = result.split(Pattern.quote("|"), -1);
		// Reads indexes 3 to 18, so 19 fields are the minimum. Fields 0 to 2 are not shown by this
		// method.
		if (stammdaten.length >= 19) {

			tvStreet = (TextView) findViewById(R.id.stammdaten_tvStreet);
            tvStreet.setText(stammdaten[3]);
            // The green opaque text colour marks the fields that respond to a tap.
            tvStreet.setTextColor(0xff00ff00);
            tvStreet.setOnClickListener(this);

			tvPLZ = (TextView) findViewById(R.id.stammdaten_tvPLZ);
            tvPLZ.setText(stammdaten[4]);
            tvPLZ.setTextColor(0xff00ff00);
            tvPLZ.setOnClickListener(this);

			TextView tvBirthday = (TextView) findViewById(R.id.stammdaten_tvBirthday);
            tvBirthday.setText(stammdaten[5]);

			TextView tvTel = (TextView) findViewById(R.id.stammdaten_tvTelefon);
            tvTel.setText(stammdaten[6]);
            tvTel.setTextColor(0xff00ff00);
            tvTel.setOnClickListener(this);

			TextView tvHandy = (TextView) findViewById(R.id.stammdaten_tvHandy);
            tvHandy.setText(stammdaten[7]);
            tvHandy.setTextColor(0xff00ff00);
            tvHandy.setOnClickListener(this);

			TextView tvEmail = (TextView) findViewById(R.id.stammdaten_tvEmail);
            tvEmail.setText(stammdaten[8]);
            tvEmail.setTextColor(0xff00ff00);
            tvEmail.setOnClickListener(this);

			TextView tvNation = (TextView) findViewById(R.id.stammdaten_tvNationality);
            tvNation.setText(stammdaten[9]);

			TextView tvLicense = (TextView) findViewById(R.id.stammdaten_tvLicense);
            tvLicense.setText(stammdaten[10]);

			TextView tvFiliale = (TextView) findViewById(R.id.stammdaten_tvFiliale);
            tvFiliale.setText(stammdaten[11]);

			TextView tvRegister = (TextView) findViewById(R.id.stammdaten_tvRegister);
            tvRegister.setText(stammdaten[12]);

			TextView tvCity = (TextView) findViewById(R.id.stammdaten_tvOffice);
            tvCity.setText(stammdaten[13]);

			TextView tvDate = (TextView) findViewById(R.id.stammdaten_tvDate);
            tvDate.setText(stammdaten[14]);

			TextView tvExam = (TextView) findViewById(R.id.stammdaten_tvTheorie);
            tvExam.setText(stammdaten[15]);

			TextView tvPraxis = (TextView) findViewById(R.id.stammdaten_tvPraxis);
            tvPraxis.setText(stammdaten[16]);

			TextView tvBf17 = (TextView) findViewById(R.id.stammdaten_tvBf17);
            // Only "1" shows the yes string; any other value, including an empty field, shows no.
            tvBf17.setText((stammdaten[17].equals("1") ? R.string.ja : R.string.nein));

			TextView tvSehhilfe = (TextView) findViewById(R.id.stammdaten_tvSehhilfe);
            tvSehhilfe.setText((stammdaten[18].equals("1") ? R.string.ja : R.string.nein));
		}

	}

	@Override
	public void onClick(View v) {

        AlertDialog.Builder alert;

        switch (v.getId()) {

            case R.id.stammdaten_tvStreet:
            case R.id.stammdaten_tvPLZ:

                // Street and postcode joined with a comma form the search text. geo:0,0 with a q
                // parameter asks a map app to search for it instead of opening fixed coordinates.
                String address = tvStreet.getText().toString() + "," + tvPLZ.getText().toString();

                tryToOpenIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address)));
                break;

            case R.id.stammdaten_tvTelefon:
            case R.id.stammdaten_tvHandy:
                // Strips every character except digits and '+', so "+1 (23) 45-6" becomes
                // "+123456" for the tel: and sms: URIs.
                final String tel = ((TextView) v).getText().toString().replaceAll("[^01234567890+]", "");
                //gets which number/type was clicked
                String s = v.getId() == R.id.stammdaten_tvTelefon ? getString(R.string.telefon) : getString(R.string.handy);

                // Builds a dialog with close and call buttons. The number is captured as a final
                // local so the button listeners can use it after onClick returns.
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(s + ": " + tel + "\n\n" + getString(R.string.sms_anruf_))
                        .setNeutralButton(R.string.btn_close, null)
                        .setPositiveButton(R.string.anruf, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tryToOpenIntent(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel)));
                            }
                            });

                //if mobile is pressed, add SMS Button
                if(v.getId() == R.id.stammdaten_tvHandy) {

                    // Only the mobile number gets the SMS button; the landline dialog offers call
                    // and close only.
                    alert.setNegativeButton(R.string.sms, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tryToOpenIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + tel)));
                        }
                    });
                }

                alert.show();

                break;

            case R.id.stammdaten_tvEmail:
                String email = ((TextView) v).getText().toString();

                // ACTION_SENDTO with a mailto URI lets only mail apps offer to handle it.
                tryToOpenIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));

                break;

            default: break;

        }

	}

    void tryToOpenIntent(Intent intent) {

        if(intent == null)
            return;

        // resolveActivity with MATCH_DEFAULT_ONLY checks that some activity accepts the intent.
        // Without this, startActivity would throw ActivityNotFoundException, so a toast is shown
        // instead.
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, R.string.ihr_ger_t_unterst_tzt_diese_funktion_nicht, Toast.LENGTH_LONG).show();
        }

    }

	@Override
	public Context getContext() {
		return this;
	}

}
