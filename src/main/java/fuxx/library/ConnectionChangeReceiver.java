/*
 * On any broadcast it receives, starts the post queue service with the sync-now extra set, but
 * only while the app reports a connection.
 */
package fuxx.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fuxx.programm2.FuxxApp;
import fuxx.programm2.PostQueueService;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (FuxxApp.isConnected()) {
			Intent service = FuxxApp.getPostQueueService();
			service.putExtra(PostQueueService.EXTRA_SYNC_NOW, true);
			context.startService(service);
		}
	}
}
