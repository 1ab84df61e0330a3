/*
 * Background service that sends the queued PostQueue tasks and retries while any of them fails.
 * onStartCommand schedules a pass on a Timer thread, and that pass fetches the task list and sends
 * each task. onPostTaskResult counts the replies and, once all have arrived, stops the service if
 * none failed or schedules another pass. The wait between passes starts at 5 s and doubles up to
 * one hour. The counters and the start ID are shared between the timer thread and the result
 * callbacks.
 */
package fuxx.programm2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import fuxx.library.PostQueue;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PostQueueService extends Service implements PostQueue.PostQueueResultListener {
	private static final String TAG = "PostQueueService";
	public static final String EXTRA_SYNC_NOW = "SYNC_NOW";
	private static int INITIAL_WAIT_INTERVAL = 5000;
	private static int MAX_WAIT_INTERVAL = 3600000;
	private int nextInterval;
	/**
	 * Latest start ID, passed to stopSelf so that a stop does not end the service when a newer
	 * start request has arrived since.
	 */
	private int startID;
	private Timer timer;
	/**
	 * Per-pass counters, reset by the timer task before any task of that pass is sent.
	 */
	private int expectedResponses;
	private int receivedResponses;
	private int numErrors;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending retry ends with the service.
		if (timer != null)
			timer.cancel();
		Log.d(TAG, "service destroyed");
	}
	
	@Override
	public void onPostTaskResult(boolean success) {
		receivedResponses++;
		numErrors += (success ? 0 : 1);
		// Example: three tasks with one failure reach numErrors 1 at the third reply, so a retry
		// is scheduled after nextInterval.
		if (receivedResponses == expectedResponses) {
			if (numErrors == 0) {
				Log.d(TAG, "no transmission errors, exiting...");
				stopSelf(startID);
			} else {
				Log.d(TAG, "transmission errors, retry in " + nextInterval / 1000 + "s");
				timer.schedule(getSyncQueueTask(), nextInterval);
				// Trace: 5000, 10000, 20000, up to 2560000; the next doubling gives 5120000, which
				// is capped to 3600000, so every later retry waits one hour.
				nextInterval *= 2;
				if (nextInterval > MAX_WAIT_INTERVAL)
					nextInterval = MAX_WAIT_INTERVAL;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startID = startId;
		// A sticky restart by the system brings no intent.
		boolean syncNow = intent != null && intent.getBooleanExtra(EXTRA_SYNC_NOW, false);
		Log.d(TAG, "starting service, syncNow = " + syncNow);
		// syncNow discards any pending retry, and the block below restarts the backoff at 5 s with
		// an immediate pass.
		if (syncNow && timer != null) {
			timer.cancel();
			timer = null;
		}
		// Without syncNow, a start while a timer exists keeps the current schedule, so repeated
		// starts do not launch extra passes.
		if (timer == null) {
			timer = new Timer("PostQueueTimer");
			nextInterval = INITIAL_WAIT_INTERVAL;
			timer.schedule(getSyncQueueTask(), 0);
		}
		
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	TimerTask getSyncQueueTask() {
		return new TimerTask() {
			@Override
			public void run() {
				List<PostQueue.PostTask> tasks = PostQueue.getInstance().getTaskList();
				// An empty queue stops the service at once, without waiting for any callback.
				if (tasks.size() == 0) {
					Log.d(TAG, "all tasks complete, exiting...");
					stopSelf(startID);
				} else {
					Log.d(TAG, "service found " + tasks.size() + " tasks, starting transmission...");
					// Set before any send, so every callback compares against the full count of
					// this pass.
					expectedResponses = tasks.size();
					receivedResponses = 0;
					numErrors = 0;
					for (PostQueue.PostTask t : tasks) 
						t.tryToSend(PostQueueService.this, null);
				}
			}
		};
	}
}
