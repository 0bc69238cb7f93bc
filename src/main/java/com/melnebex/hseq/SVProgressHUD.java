package com.melnebex.hseq;

import android.app.ProgressDialog;
import android.content.Context;

/** A blocking progress indicator: one indeterminate, non-cancelable dialog at a time. */
public class SVProgressHUD {

	public enum Style { PROGRESS }

	private static ProgressDialog dialog;

	/** Shows the indicator with msg (null for none). */
	public static void showInView(Context context, Style style, String msg) {
		dismiss(context);
		dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.show();
	}

	public static void dismiss(Context context) {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
	}
}
