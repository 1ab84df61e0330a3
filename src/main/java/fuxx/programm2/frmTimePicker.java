/*
 * Lets the user pick a start and end time with two 24-hour pickers, preset from "Von" and "Bis"
 * extras in H:mm form. On OK it returns the length in minutes as "Time" plus the zero-padded
 * "From" and "To" times, or shows a message and stays open when the end is earlier than the start.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import fuxx.library.Form;

public class frmTimePicker extends Activity implements View.OnClickListener {

	String Von;
	String Bis;
	int Zeit;
	TimePicker tpFrom;
	TimePicker tpTo;
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.frmtimepicker);

	        tpFrom = (TimePicker) findViewById(R.id.frmtimepicker_spFrom);
	        tpTo  = (TimePicker) findViewById(R.id.frmtimepicker_spTo);
	        
	        Bundle b = getIntent().getExtras();
	        
	        Von = b.getString("Von");
	        Bis = b.getString("Bis");
	        
				tpFrom.setIs24HourView(true);
				tpTo.setIs24HourView(true);
				
				// Von and Bis must contain ':' with numbers on both sides; otherwise parsing
				// throws.
				tpFrom.setCurrentHour(Integer.parseInt(Von.split(":")[0]));
				tpFrom.setCurrentMinute(Integer.parseInt(Von.split(":")[1]));
				
				tpTo.setCurrentHour(Integer.parseInt(Bis.split(":")[0]));
				tpTo.setCurrentMinute(Integer.parseInt(Bis.split(":")[1]));
	        findViewById(R.id.frmtimepicker_btnOK).setOnClickListener(this);
	    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) { 
		case R.id.frmtimepicker_btnOK:
		 	Intent returnIntent = new Intent();
			// E.g. 08:30 to 10:15 gives (10-8)*60 = 120, then 120+15-30 = 105 minutes.
			Zeit = (tpTo.getCurrentHour() - tpFrom.getCurrentHour()) * 60;
			Zeit = Zeit + tpTo.getCurrentMinute() - tpFrom.getCurrentMinute();
			// Only a negative length is refused; equal times return "0".
			if(Zeit < 0){
				Form.ShowMessage(this, getString(R.string.endzeit_muss_gr_er_als_startzeit_sein_));
			}else{
				// %02d pads single digits, so 9:05 is returned as "09:05".
				Von = String.format("%02d:%02d", tpFrom.getCurrentHour(), tpFrom.getCurrentMinute());
				Bis = String.format("%02d:%02d", tpTo.getCurrentHour(), tpTo.getCurrentMinute());
				returnIntent.putExtra("Time", "" + Zeit);
				returnIntent.putExtra("From", Von);
				returnIntent.putExtra("To", Bis);
				setResult(RESULT_OK, returnIntent);
				finish();
			}

		  break;
		 }
		}
}
