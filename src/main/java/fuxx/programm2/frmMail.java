/*
 * Shows a table of mails fetched from the server under a header row. Tapping a sender or date cell
 * opens frmMailView with that mail's fields; when it returns RESULT_OK, the table reloads. The new
 * button opens frmNewMail without waiting for a result.
 */
package fuxx.programm2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fuxx.library.HttpAsyncGet;
import fuxx.library.ResultsListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class frmMail extends Activity implements View.OnClickListener,ResultsListener {

	/**
	 * Rebuilt on every reply; each cell's tag is an index into it.
	 */
	ArrayList<Mail> mails;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmmail);

		findViewById(R.id.frmmail_btnNew).setOnClickListener(this);
		LoadData();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.frmmail_btnNew:
			Intent i = new Intent(this,frmNewMail.class);
			i.putExtra("mode", 0);
			startActivity(i);
			break;
		}
	}

	private void LoadData() {
		String url = "mail_last.php";
		new HttpAsyncGet().setOnResultsListener(this).execute(url);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 is the one emailOnClickListener uses for frmMailView.
		case 1:
			if (resultCode == RESULT_OK) {
				LoadData();
			}
			break;
		}
	}

	private final View.OnClickListener emailOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag holds the index set in processResult, so the cell maps to its mail.
			Mail mail = mails.get((Integer) v.getTag());
			
			Intent i = new Intent(frmMail.this,frmMailView.class);
			i.putExtra("Sender", mail.Sender);
			i.putExtra("Date", mail.Date);
			i.putExtra("ID", mail.ID);
			i.putExtra("SenderID", mail.SenderID);
			i.putExtra("Type", mail.Typ);
			
			startActivityForResult(i,1);
		}
	};

	@Override
	public void processResult(String result) {
		mails = new ArrayList<Mail>();
		TableLayout tbMail = (TableLayout)findViewById(R.id.frmmail_tbMails);
		
		// Cleared first so a reload does not append a second header and duplicate rows.
		tbMail.removeAllViews();
		
		TableRow tbrow = new TableRow(this);
		tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tbrow.setBackgroundColor(Color.BLACK);
		TextView tv1 = new TextView(this);
		tv1.setText(R.string.sender);
		TextView tv2 = new TextView(this);
		tv2.setText(R.string.datum);
		tbrow.addView(tv1);
		tbrow.addView(tv2);
		
		tbMail.addView(tbrow);
		
		// Mails are separated by "|" and fields by ";": [0] sender, [1] id, [2] date, [3] sender
		// id, [4] type, [5] read flag.
		String[] data = result.split(Pattern.quote("|"),-1);
		
		// An empty reply leaves only the header row.
		if(result.equals(""))
			return;
		
		for(String s : data)
		{
			String[] details = s.split(";",-1);
			if(details.length < 6)
				continue;
			
			String sender = details[0];
			int id = Integer.parseInt(details[1]);
			String date = details[2];
			int senderID;
			
			// A mail whose sender id is not a number gets no entry and no row.
			try{
				senderID = Integer.parseInt(details[3]);
			}catch(NumberFormatException e) {continue;}
			
			int type = Integer.parseInt(details[4]);
			// Any value other than "0" counts as read.
			boolean read = !details[5].equals("0");
			
			mails.add(new Mail(sender,date,id,type,senderID));
			
			
			tbrow = new TableRow(this);
			tbrow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// ungelesene Mails farbig hervorheben
			tbrow.setBackgroundColor(read ? Color.BLACK :0xff234e5b);

			tv1 = new TextView(frmMail.this);
			// Both cells carry the index of the mail just added, so either cell opens the same
			// mail.
			tv1.setTag(mails.size()-1);
			tv1.setText(sender);
			tv1.setOnClickListener(emailOnClickListener);
			tv2 = new TextView(frmMail.this);
			tv2.setText(date);
			tv2.setTag(mails.size()-1);
			tv2.setOnClickListener(emailOnClickListener);
			tbrow.addView(tv1);
			tbrow.addView(tv2);
			
			tbMail.addView(tbrow);
		}
	}
	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Holds the fields handed to frmMailView; the read flag only colours the row and is not kept.
	 */
	private class Mail
	{
		public Mail(String sender, String date, int Id,int typ,int senderID) {
			Sender = sender;
			Date = date;
			ID = Id;
			Typ = typ;
			SenderID=senderID;
		}
		
		public String Sender;
		public String Date;
		public int ID;
		public int SenderID;
		public int Typ;
	}
}
