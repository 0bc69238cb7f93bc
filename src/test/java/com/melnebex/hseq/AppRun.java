package com.melnebex.hseq;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.melnebex.hseq.reports.QuickReportActivity;

import no.melnebex.utils.AppConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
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
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started", intent != null
				&& intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the result that callee set back to caller, which started it for a result. */
	public static void returnResult(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}

	/** Picks quick report form number (1 or 2) in the start screen's dialog. */
	public static QuickReportActivity openForm(MainActivity main, int number) {
		main.findViewById(no.melnebex.hseq.trollheim.R.id.buttonQuickReport).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(no.melnebex.hseq.trollheim.R.id.listview);
		list.performItemClick(list.getAdapter().getView(number - 1, null, list), number - 1, number - 1);
		return next(main, QuickReportActivity.class);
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
