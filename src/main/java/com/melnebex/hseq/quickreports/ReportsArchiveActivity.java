/*
 * Lists saved reports from the database, opens a tapped one in the report screen, and in edit mode
 * deletes reports after a confirmation. onResume reloads reportList and copies it row by row into
 * a MatrixCursor behind a fresh adapter. Rows find their report only by list position, so the
 * list, the cursor and reportList must keep one order. The isEdit flag, flipped by the edit
 * button, decides in getView whether rows open reports or show remove controls. A report screen
 * that ends with RES_CODE_FINISH closes this screen too.
 */
package com.melnebex.hseq.quickreports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.ReportDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class ReportsArchiveActivity extends BaseHSEQActivity {
	
	private boolean isEdit = false;
	private Button editButton;
	private ReportDragSortCursorAdapter adapter;
	private List<Report> reportList;
	private final int REQ_CODE = 101;

	public static final int RES_CODE_FINISH = 102;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.report_archive_list );

		findViewById( R.id.buttonBack ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				finish();
			}
		} );

		editButton = ( Button ) findViewById( R.id.buttonEdit );
		editButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button shows Done while editing and Edit otherwise, so the label for the
				// mode being entered is set before the flag flips. The redraw lets getView swap
				// chevrons for remove controls.
				if( isEdit ) {
					editButton.setText( R.string.Edit );
				} else {
					editButton.setText( R.string.Done );
				}
				adapter.notifyDataSetChanged();
				isEdit = !isEdit;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Columns are matched to views by position: name to title and date to subtitle.
		String[] from = new String[] { "name", "date", "locationStr" };
		int[] to = new int[] { R.id.title, R.id.subtitle };
		
		adapter = new MAdapter( this, R.layout.list_item_click_archive, null, from, to, 0 );
		
		DragSortListView listView = ( DragSortListView ) findViewById( android.R.id.list );
		listView.setAdapter( adapter );
		
		// The cursor's name column carries the report type. Row order follows reportList, which is
		// what lets getView and the delete handler index reportList with a list position.
		MatrixCursor matrixCursor = new MatrixCursor( new String[] { "_id", "name", "date", "locationStr" } );
		
		// load reports from DB
		this.reportList = Entity.query( Report.class ).execute200OrderByIdDesc();
		
		for( Report report : this.reportList ) {
			matrixCursor.newRow().add(report.getId()).add(report.getType()).add(report.getDate()).add(report.getLocationStr());
		}
		
		adapter.changeCursor( matrixCursor );
	}

	private class MAdapter extends ReportDragSortCursorAdapter {

		public MAdapter( Context mContext, int layout, Cursor c, String[] from, int[] to, int flags ) {
			super( mContext, layout, c, from, to, flags );
			this.mContext = mContext;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent ) {
			
			final View v = super.getView( position, convertView, parent );

			View remove = v.findViewById( R.id.click_remove );
			View chevron = v.findViewById( R.id.chevron );
			ImageView sentImageView = ( ImageView ) v.findViewById( R.id.sentImageView );
			
			// The listener is replaced on every getView call because row views are reused, and
			// position must match the row now shown.
			v.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// open a viewing/ editing report
					if( !isEdit ) {
						Report report = reportList.get(position);
						
						Intent intent = new Intent( ReportsArchiveActivity.this, QuickReportActivity.class );
						intent.putExtra( "report", report );
						startActivityForResult( intent, REQ_CODE );
					}
				}
			} );
			
			// setOnClickListener above also makes the view clickable, so the clickable flag has to
			// be set after it for edit mode to take effect.
			if( isEdit ) {
				remove.setVisibility( View.VISIBLE );
				chevron.setVisibility( View.GONE );
				v.setClickable( false );
			} else {
				remove.setVisibility( View.GONE );
				chevron.setVisibility( View.VISIBLE );
				v.setClickable( true );
			}
			
			// Syncing
			ImageView sync = ( ImageView ) v.findViewById( R.id.sync );
			Report report = reportList.get(position);
			
			// With sync on, upload value 1 and value 2 each get their own icon, any other value
			// gets the in-progress icon, and the sent marker is hidden. Otherwise the sent flag
			// picks the marker.
			if( AppConfiguration.SYNC ) {
				sync.setVisibility( View.VISIBLE );
				if( report.getUpload() == 1 ) {
					sync.setImageResource( R.drawable.sync );
				} else if( report.getUpload() == 2 ){
					sync.setImageResource( R.drawable.un_sync );
				} else {
					sync.setImageResource( R.drawable.inprogress );
				}
				sentImageView.setVisibility( View.GONE );
			} else {
				// sent status
				if( reportList.get(position).isSent() ) {
					sentImageView.setImageDrawable( getResources().getDrawable( R.drawable.report_sent ) );
				} else {
					sentImageView.setImageDrawable( getResources().getDrawable( R.drawable.report_unsent ) );
				}
			}
			
			// delete
			remove.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					new AlertDialog.Builder( ReportsArchiveActivity.this ).setNegativeButton( R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// isEdit is checked again because the mode may have been left
								// while the dialog was open. The adapter row and the reportList
								// entry are removed at the same position so that later rows stay
								// aligned, and the report is deleted from the database before its
								// list entry is dropped.
								if( isEdit ) {
									adapter.remove( position );
									adapter.notifyDataSetChanged();
									reportList.get(position).delete();
									reportList.remove(position);
								} 
							}
						} ).setPositiveButton( R.string.Cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// do nothing
							}
						} )
							.show();
				}
			} );

			return v;
		}

	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		
		// The saved language is applied, falling back to en when none or an empty one is stored,
		// before onCreate reloads the layout so its text comes out in that language.
		SharedPreferencesHelper helper = new SharedPreferencesHelper( this );
		String lang = helper.getValue( SharedPreferencesHelper.LANGUAGE );
		lang = ( lang != null && lang.length() > 0 ) ? lang : "en";
		LanguageUtil.setDefaultLocale( this, lang );
		
		onCreate( null );
		// onCreate lays the screen out anew: the new list gets the adapter and the button the
		// label of the current mode.
		( ( DragSortListView ) findViewById( android.R.id.list ) ).setAdapter( adapter );
		editButton.setText( isEdit ? R.string.Done : R.string.Edit );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		
		switch( requestCode ) {
		case REQ_CODE:
			// Any other result just returns here, and onResume then reloads the list.
			if( resultCode == RES_CODE_FINISH ) {
				finish();
			}
			break;
		}
	}
}
