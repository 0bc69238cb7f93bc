/*
 * Describes one field of a report form: its title, field type, database id and whether it is
 * mandatory or shown, plus the value and selection indexes filled in for it. Every constructor
 * ends in the five-argument one, which marks the item shown and sets the starting index from the
 * field type. getSecondValue and getThirdValue turn the stored value and the 1-based second and
 * third indexes into a label from a nested option tree. The nested FieldTypeEnum maps type names
 * from text to constants.
 */
package com.melnebex.hseq.reports.models;

import android.content.Context;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;

import java.io.Serializable;

public class ReportItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title, value, xmlTitle;
	/**
	 * index is the main selection; radiobuttons start at 1 and every other field type at 0.
	 */
	private int index, index_second, index_third, spinnerArrayId, largeEditFieldId;
	private boolean mandatory, showInForm;

	/**
	 * Every item is a normal spinner until setSpinnerType says otherwise, as DynamicReport does
	 * for the mail receiver.
	 */
	private SpinnerTypeEnum spinnerType = SpinnerTypeEnum.normal;

	private FieldTypeEnum fieldType;
	private TextFieldTypeEnum textfieldType;
	private ReportItem radiobutton_largetext;

	private String dbId, checkboxStrings;
	private String hint;

	/**
	 * getDefaultIndex must run after fieldType is assigned, since it reads it.
	 */
	public ReportItem( String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory ) {
		super();
		showInForm = true;
		this.title = title;
		this.fieldType = fieldType;
		this.textfieldType = textfieldType;
		this.dbId = dbId;
		this.mandatory = mandatory;
		getDefaultIndex();
	}

	/**
	 * showInForm is overwritten after the chain, since the base constructor always sets it true.
	 */
	public ReportItem( String title, FieldTypeEnum fieldType, String dbId, boolean mandatory, boolean showInForm ) {
		this( title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory );
		this.showInForm = showInForm;
	}

	public ReportItem( String title, FieldTypeEnum fieldType, String dbId, boolean mandatory ) {
		this( title, fieldType, TextFieldTypeEnum.normal, dbId, mandatory );
	}

	/**
	 * Only this constructor sets spinnerArrayId, the resource id of the option array; the others
	 * leave it 0.
	 */
	public ReportItem( String title, FieldTypeEnum fieldType, TextFieldTypeEnum textfieldType, String dbId, boolean mandatory,
			int spinnerArrayId ) {
		this( title, fieldType, textfieldType, dbId, mandatory );
		this.spinnerArrayId = spinnerArrayId;
	}

	/**
	 * Not a pure getter: it also writes index, resetting any chosen selection to 1 for a
	 * radiobutton and 0 for any other type.
	 */
	public int getDefaultIndex() {
		if( getFieldType() == FieldTypeEnum.radiobutton ) {
			this.index = 1;
		} else {
			this.index = 0;
		}
		return this.index;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId( String dbId ) {
		this.dbId = dbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory( boolean mandatory ) {
		this.mandatory = mandatory;
	}

	public String getValue() {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex( int index ) {
		this.index = index;
	}

	public FieldTypeEnum getFieldType() {
		return fieldType;
	}

	public void setFieldType( FieldTypeEnum fieldType ) {
		this.fieldType = fieldType;
	}

	public TextFieldTypeEnum getTextfieldType() {
		return textfieldType;
	}

	public void setTextfieldType( TextFieldTypeEnum textfieldType ) {
		this.textfieldType = textfieldType;
	}

	public int getSpinnerArrayId() {
		return spinnerArrayId;
	}

	public void setSpinnerArrayId( int spinnerArrayId ) {
		this.spinnerArrayId = spinnerArrayId;
	}

	public int getLargeEditFieldId() {
		return largeEditFieldId;
	}

	public void setLargeEditFieldId( int largeEditFieldId ) {
		this.largeEditFieldId = largeEditFieldId;
	}

	public ReportItem getRadiobutton_largetext() {
		return radiobutton_largetext;
	}

	public void setRadiobutton_largetext( ReportItem radiobutton_largetext ) {
		this.radiobutton_largetext = radiobutton_largetext;
	}

	public SpinnerTypeEnum getSpinnerType() {
		return spinnerType;
	}

	public void setSpinnerType( SpinnerTypeEnum spinnerType ) {
		this.spinnerType = spinnerType;
	}

	public boolean isShowInForm() {
		return showInForm;
	}

	public void setShowInForm( boolean showInForm ) {
		this.showInForm = showInForm;
	}

	public String getXmlTitle() {
		return xmlTitle;
	}

	public void setXmlTitle( String xmlTitle ) {
		this.xmlTitle = xmlTitle;
	}

	public String getCheckboxStrings() {
		return checkboxStrings;
	}

	public void setCheckboxStrings( String checkboxStrings ) {
		this.checkboxStrings = checkboxStrings;
	}
	
	public String getHint() {
		return this.hint;
	}
	
	public void setHint( String hint ) {
		this.hint = hint;
	}

	public int getIndex_second() {
		return index_second;
	}

	public void setIndex_second( int index_second ) {
		this.index_second = index_second;
	}

	public int getIndex_third() {
		return index_third;
	}

	public void setIndex_third( int index_third ) {
		this.index_third = index_third;
	}

	/**
	 * value holds the id of the chosen top-level option, and index_second is a 1-based position
	 * among its children. For example, index_second 2 reads children.get(1). When no option id
	 * matches, including a null value, or the second level is left blank (0), "" is returned.
	 */
	public String getSecondValue( HSEQField field, Context context ) {
		for( int i = 0; i < field.getOptions().size(); i++ ) {
			HSEQOption typeOption = field.getOptions().get( i );
			// A match with index_second 0 does not return; the loop runs on and ends with ""
			// unless a later option has the same id.
			if( typeOption.getId().equals( this.value ) && getIndex_second() > 0 ) {
				HSEQOption countryOption = typeOption.getChildren().get( getIndex_second() - 1 );
				// The label text is chosen among the option's labels for the given context.
				return HSEQEditorUtils.getLanguageLabelByLabels( context, countryOption.getLabels() ).getValue();
			}
		}
		return "";
	}

	/**
	 * Same lookup one level deeper: index_second picks the child and index_third, also 1-based,
	 * picks that child's child. For example, 1 and 3 read children.get(0).getChildren().get(2). A
	 * blank level gives "".
	 */
	public String getThirdValue( HSEQField field, Context context ) {
		for( int i = 0; i < field.getOptions().size(); i++ ) {
			HSEQOption typeOption = field.getOptions().get( i );
			// Both deeper indexes must be above 0; if either is blank, the loop runs on without
			// returning a label.
			if( typeOption.getId().equals( this.value ) && getIndex_second() > 0 && getIndex_third() > 0 ) {
				HSEQOption countryOption = typeOption.getChildren().get( getIndex_second() - 1 );
				HSEQOption locationOption = countryOption.getChildren().get( getIndex_third() - 1 );
				return HSEQEditorUtils.getLanguageLabelByLabels( context, locationOption.getLabels() ).getValue();
			}
		}
		return "";
	}

	/**
	 * Returns the fixed serialization version, 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	/**
	 * Sub-type for text fields; every constructor without this argument uses normal.
	 */
	public enum TextFieldTypeEnum {
		date, datetime, number, normal, phone
	}

	public enum FieldTypeEnum {
		textfield, largetext, spinner, connected_spinner, radiobutton, label, radiobutton_largetext, checkbox, gps, sign;

		/**
		 * Each constant's own name maps to it, compared case-sensitively. Any other text,
		 * including null, falls back to textfield, because the literal is the receiver of equals.
		 */
		public static FieldTypeEnum getFieldType( String _value ) {
			if( "textfield".equals( _value ) ) {
				return textfield;
			} else if( "largetext".equals( _value ) ) {
				return largetext;
			} else if( "spinner".equals( _value ) ) {
				return spinner;
			} else if( "radiobutton".equals( _value ) ) {
				return radiobutton;
			} else if( "checkbox".equals( _value ) ) {
				return checkbox;
			} else if( "label".equals( _value ) ) {
				return label;
			} else if( "radiobutton_largetext".equals( _value ) ) {
				return radiobutton_largetext;
			} else if( "gps".equals( _value ) ) {
				return gps;
			} else if( "connected_spinner".equals( _value ) ) {
				return connected_spinner;
			} else if( "sign".equals( _value ) ) {
				return sign;
			}
			return textfield;
		}

	}

	/**
	 * receiver marks a spinner for choosing the mail recipient, as DynamicReport sets it.
	 */
	public enum SpinnerTypeEnum {
		normal, receiver
	}

}
