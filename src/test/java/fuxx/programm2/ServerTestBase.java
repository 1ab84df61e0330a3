package fuxx.programm2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import schoolserver.SchoolServer;

/**
 * Runs the app under Robolectric against the stand-in school server, started in-process on a free
 * port with its own data file. The device is DEV-1001, known to the server as teacher 1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected static final String DEVICE = "DEV-1001";
	protected SchoolServer server;

	@Before
	public void startServer() throws IOException {
		setSerial(DEVICE);
		server = SchoolServer.start(0, SchoolServer.defaultDataFile());
		clsSettings.setServerAddress(server.address());
	}

	/** The device's serial number, android.os.Build.SERIAL. */
	protected static void setSerial(String serial) {
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Makes the app's files unwritable, as a full storage does: a plain file takes the folder's place. */
	protected static void storageFails() throws IOException {
		File files = FuxxApp.getContext().getFilesDir();
		for (File file : files.listFiles())
			file.delete();
		if (!files.delete() || !files.createNewFile())
			throw new IOException("files folder not replaced");
	}

	/** Runs the main thread's queued work until the condition holds, for 10 s at most. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts an activity as Android does (create, start, resume). */
	protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass).setup().get();
	}

	/** The message of the alert dialog shown last, once no request is running. */
	protected static String shownMessage() {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String cell(TableLayout table, int row, int column) {
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}

	/** The drawable resource an image shows, 0 for none. */
	protected static int light(Activity activity, int id) {
		ImageView image = activity.findViewById(id);
		return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** The activity that the given one started last. */
	protected static Intent startedBy(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
