package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.AppConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drives the app as a user does: from the start screen, through the activities it starts. */
public class AppRun {

	/**
	 * The start screen, created and resumed. FileProvider caches the files folder of the first test
	 * that used it; each test has its own, so the cache is cleared first.
	 */
	public static MainActivity start() {
		try {
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Creates and resumes the activity that from started last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		return nextController(from, type).get();
	}

	/** As next, with the controller that turns, pauses or resumes the activity. */
	public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started", intent != null
				&& intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands the result that callee set back to caller, which started it for a result. */
	public static void returnResult(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}

	/** Picks quick report form number (1 or 2) in the start screen's dialog. */
	public static QuickReportActivity openForm(MainActivity main, int number) {
		main.findViewById(R.id.buttonQuickReport).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.listview);
		list.performItemClick(list.getAdapter().getView(number - 1, null, list), number - 1, number - 1);
		return next(main, QuickReportActivity.class);
	}

	/** Cuts the network, taps Send and answers the offline question with Yes; the mail is started. */
	public static void sendOffline(Activity form) throws InterruptedException {
		shadowOf((ConnectivityManager) form.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		form.findViewById(R.id.buttonSent).performClick();
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.offline_upload_title), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
	}

	/** The view id of the form field whose title reads title. */
	public static <T extends View> T field(Activity form, String title, int id) {
		ViewGroup rows = form.findViewById(R.id.ll_content);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) return row.findViewById(id);
		}
		throw new AssertionError("no field " + title);
	}

	/** The reports archive, opened from the start screen. */
	public static ReportsArchiveActivity archive(MainActivity main) {
		main.findViewById(R.id.buttonArchive).performClick();
		return next(main, ReportsArchiveActivity.class);
	}

	/** A row of the activity's list as the user sees it (DragSortListView wraps each row). */
	public static View row(Activity activity, int position) {
		DragSortListView list = activity.findViewById(android.R.id.list);
		return list.getInputAdapter().getView(position, null, list);
	}

	/** Taps button and answers its select_picture with a one-colour gallery image. */
	public static void pickFromGallery(Activity form, int button, int color) throws IOException {
		form.findViewById(button).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(form.getCacheDir(), "gallery" + color + ".png");
		Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	/** Lays the activity out at 480x800 and draws a finger stroke across the middle of the view. */
	public static void stroke(Activity activity, int viewId) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		View view = activity.findViewById(viewId);
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], i * view.getWidth() / 2f, view.getHeight() / 2f, 0));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until condition holds (background threads post to it), at most 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts the report server from stubs/ on the port of AppConfiguration.BASE_DOMAIN. */
	public static Process startServer(File dataDir) throws Exception {
		int port = new URL(AppConfiguration.BASE_DOMAIN).getPort();
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ReportServer.java",
				"" + port, dataDir.getPath()).inheritIO().start();
		for (int i = 0; i < 200; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return server;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
		server.destroy();
		throw new IllegalStateException("report server did not start");
	}
}
