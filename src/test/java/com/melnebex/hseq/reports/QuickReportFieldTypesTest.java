/*
 * Runs one stored report through the quick-report form; its JSON declares a signature, a label,
 * tag checkboxes, a three-level connected spinner, a radio with hidden large text, a GPS position
 * and a receiver. start writes that report straight into storage, and open reaches it through the
 * first archive row. The report is then filled, saved, reopened and sent, either to a local server
 * process or offline. A shadow geocoder replaces address lookup, and the resulting PDF is checked
 * by extracting its text and by listing the sizes of its drawn images in order. Both tests that
 * start the server destroy it in finally and wait for it to exit.
 */
package com.melnebex.hseq.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.AppRun;
import com.melnebex.hseq.MainActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.melnebex.SignActivity;
import no.melnebex.hseq.trollheim.R;
import no.melnebex.views.tag.FlowTagLayout;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = QuickReportFieldTypesTest.FixedGeocoder.class)
public class QuickReportFieldTypesTest {
	/**
	 * Every geocoder lookup returns this single line, so position fields can be compared with it
	 * exactly.
	 */
	static final String ADDRESS = "Munkegata 1, Trondheim";
	/**
	 * Matches the type and date that start stores, with the colon of the time written as an
	 * underscore, inside the form's files directory.
	 */
	static final String PDF = "Quick report 05.01.2026 09_05.pdf";

	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, ADDRESS);
			return List.of(address);
		}
	}

	@Test
	public void fillStoredReportSaveReopenAndSend() throws Exception {
		MainActivity main = start();
		// A last known network fix is set so Detect has a position at hand; the second test covers
		// Detect without one.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER));
		QuickReportActivity form = open(main);
		// The label field only has to be found by its title.
		AppRun.field(form, "Safety check", R.id.tv_title);

		FlowTagLayout tags = AppRun.field(form, "Protective equipment used", R.id.ftl_checkbox);
		// Measured at exactly 300 wide with no height limit and laid out at its measured height.
		// Tag 3 sitting lower than tag 0 proves the tags wrapped onto a second line.
		tags.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), 0);
		tags.layout(0, 0, 300, tags.getMeasuredHeight());
		assertTrue(tags.getChildAt(3).getTop() > tags.getChildAt(0).getTop());
		// Each click toggles a tag, so 0, 1, 2 and then 1 again leave tags 0 and 2 selected; the
		// server later receives this as ##1##3##.
		for (int tag : new int[] {0, 1, 2, 1}) tags.getChildAt(tag).performClick();

		// Every level is set to position 2, with an idle in between so each lower level is filled
		// from the choice above it. This later shows as South, Building D and Floor 2, and is
		// posted as 2, 22 and 222.
		for (int level : new int[] {R.id.spinner, R.id.spinner2, R.id.spinner3}) {
			AppRun.<Spinner>field(form, "Area", level).setSelection(2);
			AppRun.idle();
		}

		View text = AppRun.field(form, "Housekeeping", R.id.ll_largetext);
		// The large text stays hidden until No is chosen, so the sequence No, Yes, No gives
		// visible, hidden, visible.
		assertEquals(View.GONE, text.getVisibility());
		for (int button : new int[] {R.id.rb_no, R.id.rb_yes, R.id.rb_no}) {
			AppRun.field(form, "Housekeeping", button).performClick();
			assertEquals(button == R.id.rb_no ? View.VISIBLE : View.GONE, text.getVisibility());
		}
		AppRun.<EditText>field(form, "Housekeeping", R.id.EditText).setText("Boxes in the gangway");

		// Signing, clearing and signing again proves that clear removes the bitmap and that a
		// second signature can still be saved.
		sign(form);
		AppRun.field(form, "Signature", R.id.buttonClear).performClick();
		assertFalse(signed(form));
		sign(form);

		// Detect shows a progress dialog; waitFor polls until the position equals ADDRESS, and by
		// then the dialog must be closed.
		AppRun.field(form, "Position", R.id.buttonGPSDetect).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppRun.waitFor(() -> text(form, "Position", R.id.editTextGPS).equals(ADDRESS));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The form is saved and finished before the server starts, so the reopened form has to
		// rebuild everything from storage.
		form.findViewById(R.id.buttonSave).performClick();
		form.finish();

		File data = Files.createTempDirectory("fields").toFile();
		// The server writes what it receives under the temp directory, where the test later reads
		// reports/1.txt.
		Process server = AppRun.startServer(data);
		try {
			QuickReportActivity again = open(main);
			// Waits until the receiver spinner has entries before any assertion or send.
			AppRun.waitFor(() -> AppRun.<Spinner>field(again, "Receiver", R.id.spinner).getCount() > 0);
			tags = AppRun.field(again, "Protective equipment used", R.id.ftl_checkbox);
			// After reopening, tags 0 and 2 must be selected and tag 1 must not, matching the
			// earlier toggles.
			assertTrue(tags.getChildAt(0).isSelected() && !tags.getChildAt(1).isSelected() && tags.getChildAt(2).isSelected());
			assertEquals("Floor 2", AppRun.<Spinner>field(again, "Area", R.id.spinner3).getSelectedItem());
			assertEquals(View.VISIBLE, AppRun.field(again, "Housekeeping", R.id.ll_largetext).getVisibility());
			assertEquals("Boxes in the gangway", text(again, "Housekeeping", R.id.EditText));
			assertTrue(signed(again));
			assertEquals(ADDRESS, text(again, "Position", R.id.editTextGPS));

			// The started activity carries the mail intent in EXTRA_INTENT. Its body and page 1 of
			// the PDF must both list the tags, each Area level and the position.
			again.findViewById(R.id.buttonSent).performClick();
			AppRun.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
			Intent mail = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			String body = mail.getStringExtra(Intent.EXTRA_TEXT);
			PdfReader pdf = pdf(again);
			String pdfText = new PdfTextExtractor(pdf).getTextFromPage(1).replace("\n", " ");
			// Images in drawing order: a 300x100 image labelled as the logo, then a 304x200 image
			// labelled as the map.
			assertEquals("logo and map", List.of("300x100", "304x200"), images(pdf));
			for (String shown : new String[] {"Helmet, Safety shoes", "Area : South", "Building : Building D", "Floor : Floor 2",
					"Position : " + ADDRESS}) {
				assertTrue(shown + " in mail", body.contains(shown));
				assertTrue(shown + " in PDF", pdfText.contains(shown));
			}
			String posted = new String(Files.readAllBytes(new File(data, "reports/1.txt").toPath()), "UTF-8");
			// Posted keys follow the JSON keys: t32 holds the tag ids, t33 to t33c the three Area
			// levels, t34 is 2 after the last No click, t35 the large text and t36 the position.
			for (String field : new String[] {"[t32]=##1##3##", "[t33]=2", "[t33b]=22", "[t33c]=222", "[t34]=2",
					"[t35]=Boxes in the gangway", "[t36]=" + ADDRESS}) assertTrue(field, posted.contains(field));
			// The signature is posted under t30 up to the end of its line and must equal a PNG
			// data URL built from the bytes of quickreport_0_1.jpg, base64-encoded without line
			// wraps.
			String png = posted.split("HrReport\\[t30\\]=")[1].split("\n")[0];
			byte[] jpg = Files.readAllBytes(new File(again.getFilesDir(), "quickreport_0_1.jpg").toPath());
			assertEquals("data:image/png;base64," + Base64.encodeToString(jpg, Base64.NO_WRAP), png);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void detectWaitsForGpsWithoutLastPositionAndClearEmpties() throws Exception {
		MainActivity main = start();
		QuickReportActivity turned = open(main);
		AppRun.field(turned, "Position", R.id.buttonGPSDetect).performClick();
		// Turned while it waits, the screen stops listening and drops its progress.
		turned.recreate();
		// Idling lets the recreation finish before the test checks that no location listener is
		// left and that the progress dialog is closed.
		AppRun.idle();
		LocationManager gps = (LocationManager) turned.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// No last known location is set in this test, so Detect leaves the field empty until a GPS
		// fix is simulated.
		QuickReportActivity form = open(main);
		AppRun.field(form, "Position", R.id.buttonGPSDetect).performClick();
		AppRun.idle();
		assertEquals("", text(form, "Position", R.id.editTextGPS));
		shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(LocationManager.GPS_PROVIDER));
		AppRun.waitFor(() -> text(form, "Position", R.id.editTextGPS).equals(ADDRESS));
		// Clear empties the position field that Detect had filled.
		AppRun.field(form, "Position", R.id.buttonGPSClear).performClick();
		assertEquals("", text(form, "Position", R.id.editTextGPS));

		// With an empty position, the offline PDF draws only the logo and no map.
		AppRun.sendOffline(form);
		assertEquals("logo only", List.of("300x100"), images(pdf(form)));
	}

	@Test
	public void detectedPositionMapIsUploadedAndPrintedAboveThePhoto() throws Exception {
		MainActivity main = start();
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER));
		File data = Files.createTempDirectory("map").toFile();
		Process server = AppRun.startServer(data);
		try {
			QuickReportActivity form = open(main);
			AppRun.waitFor(() -> AppRun.<Spinner>field(form, "Receiver", R.id.spinner).getCount() > 0);
			AppRun.pickFromGallery(form, R.id.ImageButton1, Color.RED);
			// Area's second level is left blank.
			AppRun.<Spinner>field(form, "Area", R.id.spinner).setSelection(2);
			AppRun.idle();
			AppRun.field(form, "Position", R.id.buttonGPSDetect).performClick();
			AppRun.waitFor(() -> text(form, "Position", R.id.editTextGPS).equals(ADDRESS));
			form.findViewById(R.id.buttonSent).performClick();
			AppRun.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
			// The map and the first photo are uploaded as separate files, 1_map.jpg and 1_1.jpg,
			// and neither may be empty.
			assertTrue(new File(data, "files/1_map.jpg").length() > 0 && new File(data, "files/1_1.jpg").length() > 0);
			String posted = new String(Files.readAllBytes(new File(data, "reports/1.txt").toPath()), "UTF-8");
			// Only the first Area level is posted; the blank second level leaves out the t33b key
			// altogether.
			assertTrue(posted, posted.contains("[t33]=2\n") && !posted.contains("[t33b]"));
			// The 304x200 map is drawn between the logo and the 400x400 photo.
			assertEquals("logo, then map above photo", List.of("300x100", "304x200", "400x400"),
					images(pdf(form)));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void storedTagsAreSentWithoutTapping() throws Exception {
		// The tag value ##1##3## is already stored in the JSON, so sending without tapping any tag
		// must still list both tags.
		QuickReportActivity form = open(start("##1##3##"));
		AppRun.sendOffline(form);
		Intent mail = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String pdf = new PdfTextExtractor(pdf(form)).getTextFromPage(1);
		for (String sent : new String[] {mail.getStringExtra(Intent.EXTRA_TEXT), pdf}) {
			// Both the mail body and the PDF text must name the tags and must not contain the word
			// null.
			assertTrue(sent, sent.contains("Helmet, Safety shoes") && !sent.contains("null"));
		}
	}

	private static PdfReader pdf(QuickReportActivity form) throws IOException {
		return new PdfReader(new File(form.getFilesDir(), PDF).getPath());
	}

	/** Width and height of each image that the PDF draws, in drawing order. */
	private static List<String> images(PdfReader pdf) throws IOException {
		// For each page, every "/Name Do" operator in the raw content stream is looked up among
		// the page's XObjects. ISO-8859-1 maps each byte to one char, so the regex sees the binary
		// stream unchanged.
		List<String> images = new ArrayList<>();
		for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
			PdfDictionary xobjects = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			Matcher drawn = Pattern.compile("/(\\w+) Do").matcher(new String(pdf.getPageContent(page), "ISO-8859-1"));
			while (drawn.find()) {
				PdfDictionary image = xobjects.getAsStream(new PdfName(drawn.group(1)));
				images.add(image.getAsNumber(PdfName.WIDTH) + "x" + image.getAsNumber(PdfName.HEIGHT));
			}
		}
		return images;
	}

	private static MainActivity start() {
		return start(null);
	}

	/**
	 * Starts the app, then saves report index 1 of type Quick report with seven fields as Gson
	 * JSON. ppe presets the checkbox value, and passing null leaves it unset.
	 */
	private static MainActivity start(String ppe) {
		MainActivity main = AppRun.start();
		ReportItem poor = new ReportItem("Housekeeping", FieldTypeEnum.radiobutton_largetext, "t34", false);
		// The radio field carries its large-text child, which the form shows when No is picked.
		poor.setRadiobutton_largetext(new ReportItem("What is poor", FieldTypeEnum.largetext, "t35", false));
		// With automail on, the app stores the receiver spinner with every report.
		ReportItem receiver = new ReportItem("Receiver", FieldTypeEnum.spinner, "receiver", false);
		receiver.setSpinnerType(ReportItem.SpinnerTypeEnum.receiver);
		ReportItem checkbox = new ReportItem("PPE", FieldTypeEnum.checkbox, "t32", false);
		checkbox.setValue(ppe);
		List<ReportItem> items = List.of(new ReportItem("Signature", FieldTypeEnum.sign, "t30", false),
				new ReportItem("Safety check", FieldTypeEnum.label, "t31", false),
				checkbox,
				new ReportItem("Area", FieldTypeEnum.connected_spinner, "t33", false), poor,
				new ReportItem("Position", FieldTypeEnum.gps, "t36", false), receiver);
		Report report = new Report();
		report.setIndexOfReport(1);
		report.setType("Quick report");
		report.setDate("05.01.2026 09:05");
		report.setJson(new Gson().toJson(items));
		report.save();
		return main;
	}

	private static QuickReportActivity open(MainActivity main) {
		// Opens the archive, taps the first row and idles, so the form has finished loading before
		// the test uses it.
		ReportsArchiveActivity archive = AppRun.archive(main);
		AppRun.row(archive, 0).performClick();
		QuickReportActivity form = AppRun.next(archive, QuickReportActivity.class);
		AppRun.idle();
		return form;
	}

	private String text(QuickReportActivity form, String title, int id) {
		return AppRun.<TextView>field(form, title, id).getText().toString();
	}

	private boolean signed(QuickReportActivity form) {
		// A signature counts as present when its image's BitmapDrawable holds a bitmap; after
		// clear the drawable stays but its bitmap is null.
		return ((BitmapDrawable) AppRun.<ImageView>field(form, "Signature", R.id.signature).getDrawable()).getBitmap() != null;
	}

	private void sign(QuickReportActivity form) {
		AppRun.field(form, "Signature", R.id.buttonAdd).performClick();
		SignActivity pad = AppRun.next(form, SignActivity.class);
		// The pad is asked to save as quickreport_0_1.jpg, the file whose bytes the posted t30
		// value is later compared with.
		assertEquals("quickreport_0_1.jpg", pad.getIntent().getStringExtra("signatureName"));
		AppRun.idle();
		pad.findViewById(R.id.signSave).performClick();
		// The pad's result is handed back to the form, which must then show the signature.
		AppRun.returnResult(form, pad);
		assertTrue(signed(form));
	}

	/**
	 * Fixed coordinates, which the shadow geocoder ignores.
	 */
	private static Location at(String provider) {
		Location location = new Location(provider);
		location.setLatitude(63.43);
		location.setLongitude(10.39);
		return location;
	}
}
