/*
 * Handles the two broadcasts the C2DM push service sends. A registration result has its
 * registration ID saved in settings and reported to the server with an HTTP GET. A pushed message
 * raises a single notification that opens EventListAct with its parent activities behind it.
 * onReceive only dispatches on the intent action, and any other action is ignored.
 */
package fuxx.programm2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import fuxx.library.HttpAsyncGet;
import fuxx.programm2.cal.EventListAct;

public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each delivered intent is expected to carry an action, since equals is called directly on
		// getAction().
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
	     } 
	}
	
	void handleMessage(Context context, Intent intent) {
		int numEvents = 0;
		// A missing or non-numeric "numEvents" extra leaves the count at 0; Integer.parseInt
		// throws NumberFormatException for a null string too, so a missing extra is caught as
		// well.
		try {
			numEvents = Integer.parseInt(intent.getStringExtra("numEvents"));
		} catch (NumberFormatException e) {}
		
		// Building the back stack from EventListAct's declared parents makes Back, from the
		// activity the notification opens, lead up through the app instead of out of it.
		TaskStackBuilder tsb = TaskStackBuilder.create(context);
		tsb.addParentStack(EventListAct.class);
		tsb.addNextIntent(new Intent(context, EventListAct.class));
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setSmallIcon(R.drawable.ic_fuxx)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.neue_unbest_tigte_termine_))
				.setAutoCancel(true)
				.setLights(0xff00ff00, 300, 300)
				.setNumber(numEvents)
				.setContentIntent(tsb.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
		NotificationManager mNotificationManager = 
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed ID 1 makes each new push replace the previous notification instead of adding
		// another one.
		mNotificationManager.notify(1, mBuilder.build());
	}
	
	private void handleRegistration(Context context, Intent intent) {
	     String registration = intent.getStringExtra("registration_id"); 
	     if (intent.getStringExtra("error") != null) {
	    	     // registration failed, nothing is stored
	     } else if (intent.getStringExtra("unregistered") != null) {
	    	     // unregistered, nothing to do
	     } else if (registration != null) {
	    	     // store the registration ID and send it to the server
	    	     clsSettings.setToken(registration);
	    	     // The token is saved locally before the request is started, so it stays stored
	    	     // whatever the outcome of the upload.
	    	     String url = String.format("token_update.php?pda_token=%s&pda_typ=android", registration);
	    	     new HttpAsyncGet().execute(url);
	     } 
	}
}
