/*
 * Starts the app. It initializes the ORM database with the application context and copies the raw
 * field-definition JSON into the "HSEQEditor" preference once, when that value is empty. Then it
 * wires three buttons. The quick report button opens a QuickreportDialog with this activity as its
 * listener, and the chosen form number comes back through onQuickreportSelected, which passes it
 * as the "index" extra to QuickReportActivity. The archive and SJA buttons open their screens
 * directly.
 */
package com.melnebex.hseq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melnebex.hseq.quickreports.QuickreportDialog;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.sja.SJAActivity;
import com.roscopeco.ormdroid.Entity;

import java.io.InputStream;
import java.util.Scanner;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The app's start: opens the database, installs the default field definitions once, and offers
 * the quick report forms, the reports archive and the safe job analysis.
 */
public class MainActivity extends Activity implements QuickreportDialog.QuickreportListener {

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// This must run before any Entity query or save made by the screens opened from here.
		Entity.initialize( getApplicationContext() );
		SharedPreferencesHelper sph = new SharedPreferencesHelper( this );
		// An empty value means the definitions are not installed yet. Once they are stored, later
		// starts keep the stored JSON even if the raw resource changes.
		if( sph.getValue( "HSEQEditor" ).length() == 0 ) {
			InputStream in = getResources().openRawResource( R.raw.hseq_editor );
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// resource as one token.
			sph.putValue( "HSEQEditor", new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next() );
			sph.commit();
		}
		setContentView( R.layout.activity_main );

		findViewById( R.id.buttonQuickReport ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				QuickreportDialog dialog = new QuickreportDialog( MainActivity.this );
				dialog.setListener( MainActivity.this );
				dialog.show();
			}
		} );
		findViewById( R.id.buttonArchive ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				startActivity( new Intent( MainActivity.this, ReportsArchiveActivity.class ) );
			}
		} );
		findViewById( R.id.buttonSJA ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				startActivity( new Intent( MainActivity.this, SJAActivity.class ) );
			}
		} );
	}

	@Override
	public void onQuickreportSelected( int number ) {
		Intent intent = new Intent( this, QuickReportActivity.class );
		intent.putExtra( "index", number );
		startActivity( intent );
	}
}
