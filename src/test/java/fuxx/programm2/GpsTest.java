/*
 * Drives the route recorder, the route list and a saved route's map view against a test server,
 * feeding simulated GPS fixes through Robolectric's location manager. Fixes are spaced by the time
 * field, and route legs are counted as RouteOverlay instances on the map. The tests record and
 * save a route with one marked sign, save a typed name, show and delete a saved route, and check
 * the back and GPS-off prompts.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Record a GPS route, saved routes. */
public class GpsTest extends ServerTestBase {
	/**
	 * Clock of the last fix in milliseconds; each fix adds 20000 before use, so the first fix is
	 * at 1020000.
	 */
	private long time = 1_000_000;

	private static ShadowLocationManager gps() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	/** A GPS fix 20 s after the previous one. */
	private Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(time += 20000);
		// Elapsed time is kept in step with the fix time, converted from milliseconds to
		// nanoseconds.
		location.setElapsedRealtimeNanos(time * 1000000);
		gps().simulateLocation(location);
		waitUntil(() -> true);
		return location;
	}

	private static Intent forStudent(int id) {
		return new Intent().putExtra("stdID", id);
	}

	private static long legs(frmGpsTrace trace) {
		// Only RouteOverlay instances count, not the location or sign overlays.
		return trace.mapView.getOverlays().stream().filter(o -> o instanceof RouteOverlay).count();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	@Test
	public void recordMarkAndSaveARoute() {
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		frmGpsTrace trace = start(frmGpsTrace.class, forStudent(1));
		TextView clock = trace.findViewById(R.id.frmGpsTrace_lblTime);
		trace.findViewById(R.id.frmGpsTrace_btnAction).performClick();
		// Recording starts with a progress dialog that stays until a first fix arrives, as the
		// next lines show.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		waitUntil(() -> clock.getText().toString().startsWith("Zeit: 0h 00m"));

		Location a = fix(48.1000, 11.5000);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Location b = fix(48.1010, 11.5000);
		Location c = fix(48.1010, 11.5020);
		assertEquals(3, legs(trace));
		// The shown distance is the sum of the legs between fixes in km with two decimals: about
		// 111 m north plus about 149 m east at this latitude gives 0.26km.
		String km = new DecimalFormat("0.00").format((a.distanceTo(b) + b.distanceTo(c)) / 1000) + "km";
		waitUntil(() -> clock.getText().toString().endsWith(km));

		trace.findViewById(R.id.frmGpsTrace_btnRed).performClick();
		Intent pick = startedBy(trace);
		frmCategoryChoice choice = start(frmCategoryChoice.class, pick);
		choice.findViewById(R.id.btnCategoryVorfahrt).performClick();
		// The choice screen's content holds a layout whose first child is the row of signs for the
		// picked category; the third is the one checked.
		ViewGroup signs = (ViewGroup) ((ViewGroup) ((ViewGroup) choice.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		Button sign = (Button) signs.getChildAt(2);
		assertEquals(choice.getString(R.string.vorfahrt_gew_hren), sign.getText().toString());
		// Index 0 of the compound drawables is the left one, so the sign shows its icon beside its
		// text.
		assertNotNull(sign.getCompoundDrawables()[0]);
		sign.performClick();
		// The choice's result is handed back by hand, which adds one marked sign to the map's sign
		// overlay.
		shadowOf(trace).receiveResult(pick, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		assertEquals(1, trace.skillOverlay.size());
		assertTrue(trace.mapView.getOverlays().contains(trace.skillOverlay));

		trace.findViewById(R.id.frmGpsTrace_btnAction).performClick();
		// Saving asks for confirmation; accepting without typing saves under "Meine Route" with
		// the exam flag 0.
		confirm();
		waitUntil(trace::isFinishing);
		Map<String, String> route = server.first("routes", "name", "Meine Route");
		assertEquals("1", route.get("student_id"));
		assertEquals("0", route.get("pruefung"));
		// One stored point per fix.
		assertEquals(3, server.rows("route_points", "route_id", route.get("id")).size());
		Map<String, String> poi = server.first("route_pois", "route_id", route.get("id"));
		// The red button gives level R; the other fields come from the chosen sign.
		assertEquals("R|Vorfahrt|Vorfahrt gewähren|rs205", String.join("|", poi.get("level"), poi.get("category"),
				poi.get("description"), poi.get("drawable")));

		frmGpsTraceList list = start(frmGpsTraceList.class, forStudent(1));
		waitUntil(() -> list.getListAdapter() != null);
		assertEquals(1, list.getListAdapter().getCount());
		// Column 1 of the list's cursor holds the recording time followed by the name, so only the
		// end is compared.
		assertTrue(((Cursor) list.getListAdapter().getItem(0)).getString(1).endsWith(" Meine Route"));
	}

	@Test
	public void aTypedRouteNameIsSavedWhole() {
		frmGpsTrace trace = start(frmGpsTrace.class, forStudent(1));
		trace.findViewById(R.id.frmGpsTrace_btnAction).performClick();
		trace.findViewById(R.id.frmGpsTrace_btnAction).performClick();
		// The first click starts recording and the second opens the save dialog, whose view holds
		// the name field first.
		ViewGroup nameAndFlag = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) nameAndFlag.getChildAt(0)).setText("Altstadt & Ring = 1+2");
		confirm();
		waitUntil(trace::isFinishing);
		// Found by its exact name, so &, = and + reach the server unaltered.
		assertNotNull(server.first("routes", "name", "Altstadt & Ring = 1+2"));
	}

	@Test
	public void showAndDeleteASavedRoute() {
		frmGpsTraceList list = start(frmGpsTraceList.class, forStudent(2));
		ListView view = list.getListView();
		waitUntil(() -> list.getListAdapter() != null && view.getChildCount() == 1);
		assertEquals("2026-12-12 10:15 Innenstadt", ((TextView) view.getChildAt(0).findViewById(android.R.id.text1)).getText());
		assertEquals("3.40 km, 25 Min.", ((TextView) view.getChildAt(0).findViewById(android.R.id.text2)).getText());

		shadowOf(view).performItemClick(0);
		Intent show = startedBy(list);
		frmGpsTrace trace = start(frmGpsTrace.class, show);
		waitUntil(() -> trace.skillOverlay != null);
		assertEquals("Strecke: Innenstadt", trace.getTitle().toString());
		// A saved route is only shown: the recording buttons are hidden.
		assertEquals(View.GONE, trace.findViewById(R.id.frmGpsTrace_llButtons).getVisibility());
		assertEquals(2, legs(trace));
		MapView map = trace.mapView;
		Point pin = map.getProjection().toPixels(trace.skillOverlay.createItem(0).getPoint(), null);
		// A tap a few pixels right of and above the pin still hits it and shows its description.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pin.x + 5, pin.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pin.x + 5, pin.y - 5, 0));
		assertEquals("Rechts vor links", shownMessage());

		// A long press asks before deleting; the route's points are removed with it.
		view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(0), 0, view.getItemIdAtPosition(0));
		confirm();
		waitUntil(() -> server.table("routes").size() == 0 && list.getListAdapter().getCount() == 0);
		assertTrue(server.table("route_points").isEmpty());

		// A route deleted meanwhile (e.g. on another device) cannot be loaded: this is reported.
		frmGpsTrace gone = start(frmGpsTrace.class, show);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(gone.getString(R.string.die_daten_konnten_nicht_geladen_werden), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backAsksFirstAndGpsOffClosesTheRecorder() {
		ActivityController<frmGpsTrace> recorder = Robolectric.buildActivity(frmGpsTrace.class, forStudent(1)).setup();
		frmGpsTrace trace = recorder.get();
		// Threads alive before recording, so the timer it starts can be picked out;
		// java.util.Timer names its threads "Timer-" plus a number.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		trace.findViewById(R.id.frmGpsTrace_btnAction).performClick();
		Thread clock = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
		// Back during a recording asks first; the negative button keeps the screen open.
		trace.onBackPressed();
		assertEquals(trace.getString(R.string.wollen_sie_zur_ckgehen_und_die_ungespeicherten_daten_verlieren_), shownMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(trace.isFinishing());
		trace.onBackPressed();
		confirm();
		assertTrue(trace.isFinishing());
		recorder.pause().stop().destroy();
		// Destroying the screen ends its timer thread.
		waitUntil(() -> !clock.isAlive());

		// With GPS off the recorder shows a message and closes once it is accepted.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		frmGpsTrace off = start(frmGpsTrace.class, forStudent(1));
		assertEquals(off.getString(R.string.bitte_aktivieren_sie_die_gps_funktionalit_t_um_die_gps_aufnahme_zu_benutzen), shownMessage());
		confirm();
		assertTrue(off.isFinishing());
	}
}
