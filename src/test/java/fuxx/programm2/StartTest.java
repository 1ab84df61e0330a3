/*
 * Tests the first-start path and the settings against the server. An address is only stored when
 * it has an http or https scheme and the device serial is activated. main opens the address form
 * when none is stored, shows the server's mail and calendar counts and handles its menu.
 * frmEinstellungen stores the block length, shows the serial, opens the address form and copes
 * with no store app. enterAddress clears the stored address before saving, so any stored value
 * afterwards came from that save.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fuxx.programm2.cal.EventListAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Server address, main menu, settings. */
public class StartTest extends ServerTestBase {

	private frmServerAddress enterAddress(String address) {
		clsSettings.setServerAddress("");
		frmServerAddress form = start(frmServerAddress.class);
		((EditText) form.findViewById(R.id.frmserveraddress_edServerAddress)).setText(address);
		form.findViewById(R.id.frmserveraddress_btnSave).performClick();
		return form;
	}

	@Test
	public void serverAddressIsStoredForAnActivatedDevice() {
		// The address is built from the port and expected to be stored equal to server.address();
		// the form finishes with RESULT_OK.
		frmServerAddress form = enterAddress("http://127.0.0.1:" + server.port());
		waitUntil(form::isFinishing);
		assertEquals(server.address(), clsSettings.getServerAddress());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	@Test
	public void serverAddressIsRefusedWithoutSchemeOrActivation() {
		// Without a scheme the form answers with a message and stores nothing. shownMessage waits
		// past any progress dialog.
		enterAddress("127.0.0.1:" + server.port() + "/");
		assertEquals(FuxxApp.getContext().getString(R.string.die_adresse_muss_mit_http_oder_https_anfangen), shownMessage());
		assertEquals("", clsSettings.getServerAddress());

		// DEV-3003 is a serial the server reports as not activated, so saving is refused and the
		// form stays open.
		setSerial("DEV-3003");
		frmServerAddress form = enterAddress(server.address());
		assertEquals(FuxxApp.getContext().getString(
				R.string.dieses_pda_ist_nicht_aktiviert_bitte_aktivieren_sie_das_ger_t_in_der_website_ihrer_fahrschule_), shownMessage());
		assertFalse(form.isFinishing());
		assertEquals("", clsSettings.getServerAddress());
	}

	@Test
	public void mainAsksForTheAddressFirst() {
		clsSettings.setServerAddress("");
		main menu = start(main.class);
		// With no stored address, main's first started activity is the address form.
		assertEquals(frmServerAddress.class.getName(), startedBy(menu).getComponent().getClassName());
	}

	@Test
	public void mainShowsTheServersCounts() {
		main menu = start(main.class);
		Button mail = menu.findViewById(R.id.btnMail);
		Button calendar = menu.findViewById(R.id.btnCalendar);
		waitUntil(() -> !mail.getText().toString().contains("..."));
		// Once loaded, the counts replace "...": 2 for mail and 1 for the calendar for teacher 1.
		assertEquals(menu.getString(R.string.mail) + " (2)", mail.getText().toString());
		assertEquals(menu.getString(R.string.kalender) + " (1)", calendar.getText().toString());
		assertFalse(clsSettings.isSupervisor());
		// This device is not a supervisor, and the upload button stays invisible.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.btnUploadFiles).getVisibility());

		// startedBy consumes the intent, so this reads the calendar's intent and not one started
		// earlier.
		calendar.performClick();
		assertEquals(EventListAct.class.getName(), startedBy(menu).getComponent().getClassName());
	}

	@Test
	public void mainMenuOpensSettingsAndShowsTheVersion() {
		main menu = start(main.class);
		shadowOf(menu).clickMenuItem(R.id.einstellungen);
		assertEquals(frmEinstellungen.class.getName(), startedBy(menu).getComponent().getClassName());
		shadowOf(menu).clickMenuItem(R.id.version);
		assertEquals(menu.getString(R.string.version) + ": 1.0", shownMessage());
	}

	@Test
	public void settingsShowTheSerialStoreTheBlockLengthAndSurviveNoStoreApp() {
		frmEinstellungen settings = start(frmEinstellungen.class);
		Spinner blockLength = settings.findViewById(R.id.frmeinstellungen_spBlockLength);
		// The spinner starts at 90; selecting position 1 stores 45 through its listener once the
		// looper runs.
		assertEquals(90, blockLength.getSelectedItem());
		blockLength.setSelection(1);
		waitUntil(() -> clsSettings.getBlockLength() == 45);

		settings.findViewById(R.id.frmeinstellungen_btnSerialNumber).performClick();
		assertEquals(DEVICE, shownMessage());
		settings.findViewById(R.id.frmeinstellungen_btnServerAddress).performClick();
		Intent next = startedBy(settings);
		assertEquals(frmServerAddress.class.getName(), next.getComponent().getClassName());
		// The address form reached from settings shows the device serial as its PIN.
		TextView pin = start(frmServerAddress.class, next).findViewById(R.id.frmserveraddress_tvPIN);
		assertEquals(DEVICE, pin.getText().toString());

		// No app on the device handles the store link.
		shadowOf(settings.getApplication()).checkActivities(true);
		// With checkActivities(true), Robolectric fails any start of an intent no activity
		// resolves. The screen must answer with a toast instead.
		settings.findViewById(R.id.frmeinstellungen_btnUpdate).performClick();
		assertEquals(settings.getString(R.string.ihr_ger_t_unterst_tzt_diese_funktion_nicht), ShadowToast.getTextOfLatestToast());
	}
}
