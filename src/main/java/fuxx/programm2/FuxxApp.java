/*
 * Keeps the application context and one reusable PostQueueService intent in static fields, set in
 * onCreate. Classes without a Context of their own use them to reach preferences, files and system
 * services. The static getters return null until onCreate has run.
 */
package fuxx.programm2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

public class FuxxApp extends Application {
	private static Context context;
	private static Intent postQueueService;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Crashlytics.start(this);
		context = getApplicationContext();
		postQueueService = new Intent(context, PostQueueService.class);
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static Intent getPostQueueService() {
		// The same Intent object is handed to every caller, so the extra is reset here; a true
		// value set by an earlier caller would otherwise stay on it for the next one.
		postQueueService.putExtra(PostQueueService.EXTRA_SYNC_NOW, false);
		return postQueueService;
	}
	
	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which counts as not connected.
		return (activeNetwork != null) && activeNetwork.isConnected();
	}
}
