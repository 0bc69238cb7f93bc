package no.melnebex;

import android.app.Activity;

/** Base of the plain (non-report) screens. */
public class BaseHSEQActivity extends Activity {
}
