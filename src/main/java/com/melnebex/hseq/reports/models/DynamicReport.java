/*
 * Builds the fixed field list of a report form, varying it by form index and by whether automatic
 * mail is on.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;

import java.util.ArrayList;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.AppConfiguration;

public class DynamicReport {

	/**
	 * Index 3 and 6 use t5 and t24 in place of t4 and t7 and leave out the t9 field. With automail
	 * off, index 1 yields 8 items and index 3 yields 7, and automail adds one receiver spinner to
	 * either. Titles are fixed English text except the receiver's, which comes from resources.
	 */
	public static ArrayList<ReportItem> getReportItemListByIndex( Context context, int index ) {
		ArrayList<ReportItem> reportItemList = new ArrayList<>();
		reportItemList.add( new ReportItem( "Date and time", FieldTypeEnum.textfield, TextFieldTypeEnum.datetime, "t1", true ) );
		// As a radiobutton, this item starts with index 1, set by the ReportItem constructor.
		reportItemList.add( new ReportItem( "", FieldTypeEnum.radiobutton, "t23", false ) );
		reportItemList.add( new ReportItem( "Location", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, "t2", true, R.array.Empty ) );
		reportItemList.add( new ReportItem( "Department", FieldTypeEnum.spinner, "t3", false ) );
		reportItemList.add( new ReportItem( "", FieldTypeEnum.spinner, TextFieldTypeEnum.normal, ( index == 3 || index == 6 ) ? "t5"
				: "t4", false, R.array.Empty ) );
		reportItemList.add( new ReportItem( "Project/Reference", FieldTypeEnum.textfield, "t6", false ) );
		reportItemList.add( new ReportItem( "Describe the incident", FieldTypeEnum.largetext, ( index == 3 || index == 6 ) ? "t24" : "t7",
				false ) );
		if( index != 3 && index != 6 ) {
			reportItemList.add( new ReportItem( "What did you do about it", FieldTypeEnum.largetext, "t9", false ) );
		}

		if( AppConfiguration.AUTOMAIL_ENABLED ) {
			ReportItem reportItem = new ReportItem( context.getString( R.string.receiver_of_email ), FieldTypeEnum.spinner,
					TextFieldTypeEnum.normal, "receiver", true, R.array.Empty );
			reportItem.setSpinnerType( SpinnerTypeEnum.receiver );
			reportItemList.add( reportItem );
		}

		return reportItemList;
	}

}
