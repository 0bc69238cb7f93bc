/*
 * Tests the saved-report archive through the real activities: forms are filled and saved, the
 * archive is opened from the start screen, and its adapter and row views are checked. Rows are
 * then reopened, saved again, rotated in edit mode and deleted, and a fresh archive confirms that
 * the change reached storage. A second test stores reports directly and checks which status icon
 * each row shows under both values of the static sync flag, then restores that flag.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.AppRun;
import com.melnebex.hseq.MainActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Map;
import java.util.TreeMap;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.AppConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportsArchiveTest {

	@Test
	public void savedReportsAreListedReopenedAndDeleted() {
		MainActivity main = AppRun.start();
		// The older report uses spinner choice 2 and the yes radio, and the values it showed are
		// kept so they can be compared after reopening.
		Map<String, String> older = fillAndSave(AppRun.openForm(main, 1), "01.02.2024 10:00", "Spill", 2, R.id.rb_yes);
		fillAndSave(AppRun.openForm(main, 2), "03.04.2024 11:00", "Loose rail", 3, R.id.rb_no);

		main.findViewById(R.id.buttonArchive).performClick();
		ActivityController<ReportsArchiveActivity> shown = AppRun.nextController(main, ReportsArchiveActivity.class);
		ReportsArchiveActivity archive = shown.get();
		ListAdapter rows = rows(archive);
		// The report saved second, the observation, is row 0, so the older quick report is row 1.
		assertEquals(2, rows.getCount());
		assertRow(archive, 0, "Observation", "03.04.2024 11:00");
		assertRow(archive, 1, "Quick report", "01.02.2024 10:00");
		// Reopening row 1 must show exactly the values captured just before that form was saved.
		AppRun.row(archive, 1).performClick();
		QuickReportActivity reopened = AppRun.next(archive, QuickReportActivity.class);
		assertEquals(older, values(reopened));
		// Saving it again updates the stored report rather than adding one.
		reopened.findViewById(R.id.buttonSave).performClick();

		TextView edit = archive.findViewById(R.id.buttonEdit);
		edit.performClick();
		// Turned in edit mode, the archive keeps its rows and its mode.
		Configuration turned = new Configuration(archive.getResources().getConfiguration());
		// Only the orientation differs from the current configuration, and the controller applies
		// it as a rotation.
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		shown.configurationChange(turned);
		rows = rows(archive);
		edit = archive.findViewById(R.id.buttonEdit);
		assertEquals(2, rows.getCount());
		assertEquals("Done", edit.getText().toString());
		// In edit mode each row shows its remove control, and this one removes row 0, the
		// observation.
		View remove = AppRun.row(archive, 0).findViewById(R.id.click_remove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();
		// In this dialog the negative button confirms the delete. Idling lets the list update
		// before its count is read from the same adapter.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertEquals(1, rows.getCount());
		assertRow(archive, 0, "Quick report", "01.02.2024 10:00");
		// A second tap leaves edit mode, so the label returns to Edit and the remove control is
		// gone again.
		edit.performClick();
		assertEquals("Edit", edit.getText().toString());
		assertEquals(View.GONE, AppRun.row(archive, 0).findViewById(R.id.click_remove).getVisibility());

		// A newly opened archive proves that the delete was stored and did not only change the old
		// adapter.
		archive = AppRun.archive(main);
		assertEquals(1, rows(archive).getCount());
		assertRow(archive, 0, "Quick report", "01.02.2024 10:00");
	}

	@Test
	public void rowIconsShowUploadOrSentState() {
		MainActivity main = AppRun.start();
		// Reports with upload values 0, 1 and 2 are saved, and only upload 1 is marked as sent.
		for (int upload = 0; upload < 3; upload++) {
			Report report = new Report();
			report.setUpload(upload);
			if (upload == 1) report.setSent();
			report.save();
		}
		// SYNC is a static global, so its value is kept and restored in finally; an assertion
		// failure then cannot leak the changed flag into later tests.
		boolean sync = AppConfiguration.SYNC;
		try {
			// Newest first: upload 2, 1, 0.
			AppConfiguration.SYNC = true;
			// With sync on, the sync icon shows and the sent icon is hidden. Rows 0 to 2 hold
			// uploads 2, 1 and 0, which map to un_sync, sync and inprogress.
			assertIcons(AppRun.archive(main), R.id.sync, R.id.sentImageView, R.drawable.un_sync, R.drawable.sync, R.drawable.inprogress);
			AppConfiguration.SYNC = false;
			// With sync off the two views swap: row 1, the one marked as sent, shows report_sent,
			// and rows 0 and 2 show report_unsent.
			assertIcons(AppRun.archive(main), R.id.sentImageView, R.id.sync, R.drawable.report_unsent, R.drawable.report_sent, R.drawable.report_unsent);
		} finally {
			AppConfiguration.SYNC = sync;
		}
	}

	/**
	 * Checks rows 0 up to drawables.length minus 1. Each row must show the view `shown`, hide the
	 * view `hidden`, and draw drawables[i], compared by the resource id the shown drawable was
	 * created from.
	 */
	private static void assertIcons(ReportsArchiveActivity archive, int shown, int hidden, int... drawables) {
		for (int i = 0; i < drawables.length; i++) {
			View row = AppRun.row(archive, i);
			assertEquals(View.VISIBLE, row.findViewById(shown).getVisibility());
			assertEquals(View.GONE, row.findViewById(hidden).getVisibility());
			assertEquals(drawables[i], shadowOf(((android.widget.ImageView) row.findViewById(shown)).getDrawable()).getCreatedFromResId());
		}
	}

	/** Fills every field of the form, saves it, and returns the values shown (field title → value). */
	private static Map<String, String> fillAndSave(QuickReportActivity form, String date, String text, int choice, int radio) {
		// Decides what kind of input each field row holds by which child id it contains: a text
		// field, a spinner or a radio group. A row with none of these is left untouched.
		ViewGroup fields = form.findViewById(R.id.ll_content);
		for (int i = 0; i < fields.getChildCount(); i++) {
			View field = fields.getChildAt(i);
			String title = ((TextView) field.findViewById(R.id.tv_title)).getText().toString();
			// The Date and time field gets the given date, and every other text field gets the
			// text plus its title, for example "Spill Location".
			if (field.findViewById(R.id.EditText) != null) {
				((EditText) field.findViewById(R.id.EditText)).setText(title.equals("Date and time") ? date : text + " " + title);
			} else if (field.findViewById(R.id.spinner) != null) {
				Spinner spinner = field.findViewById(R.id.spinner);
				// A spinner with one item or none is skipped. Otherwise the choice is clamped to
				// the last index, so choice 3 on a three-item spinner selects index 2.
				if (spinner.getCount() > 1) spinner.setSelection(Math.min(choice, spinner.getCount() - 1));
			} else if (field.findViewById(R.id.RadioGroup) != null) {
				((RadioGroup) field.findViewById(R.id.RadioGroup)).check(radio);
			}
		}
		// Values are read before the save click, so the map holds what the form showed when it was
		// saved.
		Map<String, String> values = values(form);
		form.findViewById(R.id.buttonSave).performClick();
		// Matching the latest toast against SaveSuccess shows that the save went through.
		assertEquals(form.getString(R.string.SaveSuccess), ShadowToast.getTextOfLatestToast());
		return values;
	}

	private static Map<String, String> values(QuickReportActivity form) {
		// A TreeMap keyed by title makes two maps equal whenever they hold the same titles and
		// values, whatever order the fields come in.
		Map<String, String> values = new TreeMap<>();
		ViewGroup fields = form.findViewById(R.id.ll_content);
		for (int i = 0; i < fields.getChildCount(); i++) {
			View field = fields.getChildAt(i);
			View input = field.findViewById(R.id.EditText);
			// A row with neither a text field nor a spinner is read as a radio group. Its value is
			// the checked button id as a string, or -1 when nothing is checked.
			Object value = input != null ? ((EditText) input).getText()
					: field.findViewById(R.id.spinner) != null ? ((Spinner) field.findViewById(R.id.spinner)).getSelectedItem()
					: ((RadioGroup) field.findViewById(R.id.RadioGroup)).getCheckedRadioButtonId();
			values.put(((TextView) field.findViewById(R.id.tv_title)).getText().toString(), String.valueOf(value));
		}
		// Each form used by these tests has nine fields.
		assertEquals(9, values.size());
		return values;
	}

	private static ListAdapter rows(ReportsArchiveActivity archive) {
		// Reads the report adapter given to the DragSortListView, not the wrapper adapter the list
		// builds around it.
		return ((DragSortListView) archive.findViewById(android.R.id.list)).getInputAdapter();
	}

	/**
	 * A row's title shows the report type and its subtitle shows the stored date text.
	 */
	private static void assertRow(ReportsArchiveActivity archive, int position, String type, String date) {
		View row = AppRun.row(archive, position);
		assertEquals(type, ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(date, ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
	}
}
