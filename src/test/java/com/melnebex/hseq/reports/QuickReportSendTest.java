/*
 * Drives the quick-report form end to end under Robolectric: fill it, send it to a local server
 * process, then check what reached the server's data folder and what the mail chooser carries. The
 * first test starts the server in a temporary folder. It removes and restores the server's "files"
 * subfolder so one send fails and the next succeeds, then reads the stored report, the photos and
 * the XML and PDF attachments. The second test runs with no server, expects the failure toast,
 * saves offline and mails, and checks the icon on the archive's first row. Both end through
 * backFromMail, which answers the chooser and closes the success dialog.
 */
package com.melnebex.hseq.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.melnebex.hseq.AppRun;
import com.melnebex.hseq.MainActivity;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.SharedPreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickReportSendTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void sendsToServerAndByMail() throws Exception {
		SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
		// The two addresses joined by ';' here must come back as the two-element EXTRA_EMAIL array
		// asserted further down.
		sph.putValue(SharedPreferencesHelper.SETTING4, "boss@example.com;hse@example.com");
		sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, "2");
		// Committed before any activity is started.
		sph.commit();
		File data = temp.newFolder("server");
		// The server writes into data: reports land in reports/<id>.txt and photos in files/, the
		// paths checked below. The finally block destroys the process and waits for it to end.
		Process server = AppRun.startServer(data);
		try {
			MainActivity main = AppRun.start();
			QuickReportActivity form = AppRun.openForm(main, 1);
			Spinner receiver = AppRun.field(form, form.getString(R.string.receiver_of_email), R.id.spinner);
			// The receiver spinner is polled until it holds three entries, and only then is its
			// default selection checked.
			AppRun.waitFor(() -> receiver.getCount() == 3);
			assertEquals("Ola Hansen", receiver.getSelectedItem());
			// Two solid-colour images for the two photo buttons; they must arrive as files/2_1.jpg
			// and files/2_2.jpg and as two of the three PDF images.
			AppRun.pickFromGallery(form, R.id.ImageButton1, Color.RED);
			AppRun.pickFromGallery(form, R.id.ImageButton2, Color.BLUE);
			AppRun.<Spinner>field(form, "Location", R.id.spinner).setSelection(2);
			// First send with the description still empty: the empty_message toast formatted with
			// "*" is expected, and nothing may reach the reports folder.
			form.findViewById(R.id.buttonSent).performClick();
			AppRun.idle();
			assertEquals(form.getString(R.string.empty_message, "*"), ShadowToast.getTextOfLatestToast());
			assertEquals(0, new File(data, "reports").list().length);

			AppRun.<EditText>field(form, "Describe the incident", R.id.EditText).setText("Oil on the floor");
			// While the server can't store photos, the send fails and nothing is mailed.
			new File(data, "files").delete();
			form.findViewById(R.id.buttonSent).performClick();
			AppRun.waitFor(() -> "Commit failed, please retry!".equals(ShadowToast.getTextOfLatestToast()));
			// peek leaves any started activity queued, so the chooser from the later successful
			// send is the first one seen.
			assertNull(shadowOf(form).peekNextStartedActivity());

			// Restoring the folder lets the same form resend without being reopened.
			new File(data, "files").mkdir();
			form.findViewById(R.id.buttonSent).performClick();
			AppRun.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
			// The stored report holds one key=value line per field. Each expected line is matched
			// together with its newline, so a longer value sharing the prefix would not pass.
			String stored = read(new File(data, "reports/2.txt"));
			for (String line : new String[] {"HrReport[t7]=Oil on the floor", "HrReport[t2]=2",
					"HrReport[setting_id]=2", "HrReport[receiver_mail]=ola.hansen@example.com"}) {
				assertTrue(line, stored.contains(line + "\n"));
			}
			assertTrue(new File(data, "files/2_1.jpg").length() > 0 && new File(data, "files/2_2.jpg").length() > 0);

			// The started activity is a chooser, and the mail intent sits inside it under
			// EXTRA_INTENT.
			Intent mail = shadowOf(form).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
			assertEquals("Report from HSEQ Trollheim", mail.getStringExtra(Intent.EXTRA_SUBJECT));
			assertArrayEquals(new String[] {"boss@example.com", "hse@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
			String body = mail.getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(body, body.contains("Oil on the floor") && body.contains("Workshop"));
			// Attachments in order: the PDF at index 0 and the XML at index 1. Both are opened in
			// the form's files dir by the Uri's last path segment.
			ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			assertEquals(2, files.size());
			File xml = new File(form.getFilesDir(), files.get(1).getLastPathSegment());
			assertTrue(xml.getName().endsWith(".xml") && read(xml).contains("Oil on the floor"));
			PdfReader reader = new PdfReader(form.getFilesDir() + "/" + files.get(0).getLastPathSegment());
			StringBuilder text = new StringBuilder();
			int images = 0;
			// PDF pages count from 1. Text is gathered across all pages, and every XObject in a
			// page's resources is counted as an image.
			for (int page = 1; page <= reader.getNumberOfPages(); page++) {
				text.append(new PdfTextExtractor(reader).getTextFromPage(page));
				PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
				images += xobjects == null ? 0 : xobjects.size();
			}
			assertTrue(text.toString(), text.indexOf("Quick report") >= 0 && text.indexOf("Oil on the floor") >= 0
					&& text.indexOf("Workshop") >= 0);
			assertEquals("logo and two photos", 3, images);

			backFromMail(form);
			// After the successful send, the archive's first row must show the sync icon.
			assertEquals(R.drawable.sync, archiveIcon(AppRun.archive(main)));
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void withoutServerFailsAndOfflineSavesAndMails() throws Exception {
		MainActivity main = AppRun.start();
		QuickReportActivity form = AppRun.openForm(main, 1);
		AppRun.<Spinner>field(form, "Location", R.id.spinner).setSelection(1);
		AppRun.<EditText>field(form, "Describe the incident", R.id.EditText).setText("Loose cable");
		form.findViewById(R.id.buttonSent).performClick();
		AppRun.waitFor(() -> "Commit failed, please retry!".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(form).getNextStartedActivity());

		// backFromMail needs a started activity to answer, so sendOffline has to come before it.
		AppRun.sendOffline(form);
		backFromMail(form);
		ReportsArchiveActivity archive = AppRun.archive(main);
		// Saved without the server, the report is shown as un_sync.
		assertEquals(R.drawable.un_sync, archiveIcon(archive));
		// opened from the archive, it closes the archive too
		AppRun.row(archive, 0).performClick();
		QuickReportActivity opened = AppRun.next(archive, QuickReportActivity.class);
		AppRun.sendOffline(opened);
		backFromMail(opened);
		// Handing the reopened form's result back to the archive is what must make the archive
		// finish.
		AppRun.returnResult(archive, opened);
		assertTrue(archive.isFinishing());
	}

	/** Returns from the chooser and closes the success message. */
	private void backFromMail(Activity form) {
		// Answers the chooser with RESULT_OK. The form must then show successToDatabase and stay
		// open until the positive button is clicked.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, null);
		AppRun.idle();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.successToDatabase), shadowOf(done).getMessage().toString());
		assertFalse("goes back only when the message is closed", form.isFinishing());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertTrue(form.isFinishing());
	}

	/** Which of sync, un_sync and inprogress the archive's first row shows. */
	private int archiveIcon(ReportsArchiveActivity archive) {
		// The ImageView is matched by comparing its bitmap pixel by pixel with each decoded
		// candidate; 0 means none matched.
		ImageView icon = AppRun.row(archive, 0).findViewById(R.id.sync);
		for (int id : new int[] {R.drawable.sync, R.drawable.un_sync, R.drawable.inprogress}) {
			if (((BitmapDrawable) icon.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(archive.getResources(), id))) return id;
		}
		return 0;
	}

	private static String read(File file) throws IOException {
		// Decodes the whole file as UTF-8.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
