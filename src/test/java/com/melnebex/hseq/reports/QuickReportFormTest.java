/*
 * Covers the form picker and the Observation form (form 2): its field titles in order, required
 * stars, radio and spinner labels, the date and time pickers, the large-text editor, the help page
 * and Clear. A second test switches the stored language before opening the form, and a third calls
 * the conversion from display date to database date directly.
 */
package com.melnebex.hseq.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnebex.hseq.AppRun;
import com.melnebex.hseq.MainActivity;
import com.melnebex.hseq.ia.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.LargeTextActivity;
import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class QuickReportFormTest {

	@Test
	public void pickFormTwoAndFillItIn() throws Exception {
		MainActivity main = AppRun.start();
		main.findViewById(R.id.buttonQuickReport).performClick();
		// The picker dialog lists two forms; it is dismissed after the check, and form 2 is opened
		// through AppRun.
		ListView forms = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		assertEquals(2, forms.getAdapter().getCount());
		assertEquals("Quick report", forms.getAdapter().getItem(0));
		assertEquals("Observation", forms.getAdapter().getItem(1));
		ShadowDialog.getLatestDialog().dismiss();

		QuickReportActivity form = AppRun.openForm(main, 2);
		assertEquals("Observation", ((TextView) form.findViewById(no.melnebex.mellorautils.R.id.formName)).getText().toString());
		List<String> titles = new ArrayList<>();
		ViewGroup content = form.findViewById(R.id.ll_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			titles.add(((TextView) content.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		}
		assertEquals(List.of("Date and time", "Anyone injured?", "Location", "Department", "Category", "Project/Reference",
				"Describe the observation", "What did you do about it", "Receiver of e-mail"), titles);
		// Location is marked as required with a star and Department is not.
		assertEquals(View.VISIBLE, AppRun.field(form, "Location", R.id.tv_star).getVisibility());
		assertEquals(View.GONE, AppRun.field(form, "Department", R.id.tv_star).getVisibility());
		assertEquals("Yes", ((RadioButton) AppRun.field(form, "Anyone injured?", R.id.rb_yes)).getText().toString());
		assertEquals("No", ((RadioButton) AppRun.field(form, "Anyone injured?", R.id.rb_no)).getText().toString());
		Spinner location = AppRun.field(form, "Location", R.id.spinner);
		// Five entries with an empty first one, so Location can be left blank.
		assertEquals(5, location.getCount());
		assertEquals("", location.getItemAtPosition(0));
		assertEquals("Workshop", location.getItemAtPosition(2));

		EditText date = AppRun.field(form, "Date and time", R.id.EditText);
		// The date field starts filled in as dd.MM.yyyy HH:mm.
		assertTrue(date.getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		// Confirming the date picker opens a time picker, and the idle lets it appear. Months are
		// zero-based, so 2026, 0, 5 becomes 05.01.2026.
		date.performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(2026, 0, 5);
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(9, 5);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("05.01.2026 09:05", date.getText().toString());

		EditText describe = AppRun.field(form, "Describe the observation", R.id.EditText);
		// Tapping a large text field opens a separate editor titled with the field's name, and its
		// result is copied back into the field.
		describe.performClick();
		LargeTextActivity largeText = AppRun.next(form, LargeTextActivity.class);
		assertEquals("Describe the observation", largeText.getIntent().getStringExtra("title"));
		((EditText) largeText.findViewById(R.id.largeTextValue)).setText("A pallet fell over");
		largeText.findViewById(R.id.largeTextDone).performClick();
		AppRun.returnResult(form, largeText);
		assertEquals("A pallet fell over", describe.getText().toString());

		// The help button starts WebActivity with the help HTML in the html extra.
		AppRun.field(form, "Project/Reference", R.id.bt_help).performClick();
		Intent help = shadowOf(form).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getStringExtra("html").contains("project number"));

		// Clear asks for confirmation, and the negative button confirms here; every field is
		// emptied, the date included.
		form.findViewById(R.id.buttonClear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertEquals("", describe.getText().toString());
		assertEquals("", date.getText().toString());
	}

	@Test
	public void labelsFollowTheStoredLanguageElseTheFirst() {
		MainActivity main = AppRun.start();
		// The language is read from shared preferences when the form opens, and "no" gives
		// Norwegian titles and radio labels.
		SharedPreferencesHelper sph = new SharedPreferencesHelper(main);
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
		sph.commit();
		QuickReportActivity form = AppRun.openForm(main, 2);
		AppRun.field(form, "Dato og tid", R.id.tv_title);
		assertEquals("Ja", ((RadioButton) AppRun.field(form, "Noen skadet?", R.id.rb_yes)).getText().toString());

		// A language code the form has no labels for falls back to the first language, English
		// here.
		sph.putValue(SharedPreferencesHelper.LANGUAGE, "de");
		sph.commit();
		AppRun.field(AppRun.openForm(main, 2), "Date and time", R.id.tv_title);
	}

	@Test
	public void datesGoToTheServerInDatabaseFormat() {
		// dd.MM.yyyy with or without a time becomes yyyy-MM-dd. An impossible date such as
		// 31.02.2026 and the empty string come back unchanged.
		assertEquals("2026-01-05 09:05", Utils.getDBDateFormat("05.01.2026 09:05"));
		assertEquals("2026-01-05", Utils.getDBDateFormat("05.01.2026"));
		assertEquals("31.02.2026", Utils.getDBDateFormat("31.02.2026"));
		assertEquals("", Utils.getDBDateFormat(""));
	}
}
