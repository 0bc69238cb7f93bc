package no.melnebex.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtil {
	/** The app's files directory, ending with "/". */
	public static String getFilesPath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/";
	}

	/** Where report images are kept: the same as getFilesPath. */
	public static String getBaseImagesPath(Context context) {
		return getFilesPath(context);
	}

	/** A not cancelable progress dialog with the message (not shown yet). */
	public static AlertDialog loadProgressDialog(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		return dialog;
	}

	public static boolean isConnecting(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] inputStream2Byte(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1;) out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** Replaces the characters not allowed in file names (\ / : * ? " < > |) with "_". */
	public static String filenameFilter(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
}
