/*
 * Displays the "html" extra as a page under the "title" extra, and closes when the back button is
 * tapped.
 */
package com.melnebex.hseq.ia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import no.melnebex.hseq.trollheim.R;

/** Shows HTML content. In: extras "title" (heading) and "html" (the HTML itself, not a URL). */
public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		((TextView) findViewById(R.id.webTitle)).setText(getIntent().getStringExtra("title"));
		WebView webView = findViewById(R.id.webContent);
		// The string itself is rendered as UTF-8 HTML rather than fetched. The null base URL gives
		// relative links in it nothing to resolve against.
		webView.loadDataWithBaseURL(null, getIntent().getStringExtra("html"), "text/html", "UTF-8", null);
		findViewById(R.id.webBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
