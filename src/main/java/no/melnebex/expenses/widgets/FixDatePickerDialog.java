package no.melnebex.expenses.widgets;

import android.app.DatePickerDialog;
import android.content.Context;

/** Date picker dialog used by the report forms. */
public class FixDatePickerDialog extends DatePickerDialog {
	public FixDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context, listener, year, month, dayOfMonth);
	}
}
