/*
 * Shows a dialog without a title that lists two quick report forms, named from string resources,
 * and passes the tapped one to the listener as a 1-based number. The listener is read only when a
 * row is tapped, so setListener must be called before the user can pick a row.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.setting.QuickReportsAdapter;

import java.util.Arrays;
import java.util.List;

import no.melnebex.hseq.trollheim.R;

public class QuickreportDialog extends Dialog {

	private QuickreportListener listener;
	private Context context;
	private List<String> quickreports;

	public interface QuickreportListener {
		void onQuickreportSelected(int number);
	}

	public void setListener(QuickreportListener listener) {
		this.listener = listener;
	}

	public QuickreportDialog(Context context) {
		super(context);
		this.context = context;
		// Row order fixes the numbers: form1 sits at position 0 and form2 at position 1, so
		// tapping form2 reports 2.
		quickreports = Arrays.asList(
				context.getString( R.string.form1 ),
				context.getString( R.string.form2 ) );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.quickreport_dialog);
		ListView listView = (ListView) findViewById(R.id.listview);
		QuickReportsAdapter quickReportsAdapter = new QuickReportsAdapter( context, quickreports );
		listView.setAdapter( quickReportsAdapter );

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView< ? > parent, View view, int position, long id ) {
				dismiss();
				// report numbers start at 1
				listener.onQuickreportSelected( position + 1 );
			}
		} );
	}

}
