/*
 * Tests the student screens against the server's three students. The list offers a search, a
 * filter to the teacher's own students and an offline cache. The overview shows a light for each
 * kind of data and has buttons that open each screen. The master-data form fills its fields and
 * starts view, mail, SMS and call intents. Data is reloaded when the form is recreated with a
 * request still pending, and documents show as a checklist. anna() builds the id, name and class
 * extras each student screen reads. loadedList waits until the list's adapter holds a given count.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Student list, overview, master data, documents. */
public class StudentsTest extends ServerTestBase {

	private static Intent anna() {
		return new Intent().putExtra("stdID", 1).putExtra("stdName", "Meier, Anna").putExtra("stdClass", "B");
	}

	private static ListView loadedList(Activity list, int count) {
		ListView lv = list.findViewById(R.id.studentlist_lvStudents);
		// The adapter is null until the first load, so it is checked before its count.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
		return lv;
	}

	@Test
	public void listShowsTheStudentsFiltersAndOpensTheOverview() {
		frmStudentList list = start(frmStudentList.class);
		ListView lv = loadedList(list, 3);
		assertEquals("Meier, Anna", lv.getAdapter().getItem(0).toString());
		assertEquals(list.getString(R.string.online), text(list, R.id.studentlist_tvOnline));
		((EditText) list.findViewById(R.id.etSearch)).setText("sch");
		// The lowercase "sch" leaves one student whose name starts with a capital S, so the filter
		// ignores case.
		waitUntil(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Schmidt, Jonas", lv.getAdapter().getItem(0).toString());
		// Position 0 of the filtered list is student 2, and its classes "B,BE" are passed on
		// unchanged.
		lv.performItemClick(null, 0, 0);
		Intent next = startedBy(list);
		assertEquals(frmStudentMain.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("stdID", 0));
		assertEquals("B,BE", next.getStringExtra("stdClass"));
	}

	@Test
	public void bothListsAreCachedAndShownOfflineWhereATapRecordsALesson() {
		frmStudentList list = start(frmStudentList.class);
		loadedList(list, 3);
		// Loading both the full list and the own-students list, two of three, while online fills
		// both caches.
		list.findViewById(R.id.studentslist_chkMyStudents).performClick();
		loadedList(list, 2);
		server.stop();

		// With the server stopped, the list is filled from the cache and marked offline.
		list = start(frmStudentList.class);
		ListView lv = loadedList(list, 3);
		assertEquals(list.getString(R.string.offline), text(list, R.id.studentlist_tvOnline));
		// Offline, a tap opens frmPraxis to record a lesson instead of the overview. The
		// getIntExtra default of 1 shows that mode 0 was actually set; position 2 is student 3.
		lv.performItemClick(null, 2, 0);
		Intent next = startedBy(list);
		assertEquals(frmPraxis.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra("stdID", 0));
		assertEquals(0, next.getIntExtra("mode", 1));
		list.findViewById(R.id.studentslist_chkMyStudents).performClick();
		loadedList(list, 2);
	}

	@Test
	public void overviewShowsTheLightsOfTheDataAndOpensTheScreens() {
		frmStudentMain overview = start(frmStudentMain.class, anna());
		int[] lights = { R.id.studentmain_imgStammdaten, R.id.studentmain_imgZahlung, R.id.studentmain_imgAusbildung,
				R.id.studentmain_imgDokumente, R.id.studentmain_imgPraxis, R.id.studentmain_imgDiagramm };
		StringBuilder shown = new StringBuilder();
		// The first light turning green marks the load; the rest are read in one pass after it.
		waitUntil(() -> light(overview, lights[0]) == R.drawable.green_light);
		for (int id : lights)
			shown.append(light(overview, id) == R.drawable.green_light ? 'G' : 'R');
		// G means the green drawable and R anything else, including no image; for student 1 the
		// lights alternate.
		assertEquals("GRGRGR", shown.toString());

		int[] buttons = { R.id.studentmain_btnStammdaten, R.id.studentmain_btnZahlung, R.id.studentmain_btnAusbildung,
				R.id.studentmain_btnDokumente, R.id.studentmain_btnPraxis, R.id.studentmain_btnDiagramm,
				R.id.studentmain_btnGpsTrace, R.id.studentmain_btnGpsTraceList };
		Class<?>[] opened = { frmStammdaten.class, frmZahlungsverkehr.class, frmAusbildungsstand.class,
				frmDokumente.class, frmPraxis.class, frmAusbildungsdiagramm.class, frmGpsTrace.class,
				frmGpsTraceList.class };
		// Each button must start its own screen with student id 1; startedBy consumes each intent,
		// so every pass sees only its own.
		for (int i = 0; i < buttons.length; i++) {
			overview.findViewById(buttons[i]).performClick();
			Intent next = startedBy(overview);
			assertEquals(opened[i].getName(), next.getComponent().getClassName());
			assertEquals(1, next.getIntExtra("stdID", 0));
		}
	}

	@Test
	public void masterDataFillsEveryFieldAndStartsTheMatchingIntents() throws Exception {
		frmStammdaten form = start(frmStammdaten.class, anna());
		TextView email = form.findViewById(R.id.stammdaten_tvEmail);
		// A non-empty email field marks the data as loaded before all fields are read.
		waitUntil(() -> email.length() > 0);
		int[] fields = { R.id.stammdaten_tvStudentName, R.id.stammdaten_tvClasses, R.id.stammdaten_tvStreet,
				R.id.stammdaten_tvPLZ, R.id.stammdaten_tvBirthday, R.id.stammdaten_tvTelefon, R.id.stammdaten_tvHandy,
				R.id.stammdaten_tvEmail, R.id.stammdaten_tvNationality, R.id.stammdaten_tvLicense,
				R.id.stammdaten_tvFiliale, R.id.stammdaten_tvRegister, R.id.stammdaten_tvOffice, R.id.stammdaten_tvDate,
				R.id.stammdaten_tvTheorie, R.id.stammdaten_tvPraxis, R.id.stammdaten_tvBf17, R.id.stammdaten_tvSehhilfe };
		StringBuilder shown = new StringBuilder();
		for (int id : fields)
			shown.append(text(form, id)).append('|');
		assertEquals("Meier, Anna|B|Hauptstr. 5|12345 Musterstadt|12.04.1999|030 / 234-56|0171 / 987-65|"
				+ "anna.meier@example.org|deutsch|AM|Mitte|01.09.2026|Bürgeramt Mitte|10.09.2026|20.11.2026|15.01.2027|"
				+ "Nein|Ja|", shown.toString());

		// Without an app for it the device says so.
		email.performClick();
		// With no handler installed, no intent is recorded as started and the toast text is shown
		// instead.
		assertNull(startedBy(form));
		assertEquals(form.getString(R.string.ihr_ger_t_unterst_tzt_diese_funktion_nicht), ShadowToast.getTextOfLatestToast());

		// One fake activity takes view, sendto and call intents for the geo, mailto, sms and tel
		// schemes, so each intent below resolves.
		ComponentName handler = new ComponentName("other.app", "other.app.Handler");
		ShadowPackageManager pm = shadowOf(form.getPackageManager());
		pm.addActivityIfNotPresent(handler);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { Intent.ACTION_VIEW, Intent.ACTION_SENDTO, Intent.ACTION_CALL })
			filter.addAction(action);
		for (String scheme : new String[] { "geo", "mailto", "sms", "tel" })
			filter.addDataScheme(scheme);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(handler, filter);

		email.performClick();
		assertEquals("mailto:anna.meier@example.org", startedBy(form).getDataString());
		form.findViewById(R.id.stammdaten_tvPLZ).performClick();
		// Tapping the postal code builds a geo query from the street and the town line.
		assertEquals("geo:0,0?q=Hauptstr. 5,12345 Musterstadt", startedBy(form).getDataString());
		form.findViewById(R.id.stammdaten_tvHandy).performClick();
		// The mobile number asks first; the negative button chooses SMS, and the number keeps only
		// its digits.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The button's action is posted, so the looper is idled before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = startedBy(form);
		assertEquals(Intent.ACTION_SENDTO + " sms:017198765", sms.getAction() + " " + sms.getDataString());
		form.findViewById(R.id.stammdaten_tvTelefon).performClick();
		// For the landline the positive button places a call, again with the digits only.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = startedBy(form);
		assertEquals(Intent.ACTION_CALL + " tel:03023456", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void masterDataTurnedBeforeItArrivedIsLoadedAgain() {
		// PausedExecutorService holds every AsyncTask until runAll, so the first instance's
		// request is still pending when it is recreated.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		ActivityController<frmStammdaten> controller = Robolectric.buildActivity(frmStammdaten.class, anna()).setup();
		// recreate destroys and rebuilds the activity before any reply, and the new instance must
		// still end up showing the loaded email.
		controller.recreate();
		requests.runAll();
		// controller.get() returns the rebuilt instance, not the one from setup.
		waitUntil(() -> text(controller.get(), R.id.stammdaten_tvEmail).equals("anna.meier@example.org"));
	}

	@Test
	public void documentsShowAsReadOnlyCheckBoxes() {
		frmDokumente docs = start(frmDokumente.class, anna());
		LinearLayout boxes = docs.findViewById(R.id.frmdokumente_llInfo);
		waitUntil(() -> boxes.getChildCount() == 5);
		StringBuilder shown = new StringBuilder();
		// Child 0 is skipped; children 1 to 4 are the document checkboxes, each recorded as its
		// text with =1 or =0.
		for (int i = 1; i < 5; i++) {
			CheckBox box = (CheckBox) boxes.getChildAt(i);
			shown.append(box.getText()).append(box.isChecked() ? "=1 " : "=0 ");
			// The boxes only show state: none can be clicked.
			assertFalse(box.isClickable());
		}
		assertEquals("Sehtest=1 Erste-Hilfe-Kurs=1 Passbild=0 Antrag=1 ", shown.toString());
	}
}
