/*
 * Exercises the three photo slots of form 1. Add buttons open a dialog offering the camera or the
 * gallery, and filled slots open a dialog to replace, delete or edit the photo. Test images are
 * solid 400x400 bitmaps, so a slot is checked by sampling pixels and comparing colours with a
 * tolerance for compression. Most tests save the report, reopen the first archive row and check
 * that photos and slot visibility survive another report, a cancelled edit, a delete or a Clear.
 */
package com.melnebex.hseq.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.melnebex.hseq.AppRun;
import com.melnebex.hseq.MainActivity;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import no.melnebex.hseq.trollheim.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickReportPhotosTest {

	@Test
	public void photosAreAddedDeletedEditedAndKeptWithTheReport() throws Exception {
		MainActivity main = AppRun.start();
		QuickReportActivity form = AppRun.openForm(main, 1);
		// The camera feature is reported as present, so choosing the camera starts a capture
		// intent.
		shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ImageView[] slots = { form.findViewById(R.id.imageView1), form.findViewById(R.id.imageView2),
				form.findViewById(R.id.imageView3) };

		AppRun.pickFromGallery(form, R.id.ImageButton1, Color.RED);
		AppRun.pickFromGallery(form, R.id.ImageButton2, Color.BLUE);
		// Filling two slots reveals the third add button.
		assertEquals(View.VISIBLE, form.findViewById(R.id.ImageButton3).getVisibility());
		// The positive button chooses the camera; the capture intent must carry an output URI.
		clickDialog(form, R.id.ImageButton3, DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The green image is written to Pic.jpg before RESULT_OK is delivered with no data, so the
		// form has to read the capture from that file.
		write(new File(form.getFilesDir(), "Pic.jpg"), Color.GREEN);
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		AppRun.idle();
		// (200, 200) is the centre of the 400x400 image.
		assertColor(Color.GREEN, pixel(slots[2], 200, 200));

		// On the last filled slot the negative button deletes: the slot hides, its bitmap becomes
		// null, and its add button returns.
		clickDialog(form, R.id.imageView3, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, slots[2].getVisibility());
		assertEquals(null, ((BitmapDrawable) slots[2].getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, form.findViewById(R.id.ImageButton3).getVisibility());

		// The neutral button opens the editor. The saved stroke pulls the centre's blue below 100,
		// while (200, 20) stays blue.
		clickDialog(form, R.id.imageView2, DialogInterface.BUTTON_NEUTRAL);
		PhotoEditor editor = AppRun.next(form, PhotoEditor.class);
		AppRun.stroke(editor, R.id.photoDraw);
		editor.findViewById(R.id.photoSave).performClick();
		AppRun.returnResult(form, editor);
		assertTrue("stroke not shown", Color.blue(pixel(slots[1], 200, 200)) < 100);
		assertColor(Color.BLUE, pixel(slots[1], 200, 20));

		// After saving, the reopened report must show the red photo, the edited blue one and no
		// third photo.
		form.findViewById(R.id.buttonSave).performClick();
		AppRun.idle();
		QuickReportActivity reopened = reopen(main);
		assertColor(Color.RED, pixel(reopened.findViewById(R.id.imageView1), 200, 200));
		ImageView second = reopened.findViewById(R.id.imageView2);
		assertTrue("edit not kept", Color.blue(pixel(second, 200, 200)) < 100);
		assertColor(Color.BLUE, pixel(second, 200, 20));
		assertEquals(View.GONE, reopened.findViewById(R.id.imageView3).getVisibility());
	}

	@Test
	public void earlierSlotIsReplacedAndFailedPicksOrEditsChangeNothing() throws Exception {
		QuickReportActivity form = AppRun.openForm(AppRun.start(), 1);
		// Without a camera, choosing the camera must start nothing.
		shadowOf(form.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		clickDialog(form, R.id.ImageButton1, DialogInterface.BUTTON_POSITIVE);
		assertNull("camera started without camera", shadowOf(form).getNextStartedActivity());
		// The negative button chooses the gallery; cancelling its result leaves slot 1 empty with
		// its add button showing.
		clickDialog(form, R.id.ImageButton1, DialogInterface.BUTTON_NEGATIVE);
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		AppRun.idle();
		assertEquals(View.GONE, form.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.ImageButton1).getVisibility());

		AppRun.pickFromGallery(form, R.id.ImageButton1, Color.RED);
		AppRun.pickFromGallery(form, R.id.ImageButton2, Color.BLUE);
		// Slot 1 is not the last filled one: its dialog offers a new picture, not delete.
		form.findViewById(R.id.imageView1).performClick();
		AppRun.idle();
		// On a slot that is not the last filled one, the negative button is labelled
		// select_picture instead of delete.
		assertEquals(form.getString(R.string.select_picture), ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
				.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Picking into slot 1 replaces its photo and leaves slot 2 and the third add button as
		// they were.
		AppRun.pickFromGallery(form, R.id.imageView1, Color.GREEN);
		assertColor(Color.GREEN, pixel(form.findViewById(R.id.imageView1), 200, 200));
		assertColor(Color.BLUE, pixel(form.findViewById(R.id.imageView2), 200, 200));
		assertEquals(View.VISIBLE, form.findViewById(R.id.ImageButton3).getVisibility());

		clickDialog(form, R.id.imageView2, DialogInterface.BUTTON_NEUTRAL);
		PhotoEditor editor = AppRun.next(form, PhotoEditor.class);
		// Cancelling in the editor leaves the photo unchanged.
		editor.findViewById(R.id.photoCancel).performClick();
		AppRun.returnResult(form, editor);
		assertColor(Color.BLUE, pixel(form.findViewById(R.id.imageView2), 200, 200));
	}

	@Test
	public void reopenedReportKeepsItsOwnPhotosAfterANewReport() throws Exception {
		MainActivity main = AppRun.start();
		// Report 1 is saved with green and yellow photos, then a new form 1 gets a magenta photo
		// that is never saved.
		saveWithTwoPhotos(main, Color.GREEN, Color.YELLOW);
		AppRun.pickFromGallery(AppRun.openForm(main, 1), R.id.ImageButton1, Color.MAGENTA);

		QuickReportActivity reopened = reopen(main);
		reopened.findViewById(R.id.buttonSave).performClick();
		// Saving the reopened report must leave its stored report1_1.jpg and report2_1.jpg green
		// and yellow, untouched by the unsaved magenta photo.
		assertColor(Color.GREEN, stored(reopened, "report1_1.jpg"));
		assertColor(Color.YELLOW, stored(reopened, "report2_1.jpg"));
	}

	@Test
	public void deletedPhotoAndCancelledEditOfAReplacedPhotoStayAsSaved() throws Exception {
		MainActivity main = AppRun.start();
		saveWithTwoPhotos(main, Color.RED, Color.BLUE);
		// Photo 1 is edited, then replaced with green and saved; a later cancelled edit must leave
		// the green replacement, not the earlier edited picture.
		QuickReportActivity saved = reopen(main);
		clickDialog(saved, R.id.imageView1, DialogInterface.BUTTON_NEUTRAL);
		PhotoEditor editor = AppRun.next(saved, PhotoEditor.class);
		AppRun.stroke(editor, R.id.photoDraw);
		editor.findViewById(R.id.photoSave).performClick();
		AppRun.returnResult(saved, editor);
		AppRun.pickFromGallery(saved, R.id.imageView1, Color.GREEN);
		saved.findViewById(R.id.buttonSave).performClick();
		clickDialog(saved, R.id.imageView1, DialogInterface.BUTTON_NEUTRAL);
		editor = AppRun.next(saved, PhotoEditor.class);
		editor.findViewById(R.id.photoCancel).performClick();
		AppRun.returnResult(saved, editor);
		assertColor(Color.GREEN, pixel(saved.findViewById(R.id.imageView1), 200, 200));

		// Deleting the second photo and saving must still hold after reopening, with the first
		// photo kept green.
		clickDialog(saved, R.id.imageView2, DialogInterface.BUTTON_NEGATIVE);
		saved.findViewById(R.id.buttonSave).performClick();
		QuickReportActivity again = reopen(main);
		assertEquals(View.GONE, again.findViewById(R.id.imageView2).getVisibility());
		assertColor(Color.GREEN, pixel(again.findViewById(R.id.imageView1), 200, 200));
	}

	@Test
	public void clearedStoredReportKeepsNoPhotos() throws Exception {
		MainActivity main = AppRun.start();
		saveWithTwoPhotos(main, Color.RED, Color.GREEN);
		QuickReportActivity saved = reopen(main);
		// Clear is confirmed with the negative button and saved, so the reopened report has
		// neither photo.
		clickDialog(saved, R.id.buttonClear, DialogInterface.BUTTON_NEGATIVE);
		saved.findViewById(R.id.buttonSave).performClick();
		QuickReportActivity again = reopen(main);
		assertEquals(View.GONE, again.findViewById(R.id.imageView1).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.imageView2).getVisibility());
	}

	/**
	 * Saves form 1 with two gallery photos in the given colours.
	 */
	private static void saveWithTwoPhotos(MainActivity main, int first, int second) throws Exception {
		QuickReportActivity form = AppRun.openForm(main, 1);
		AppRun.pickFromGallery(form, R.id.ImageButton1, first);
		AppRun.pickFromGallery(form, R.id.ImageButton2, second);
		form.findViewById(R.id.buttonSave).performClick();
	}

	/** The first report in the archive, opened from the start screen. */
	private static QuickReportActivity reopen(MainActivity main) {
		ReportsArchiveActivity archive = AppRun.archive(main);
		AppRun.row(archive, 0).performClick();
		return AppRun.next(archive, QuickReportActivity.class);
	}

	private static int stored(Activity form, String name) {
		// Decodes a stored file from the files directory and samples its centre.
		return BitmapFactory.decodeFile(new File(form.getFilesDir(), name).getPath()).getPixel(200, 200);
	}

	/**
	 * Idles after the view click so the dialog exists, and again after the button press so its
	 * action has finished.
	 */
	private static void clickDialog(Activity form, int view, int which) {
		form.findViewById(view).performClick();
		AppRun.idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		AppRun.idle();
	}

	private static void write(File file, int color) throws Exception {
		// A solid 400x400 image, written as PNG when the name ends in .png and as JPEG at quality
		// 100 otherwise.
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	private static int pixel(ImageView view, int x, int y) {
		// Fails with "slot empty" when the slot has no drawable; otherwise it reads the pixel from
		// the slot's bitmap.
		assertNotNull("slot empty", view.getDrawable());
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(x, y);
	}

	/** Equal within JPEG and RGB_565 rounding. */
	private static void assertColor(int expected, int actual) {
		// Each of red, green and blue must differ by less than 24, and alpha is not compared. On
		// failure the message is the actual colour in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 24
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 24
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
	}
}
