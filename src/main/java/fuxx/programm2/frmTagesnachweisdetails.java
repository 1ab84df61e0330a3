/*
 * Shows one day's report for a date, lets the user sign it and queues the signature for upload.
 * onCreate reads the intent extras, sizes the signature pad and starts LoadData. HttpAsyncGet
 * later calls processResult, which rebuilds the table and adds a total row. The pad's drawn state
 * turns the buttons on and off. saveData writes the drawing to a private PNG and hands it to
 * PostQueue. A non-zero teacherID decides both the query filter and which sign script, file name
 * and key the upload uses.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fuxx.library.HttpAsyncGet;
import fuxx.library.PostQueue;
import fuxx.library.ResultsListener;
import fuxx.library.SignatureView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class frmTagesnachweisdetails extends Activity implements ResultsListener, View.OnClickListener {

	Date date;
	/**
	 * 0 when the extra is absent; both LoadData and saveData branch on whether it is 0.
	 */
	int teacherID;
	private String teacherName;
	/**
	 * Sent only in the supervisor branch of saveData (teacherID non-zero).
	 */
	private long reportID;
	
	
	SignatureView signatureView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmtagesnachweisdetails);
		
		Bundle extras = getIntent().getExtras();
		// Required: the title, the load URL and the fahrlehrer save URL all format this date.
		date = (Date)extras.get("date");
		boolean signed = extras.getBoolean("signed");
		teacherID = extras.getInt("teacherID",0);
		teacherName = extras.getString("teacherName");
		reportID = extras.getLong("reportID");

		// The title shows the date as dd.MM.yyyy. A check mark is appended if the report is
		// signed, then the teacher name if one was given.
		String title = getString(R.string.tagesnachweis)+" ("+new SimpleDateFormat("dd.MM.yyyy").format(date)+")";
		if (signed){
			title = title + " \u2713";
		}
		if(teacherName != null){
			title = title + " "+ teacherName;
		}
		setTitle(title);

		final Button btnSave = (Button)findViewById(R.id.btnSave);
		final Button btnClear = (Button)findViewById(R.id.btnClear);
		// Save stays off until the signature view reports a drawing through the listener below.
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		
		signatureView = (SignatureView) findViewById(R.id.signatureView);
		// set signature field height to a third of the screen width
		Display display = getWindowManager().getDefaultDisplay();
		int px = display.getWidth();
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) signatureView.getLayoutParams();
		// The pad is a third of the display width high, e.g. 720 px wide gives 240 px.
		param.height = px/3;
		signatureView.setLayoutParams(param);
		signatureView.setOnDrawnStateChangedListener(new SignatureView.OnDrawnStateChangeListener() {
			@Override
			public void onDrawnStateChanged(boolean drawn) {
				// Both buttons follow the pad's state, so an empty pad can be neither saved nor
				// cleared.
				btnSave.setEnabled(drawn);
				btnClear.setEnabled(drawn);
			}
		});
		
		// go
		LoadData();
	}

	/**
	 * Queries the report for the date in dd-MM-yyyy form, narrowed to one teacher only when
	 * teacherID is non-zero.
	 */
	private void LoadData(){
		// URL
		String url="tagesnachweis.php?datum="+new SimpleDateFormat("dd-MM-yyyy").format(date);
		if(teacherID!=0)
			url += "&fahrlehrer_id="+teacherID;
		
		// Get Results
		new HttpAsyncGet().setOnResultsListener(this).execute(url);
	}
	
	/**
	 * Expects rows separated by '#' and fields by '|': date, time, lesson, minutes, description.
	 */
	@Override
	public void processResult(String result) {
		// Init Layout
		TableLayout tbDetails = (TableLayout) findViewById(R.id.tlDetails);
		TableRow tbrow1;
		TextView tv4,tv5,tv6,tv7, tv8;
		double totaltime =0;
		// Keeps child 0, the header row from the layout, and drops every row from an earlier
		// result so a reload does not duplicate them.
		tbDetails.removeViews(1, tbDetails.getChildCount() -1);
		// add lesson
		if(!result.equals("")){
			String[] dataarray = result.split("#");
			for(String dataRow : dataarray){
				// The limit -1 keeps trailing empty fields, so "a|b|c|45|" still has 5 fields with
				// an empty description; shorter rows are skipped.
				String[] details = dataRow.split(Pattern.quote("|"),-1);
				if(details.length >=5){
					// 1 Row -----------------------------------------------------------------
					tbrow1 = new TableRow(this);
					// Colors
					tbrow1.setBackgroundColor(Color.BLACK);
					// Date
					tv4= new TextView(this);
					tv4.setText(details[0]);
					// Time
					tv5= new TextView(this);
					tv5.setText(details[1]);
					// Lesson
					tv6= new TextView(this);
					String lesson=details[2];
					// Lesson names over 13 characters are cut to their first 9 plus an ellipsis,
					// e.g. a 14-character name shows 9 characters and "…".
					if(lesson.length() > 13)
						lesson = lesson.substring(0,9)+"\u2026";
					tv6.setText(lesson);
					// Total Time
					tv7= new TextView(this);
					// Field 3 must parse as a number, otherwise NumberFormatException stops
					// building the remaining rows and the total.
					totaltime += Double.parseDouble(details[3]);
					tv7.setText(details[3]);
					// Description
					tv8= new TextView(this);
					tv8.setText(details[4]);
					// add all to the tablerow
					tbrow1.addView(tv4);
					tbrow1.addView(tv5);
					tbrow1.addView(tv6);
					tbrow1.addView(tv7);
					tbrow1.addView(tv8);
					// and add the row to the tablelayout
					tbDetails.addView(tbrow1);
				}
			}

			// add sum
			tbrow1 = new TableRow(this);
			// Colors
			tbrow1.setBackgroundColor(Color.BLACK);
			// Date
			tv4= new TextView(this);
			tv4.setText("");
			// Time
			tv5= new TextView(this);
			tv5.setText("");
			// Lesson
			tv6= new TextView(this);
			// The sum row is added whenever the result is non-empty, even if no row had 5 fields;
			// the total is then 0.
			tv6.setText(R.string.summe_);
			tv6.setTypeface(null, Typeface.BOLD);
			// Total Time
			tv7= new TextView(this);
			// convert
			DecimalFormat df = new DecimalFormat("0");
			// The pattern "0" shows the total as a whole number, e.g. rows of 45 and 45 give "90".
			String s = df.format(totaltime);
			tv7.setText(s);
			tv7.setTypeface(null, Typeface.BOLD);
			// Description
			tv8= new TextView(this);
			tv8.setText("");

			// add all to the tablerow
			tbrow1.addView(tv4);
			tbrow1.addView(tv5);
			tbrow1.addView(tv6);
			tbrow1.addView(tv7);
			tbrow1.addView(tv8);

			// and add the row to the tablelayout
			tbDetails.addView(tbrow1);
		}
	}
	
	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Save is only reachable once something is drawn.
			case R.id.btnSave:	saveData();
								break;
			case R.id.btnClear:	signatureView.clearField();
								break;
		}
	}

	/**
	 * Supervisor mode (teacherID non-zero) signs by report ID as supervisor.png. Otherwise the
	 * teacher's own report for the date is signed as fahrlehrer.png.
	 */
	private void saveData(){
		// set save-args by role
		String file_name;
		String url;
		if(teacherID != 0){
			file_name ="supervisor.png"; 
			url = "tagesnachweis_sign_su.php";
			url += "?tagesnachweis_id="+reportID;
		}else{
			file_name ="fahrlehrer.png";
			url = "tagesnachweis_sign_fl.php";
			url += "?datum="+new SimpleDateFormat("dd-MM-yyyy").format(date);
		}
		
		// save signature  to file
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces any earlier file of the same name, so each save overwrites the
			// previous signature.
			fos = openFileOutput(file_name, Context.MODE_PRIVATE);
			// compress reports a failed write (e.g. a full storage) by returning false
			boolean written = signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
			// A false return from compress is turned into an IOException, so it gets the same
			// toast and early return as a failed open.
			if (!written)
				throw new IOException("signature not written");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// On any write failure the method returns before anything is queued.
			Toast.makeText(this, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.die_daten_konnten_momentan_nicht, Toast.LENGTH_LONG).show();
			return;
		}
		
		// post file and delete after success 
		PostQueue.getInstance().postAndSendTask(
				this,
				new PostQueue.PostTask( getString(R.string.tagesnachweis_unterschrift_s, new SimpleDateFormat("dd.MM.yyyy").format(date)),
						null,
						null,
						new PostQueue.PostTaskFileStruct(url, file_name, "image/png")),
				PostQueue.getStandartResultListener(this));
	}
}
