/*
 * Drives the training-stage screen and its checklists against a test server. Each test opens the
 * stages for student 1 in class B, opens one stage's checklist from its button, changes it and
 * goes back, then checks the row stored on the server and what was queued for posting. Lights are
 * compared as drawable resource ids, and checklist views are looked up by resource name, made of
 * the layout name plus the field.
 */
package fuxx.programm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import fuxx.library.PostQueue;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Training diagram, stage lights and checklists. */
public class DiagramTest extends ServerTestBase {

	private frmAusbildungsdiagramm openStages() {
		// The extras frmStudentMain hands on for student 1 (class B).
		Intent intent = new Intent().putExtra("stdID", 1).putExtra("stdClass", "B").putExtra("stdName", "Meier, Anna");
		frmAusbildungsdiagramm stages = start(frmAusbildungsdiagramm.class, intent);
		// Waits until the last stage's light is set, so the reply has been shown before a test
		// reads the screen.
		waitUntil(() -> light(stages, R.id.frmausbildungsdiagramm_imgSituative) != 0);
		return stages;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T byName(Activity activity, String name) {
		// getIdentifier resolves the name at run time, so a view can be looked up by a name put
		// together from strings.
		return (T) activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	@Test
	public void aFinishedChecklistTurnsItsStageGreen() {
		// The last stage, whose flag ends the reply.
		server.insert("diagrams", Map.of("student_id", "1", "klasse", "B", "typ", "7", "diagramm", "2;".repeat(64), "finished", "1"));
		frmAusbildungsdiagramm stages = openStages();
		int[] buttons = { R.id.frmausbildungsdiagramm_btnGrundstufe, R.id.frmausbildungsdiagramm_btnAufbaustufe,
				R.id.frmausbildungsdiagramm_btnLeistungstufe, R.id.frmausbildungsdiagramm_btnGrundfahraufgaben,
				R.id.frmausbildungsdiagramm_btnBesonders, R.id.frmausbildungsdiagramm_btnReife, R.id.frmausbildungsdiagramm_btnSituative };
		int[] texts = { R.string.grundstufe, R.string.aufbaustufe, R.string.leistungsstufe, R.string.grundfahraufgaben,
				R.string.besondere_ausbildungsf_, R.string.reife_u_teststufe, R.string.situative_bausteine };
		for (int i = 0; i < buttons.length; i++)
			assertEquals(stages.getString(texts[i]), ((Button) stages.findViewById(buttons[i])).getText().toString());
		// The first and last stages are green, the last from the finished row inserted above; the
		// others checked here are red.
		assertEquals(R.drawable.green_light, light(stages, R.id.frmausbildungsdiagramm_imgGrundstufe));
		assertEquals(R.drawable.red_light, light(stages, R.id.frmausbildungsdiagramm_imgAufbaustufe));
		assertEquals(R.drawable.red_light, light(stages, R.id.frmausbildungsdiagramm_imgReife));
		assertEquals(R.drawable.green_light, light(stages, R.id.frmausbildungsdiagramm_imgSituative));

		stages.findViewById(R.id.frmausbildungsdiagramm_btnReife).performClick();
		Intent open = startedBy(stages);
		// The button passes the checklist layout to open by name in the "layout" extra.
		assertEquals("frmreifeb", open.getStringExtra("layout"));
		frmDiagramm checklist = start(frmDiagramm.class, open);
		ImageView first = byName(checklist, "frmreifeb.chk1"), last = byName(checklist, "frmreifeb.chk9");
		// Waits for the stored states to reach the last box before any tag is read.
		waitUntil(() -> last.getTag() != null);
		// Each box's tag holds its state: the stored row ends in 1, so box 9 starts at 1 and box 1
		// at 2.
		assertEquals(2, first.getTag());
		assertEquals(1, last.getTag());
		last.performClick();
		assertEquals(2, last.getTag());
		assertEquals(R.drawable.state2, shadowOf(last.getDrawable()).getCreatedFromResId());
		// A click moves a box to the next state and wraps after 2, so box 1 goes 2, 0, 1, 2 and
		// ends where it began.
		for (int state : new int[] { 0, 1, 2 }) {
			first.performClick();
			assertEquals(state, first.getTag());
		}

		byName(checklist, "frmreifeb.btnBack").performClick();
		waitUntil(checklist::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(checklist).getResultCode());
		// Nine states, one per box, all 2 after the clicks; the row now also reads finished.
		assertEquals("2;2;2;2;2;2;2;2;2;", server.first("diagrams", "id", "3").get("diagramm"));
		assertEquals("1", server.first("diagrams", "id", "3").get("finished"));
		// The result is handed to the stages screen by hand; it then reloads and turns the Reife
		// light green.
		shadowOf(stages).receiveResult(open, Activity.RESULT_OK, null);
		waitUntil(() -> light(stages, R.id.frmausbildungsdiagramm_imgReife) == R.drawable.green_light);
	}

	@Test
	public void aSemicolonIsRefusedAnUnchangedChecklistIsNotPostedAndANoteIsStoredAsTyped() {
		frmAusbildungsdiagramm stages = openStages();
		stages.findViewById(R.id.frmausbildungsdiagramm_btnGrundstufe).performClick();
		frmDiagramm checklist = start(frmDiagramm.class, startedBy(stages));
		EditText note = byName(checklist, "frmgrundstufeb.ed1");
		waitUntil(() -> note.length() > 0);
		assertEquals("Sicher im Stand", note.getText().toString());
		String stored = server.first("diagrams", "id", "1").get("diagramm");

		// Stored lists are joined with semicolons, so a note containing one is refused with a
		// message and the screen stays open.
		note.setText("Sicher; im Stand");
		byName(checklist, "frmgrundstufeb.btnBack").performClick();
		assertEquals(checklist.getString(R.string.text_darf_das_zeichen_nicht_enthalten), shownMessage());
		assertFalse(checklist.isFinishing());

		note.setText("Sicher im Stand");
		byName(checklist, "frmgrundstufeb.btnBack").performClick();
		assertTrue(checklist.isFinishing());
		// Setting the text back to what was loaded counts as no change: nothing is queued and the
		// row is untouched.
		assertTrue(PostQueue.getInstance().getTaskList().isEmpty());
		assertEquals(stored, server.first("diagrams", "id", "1").get("diagramm"));

		stages.findViewById(R.id.frmausbildungsdiagramm_btnGrundstufe).performClick();
		checklist = start(frmDiagramm.class, startedBy(stages));
		EditText again = byName(checklist, "frmgrundstufeb.ed1");
		waitUntil(() -> again.length() > 0);
		// &, =, % and + have meanings in form-encoded requests; the check below shows the note
		// replaces the old text unaltered.
		again.setText("Anfahren & Bremsen = gut, 50% + Gefälle");
		byName(checklist, "frmgrundstufeb.btnBack").performClick();
		waitUntil(checklist::isFinishing);
		assertEquals(stored.replace("Sicher im Stand", "Anfahren & Bremsen = gut, 50% + Gefälle"),
				server.first("diagrams", "id", "1").get("diagramm"));
	}

	@Test
	public void backBeforeTheChecklistArrivesClosesWithoutSaving() {
		frmAusbildungsdiagramm stages = openStages();
		stages.findViewById(R.id.frmausbildungsdiagramm_btnReife).performClick();
		// The checklist's request is held back, so its reply has not arrived yet.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		frmDiagramm checklist = start(frmDiagramm.class, startedBy(stages));
		// Back with nothing loaded closes at once and posts nothing; the row keeps its last box at
		// 1.
		byName(checklist, "frmreifeb.btnBack").performClick();
		assertTrue(checklist.isFinishing());
		assertTrue(PostQueue.getInstance().getTaskList().isEmpty());
		assertEquals("2;2;2;2;2;2;2;2;1;", server.first("diagrams", "id", "3").get("diagramm"));
	}
}
