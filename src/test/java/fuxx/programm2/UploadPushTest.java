/*
 * Checks that posts made while the school server is down stay in the PostQueue singleton and reach
 * the server later. They can be sent by hand from frmUploadFiles, or by PostQueueService when
 * connectivity returns or after a sticky restart. Other tests check that a post that cannot be
 * queued keeps its form open, that a cut-off chunked reply becomes an error string, and that push
 * registration and push messages work. Each test stops the server before paying, then restarts it
 * on the same port before anything is sent. Service starts are read one by one from the shadow
 * Application's queue of started services.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import fuxx.library.PostQueue;
import fuxx.programm2.cal.EventListAct;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** The upload queue and push messages. */
public class UploadPushTest extends ServerTestBase {

	/** Posts a payment of student 1 as frmZahlung does, while the server is down. */
	private void payWhileOffline(String description) {
		// With the server stopped, the save queues the post and the form closes, so the wait ends
		// on isFinishing.
		frmZahlung form = start(frmZahlung.class, new Intent().putExtra("stdID", 1));
		((EditText) form.findViewById(R.id.frmZahlung_edSum)).setText("20");
		((EditText) form.findViewById(R.id.frmZahlung_edDescription)).setText(description);
		form.findViewById(R.id.frmZahlung_btnSave).performClick();
		waitUntil(form::isFinishing);
	}

	/**
	 * Reuses the stopped server's port, so the address the app posts to stays the same.
	 */
	private void restartServer() throws IOException {
		server = SchoolServer.start(server.port(), SchoolServer.defaultDataFile());
	}

	/** The next start of PostQueueService, passing over the push registration's. */
	private static Intent nextQueueServiceStart() {
		// Pops recorded starts in order and skips intents without a component, as the push
		// registration's are. Returns null once the queue is empty.
		Intent started;
		do
			started = shadowOf((Application) FuxxApp.getContext()).getNextStartedService();
		while (started != null && started.getComponent() == null);
		return started;
	}

	private String storedToken() {
		// The token the server stored for this test device, or null before registration.
		return server.first("devices", "id", DEVICE).get("token");
	}

	@Test
	public void failedPostStaysQueuedAndIsResentFromTheList() throws IOException {
		server.stop();
		payWhileOffline("Rate A");
		payWhileOffline("Rate B");
		payWhileOffline("Rate C");
		// Queuing starts PostQueueService at least once.
		assertTrue(nextQueueServiceStart() != null);

		Button upload = start(main.class).findViewById(R.id.btnUploadFiles);
		assertEquals(View.VISIBLE, upload.getVisibility());
		// The button's number is the queue size, here the three offline payments.
		assertEquals("Daten hochladen (3)", upload.getText().toString());

		restartServer();
		frmUploadFiles list = start(frmUploadFiles.class);
		ListView tasks = list.findViewById(R.id.listView1);
		assertEquals(3, tasks.getCount());
		tasks.setItemChecked(0, true);
		// Deleting the ticked first row removes Rate A from both the queue and the list, so Rate B
		// moves up to row 0.
		list.findViewById(R.id.frmuploadfiles_btnDelete).performClick();
		assertEquals(2, PostQueue.getInstance().getTaskList().size());
		assertTrue(tasks.getItemAtPosition(0).toString().contains("Rate B"));

		tasks.setItemChecked(0, true); // ticked and unticked again: only Rate C is sent
		tasks.setItemChecked(0, false);
		tasks.setItemChecked(1, true);
		list.findViewById(R.id.frmuploadfiles_btnUpload).performClick();
		// A task leaves the list once it is sent, so one row is left.
		waitUntil(() -> tasks.getCount() == 1);
		assertTrue(tasks.getItemAtPosition(0).toString().contains("Rate B"));

		tasks.setItemChecked(0, true);
		list.findViewById(R.id.frmuploadfiles_btnUpload).performClick();
		// Sending the last task empties the list and closes the screen.
		waitUntil(list::isFinishing);
		assertEquals(1, server.rows("zahlungen", "description", "Rate B").size());
		assertEquals(1, server.rows("zahlungen", "description", "Rate C").size());
		// Rate A was deleted before any send, so it never reaches the server.
		assertTrue(server.rows("zahlungen", "description", "Rate A").isEmpty());
		assertTrue(PostQueue.getInstance().getTaskList().isEmpty());
	}

	@Test
	public void serviceResendsTheQueueWhenTheConnectionReturns() throws IOException {
		server.stop();
		payWhileOffline("Rate C");
		restartServer();
		// Drains earlier starts, so the next start found comes from the broadcast.
		while (nextQueueServiceStart() != null)
			;

		FuxxApp.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A condition that is true at once just runs the pending work, which here is the
		// receiver's.
		waitUntil(() -> true);
		Intent started = nextQueueServiceStart();
		// The connectivity receiver asks the service to sync at once through this extra.
		assertTrue(started.getBooleanExtra(PostQueueService.EXTRA_SYNC_NOW, false));

		ServiceController<PostQueueService> service = Robolectric.buildService(PostQueueService.class, started).create();
		service.startCommand(0, 1);
		// The service stops itself once the queue has been sent.
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(1, server.rows("zahlungen", "description", "Rate C").size());
		assertTrue(PostQueue.getInstance().getTaskList().isEmpty());
		service.destroy();
	}

	@Test
	public void aTickedTaskSentMeanwhileIsPassedOver() throws IOException {
		server.stop();
		payWhileOffline("Rate A");
		payWhileOffline("Rate B");
		restartServer();
		frmUploadFiles list = start(frmUploadFiles.class);
		ListView tasks = list.findViewById(R.id.listView1);
		PostQueue.getInstance().clearTask((PostQueue.PostTask) tasks.getItemAtPosition(0)); // as the service does
		tasks.setItemChecked(0, true);
		tasks.setItemChecked(1, true);
		list.findViewById(R.id.frmuploadfiles_btnUpload).performClick();
		waitUntil(list::isFinishing);
		assertEquals(1, server.rows("zahlungen", "description", "Rate B").size());
	}

	private static boolean queueTimerRuns() {
		// The service's retry timer runs on a thread named PostQueueTimer, and this finds it by
		// that name.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PostQueueTimer"));
	}

	@Test
	public void stickyRestartRetriesUntilSentThenStopsAndEndsItsTimer() throws IOException {
		server.stop();
		payWhileOffline("Rate D");
		while (nextQueueServiceStart() != null)
			;
		ServiceController<PostQueueService> service = Robolectric.buildService(PostQueueService.class).create();
		// A null intent is what a sticky service gets when the system restarts it.
		service.get().onStartCommand(null, 0, 1); // as the system restarts a sticky service
		// A failed round records a new start request, and the wait ends on that.
		waitUntil(() -> nextQueueServiceStart() != null); // the first round failed
		restartServer();
		waitUntil(() -> shadowOf(service.get()).isStoppedBySelf()); // the retry after 5 s succeeded
		assertEquals(1, server.rows("zahlungen", "description", "Rate D").size());
		service.destroy();
		// Destroying the service must also end its timer thread.
		waitUntil(() -> !queueTimerRuns());
	}

	@Test
	public void aPostThatCannotBeQueuedKeepsItsScreenOpenWhenSendingFails() throws IOException {
		server.stop();
		// Queueing fails too, so the form shows the send-failure toast and stays open.
		storageFails();
		frmZahlung form = start(frmZahlung.class, new Intent().putExtra("stdID", 1));
		((EditText) form.findViewById(R.id.frmZahlung_edSum)).setText("20");
		((EditText) form.findViewById(R.id.frmZahlung_edDescription)).setText("Rate E");
		form.findViewById(R.id.frmZahlung_btnSave).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Die Daten konnten momentan nicht gesendet werden.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
	}

	@Test
	public void aReplyCutOffMidwayIsAnError() throws IOException {
		// Port 0 picks a free port. The backlog of 1 is enough for the single request.
		ServerSocket cutting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket socket = cutting.accept()) {
				// Reads the request before replying, so the reply is not written while the client
				// is still sending.
				socket.getInputStream().read(new byte[4096]);
				// One chunk of two bytes, then the socket closes with no closing zero-length
				// chunk, so the body is never complete.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2\r\n1\n\r\n".getBytes());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}).start();
		// postData reports the broken reply as a string starting with "Error: " and does not
		// throw.
		assertTrue(ReadData.postData("http://127.0.0.1:" + cutting.getLocalPort() + "/fmobile/zahlung_neu.php", "a=1").startsWith("Error: "));
		cutting.close();
	}

	@Test
	public void pushRegistrationStoresTheTokenAndAMessageNotifies() {
		Application app = (Application) FuxxApp.getContext();
		// The registration broadcast's id ends up both on the server's device row and in
		// clsSettings.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "push-77"));
		waitUntil(() -> "push-77".equals(storedToken()));
		assertEquals("push-77", clsSettings.getToken());

		// A push with numEvents "3" raises notification 1 with number 3, and tapping it opens
		// EventListAct.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("numEvents", "3"));
		waitUntil(() -> true);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals(3, notification.number);
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(EventListAct.class.getName(), opened.getComponent().getClassName());
	}
}
