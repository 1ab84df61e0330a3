/*
 * Boots the app as a first launch would and saves the drawn main screen as target/main.png. The
 * server starts on a free port and main is built. The activity main starts first is taken as the
 * address form. The test types the server's address there and saves, sends RESULT_OK back to main,
 * and pauses and resumes it so it loads the counts. The window is then laid out at 480×800 and
 * drawn into a bitmap.
 */
package fuxx.programm2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import schoolserver.SchoolServer;

/**
 * Starts the program as Android would, with Robolectric as the host: the stand-in server, then
 * FuxxApp and `main`; enters the server address on frmServerAddress as a user would and saves the
 * main screen as target/main.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		ServerTestBase.setSerial("DEV-1001");
		SchoolServer server = SchoolServer.start(0, SchoolServer.defaultDataFile());
		try {
			// setup runs create, start and resume; the controller is kept so the activity can be
			// paused and resumed later.
			ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
			main menu = controller.get();
			Intent askAddress = shadowOf(menu).getNextStartedActivity();
			frmServerAddress form = Robolectric.buildActivity(frmServerAddress.class, askAddress).setup().get();
			((EditText) form.findViewById(R.id.frmserveraddress_edServerAddress)).setText(server.address());
			form.findViewById(R.id.frmserveraddress_btnSave).performClick();
			// Saving checks the address with the server before the form finishes, so the wait
			// covers that request.
			ServerTestBase.waitUntil(form::isFinishing);
			shadowOf(menu).receiveResult(askAddress, Activity.RESULT_OK, null);
			// Cycling pause and resume makes main run its resume work again, now with the stored
			// address.
			controller.pause().resume();
			Button mail = menu.findViewById(R.id.btnMail);
			// The mail button text contains "..." until the counts arrive.
			ServerTestBase.waitUntil(() -> !mail.getText().toString().contains("..."));

			View screen = menu.getWindow().getDecorView();
			// Measuring and laying out at exactly 480×800 makes the view tree match the bitmap it
			// is drawn into.
			screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/main.png")) {
				// PNG is lossless, so the quality value 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("main screen: " + mail.getText() + ", saved as target/main.png");
		} finally {
			// This class does not extend ServerTestBase and has no @After, so the server is
			// stopped here even when a step fails.
			server.stop();
		}
	}
}
