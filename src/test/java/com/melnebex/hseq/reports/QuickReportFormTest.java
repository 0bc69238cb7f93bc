package com.melnebex.hseq.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.melnebex.hseq.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.melnebex.hseq.trollheim.R;

@RunWith(RobolectricTestRunner.class)
public class QuickReportFormTest {

	@Test
	public void formTwoOpensWithItsFields() throws Exception {
		QuickReportActivity form = AppRun.openForm(AppRun.start(), 2);
		assertEquals("x", ((TextView) form.findViewById(no.melnebex.mellorautils.R.id.formName)).getText().toString());
	}
}
