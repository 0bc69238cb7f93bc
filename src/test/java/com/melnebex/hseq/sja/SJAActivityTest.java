/*
 * Exercises the SJA screen: adding risks through SJASubTaskActivity, reordering them in the
 * drag-sort list and collecting two signatures from SignActivity. It then sends to a local server
 * and checks the posted JSON, the signature file and the mailed PDF. Sending is tried first with
 * an empty required field, then with the server's "files" folder removed, and finally with
 * everything in place. A separate test checks the Risk and SJA completion rules directly against
 * the database opened by Entity.initialize. Another test drags a row over two others and checks
 * both the shown order and which risk a click opens.
 */
package com.melnebex.hseq.sja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.AppRun;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import no.melnebex.SignActivity;
import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.SharedPreferencesHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SJAActivityTest {
	@Rule
	public TemporaryFolder tempDir = new TemporaryFolder();

	@Test
	public void sjaWithTwoRisksAndSignaturesIsSentAndMailed() throws Exception {
		// The server uses the temp folder root: JSON goes to sja/ and signature images to files/.
		Process server = AppRun.startServer(tempDir.getRoot());
		try {
			SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
			// SETTING1 and SETTING2 must show up joined by a space in the name field, and SETTING6
			// as the sole mail recipient.
			sph.putValue(SharedPreferencesHelper.SETTING1, "Ola");
			sph.putValue(SharedPreferencesHelper.SETTING2, "Nordmann");
			sph.putValue(SharedPreferencesHelper.SETTING6, "boss@example.com");
			sph.commit();
			Activity main = AppRun.start();
			main.findViewById(R.id.buttonSJA).performClick();
			ActivityController<SJAActivity> controller = AppRun.nextController(main, SJAActivity.class);
			SJAActivity sja = controller.get();
			assertEquals("Ola Nordmann", ((TextView) sja.findViewById(R.id.editTextNameOfPerson)).getText().toString());

			// The first risk gets only a risk value; the two zeros skip the performed and
			// new-value clicks.
			addRisk(sja, "Dig", "Trench", R.id.subtaskRiskValue1, "", "", 0, 0);
			// The second risk takes the third risk value plus actions, a responsible person and
			// the performed and new-value choices.
			addRisk(sja, "Lift", "Crane load", R.id.subtaskRiskValue3, "Barrier", "Kari", R.id.subtaskPerformed1,
					R.id.subtaskNewRiskValue1);
			((DragSortListView) sja.findViewById(android.R.id.list)).moveItem(0, 1);
			// The pause/resume cycle makes the check below depend on the new order surviving a
			// lifecycle pass, not only on the list right after the move.
			controller.pause().resume();
			View row0 = AppRun.row(sja, 0);
			assertEquals("Lift", ((TextView) row0.findViewById(R.id.title)).getText().toString());
			// Clicking row 0 must open the risk editor with that same moved risk, passed as the
			// serializable extra "risk".
			row0.performClick();
			assertEquals("Lift", ((Risk) shadowOf(sja).getNextStartedActivity().getSerializableExtra("risk")).getSubtask());

			// Each signature button opens SignActivity. One stroke is drawn and saved, and the
			// result is handed back to the SJA screen.
			sja.findViewById(R.id.buttonAdd1).performClick();
			SignActivity sign = AppRun.next(sja, SignActivity.class);
			AppRun.stroke(sign, R.id.signPad);
			sign.findViewById(R.id.signSave).performClick();
			AppRun.returnResult(sja, sign);

			sja.findViewById(R.id.buttonAdd2).performClick();
			sign = AppRun.next(sja, SignActivity.class);
			AppRun.stroke(sign, R.id.signPad);
			sign.findViewById(R.id.signSave).performClick();
			AppRun.returnResult(sja, sign);
			Bitmap signature = ((BitmapDrawable) ((ImageView) sja.findViewById(R.id.signature2)).getDrawable()).getBitmap();
			// The shown signature must be at least 2.5 times as wide as it is tall: a 500x200
			// bitmap passes, a 400x200 one fails.
			assertTrue("signature not wide", signature.getWidth() >= 2.5 * signature.getHeight());

			sja.findViewById(R.id.YesRadioButton).performClick();
			setText(sja, R.id.editTextLocation, "Oslo");
			setText(sja, R.id.editTextMainTask, "Build wall");
			setText(sja, R.id.editTextConclusion, "Safe to go");
			// The project name is still blank. This send must show empty_message with "*", start
			// nothing and leave the sja folder empty.
			sja.findViewById(R.id.buttonSend).performClick();
			AppRun.idle();
			assertEquals(sja.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(sja).getNextStartedActivity());
			assertEquals(0, new File(tempDir.getRoot(), "sja").list().length);

			setText(sja, R.id.editTextProjectName, "Tower");
			// the server cannot store the signature: the send fails, no mail, and the user is told
			File files = new File(tempDir.getRoot(), "files");
			assertTrue(files.delete());
			sja.findViewById(R.id.buttonSend).performClick();
			// The progress dialog closing marks the end of the failed send; only then is the toast
			// checked.
			AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Commit failed, please retry!", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(sja).getNextStartedActivity());
			assertTrue(files.mkdir());
			// Third send, with the folder back; the chooser appearing marks success.
			sja.findViewById(R.id.buttonSend).performClick();
			AppRun.waitFor(() -> shadowOf(sja).peekNextStartedActivity() != null);
			// The JSON is matched as raw text. "Dig" is searched with its quotes, so it must
			// appear as a whole string value.
			String posted = new String(Files.readAllBytes(new File(tempDir.getRoot(), "sja/2.json").toPath()));
			assertTrue(posted, posted.contains("Tower") && posted.contains("\"Dig\"") && posted.contains("Kari"));
			assertTrue(new File(tempDir.getRoot(), "files/sja_2_sign1.jpg").length() > 0);

			Intent mail = shadowOf(sja).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertArrayEquals(new String[] {"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			// The PDF is the first stream. It is read through the content resolver because the
			// test holds only its Uri.
			Uri pdf = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
			PdfReader reader = new PdfReader(sja.getContentResolver().openInputStream(pdf));
			StringBuilder text = new StringBuilder();
			int others = 0, icons = 0;
			// On each page, XObjects carrying an SMask count as icons. Unmasked ones count only on
			// a page whose text contains the SJASignatrue caption.
			for (int page = 1; page <= reader.getNumberOfPages(); page++) {
				String pageText = new PdfTextExtractor(reader).getTextFromPage(page);
				text.append(pageText);
				PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
				// A page without an XObject dictionary adds nothing.
				for (Object name : xobjects == null ? Collections.emptySet() : xobjects.getKeys()) {
					boolean masked = ((PdfDictionary) PdfReader.getPdfObject(xobjects.get((PdfName) name))).contains(PdfName.SMASK);
					icons += masked ? 1 : 0;
					others += masked || !pageText.contains(sja.getString(R.string.SJASignatrue)) ? 0 : 1;
				}
			}
			// Every entered value, from both risks and the form, must appear somewhere in the
			// extracted text.
			for (String s : new String[] {"Ola Nordmann", "Tower", "Oslo", "Build wall", "Safe to go", "Dig", "Trench",
					"Lift", "Barrier", "Kari"}) {
				assertTrue(s + " missing in " + text, text.indexOf(s) >= 0);
			}
			// icons: green, red, new green; others, on the page of the signature captions: logo, the two
			// signatures, the 3 masks
			assertEquals(3, icons);
			assertEquals(6, others);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	/**
	 * Fills one risk form, saves it and returns the result to the SJA screen. A zero in value,
	 * performed or newValue means that choice is not clicked, while an empty string still
	 * overwrites its field with empty text.
	 */
	private static void addRisk(SJAActivity sja, String subtask, String desc, int value, String actions,
			String responsible, int performed, int newValue) {
		sja.findViewById(R.id.buttonAddSubTask).performClick();
		SJASubTaskActivity risk = AppRun.next(sja, SJASubTaskActivity.class);
		setText(risk, R.id.subtaskName, subtask);
		setText(risk, R.id.subtaskDesc, desc);
		setText(risk, R.id.subtaskActions, actions);
		setText(risk, R.id.subtaskResponsible, responsible);
		for (int id : new int[] {value, performed, newValue}) {
			if (id != 0) risk.findViewById(id).performClick();
		}
		risk.findViewById(R.id.subtaskSave).performClick();
		AppRun.returnResult(sja, risk);
	}

	private static void setText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void riskFinishedAndSjaCompletedRules() {
		// save() needs the database open, and no activity is started here to open it.
		Entity.initialize(RuntimeEnvironment.getApplication());
		Risk risk = new Risk();
		risk.setSubtask("Dig");
		risk.setDesc("Trench");
		risk.setRiskValue(1);
		// With value 1, subtask and description are enough to count as finished, without actions.
		assertTrue(risk.isFinished());
		risk.setRiskValue(3);
		risk.setWhichActions("Barrier");
		risk.setActionPerformed(2);
		risk.setNewRiskValue(1);
		// Value 3 also needs attr1: the risk stays unfinished until "Kari" is set.
		assertFalse(risk.isFinished());
		risk.setAttr1("Kari");
		assertTrue(risk.isFinished());
		risk.setRiskValue(2);
		risk.setNewRiskValue(0);
		// With value 2, a new value of 0 leaves the risk unfinished.
		assertFalse(risk.isFinished());
		risk.setNewRiskValue(2);
		risk.setDesc("");
		// With new value 2, the empty description alone makes the risk unfinished.
		assertFalse(risk.isFinished());

		SJA sja = new SJA();
		sja.setDate("1.1.2024");
		sja.setName("x");
		sja.setMainTask("x");
		sja.setConclusion("x");
		sja.setProjectName("x");
		sja.setLocation("x");
		sja.setIsTotal(2);
		sja.setSignature1("sja1_1.jpg");
		// The risk is linked to the SJA by the id that save returns.
		risk.setPid(sja.save());
		// No risk is saved yet, so the SJA is not completed.
		assertFalse(sja.isCompleted());
		risk.save();
		// The saved risk still has an empty description, so the SJA stays incomplete.
		assertFalse(sja.isCompleted());
		risk.setDesc("Trench");
		risk.save();
		// Once the linked risk is finished and saved again, the SJA counts as completed.
		assertTrue(sja.isCompleted());
		sja.setLocation(" ");
		// A location made of one space counts as missing.
		assertFalse(sja.isCompleted());
		sja.setLocation("x");
		sja.setIsTotal(0);
		// setIsTotal(0) alone makes the SJA incomplete again.
		assertFalse(sja.isCompleted());
	}

	@Test
	public void riskDraggedOverTwoRowsMovesAndKeepsItsPlace() {
		Activity main = AppRun.start();
		main.findViewById(R.id.buttonSJA).performClick();
		ActivityController<SJAActivity> controller = AppRun.nextController(main, SJAActivity.class);
		SJAActivity sja = controller.get();
		for (String subtask : new String[] {"Dig", "Lift", "Cut"}) {
			addRisk(sja, subtask, "x", R.id.subtaskRiskValue1, "", "", 0, 0);
		}
		((DragSortListView) sja.findViewById(android.R.id.list)).moveItem(0, 2);
		// Moving item 0 to position 2 turns Dig, Lift, Cut into Lift, Cut, Dig.
		controller.pause().resume();
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) shown[i] = ((TextView) AppRun.row(sja, i).findViewById(R.id.title)).getText().toString();
		assertArrayEquals(new String[] {"Lift", "Cut", "Dig"}, shown);
		// Row 2 held Cut before the move, so opening Dig proves the click follows the moved risk.
		AppRun.row(sja, 2).performClick();
		assertEquals("Dig", ((Risk) shadowOf(sja).getNextStartedActivity().getSerializableExtra("risk")).getSubtask());
	}
}
