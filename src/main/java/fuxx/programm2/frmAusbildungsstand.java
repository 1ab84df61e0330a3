/*
 * Shows a student's training progress for the class picked in a spinner, as two theory values and
 * five practice values fetched from the server. Two buttons open exam info in theory or practice
 * mode. The intent extras give id, name and a comma-separated class list. Each selection calls
 * LoadData, and the asynchronous reply comes back in processResult, which fills seven value fields
 * and retitles their labels with the class.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public class frmAusbildungsstand extends Activity implements View.OnClickListener, ResultsListener {

	Spinner spStdClass;
	int stdID;
	String stdName;
	/**
	 * Full comma-separated class list; forwarded unchanged to frmPruefungInfo, while queries use
	 * only the selected item.
	 */
	String stdClass;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmausbildungsstand);
		
		findViewById(R.id.frmausbildungsstand_btnTheorie).setOnClickListener(this);
		findViewById(R.id.frmausbildungsstand_btnPraxis).setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras();
		stdID		= extras.getInt("stdID");
		stdName		= extras.getString("stdName");
		stdClass 	= extras.getString("stdClass");

		spStdClass=(Spinner)findViewById(R.id.frmausbildungsstand_spClass);
		String[] classList=stdClass.split(",");
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,classList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spStdClass.setAdapter(adapter);
		// Field initializers run before onCreate, so the listener field below is already set here.
		spStdClass.setOnItemSelectedListener(spOnItemSelectedListener);
		LoadData();
	}
	
	private final AdapterView.OnItemSelectedListener spOnItemSelectedListener=new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			LoadData();
		}

		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};

	/**
	 * Queries for the spinner's current item, e.g. student 7 in class B gives
	 * astand.php?student_id=7&klasse=B; the reply goes to processResult.
	 */
	private void LoadData()
	{
		String selectedClass=(String)spStdClass.getSelectedItem();
		String url="astand.php?student_id="+stdID+"&klasse="+selectedClass;
	    HttpAsyncGet httpGet=new HttpAsyncGet();
	    httpGet.setOnResultsListener(this).execute(url);
	}
	
	public void processResult(String resultsString) {
		// Labels use the class that is selected when the reply arrives.
		String selectedClass=(String)spStdClass.getSelectedItem();
		// trim drops a trailing line break so the last field shows without it; "|" is quoted
		// because split takes a regex.
		String[] resrow=resultsString.trim().split(Pattern.quote("|"));
		
		// Fewer than seven fields leaves every view as it was, and fields after the seventh are
		// ignored. The order is fixed: general and special theory, then the five practice values.
		if (resrow.length >= 7)
		{
			
			TextView tvTheoryAllPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvTheorieAll);
			// MessageFormat puts the selected class into argument {0} of the label pattern read
			// from resources.
			tvTheoryAllPLBL.setText(MessageFormat.format(getString(R.string.allgemein_0_),selectedClass));
			
			TextView tvTheoryAll=(TextView)findViewById(R.id.frmausbildungsstand_tvAllgemein);
			tvTheoryAll.setText(resrow[0]);
			
			TextView tvTheorySpecialPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvTheorieSpezial);
			tvTheorySpecialPLBL.setText(MessageFormat.format(getString(R.string.spezial_0_), selectedClass));
			
			TextView tvTheorySpecial=(TextView)findViewById(R.id.frmausbildungsstand_tvSpezial);
			tvTheorySpecial.setText(resrow[1]);
			
			TextView tvPraxisUPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvPraixsU);
			tvPraxisUPLBL.setText(MessageFormat.format(this.getString(R.string._bungsstunden_0_), selectedClass));
			
			TextView tvPraxisU=(TextView)findViewById(R.id.frmausbildungsstand_tvUFahrten);
			tvPraxisU.setText(resrow[2]);
			
			TextView tvPraxisULPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvPraxisUL);
			tvPraxisULPLBL.setText(MessageFormat.format(this.getString(R.string._l_fahrten_0_), selectedClass));
							
			TextView tvPraxisUL=(TextView)findViewById(R.id.frmausbildungsstand_tvULFahrten);
			tvPraxisUL.setText(resrow[3]);
			
			TextView tvPraxisABPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvPraxisAB);
			tvPraxisABPLBL.setText(MessageFormat.format(this.getString(R.string.ab_fahrten_0_),selectedClass));
			
			TextView tvPraxisAB=(TextView)findViewById(R.id.frmausbildungsstand_tvABFahrten);
			tvPraxisAB.setText(resrow[4]);
			
			TextView tvPraxisNPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvPraxisN);
			tvPraxisNPLBL.setText(MessageFormat.format(this.getString(R.string.nf_fahrten_0_), selectedClass));
			
			TextView tvPraxisN=(TextView)findViewById(R.id.frmausbildungsstand_tvNFahrten);
			tvPraxisN.setText(resrow[5]);
			
			TextView tvPraxisUTPLBL=(TextView)findViewById(R.id.frmausbildungsstand_tvPraxisUT);
			tvPraxisUTPLBL.setText(MessageFormat.format(this.getString(R.string.unterweisung_0_), selectedClass));
			
			TextView tvPraxisUT=(TextView)findViewById(R.id.frmausbildungsstand_tvUnterweisung);
			tvPraxisUT.setText(resrow[6]);
			
			
		}
	}

	/**
	 * The intent carries the whole class list; for any other view id it is built but never
	 * started.
	 */
	public void onClick(View v) 
	{
		
		Intent intent = new Intent(this,frmPruefungInfo.class);
		intent.putExtra("stdID", stdID);
		intent.putExtra("stdName", stdName);
		intent.putExtra("stdClass", stdClass);
		
		switch (v.getId()) {
		case R.id.frmausbildungsstand_btnTheorie:
			intent.putExtra("mode",frmPruefungInfo.Mode.Theory);
			startActivity(intent);
			break;
		case R.id.frmausbildungsstand_btnPraxis:
			intent.putExtra("mode",frmPruefungInfo.Mode.Practice);
			startActivity(intent);
			break;
		}
	}



	public Context getContext() {
		return this;
	}
	
	
}
