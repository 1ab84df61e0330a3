/*
 * Records a payment for the student whose ID arrives as "stdID". The spinner position 0–4 is sent
 * as the payment type, and "bar" (1) is preselected. saveData refuses an empty description or an
 * amount that is not above zero. It then builds URL-encoded form data with a US-formatted amount
 * and queues it through PostQueue with a readable title.
 */
package fuxx.programm2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import fuxx.library.PostQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;

public class frmZahlung extends Activity implements View.OnClickListener{
	private int studentID;
	private Spinner spType;
	private DatePicker dpDate;
	private EditText edSum;
	private EditText edDescription;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.frmzahlung);

	        Bundle b = getIntent().getExtras();
	        // getInt yields 0 when the extra is absent.
	        studentID = b.getInt("stdID");
	        
	        findViewById(R.id.frmZahlung_btnSave).setOnClickListener(this);
	        spType = (Spinner)findViewById(R.id.frmZahlung_spType);
	        dpDate = (DatePicker)findViewById(R.id.frmZahlung_dpDate);
	        edSum = (EditText)findViewById(R.id.frmZahlung_edSum);
	        edDescription = (EditText)findViewById(R.id.frmZahlung_edDescription);
	        
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
	        		Arrays.asList(getString(R.string.nicht_bestimmt),// 0
						          getString(R.string.bar),// 1 setting the payment default to "bar"
						          getString(R.string._berweisung),// 2
						          getString(R.string.scheck),// 3
						          getString(R.string.rechnung)));// 4
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spType.setAdapter(adapter);
	        // Position 1 is "bar".
	        spType.setSelection(1);
	 }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.frmZahlung_btnSave:
			saveData();
			break;
		}
	}

	private void saveData(){
		String description = edDescription.getText().toString();
		if(description.equals(""))
			Toast.makeText(this, R.string.bitte_geben_sie_die_beschreibung_ein_, Toast.LENGTH_LONG).show();
		else{
			double sum=0;
			try{
				// A comma is accepted as decimal separator, e.g. "12,5" parses as 12.5;
				// unparseable text leaves sum at 0, which the check below rejects.
				sum = Float.parseFloat(edSum.getText().toString().replace(',', '.'));
			}catch(NumberFormatException ex){
				
			}
			if(sum <= 0)
				Toast.makeText(this, R.string.bitte_geben_sie_einen_g_ltigen_betrag_ein_, Toast.LENGTH_LONG).show();
			else{
				// DatePicker months count from 0, hence +1; the date is sent as dd-MM-yyyy.
				String date = String.format("%02d-%02d-%04d", dpDate.getDayOfMonth(), dpDate.getMonth()+1, dpDate.getYear());
				// The spinner position is sent unchanged as the payment type code, matching the
				// order of the adapter list.
				int paymentIndex = spType.getSelectedItemPosition();
				
				// encode so that '&' or '=' in the text cannot break the form data
				String encodedDescription;
				try{
					encodedDescription = URLEncoder.encode(description, "UTF-8");
				}catch(UnsupportedEncodingException ex){
					// If encoding fails, the raw text is sent.
					encodedDescription = description;
				}
				String url = "zahlung_neu.php";
				// The amount is sent with two decimals and a dot whatever the device's locale, so 12.5
				// becomes "12.50".
				String data = String.format(Locale.US, "zahlungsart=%d&datum=%s&betrag=%.2f&description=%s&student_id=%d",paymentIndex, date, sum, encodedDescription, studentID);
				// The task title shows the amount and the unencoded description. No file is
				// attached, only the form data.
				PostQueue.getInstance().postAndSendTask(this, new PostQueue.PostTask(getString(R.string.zahlung_2f_s_, sum, description), url, data, null),
					PostQueue.getStandartResultListener(this) );
			}
		}
	}
}
