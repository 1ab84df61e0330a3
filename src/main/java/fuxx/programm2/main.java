/*
 * Main menu activity whose buttons open the other screens. On creation it first asks for a server
 * address if none is stored, and registers for C2DM push only once one exists. Each resume
 * refreshes the upload button from the PostQueue and starts StatusCheckTask. That task's reply
 * fills the mail and calendar counters, stores the supervisor flag and sets unconfirmedEvents,
 * which decides whether the calendar button opens EventListAct or CalendarAct.
 */
package fuxx.programm2;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import fuxx.library.Form;
import fuxx.library.PostQueue;
import fuxx.programm2.cal.CalendarAct;
import fuxx.programm2.cal.EventListAct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hauptmenü
 *
 */
public class main extends Activity implements View.OnClickListener {
	/**
	 * Set by StatusCheckTask when the server reports a new-event count other than "0"; it is false
	 * until the first check finishes and is reset at the start of each result.
	 */
	boolean unconfirmedEvents;
	private final static int CODE_SERVER_ADDRESS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Buttons mit Click-Listenern verschen
		findViewById(R.id.btnStudent).setOnClickListener(this);
		findViewById(R.id.btnMail).setOnClickListener(this);
		findViewById(R.id.btnActivities).setOnClickListener(this);
		findViewById(R.id.main_btnTagesnachweis).setOnClickListener(this);
		findViewById(R.id.btnCalendar).setOnClickListener(this);

		// Push registration then waits until frmServerAddress returns RESULT_OK under
		// CODE_SERVER_ADDRESS, which onActivityResult handles.
		if (clsSettings.getServerAddress().equals("")) {
			startActivityForResult(new Intent(this, frmServerAddress.class), CODE_SERVER_ADDRESS);
		} else {
			startPushNotificationService();
		}
	}

	private void CheckFailedFiles() {
		Button btnUpload = (Button) findViewById(R.id.btnUploadFiles);
		btnUpload.setOnClickListener(this);

		int numTasks = PostQueue.getInstance().getTaskList().size();
		// INVISIBLE keeps the button's space in the layout; the label shows the pending count, so
		// 3 queued tasks give "Daten hochladen (3)".
		btnUpload.setVisibility(numTasks == 0 ? View.INVISIBLE : View.VISIBLE);
		btnUpload.setText(String.format("Daten hochladen (%d)", numTasks));

		// The queue service is started only while tasks are pending; an empty queue just hides the
		// button.
		if (numTasks > 0)
			startService(FuxxApp.getPostQueueService());
	}

	@Override
	protected void onResume() {
		super.onResume();

		CheckFailedFiles();

		// Runs on every resume, so the counters refresh whenever this screen comes back to the
		// front.
		new StatusCheckTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Wird aufgerufen wenn Buttons gedrückt werden
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStudent:
			startActivityForResult(new Intent(this, frmStudentList.class), 0);
			break;
		case R.id.btnMail:
			startActivity(new Intent(this, frmMail.class));
			break;
		case R.id.btnActivities:
			startActivity(new Intent(this, frmTasks.class));
			break;
		case R.id.main_btnTagesnachweis:
			Intent intent = new Intent(this, frmTagesnachweis.class);
			startActivity(intent);
			break;
		case R.id.btnCalendar:
			// Follows the latest finished status check; until one completes the flag is false and
			// the calendar opens.
			if (unconfirmedEvents)
				startActivityForResult(new Intent(this, EventListAct.class), 0);
			else
				startActivityForResult(new Intent(this, CalendarAct.class), 0);
			break;
		case R.id.btnUploadFiles:
			startActivityForResult(new Intent(this, frmUploadFiles.class), 0);
			break;
		default:
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Results for request code 0 from the other screens are ignored here.
		if (requestCode == CODE_SERVER_ADDRESS && resultCode == RESULT_OK) {
			startPushNotificationService();
		}
	}

	/**
	 * Registrieren für PushNotification
	 */
	private void startPushNotificationService() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// A service intent must name its package; C2DM is served by Google Services Framework.
		registrationIntent.setPackage("com.google.android.gsf");

		// The "app" extra is a broadcast PendingIntent that lets the C2DM service identify the
		// calling package.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "YOUR_SENDER_ID");
		startService(registrationIntent);
	}

	/**
	 * Options Menü (oben rechts)
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		// Einstellungen
		case R.id.einstellungen:
			startActivity(new Intent(this, frmEinstellungen.class));
			break;
		case R.id.version:
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
				Form.ShowMessage(this, getString(R.string.version) + ": " + pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private class StatusCheckTask extends AsyncTask<Void, Void, JSONObject> {

		Button btnMail, btnCalendar;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			btnMail = (Button) findViewById(R.id.btnMail);
			// Both buttons show "(...)" while the request runs; onPostExecute replaces it.
			btnMail.setText(getString(R.string.mail) + " (...)");

			btnCalendar = (Button) findViewById(R.id.btnCalendar);
			btnCalendar.setText(getString(R.string.kalender) + " (...)");
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Returns null when the reply does not parse as a JSON object, and onPostExecute then
			// shows "?" counts.
			String urlData = ReadData.getUrlData("start.php?pda_typ=android&pda_token=" + clsSettings.getToken());
			JSONObject jsonFile = null;

			try {
				jsonFile = new JSONObject(urlData);
			} catch (JSONException e) {
			}

			return jsonFile;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			String num_new_messages, num_new_events;
			// Reset before parsing, so a failed or incomplete reply never keeps an older true
			// value.
			unconfirmedEvents = false;
			num_new_events = num_new_messages = "?";

			if (result != null) {
				try {
					// Keys are read in order, and a missing one jumps to the catch with the values
					// read so far; a reply without num_new_messages keeps the event count but
					// shows "?" for messages and leaves the supervisor flag and unconfirmedEvents
					// unchanged.
					num_new_events = result.getString("num_new_events");
					num_new_messages = result.getString("num_new_messages");

					// Only the string "1" marks a supervisor, and CalendarAct reads this flag to
					// show its teacher menu item.
					boolean isSupervisor = result.getString("supervisor").equals("1");
					clsSettings.setIsSupervisor(isSupervisor);

					if (!num_new_events.equals("0"))
						unconfirmedEvents = true;
				} catch (JSONException e) {
				}
			} else {
				btnMail.setText(getString(R.string.mail) + " (?)");
				btnCalendar.setText(getString(R.string.kalender) + " (?)");
			}

			// Both labels end as a name plus a count in parentheses, with "?" for any count that
			// was not read.
			btnMail.setText(String.format("%s (%s)", getString(R.string.mail), num_new_messages));
			btnCalendar.setText(String.format("%s (%s)", getString(R.string.kalender), num_new_events));
		}

	}
}
