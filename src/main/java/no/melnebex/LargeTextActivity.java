/*
 * Shows the title from the starting intent above an editable text and, when done is tapped, hands
 * the edited text back to the caller as the result before closing.
 */
package no.melnebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import no.melnebex.hseq.trollheim.R;

/** Edits a long text. In: extras "title", "value". Out: RESULT_OK with extra "value". */
public class LargeTextActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_large_text);
		((TextView) findViewById(R.id.largeTextTitle)).setText(getIntent().getStringExtra("title"));
		final EditText editText = findViewById(R.id.largeTextValue);
		// The intent's value is loaded only on a fresh start; after recreation the EditText
		// restores the user's edits from its own saved state, which this would otherwise
		// overwrite.
		if (savedInstanceState == null) editText.setText(getIntent().getStringExtra("value"));
		findViewById(R.id.largeTextDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra("value", editText.getText().toString()));
				finish();
			}
		});
	}
}
