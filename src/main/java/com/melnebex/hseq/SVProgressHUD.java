package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.Context;

import no.melnebex.utils.CommonUtil;

/** A blocking progress indicator: one indeterminate, non-cancelable dialog at a time. */
public class SVProgressHUD {

	public enum Style { PROGRESS }

	private static AlertDialog dialog;

	/** Shows the indicator with msg (null for none). */
	public static void showInView(Context context, Style style, String msg) {
		dismiss(context);
		dialog = CommonUtil.loadProgressDialog(context, msg);
		dialog.show();
	}

	public static void dismiss(Context context) {
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		dialog = null;
	}
}
