/*
 * Runs one quick-report form. It builds a row for each report item from the item's field type,
 * fills the row from the stored value or from intent extras, and records each item's widget in
 * reportItemFieldMap so saveItems and postString can read the values back. Labels, help texts,
 * options and mandatory flags come from editorMap, keyed by the item's db id. Up to three photos
 * pass through per-form working files and preference flags, and saveReport copies them into
 * archive files named by report id; signatures, long texts and the map location come back through
 * onActivityResult and the map callbacks. Sending copies widget values into items, checks
 * mandatory fields, then posts the form on a background thread or saves it for later, and mHandler
 * marks the report and, when email is enabled, opens a mail chooser with a generated PDF.
 * initContent needs reportItemList and editorMap set first, and saveItems must run before
 * saveReport or postString read values.
 */
package com.melnebex.hseq.reports;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.SVProgressHUD;
import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.ia.WebActivity;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.ReturnModel;
import com.melnebex.hseq.photoeditor.PhotoEditor;
import com.melnebex.hseq.quickreports.ReportsArchiveActivity;
import com.melnebex.hseq.reports.models.DynamicReport;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.SpinnerTypeEnum;
import com.melnebex.hseq.reports.models.ReportItem.TextFieldTypeEnum;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.melnebex.hseq.util.ReverseGeocodingTask;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.expenses.widgets.FixDatePickerDialog;
import no.melnebex.expenses.widgets.FixTimePickerDialog;
import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.utils.XMLUtils;
import no.melnebex.views.tag.FlowTagLayout;
import no.melnebex.views.tag.HSEQTagEntity;
import no.melnebex.views.tag.OnTagSelectListener;
import no.melnebex.views.tag.TagAdapter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuickReportActivity extends BaseReportActivity implements android.view.View.OnClickListener, OnMapReadyCallback, GoogleMap.SnapshotReadyCallback {
	/**
	 * Form name header; for a new report its text is also stored as the report type.
	 */
	private TextView tv_title;
	private LinearLayout ll_container;
	/**
	 * All items of the form, hidden ones included; saveReport serializes the whole list, so any
	 * value set on an item here is what gets persisted.
	 */
	private List<ReportItem> reportItemList = new ArrayList<ReportItem>();
	/**
	 * The record being edited; onCreate always leaves it non-null, creating an empty one when the
	 * intent carries none.
	 */
	private Report report;
	private Button sendButton;
	private Button clearButton;
	/**
	 * Three photo slots: each ImageView shows a picked image and opens editImage when tapped,
	 * while the matching ImageButton adds one.
	 */
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	
	/**
	 * Add buttons for slots 1 to 3; pickedImage and editImage keep only the next free slot's
	 * button visible, so slots fill in order.
	 */
	private ImageButton imageButton1;
	private ImageButton imageButton2;
	private ImageButton imageButton3;

	/**
	 * Side of each square thumbnail: a third of the screen width minus 30 px, so a 1080 px wide
	 * screen gives 330 px.
	 */
	private int imageWidth;

	/**
	 * Layer over the map, shown once onMapReady fires.
	 */
	private View overlayMap;

	/**
	 * Address box of the GPS row; detectedLocation writes the reverse-geocoded address into it,
	 * and saveItems reads it back as the item's value.
	 */
	private EditText editTextAddress;

	private ImageButton buttonGPSDetect;
	private ImageButton buttonGPSClear;

	/**
	 * Set only when a spinner of receiver type is built, so parseJson does nothing before then;
	 * saveReport and postString read its position whenever automail is enabled.
	 */
	private Spinner spinnerReceiverMail;
	/**
	 * Null until onMapReady runs.
	 */
	private GoogleMap map;

	private LocationManager locationManager;

	/**
	 * Progress dialog of a send; mHandler dismisses it on every message it gets.
	 */
	private AlertDialog mProgressDialog;
	
	/**
	 * Latest map image from onSnapshotReady; it goes into the PDF and, when photos exist, into the
	 * upload, and the GPS clear button drops it.
	 */
	private Bitmap mapSnapshot;

	private ScrollView scrollView;
	
	/**
	 * Scroll offset taken just before a large text opens in LargeTextActivity and restored when
	 * its result comes back.
	 */
	private int scrollView_Y;

	private FrameLayout frameMap;

	/**
	 * GPS listener that exists only while a detect waits for a fix; stopLocationUpdates removes
	 * it.
	 */
	private LocationListener locationListener;

	private MapFragment mapFragment;

	/**
	 * Field metadata keyed by ReportItem db id; an item with no entry keeps its own title, hint
	 * and mandatory flag.
	 */
	private Map<String, HSEQField> editorMap = new HashMap<String, HSEQField>();
	
	/**
	 * Fills a spinner with a blank first entry and then the option labels in the current language,
	 * so position p stands for options.get(p - 1) and position 0 means nothing chosen, which the
	 * mandatory check in saveItems tests. With no editor or no options the spinner gets no
	 * adapter.
	 */
	private void initSpinner(HSEQField editor, Spinner spinner) {
		if (editor != null && editor.getOptions() != null) {
			ArrayList<HSEQOption> options = editor.getOptions();
			String[] array = new String[options.size() + 1];
			array[0] = "";
			for (int i = 1; i <= options.size(); i ++) {
				array[i] = HSEQEditorUtils.getLanguageLabelByLabels(this, options.get(i -1).getLabels()).getValue();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
		
	}

	/**
	 * Request-code bases: a large text field at list position i uses 1000 + i and a signature
	 * field uses 100 + i, so position 7 gets 1007 or 107. onActivityResult splits results on these
	 * ranges, which keeps signature codes apart from large text only while positions stay below
	 * 900, and keeps both above the fixed codes from 1 to 20.
	 */
	private static final int LARGE_TEXTFIELD_INDEX = 1000;
	private static final int SIGN_INDEX = 100;
	/**
	 * Large text boxes by request code, filled when a box is tapped so onActivityResult can put
	 * the returned text into the right one.
	 */
	private Map<Integer, EditText> mapLargeEditText = new HashMap<Integer, EditText>();
	/**
	 * Signature image views by request code, used to show the signature file when SignActivity
	 * returns.
	 */
	private Map<Integer, ImageView> mapSign = new HashMap<Integer, ImageView>();
	private List<ImageView> listSign = new ArrayList<ImageView>();
	
	/**
	 * Item to widget for every row whose value is read back; for a radiobutton_largetext row both
	 * the item (its RadioGroup) and its nested item (the EditText) are keys. As a HashMap it is
	 * walked in no set order, so which empty mandatory field stops saveItems first does not follow
	 * the form order.
	 */
	private Map<ReportItem, View> reportItemFieldMap = new HashMap<ReportItem, View>();
	/**
	 * Form number, from the saved report or the intent's index extra. It picks the title strings
	 * and is the suffix of the photo preference keys and working file names, so each form keeps
	 * its own photos.
	 */
	private int index;
	private String reportTitle;
	/**
	 * Photo slot, 1 to 3, that the next picker, camera or editor result goes to; onClick sets it
	 * before any dialog opens.
	 */
	private int imageIndex = 1;
	private final int CAPTURE_IMAGE = 1;
	private final int PICKER_EMAIL = 3;
	private final int SUCCESS_SEND_EMAIL = 4;
	private final int SELECT_IMAGE = 2;
	private final int EDIT_PHOTO = 6;
	private final int REQ_CODE_EMAIL = 20;
	/**
	 * Whether any slot holds a photo; saveReport recomputes it, and getData uploads images only
	 * when it is true.
	 */
	private boolean haveImage = false;
	/**
	 * Highest filled slot, from 0 to 3, which generaterPDF turns into a page count.
	 */
	private int imageNumber = 0;
	private static int CELL_PADDING_WIDTH = 9;

	/**
	 * Builds one row per shown item, in list order, by inflating the layout for its field type,
	 * filling it from the stored value or intent extras, wiring its listeners and registering the
	 * widget in reportItemFieldMap. Any exception ends the loop and leaves the rows added so far.
	 */
	private void initContent() {
		try {
			ll_container = (LinearLayout)findViewById(R.id.ll_content);
			scrollView = (ScrollView)findViewById(R.id.scroll);

			for (int i = 0; i < reportItemList.size(); i++) {
				final ReportItem item = reportItemList.get(i);
				// Hidden items get no row but stay in reportItemList, so they are still saved and
				// still walked by getXML, getEmailBody and generaterPDF.
				if (!item.isShowInForm()) continue;
				LinearLayout root = null;
				HSEQField editor = editorMap.get(item.getDbId());
				// The editor's flag overrides the item's only when it is exactly "1" or "0"; any
				// other value keeps the item's own.
				if (editor != null && "1".equals(editor.getIs_mandatory())) {
					item.setMandatory(true);
				} else if (editor != null && "0".equals(editor.getIs_mandatory())) {
					item.setMandatory(false);
				}

				if (editor != null && editor.getLabelHelps() != null) {
					String labelHelp = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabelHelps()).getValue();
					// A help text with no value in the current language becomes an empty hint, and
					// setHint is only called for non-empty hints.
					if (labelHelp == null) labelHelp = "";
					item.setHint(labelHelp);
				}
				if (item.getFieldType()==FieldTypeEnum.sign) {//sign
					
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_sign, ll_container, false);
					final ImageView iv_signature = (ImageView)root.findViewById(R.id.signature);
					
					// Request code for this signature; onActivityResult subtracts SIGN_INDEX to
					// find the item again.
					item.setLargeEditFieldId(i + SIGN_INDEX);
					mapSign.put(item.getLargeEditFieldId(), iv_signature);
					listSign.add(iv_signature);
									
					// The stored value is a file name relative to the files path; a missing or
					// unreadable file is logged and the pad stays empty.
					if (item.getValue() != null && item.getValue().length() > 0) {
						String path = CommonUtil.getFilesPath(this) + item.getValue();
						
						File file = new File(path);
						Bitmap bitmap = null;
						try (InputStream is = file.toURL().openStream()) {
							bitmap = BitmapFactory.decodeStream(is);
							iv_signature.setImageBitmap(bitmap);
						} catch (Exception e) {
							Log.d("getBitmap", e.getMessage());
						}
					}
					ImageButton buttonAdd = (ImageButton)root.findViewById(R.id.buttonAdd);
					final int indexOfField = i;
					buttonAdd.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {							
							Intent intentSignature = new Intent(QuickReportActivity.this, SignActivity.class);
							// The report is saved first so the id in the file name is the one
							// saveReport leaves; onActivityResult builds the same name from the
							// field position and id, e.g. field 5 of report 42 gives
							// quickreport_5_42.jpg.
							saveReport();
							intentSignature.putExtra("signatureName", "quickreport_" + indexOfField + "_" + report.getId() + ".jpg");
							intentSignature.putExtra("fromQuickReport", true);
							startActivityForResult(intentSignature, item.getLargeEditFieldId());
						}
					});
					
					ImageButton buttonClear = (ImageButton)root.findViewById(R.id.buttonClear);
					buttonClear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							iv_signature.setImageBitmap(null);
							// A null value makes postString send nothing for this field and getXML
							// write an empty element.
							item.setValue(null);
						}
					});

					reportItemFieldMap.put(item, iv_signature);
 				} else if (item.getFieldType() == FieldTypeEnum.label) {//label
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_label, ll_container, false);
 				} else if (item.getFieldType() == FieldTypeEnum.textfield) {//normal textfield
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_container, false);
					EditText editText = (EditText)root.findViewById(R.id.EditText);
					// Prefill order: stored value, then the date extra for the field titled "Date
					// and time", then the current date, or date and time, in the US or day-first
					// pattern chosen by configuration.
					if (item.getValue() != null && item.getValue().length() > 0) {
						editText.setText(item.getValue());
					} else if (item.getValue() != null && item.getValue().length() > 0) {
						editText.setText(item.getValue());
					} else if (item.getTitle().equals("Date and time") && getIntent().hasExtra("date")) {
						editText.setText(getIntent().getStringExtra("date"));
					} else if (item.getTextfieldType() == TextFieldTypeEnum.date || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
						SimpleDateFormat sdf;
						if (AppConfiguration.USA_DATEFORMAT) {
							sdf = new SimpleDateFormat(item.getTextfieldType() == TextFieldTypeEnum.date? "MM/dd/yyyy" : "MM/dd/yyyy HH:mm");
						} else
							sdf = new SimpleDateFormat(item.getTextfieldType() == TextFieldTypeEnum.date? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm");
						editText.setText(sdf.format(new Date()));
					}
					if (item.getHint() != null && item.getHint().length() > 0) {
						setHint(root, item, editor);
					}
					// The keyboard type follows the text field type; date fields take no typing
					// and open showDateDialog on tap instead.
					if (item.getTextfieldType() == TextFieldTypeEnum.number) {
						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
					} else if (item.getTextfieldType() == TextFieldTypeEnum.date || item.getTextfieldType() == TextFieldTypeEnum.datetime) {
						 // do not open hidden keyboard
						editText.setInputType(InputType.TYPE_NULL);   
						// The picker gets the field's own type, so a date-time field asks for a
						// time after the date.
						editText.setOnClickListener(new View.OnClickListener() {							
							@Override
							public void onClick(View v) {
								showDateDialog(editText, item.getTextfieldType());								
							}
						});
					} else if (item.getTextfieldType() == TextFieldTypeEnum.phone) {
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
					} else {
						editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					}
					reportItemFieldMap.put(item, editText);
				} else if (item.getFieldType() == FieldTypeEnum.largetext) {  //largetext					
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_largetext, ll_container, false);
					final EditText editText = (EditText)root.findViewById(R.id.EditText);
					// Prefilled from the stored value, else from the describe or actions extra for
					// the two fields with exactly those titles.
					if (item.getValue() != null && item.getValue().length() > 0) {
						editText.setText(item.getValue());
					} else if (item.getTitle().equals("Describe the incident") && getIntent().hasExtra("describe")) {
						editText.setText(getIntent().getStringExtra("describe"));
					} else if (item.getTitle().equals("What did you do about it") && getIntent().hasExtra("actions")) {
						editText.setText(getIntent().getStringExtra("actions"));
					}
					if (item.getHint() != null && item.getHint().length() > 0) {
						setHint(root, item, editor);
					}

					// TYPE_NULL keeps the soft keyboard closed; the text is edited in
					// LargeTextActivity instead.
					editText.setInputType(InputType.TYPE_NULL);
					editText.setSingleLine(false);
					final int indexOfField = i;
					editText.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {							
							// The scroll position is kept so the form returns to the same spot
							// when the text comes back.
							scrollView_Y = scrollView.getScrollY();
							
							Intent intentXML = new Intent(QuickReportActivity.this, LargeTextActivity.class);
							HSEQField field = editorMap.get(item.getDbId());
							String title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, field.getLabels()).getValue();
							intentXML.putExtra("title", title);
							intentXML.putExtra("value", editText.getText().toString());
							// The request code is assigned on each tap, and mapLargeEditText lets
							// onActivityResult route the returned text to this box.
							item.setLargeEditFieldId(indexOfField + LARGE_TEXTFIELD_INDEX); //unique field id
							mapLargeEditText.put(item.getLargeEditFieldId(), editText);
							startActivityForResult(intentXML, item.getLargeEditFieldId());
						}
					});
					reportItemFieldMap.put(item, editText);
				} else if (item.getFieldType() == FieldTypeEnum.radiobutton) {//Radio button					
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_radiobutton, ll_container, false);
					RadioGroup radioGroup = (RadioGroup)root.findViewById(R.id.RadioGroup);
					final RadioButton radioButtonYes = (RadioButton)root.findViewById(R.id.rb_yes);
					final RadioButton radioButtonNo = (RadioButton)root.findViewById(R.id.rb_no);
					
					// Option labels in the current language; the two buttons are relabelled only
					// when there are exactly two options, otherwise they keep the layout's text.
					ArrayList<HSEQOption> options = editor.getOptions();
					String[] array = new String[options.size()];
					for (int j = 0; j < options.size(); j ++) {
						array[j] = HSEQEditorUtils.getLanguageLabelByLabels(this, options.get(j).getLabels()).getValue();
					}
					if (array.length == 2) {
						radioButtonYes.setText(array[0]);
						radioButtonNo.setText(array[1]);
					}
					// The first button stores index 0 and the second index 1, each with its
					// visible text as the value; postString later matches that text against option
					// labels to send the option id.
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {							
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch (checkedId) {
							case R.id.rb_yes:
								item.setIndex(0); 
								item.setValue(radioButtonYes.getText().toString());
								break;
							case R.id.rb_no:
								item.setIndex(1);
								item.setValue(radioButtonNo.getText().toString());
								break;
							default:
								break;
							}							
						}
					});
					// The listener is attached before the stored index is restored, so restoring
					// also rewrites the value with the button's current label. An index other than
					// 0 or 1 leaves both unchecked.
					if (item.getIndex() == 0) {
						radioButtonYes.setChecked(true);
						radioButtonNo.setChecked(false);
					} else if (item.getIndex() == 1) {
						radioButtonYes.setChecked(false);
						radioButtonNo.setChecked(true);
					}
					
					reportItemFieldMap.put(item, radioGroup);
				} else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext){ //radiobutton and largetext
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_radiobutton_largetext, ll_container, false);
					final LinearLayout ll_largetext = (LinearLayout)root.findViewById(R.id.ll_largetext);
					final EditText editText = (EditText)root.findViewById(R.id.EditText);					
					// The nested item holds the free text; mapping it to the EditText lets
					// saveItems, postString and clearReport reach the box from the parent item.
					final ReportItem lt = item.getRadiobutton_largetext();
					editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
					reportItemFieldMap.put(lt, editText);
					
					RadioGroup radioGroup = (RadioGroup)root.findViewById(R.id.RadioGroup);
					// Checking the first button hides the text box and keeps its text; checking
					// the second shows the box and empties it.
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {							
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							switch (checkedId) {
							case R.id.rb_yes:
								item.setIndex(0);
								ll_largetext.setVisibility(View.GONE);
								break;
							case R.id.rb_no:
								item.setIndex(1);
								ll_largetext.setVisibility(View.VISIBLE);
								editText.setText("");
								break;
							default:
								break;
							}							
						}
					});
					
					final RadioButton radioButtonYes = (RadioButton)root.findViewById(R.id.rb_yes);
					// These fixed labels are what postString compares option labels with, since it
					// reads the checked button id rather than the item value.
					radioButtonYes.setText("Good");
					final RadioButton radioButtonNo = (RadioButton)root.findViewById(R.id.rb_no);
					radioButtonNo.setText("Poor");
					if (item.getIndex() == 0) {
						radioButtonYes.setChecked(true);
						radioButtonNo.setChecked(false);
						ll_largetext.setVisibility(View.GONE);
					} else if (item.getIndex() == 1) {
						radioButtonYes.setChecked(false);
						radioButtonNo.setChecked(true);
						ll_largetext.setVisibility(View.VISIBLE);
					}
					// Set after the stored choice is restored, as checking Poor empties the field.
					editText.setText(lt.getValue());
					
					reportItemFieldMap.put(item, radioGroup);
				} else if (item.getFieldType() == FieldTypeEnum.spinner) {//spinner
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_spinner, ll_container, false);
					Spinner spinner = (Spinner)root.findViewById(R.id.spinner);

					if (item.getSpinnerType() == SpinnerTypeEnum.receiver) {
						spinnerReceiverMail = spinner;
						// The receiver list comes from the emails JSON cached by LoadEmailsThread;
						// parseJson can fill the spinner now because spinnerReceiverMail was just
						// set.
						emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
						if (emailJson != null && emailJson.length() > 0) {
							parseJson(emailJson);
						}
						int indexReceiver = 0;
						// A fresh report with no stored choice starts at the preferred receiver
						// from preferences; otherwise the receiver setting id stored on the report
						// picks the position. A result of -1 means no match and leaves the spinner
						// as it is.
						if (item.getIndex() == 0 && report.getId() == 0) {
							indexReceiver = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph, 0);
						} else {
							indexReceiver = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph, 0);
						}			
						if (indexReceiver > -1) {
							spinnerReceiverMail.setSelection(indexReceiver);
						}
					} else {
						initSpinner(editor, spinner);
						// Field t3 is preselected from SETTING9's option id for fresh reports and
						// from the stored position otherwise, since its value holds the label.
						if (item.getDbId().equals("t3")) {
							int priorityIndex = 0;
							if (item.getIndex() == 0 && report.getId() == 0) {
								String settingPriority = sph.getValue(SharedPreferencesHelper.SETTING9);
								priorityIndex = HSEQReportsUtils.getIndexByDbOptionId("t3", settingPriority, sph);
							} else {
								priorityIndex = item.getIndex();
							}
							
							if (priorityIndex > -1) {
								spinner.setSelection(priorityIndex);
							}
						} else {
							// Restored only when the stored position exists in the list, so a
							// shorter option list leaves the first entry selected.
							if (item.getIndex() < spinner.getCount()) {
								spinner.setSelection(item.getIndex());
							}
							
						}
					}
										
					if (item.getHint() != null && item.getHint().length() > 0) {
						setHint(root, item, editor);
					}
					reportItemFieldMap.put(item, spinner);					
				} else if (item.getFieldType() == FieldTypeEnum.connected_spinner) {//connected spinner
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_connected_spinner, ll_container, false);
					Spinner spinner = (Spinner)root.findViewById(R.id.spinner);
					// The first level is built like a plain spinner; its value is set by the
					// listener below to the chosen option's id.
					initSpinner(editor, spinner);
					if (item.getIndex() < spinner.getCount()) {
						spinner.setSelection(item.getIndex());
					}
					final Spinner spinner2 = (Spinner)root.findViewById(R.id.spinner2);
					TextView tv_title2 = (TextView)root.findViewById(R.id.tv_title2);
					// The second title comes from label2s in the current language, else from the
					// item title.
					if (tv_title2 != null && editor != null && editor.getLabel2s() != null && editor.getLabels().size() > 0) {
						tv_title2.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabel2s()).getValue());
					} else {
						tv_title2.setText(item.getTitle());
					}
					
					final HSEQField field = editor;
					// Choosing a first-level option rebuilds level two from that option's
					// children, with a blank first entry, then re-selects the stored index_second
					// when it fits, so the second-level position is kept across a change of parent
					// whenever the new list is long enough.
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// The value is the chosen option's id, which getSecondValue and
							// getThirdValue match on.
							item.setValue(position > 0 ? field.getOptions().get(position - 1).getId() : null);
							// Position 0 is the blank entry, so level two gets only a blank entry.
							if (position == 0) {
								String[] array = new String[1];
								array[0] = "";
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(QuickReportActivity.this, 
										android.R.layout.simple_spinner_item, array);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner2.setAdapter(adapter);
							} else {
								ArrayList<HSEQOption> options = field.getOptions();
								HSEQOption opt = options.get(position - 1);
								ArrayList<HSEQOption> children = opt.getChildren();
								
								String[] array = new String[children.size() + 1];
								array[0] = "";
								for (int i = 1; i <= children.size(); i ++) {
									array[i] = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, children.get(i -1).getLabels()).getValue();
								}
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(QuickReportActivity.this, 
										android.R.layout.simple_spinner_item, array);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								spinner2.setAdapter(adapter);
							}
							if (item.getIndex_second() < spinner2.getCount()) {
								spinner2.setSelection(item.getIndex_second());
							}					
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}						
					});

					final Spinner spinner3 = (Spinner)root.findViewById(R.id.spinner3);
					// Level two stores its position in index_second; for a dropdown3 field it also
					// rebuilds level three from the children of the chosen second-level option,
					// again with a blank first entry.
					spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							item.setIndex_second(position);
							if (field.getType().equals("dropdown3")) {
								if (position == 0) {
									String[] array = new String[1];
									array[0] = "";
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(QuickReportActivity.this,
											android.R.layout.simple_spinner_item, array);
									adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									spinner3.setAdapter(adapter);
								} else {
									ArrayList<HSEQOption> options = field.getOptions();
									// The parent is found from the first spinner's current
									// position minus one for its blank entry.
									HSEQOption opt = options.get(spinner.getSelectedItemPosition() - 1);
									ArrayList<HSEQOption> children = opt.getChildren();
									ArrayList<HSEQOption> secondChildren = children.get(position - 1).getChildren();
									String[] array = new String[secondChildren.size() + 1];
									array[0] = "";
									for (int i = 1; i <= secondChildren.size(); i++) {
										array[i] = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, secondChildren.get(i - 1).getLabels()).getValue();
									}
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(QuickReportActivity.this,
											android.R.layout.simple_spinner_item, array);
									adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									spinner3.setAdapter(adapter);
								}
								// The stored third position is restored when it fits the new list.
								if (item.getIndex_third() < spinner3.getCount()) {
									spinner3.setSelection(item.getIndex_third());
								}
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

					// Applied here as well as in the first-level listener; a stored -1 is skipped.
					int index_second = item.getIndex_second();
					if (index_second > -1) {
						spinner2.setSelection(index_second);
					}

					// Only a dropdown3 field uses the third level: its row is shown, its selection
					// is stored in index_third and its title comes from label3s.
					if (field.getType().equals("dropdown3")){
						spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								item.setIndex_third(position);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});

						int index_third = item.getIndex_third();
						if (index_third > -1) {
							spinner3.setSelection(index_third);
						}

						View ll_spinner3 = root.findViewById(R.id.ll_spinner3);
						ll_spinner3.setVisibility(View.VISIBLE);
						TextView tv_title3 = (TextView)root.findViewById(R.id.tv_title3);
						if (tv_title3 != null && field != null && field.getLabel3s() != null && field.getLabels().size() > 0) {
							tv_title3.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, field.getLabel3s()).getValue());
						} else {
							tv_title3.setText(item.getTitle());
						}
					}

					// The first-level spinner stands for the whole row; saveItems reads its
					// position into the item's index.
					reportItemFieldMap.put(item, spinner);
				} else if (item.getFieldType() == FieldTypeEnum.checkbox) {
					root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_checkbox, ll_container, false);
					FlowTagLayout flowTagLayout = root.findViewById(R.id.ftl_checkbox);
					final TagAdapter dataSource = new TagAdapter(this);
					flowTagLayout.setTagCheckedMode(2);
					flowTagLayout.setAdapter(dataSource);
					final List<HSEQTagEntity> dataList = new ArrayList<>();
					// Options become tags, marked checked when the stored value contains "##id##";
					// a value of ##4##9## checks the options with ids 4 and 9.
					StringBuilder checkedTitles = new StringBuilder();
					if (editor != null && editor.getOptions() != null) {
						ArrayList<HSEQOption> options = editor.getOptions();
						String checkboxValue = item.getValue();
						for (int j = 0; j < options.size(); j ++) {
							HSEQOption hseqOption = options.get(j);
							boolean isChecked = (checkboxValue != null && checkboxValue.indexOf("##" + hseqOption.getId() + "##") > -1);
							String title = HSEQEditorUtils.getLanguageLabelByLabels(this, hseqOption.getLabels()).getValue();
							// The mail and the PDF show the checked titles as onItemSelect joins them.
							if (isChecked) checkedTitles.append(checkedTitles.length() > 0 ? ", " : "").append(title);
							dataList.add(new HSEQTagEntity(title, hseqOption.getId(),isChecked));
						}
					}
					item.setCheckboxStrings(checkedTitles.toString());
					dataSource.onlyAddAll(dataList);
					flowTagLayout.setOnTagSelectListener(new OnTagSelectListener() {
						@Override
						public void onItemSelect(FlowTagLayout parent, List<Integer> selectedList) {
							// The selection holds positions in dataList; their ids are joined with
							// ## on both ends, so ids 4 and 9 give ##4##9##, and their titles are
							// joined with commas for the mail and the PDF. An empty selection
							// empties both.
							if (selectedList != null && selectedList.size() > 0) {
								StringBuilder sb = new StringBuilder();
								StringBuilder sbTitles = new StringBuilder();
								for (int index : selectedList) {
									HSEQTagEntity entity = dataList.get(index);
									sb.append("##").append(entity.getId());
									if (sbTitles.length() > 0) {
										sbTitles.append(", ");
									}
									sbTitles.append(entity.getTitle());
								}
								String ss = sb.toString();
								if (ss.length() > 2) ss += "##";
								item.setCheckboxStrings(sbTitles.toString());
								item.setValue(ss);
							} else {
								item.setCheckboxStrings("");
								item.setValue("");
							}
						}
					});
					reportItemFieldMap.put(item, flowTagLayout);
				} else if (item.getFieldType() == FieldTypeEnum.gps) {//gps
					// GPS row: the address box is the mapped widget, so saveItems stores its text
					// as the item value.
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_gps, ll_container, false);
					editTextAddress = (EditText) root.findViewById(R.id.editTextGPS);
					buttonGPSDetect = (ImageButton) root.findViewById(R.id.buttonGPSDetect);
					buttonGPSClear = (ImageButton) root.findViewById(R.id.buttonGPSClear);
					EditText editTextLatitude = (EditText) root.findViewById(R.id.editTextGPS);
					editTextAddress = (EditText) root.findViewById(R.id.editTextGPS);
					overlayMap = root.findViewById(R.id.overlayMap);
					frameMap = (FrameLayout) root.findViewById(R.id.mapContainer);
					
					reportItemFieldMap.put(item, editTextLatitude);
					editTextAddress.setText(item.getValue());
					// Detect and clear are wired only for unsent reports; a sent report's address
					// box takes no typing.
					if (report != null && !report.isSent()) {
						buttonGPSDetect.setOnClickListener(gpsDetectListener);
						buttonGPSClear.setOnClickListener(gpsClearListener);
					} else {
						editTextAddress.setInputType(InputType.TYPE_NULL);
					}
				} else {
					// Any other field type gets a plain text row that is not mapped, so nothing is
					// read back from it.
					root = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_textfield, ll_container, false);
				}
				// The star marks mandatory fields; saveItems enforces this only for text, large
				// text and the two spinner types.
				if (item.isMandatory()) {
					TextView tv_star = (TextView) root.findViewById(R.id.tv_star);
					tv_star.setVisibility(View.VISIBLE);
				}
				TextView tv_title = (TextView)root.findViewById(R.id.tv_title);
				if (tv_title != null && editor != null && editor.getLabels() != null && editor.getLabels().size() > 0) {
					tv_title.setText(HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabels()).getValue());
				} else {
					tv_title.setText(item.getTitle());
				}
				
				// The map fragment is added after the row is attached, so the container it goes
				// into is part of the view tree; getMapAsync then calls onMapReady.
				ll_container.addView(root);
				if (item.getFieldType() == FieldTypeEnum.gps) {
					mapFragment = MapFragment.newInstance();
					// The platform fragment manager is used here, matching MapFragment.
					FragmentTransaction transaction = ((FragmentActivity) root.getContext()).getFragmentManager().beginTransaction();
					transaction.add(frameMap.getId(), mapFragment);
					transaction.commit();
					mapFragment.getMapAsync(this);
				}
			}
		} catch (Exception e) {
			// Printed only; the screen keeps whatever rows were built before the failure.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the row's help button, when the layout has one, and opens WebActivity with the hint as
	 * HTML and the field label as title.
	 */
	private void setHint(LinearLayout root, final ReportItem item, final HSEQField editor) {
		ImageButton bt = (ImageButton)root.findViewById(R.id.bt_help);
		if (bt != null) {
			bt.setVisibility(View.VISIBLE);
			bt.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QuickReportActivity.this, WebActivity.class);
					intent.putExtra("html", item.getHint());
					String title = HSEQEditorUtils.getLanguageLabelByLabels(QuickReportActivity.this, editor.getLabels()).getValue();
					intent.putExtra("title", title);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Sets up the screen: starts the receiver list load when automail is on, applies the saved
	 * language, resolves the report and form index from the intent, loads field metadata, wires
	 * the photo, clear, save and send buttons, then loads items from the saved report or the form
	 * template before building the rows.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quickreport);
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			// Its result reaches mHandler, which handles it only after onCreate has returned, by
			// which time initContent has set any receiver spinner for parseJson.
			Thread emailThread = new Thread(new LoadEmailsThread());
			emailThread.start();
		}
		findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		imageWidth = getResources().getDisplayMetrics().widthPixels / 3 - 30;
		sph = new SharedPreferencesHelper(this);
		String prefferedLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		// The locale is set before any string resource is read below.
		if(prefferedLanguage != null && prefferedLanguage.length() >= 1) {
			LanguageUtil.setDefaultLocale(this, prefferedLanguage);
		}

		// An intent with a report resumes it and takes the form index from it; otherwise the index
		// extra must be present.
		Object obj = getIntent().getExtras().get("report");
		if (obj != null) {
			report = (Report)getIntent().getExtras().get("report");
			report.setTransient(false);
			index = report.getIndexOfReport();
		} else {
			index = (Integer)getIntent().getExtras().get("index");
		}

		if (report == null) {
			report = new Report();
		}
		
		// Field metadata depends on the report and the form index, so this must follow the report
		// lookup.
		editorMap = HSEQEditorUtils.getHSEQFieldMap(report, sph.getValue("HSEQEditor"), this.index);
	
		tv_title = (TextView)findViewById(no.melnebex.mellorautils.R.id.formName);
		
		// Indexes 1 to 6 set the header and the title used in the mail, XML and PDF; any other
		// index leaves both unset.
		switch(index) {
		case 1:
			tv_title.setText(R.string.form1name);
			reportTitle = getResources().getString(R.string.form1);
			break;
		case 2:
			tv_title.setText(R.string.form2name);
			reportTitle = getResources().getString(R.string.form2);
			break;
		case 3:
			tv_title.setText(R.string.form3name);
			reportTitle = getResources().getString(R.string.form3);
			break;
		case 4:
			tv_title.setText(R.string.form4name);
			reportTitle = getResources().getString(R.string.form4);
			break;
		case 5:
			tv_title.setText(R.string.form5name);
			reportTitle = getResources().getString(R.string.form5);
			break;
		case 6:
			tv_title.setText(R.string.form6name);
			reportTitle = getResources().getString(R.string.form6);
			break;
		default:
			break;
		}
		
		imageButton1 = (ImageButton)findViewById(R.id.ImageButton1);
		imageButton2 = (ImageButton)findViewById(R.id.ImageButton2);
		imageButton3 = (ImageButton)findViewById(R.id.ImageButton3);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		imageView2 = (ImageView)findViewById(R.id.imageView2);
		imageView3 = (ImageView)findViewById(R.id.imageView3);
				
		imageButton1.setOnClickListener(this);
		imageButton2.setOnClickListener(this);
		imageButton3.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		imageView2.setOnClickListener(this);
		imageView3.setOnClickListener(this);
					
		// Thumbnails are squares of imageWidth.
		imageView1.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
		imageView2.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
		imageView3.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageWidth));
		
		clearButton = (Button)findViewById(R.id.buttonClear);		
		clearButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				// The Yes label sits on the negative button and is the one that clears; No does
				// nothing.
				new AlertDialog.Builder(QuickReportActivity.this).setTitle(no.melnebex.mellorautils.R.string.clear_warning_message)				
				.setNegativeButton(R.string.Yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								clearReport();
							}
						})
				.setPositiveButton(R.string.No,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {							
							}
						})
				.show();
			}
		});
		
		Button saveButton = (Button)findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Save copies widget values without mandatory checks before persisting.
				saveItems(false);  
				saveReport();
				Toast.makeText(QuickReportActivity.this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
			}
		});
		sendButton = (Button)findViewById(R.id.buttonSent);
		sendButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Send checks mandatory fields and, when all pass, starts loadProgress.
				saveItems(true);			 			 
			}
		});
		
		// A saved report's items are rebuilt from its JSON in order; JSON that is not an array
		// leaves the list empty.
		if (report.getId() > 0) { //report has data
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonElement el = parser.parse(report.getJson());
			if (el.isJsonArray()) {
				JsonArray array = el.getAsJsonArray();
				for (int i = 0; i < array.size(); i ++) {
					ReportItem item = gson.fromJson(array.get(i), ReportItem.class);
					reportItemList.add(item);
				}
			}
			
			// Each filled slot shows its image and reveals the next add button; imageNumber ends
			// as the highest filled slot. The form's slot flags and working files, which saveReport
			// reads, are set from this report's own images, so no other report's pictures stay.
			sph.removeAll(index);
			if (report.getImagePath1() != null && report.getImagePath1().length() > 0) {
				imageView1.setVisibility(View.VISIBLE);
				imageButton1.setVisibility(View.GONE);
				imageButton2.setVisibility(View.VISIBLE);
				
				haveImage = true;
				imageNumber = 1;
				// The archive file is decoded and rewritten under the working name
				// hseq<slot><index>, which getBitmap and saveReport read.
				String path = CommonUtil.getFilesPath(this) + report.getImagePath1() + ".jpg";
				File file = new File(path);
				Bitmap bitmap = null;
				try (InputStream is = file.toURL().openStream()) {
					bitmap = BitmapFactory.decodeStream(is);
					imageView1.setImageBitmap(bitmap);
					sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
					this.saveBitmapForArchive(bitmap, "hseq1" + index);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}

			if (report.getImagePath2() != null && report.getImagePath2().length() > 0) {
				imageView2.setVisibility(View.VISIBLE);
				imageButton2.setVisibility(View.GONE);
				imageButton3.setVisibility(View.VISIBLE);
				
				haveImage = true;
				imageNumber = 2;
				String path = CommonUtil.getFilesPath(this) + report.getImagePath2() + ".jpg";
				File file = new File(path);
				Bitmap bitmap = null;
				try (InputStream is = file.toURL().openStream()) {
					bitmap = BitmapFactory.decodeStream(is);
					imageView2.setImageBitmap(bitmap);
					sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
					this.saveBitmapForArchive(bitmap, "hseq2" + index);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}		
			
			if (report.getImagePath3() != null && report.getImagePath3().length() > 0) {
				imageView3.setVisibility(View.VISIBLE);
				imageButton3.setVisibility(View.GONE);
				
				haveImage = true;
				imageNumber = 3;
				String path = CommonUtil.getFilesPath(this) + report.getImagePath3() + ".jpg";
				File file = new File(path);
				Bitmap bitmap = null;
				try (InputStream is = file.toURL().openStream()) {
					bitmap = BitmapFactory.decodeStream(is);
					imageView3.setImageBitmap(bitmap);
					sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
					this.saveBitmapForArchive(bitmap, "hseq3" + index);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			sph.commit();
			
		} else {
			// A new report takes the form template, is marked in progress with its index and the
			// header text as type, and clearReport runs while reportItemFieldMap is still empty,
			// so it only resets the photo slots and their preference flags.
			reportItemList = DynamicReport.getReportItemListByIndex(this, index);
			report.setInProgress();
			report.setIndexOfReport(index);
			report.setType(tv_title.getText().toString());
			clearReport();
		}
		// Rows are built last, once the item list and editorMap are final.
		initContent();		
		hideKeyboard();
	}

	/**
	 * Copies widget values into items and, when save is true, checks mandatory fields and starts
	 * the send. Text, large text and GPS rows store their text; spinners store the selected label
	 * and position; connected spinners store only the first-level position; radio and checkbox
	 * rows already hold values set by their listeners.
	 */
	private void saveItems(boolean save) {
		Iterator<Map.Entry<ReportItem, View>> it = reportItemFieldMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ReportItem, View> entry = it.next();
			ReportItem item = entry.getKey();
			View view = entry.getValue();
			if (item.getFieldType() == FieldTypeEnum.textfield
					|| item.getFieldType() == FieldTypeEnum.largetext 
					|| item.getFieldType() == FieldTypeEnum.gps) {					
				EditText editText = (EditText)view;
				item.setValue(editText.getText().toString());
				if (item.getTextfieldType() == ReportItem.TextFieldTypeEnum.date
						|| item.getTextfieldType() == ReportItem.TextFieldTypeEnum.datetime) {
					// Field t1, when it is a date or date-time field, also sets the report date
					// used in file names.
					if (item.getDbId().equals("t1")) {
						report.setDate(editText.getText().toString());
					}
				}				
			} else if (item.getFieldType() == FieldTypeEnum.radiobutton
					|| item.getFieldType() == FieldTypeEnum.checkbox) {
				//radio button and checkbox do nothing	
			}else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext) {
				// The nested free-text item is read through its own map entry.
				ReportItem lt = item.getRadiobutton_largetext();
				EditText editText = (EditText)reportItemFieldMap.get(lt);
				lt.setValue(editText.getText().toString());
			}else if (item.getFieldType() == FieldTypeEnum.spinner){
				Spinner spinner = (Spinner)view;
				if (spinner == null) continue;
				// The selected label becomes the value, and the position goes into index, which
				// the mandatory check reads.
				if (spinner.getSelectedItem() != null) {
					item.setValue(spinner.getSelectedItem().toString());
				}
				item.setIndex(spinner.getSelectedItemPosition());
				// The receiver spinner also stores its label and position on the report.
				if (item.getSpinnerType() == SpinnerTypeEnum.receiver) {
					if (spinner.getSelectedItem() != null) {
						report.setReceiverMail(spinner.getSelectedItem().toString());
						report.setReceiverMailIndex(spinner.getSelectedItemPosition());
					}
				}
			} else if (item.getFieldType() == FieldTypeEnum.connected_spinner){
				Spinner spinner = (Spinner)view;
				if (spinner == null) continue;
				item.setIndex(spinner.getSelectedItemPosition());
			}
			// Checks run per entry right after it is copied; the first empty mandatory text field,
			// or mandatory spinner still on its blank position 0, shows a message and returns, so
			// later entries are not copied and nothing is sent.
			if (save && item.isMandatory() && (item.getFieldType() == FieldTypeEnum.textfield
					|| item.getFieldType() == FieldTypeEnum.largetext)
					&& (item.getValue() == null || item.getValue().length() == 0)) {
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;
			} else if (save && item.isMandatory() && (item.getFieldType() == FieldTypeEnum.spinner
					|| item.getFieldType() == FieldTypeEnum.connected_spinner)
					&& item.getIndex() == 0) {
				Toast.makeText(this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (save) {
			loadProgress();
		}
	}

	private String emailJson;
	private List<Mails> mailList = new ArrayList<Mails>();
	/**
	 * Fills the receiver spinner from the receiver JSON array: a blank entry first, then each
	 * receiver whose modules contain ",quick,", and then selects the stored or preferred receiver.
	 * Does nothing before the spinner exists or when the array is empty; only JSON syntax errors
	 * are caught.
	 */
	private void parseJson(String json) {
		if(spinnerReceiverMail == null) {
			return;
		}
		
		JsonParser parser = null;
		try {			
			Gson gson = new Gson();
			parser = new JsonParser();
			JsonElement element = parser.parse(json);
			JsonArray array = element.getAsJsonArray();
			
			if (array.size() > 0) {	
				
				Mails mailDefault = new Mails();
				mailDefault.setFull_name("");
				// mailList and the adapter are built from the same entries, so spinner positions
				// index mailList directly in postString and saveReport.
				mailList = new ArrayList<Mails>();
				mailList.add(mailDefault);
				
				for (int i = 0; i < array.size(); i ++) {
					Mails mail = gson.fromJson(array.get(i), Mails.class);
					// In report-type mode a receiver also needs no setting id, or a report_type
					// list holding this report's type id between commas; ",3,7," matches type 7
					// but not type 37.
					if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
						if ((mail.getSetting_id() == null || (mail.getReport_type() != null && mail.getReport_type().indexOf("," + report.getType_id() + ",") > -1))
							&& mail.getModules() != null && mail.getModules().indexOf(",quick,") > -1) {
							mailList.add(mail);
						}
					} else if (mail.getModules() != null && mail.getModules().indexOf(",quick,") > -1) {
						mailList.add(mail);
					}
				}
				
				// Spinner entries are the receivers' full names, with the blank default first.
				String[] array2 = new String[mailList.size()];
				for (int i = 0; i < mailList.size(); i ++) {											
					array2[i] = mailList.get(i).getFull_name();
				}
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array2);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerReceiverMail.setAdapter(adapter);
				// A saved report's receiver setting id wins; a new report uses the preferred
				// receiver; positions outside the list are ignored.
				int pre = 0;
				if (report != null && report.getId() > 0) {
					pre = HSEQReportsUtils.getReceiverIndexBySettingId(report.getReceiverMailSettingId(), sph, 0);
				} else {
					pre = HSEQReportsUtils.getReceiverIndexBySettingId(sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER), sph, 0);
				}			
				if (pre > -1 && pre < mailList.size()) {
					spinnerReceiverMail.setSelection(pre);
				}
			}
		} catch (JsonSyntaxException jse) {
			jse.printStackTrace();
		}
	} 

	/**
	 * Photo slot taps: an add button offers picking or taking a photo for its slot, and a filled
	 * image goes to editImage.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton1:
			imageIndex = 1;
			addImage(false);
			break;
		case R.id.ImageButton2:
			imageIndex = 2;
			addImage(false);
			break;
		case R.id.ImageButton3:
			imageIndex = 3;
			addImage(false);
			break;
		case R.id.imageView1:
			imageIndex = 1;
			editImage();
			break;
		case R.id.imageView2:
			imageIndex = 2;
			editImage();
			break;
		case R.id.imageView3:
			imageIndex = 3;
			editImage();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Only the highest filled slot offers delete, edit and change, so photos are removed from the
	 * end and the slots stay contiguous; a lower slot offers pick, take or edit through addImage.
	 */
	private void editImage() {
		int imagesCount = getTheImagesCount();
		if (imageIndex == imagesCount) {
			new AlertDialog.Builder(this)
			.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deleting a slot shows its add button again and hides the next slot's.
					if (imageIndex == 3) {
						imageButton3.setVisibility(View.VISIBLE);					
						imageView3.setImageBitmap(null);
						imageView3.setVisibility(View.GONE);
						// Clearing the flag is what makes saveReport and getTheImagesCount skip
						// this slot, and clearing the path drops it from the report; the file on
						// disk stays.
						sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
						report.setImagePath3(null);
						sph.commit();
					} else if (imageIndex == 2) {
						imageButton2.setVisibility(View.VISIBLE);
						imageButton3.setVisibility(View.GONE);
						imageView2.setImageBitmap(null);
						imageView2.setVisibility(View.GONE);
						sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
						report.setImagePath2(null);
						sph.commit();
					} else if (imageIndex == 1) {
						imageButton1.setVisibility(View.VISIBLE);
						imageButton2.setVisibility(View.GONE);
						imageView1.setImageBitmap(null);
						imageView1.setVisibility(View.GONE);
						sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
						report.setImagePath1(null);
						sph.commit();
					}	                
	            }
	        }).setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	 
	        		// Saved first so a saved report's archive paths are current before the editor
	        		// opens the file.
	        		saveReport();
	        		String path;
	        		if (report != null && report.getId() > 0) {
	        			path = CommonUtil.getFilesPath(QuickReportActivity.this) + (imageIndex == 1? report.getImagePath1() : (imageIndex == 2? report.getImagePath2() : report.getImagePath3())) + ".jpg";
	        		} else
	        			path = CommonUtil.getFilesPath(QuickReportActivity.this) + imageIndex + index + ".jpg";
                	Intent photoEditor = new Intent(QuickReportActivity.this, PhotoEditor.class);
                    photoEditor.putExtra("filepath", path);
                    startActivityForResult(photoEditor, EDIT_PHOTO);
	            }
	        }).setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	addImage(true);                    
                }
            }).show();                                  	
			
		} else {
			addImage(true);
		}
		
	}

	/**
	 * Returns the highest slot whose preference flag is non-empty, or 0; flags set for slots 1 and
	 * 2 with slot 3 empty give 2.
	 */
	private int getTheImagesCount() {
		
		if(sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) {
			return 3;
		} else if(sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) {
			return 2;
		} else if(sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Offers the gallery (SELECT_IMAGE) or the camera (CAPTURE_IMAGE), and with withEdit also the
	 * photo editor; each result is handled in onActivityResult for the current imageIndex.
	 */
	private void addImage(boolean withEdit) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNegativeButton(R.string.select_picture, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_IMAGE);
			}
		});
		builder.setPositiveButton(R.string.take_picture, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The camera writes into a fixed Pic.jpg in the directory from
				// FileUtils.getFileDir, created beforehand, which onActivityResult decodes.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					// Open default camera
					File tempDir  = new File(FileUtils.getFileDir(QuickReportActivity.this));
	                File tempFile = new File(tempDir.getPath(), "Pic.jpg");
	                // Make sure the directory exists.
				    if (!tempDir.exists()) {
				    	tempDir.mkdirs();
				    }
				    if (!tempFile.exists()) {
						try {
							tempFile.createNewFile();
						} catch (IOException e) {
							Log.d("", e.getMessage());
						}
					}
					FileUtils.startActionCapture(QuickReportActivity.this, tempFile, CAPTURE_IMAGE);
				} else {
					Toast.makeText(getBaseContext(), "Camera is not available", Toast.LENGTH_LONG).show();
				}
			}
		});
		if (withEdit) {
			builder.setNeutralButton(R.string.editImage, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	 
	        		saveReport();
	        		String path;
	        		// A saved report edits its archive file report<slot>_<id>.jpg; an unsaved one
	        		// edits the working file, e.g. slot 2 of form 4 is hseq24.jpg.
	        		if (report != null && report.getId() > 0) {
	        			path = CommonUtil.getFilesPath(QuickReportActivity.this) + (imageIndex == 1? report.getImagePath1() : (imageIndex == 2? report.getImagePath2() : report.getImagePath3())) + ".jpg";
	        		} else
	        			path = CommonUtil.getFilesPath(QuickReportActivity.this) + "hseq" + imageIndex + index + ".jpg";
                	Intent photoEditor = new Intent(QuickReportActivity.this, PhotoEditor.class);
                    photoEditor.putExtra("filepath", path);
                    startActivityForResult(photoEditor, EDIT_PHOTO);
	            }
	        });
		}
		builder.show();
	}	

	/**
	 * Picks how to send: with no connection and database sending on, sync mode offers to keep the
	 * report for later and otherwise only an alert is shown; in every other case, including when
	 * database sending is off, a progress dialog shows and LoadThread runs.
	 */
	private void loadProgress() {
		if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
			offline();
		} else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(this).setTitle(R.string.failToDatabase).setMessage(R.string.noInternet).
			setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(AppConfiguration.SEND_TO_DB? R.string.sentingToDatabase : R.string.send));
			mProgressDialog.show();
			Thread certThread = new Thread(new LoadThread());
			certThread.start();
		}
	}
	
	/**
	 * Asks before saving the report for later; only OK continues to loadOfflineProgress.
	 */
	private void offline() { 
	    new AlertDialog.Builder(QuickReportActivity.this)
	    .setTitle(R.string.offline_upload_title)
	    .setMessage(getResources().getString(R.string.offline_upload_message))
	    .setNegativeButton(getResources().getString(R.string.Cancel),	new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        		            
	        }})
	    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadOfflineProgress();
            }
        }).show();
	}
	
	/**
	 * Shows a progress dialog and runs LoadOfflineThread, which answers mHandler with 2, or 0 on
	 * failure.
	 */
	private void loadOfflineProgress() {
		mProgressDialog = CommonUtil.loadProgressDialog(this, "");
		mProgressDialog.show();
		Thread certThread = new Thread(new LoadOfflineThread());
		certThread.start();
	}
	
	/**
	 * Posts the form to the report API, then uploads the map snapshot and each stored photo under
	 * the returned report id. Runs on LoadThread; any failure, including a non-numeric id in the
	 * reply, is rethrown so the send ends as failed.
	 */
	private void getData() throws Exception {
		// Saving first gives the photos their archive names, which the uploads below read.
		saveReport();
		String uploadFilePath;
		String uploadFileName;
		try {
			String result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/add", postString());
			Log.d("submit", result);
			Gson gson = new Gson();
			ReturnModel rm= gson.fromJson(result, ReturnModel.class);
			int reportId = Integer.parseInt(rm.getId());			
		  	
			//upload picture
			if (haveImage) {			
				uploadFilePath = CommonUtil.getFilesPath(this);
				
				List<String[]> paramList = new ArrayList<String[]>();
				paramList.add(new String[]{"uid", AppConfiguration.UID});
				paramList.add(new String[]{"id", reportId + ""});
				paramList.add(new String[]{"report", "quick"});
				paramList.add(new String[]{"sub_report", "enclosure"});
				try {
					if (mapSnapshot != null) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] data = stream.toByteArray();						
						String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportId + "_map.jpg", paramList, "filename");
						Log.d("upload picture", uploadResult);
					}
					
					if (report.getImagePath1() != null && report.getImagePath1().length() > 0){
						uploadFileName = uploadFilePath + report.getImagePath1() + ".jpg";
						byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(new File(uploadFileName)));
						String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportId + "_1.jpg", paramList, "filename");
						Log.d("upload picture", uploadResult);
					}
					if (report.getImagePath2() != null && report.getImagePath2().length() > 0){
						uploadFileName = uploadFilePath + report.getImagePath2() + ".jpg";
						byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(new File(uploadFileName)));
						String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportId + "_2.jpg", paramList, "filename");
						Log.d("upload picture", uploadResult);
					}
					if (report.getImagePath3() != null && report.getImagePath3().length() > 0){
						uploadFileName = uploadFilePath + report.getImagePath3() + ".jpg";
						byte[] data = CommonUtil.inputStream2Byte(new FileInputStream(new File(uploadFileName)));
						String uploadResult = new HttpsURLConnectionHelper().uploadFile(data, reportId + "_3.jpg", paramList, "filename");
						Log.d("upload picture", uploadResult);
					}
				} catch(Exception e) {
					Log.d("upload picture", e.getMessage());
					// A failed upload fails the send, so the report is not marked as uploaded.
					throw e;
				}		
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
	
	/**
	 * Background send: posts when database sending is on and answers mHandler with 1 on success or
	 * 0 on any failure. With database sending off it still answers 1, so the report is marked sent
	 * and mailed.
	 */
	private class LoadThread implements Runnable {
		@Override
		public void run() {
			Message m = new Message();
			try {
				if (AppConfiguration.SEND_TO_DB) getData();
				m.what=1;
			} catch (Exception e) {
				m.what = 0;
			}
			mHandler.sendMessage(m);
		}
	}
	/**
	 * Builds the form-encoded body: account fields, status, reporter name, the chosen receiver,
	 * then one HrReport[dbId] pair per mapped item. Choice fields send option ids found by
	 * matching the shown label against option labels in the current language, so a blank or
	 * unmatched label sends nothing.
	 */
	private String postString() {
		StringBuffer sb = new StringBuffer();
		List<NameValuePair> params = new ArrayList<NameValuePair>();		
		
		params.add(new BasicNameValuePair("uid", AppConfiguration.UID));
		String subuid = new SharedPreferencesHelper(this).getValue(SharedPreferencesHelper.USER_SUBUID);
		// An empty sub-user id is sent as 0.
		if (StringUtils.isEmpty(subuid)) subuid = "0"; 
		params.add(new BasicNameValuePair("subuid", subuid));		
		params.add(new BasicNameValuePair("os", "Android"));
		params.add(new BasicNameValuePair("hr_hash", HttpsURLConnectionHelper.getKey(this)));
		
		params.add(new BasicNameValuePair("HrReport[uid]", AppConfiguration.UID));
		params.add(new BasicNameValuePair("HrReport[type_id]", "" + report.getType_id()));
		
		params.add(new BasicNameValuePair("HrReport[status]", "Open"));	
		// The reporter field name comes from configuration, and its value is SETTING1 and SETTING2
		// joined by a space.
		params.add(new BasicNameValuePair("HrReport[" + AppConfiguration.REPORTBY_ID + "]", sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)));
		if (AppConfiguration.AUTOMAIL_ENABLED) {	
			int pre = spinnerReceiverMail.getSelectedItemPosition();
			// The spinner position indexes mailList directly; a position past its end sends no
			// receiver.
			if (mailList != null && mailList.size() > 0 && pre < mailList.size()) {
				Mails mail = mailList.get(pre);
				params.add(new BasicNameValuePair("HrReport[receiver_mail]", mail.getEmail()));
				params.add(new BasicNameValuePair("HrReport[setting_id]", mail.getSetting_id()));
			}
			params.add(new BasicNameValuePair("HrReport[your_mail]", sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL)));
		}
		Iterator<Map.Entry<ReportItem, View>> it = reportItemFieldMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<ReportItem, View> entry = it.next();
			ReportItem item = entry.getKey();
			View view = entry.getValue();
			if (item.getFieldType() == FieldTypeEnum.textfield
					|| item.getFieldType() == FieldTypeEnum.largetext
					|| item.getFieldType() == FieldTypeEnum.gps) {					
				EditText editText = (EditText)view;
				String strValue = editText.getText().toString();
				// Date fields are converted by Utils.getDBDateFormat before sending.
				if (item.getTextfieldType() == TextFieldTypeEnum.date
						|| item.getTextfieldType() == TextFieldTypeEnum.datetime) {
					strValue = Utils.getDBDateFormat(editText.getText().toString());
				}
				params.add(new BasicNameValuePair("HrReport["+ item.getDbId() + "]", strValue));				
			} else if (item.getFieldType() == FieldTypeEnum.sign) {
				// A signature with a file is sent as a base64 data URL; a read failure skips the
				// field.
				if (item.getValue() != null) {
					String path = CommonUtil.getFilesPath(QuickReportActivity.this) + item.getValue();
					try {
						String temp = XMLUtils.getImageBase64Str(path);
						temp = "data:image/png;base64," + temp;
						// Encoded once, with the other values, when the body is joined below.
						params.add(new BasicNameValuePair("HrReport[" + item.getDbId() + "]", temp));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (item.getFieldType() == FieldTypeEnum.checkbox) {
				// Checkbox values go as stored, in the ##id## joined form.
				params.add(new BasicNameValuePair("HrReport["+ item.getDbId() + "]", item.getValue()));
			} else if (item.getFieldType() == FieldTypeEnum.radiobutton) {				
				RadioGroup radioGroup = (RadioGroup)view;
				String radioValue = item.getValue();
				HSEQField editor = editorMap.get(item.getDbId());
				if (editor != null && radioValue != null && radioValue.length() > 0) {
					ArrayList<HSEQOption> options = editor.getOptions();
					if (options != null) {									
						for (int i = 0; i < options.size(); i ++) {
							HSEQOption option = options.get(i);
							String labelYesNo = HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue();
							if (labelYesNo.equals(radioValue)) {
								params.add(new BasicNameValuePair("HrReport["+ item.getDbId() + "]", option.getId()));
								break;
							}
						} 
					}
				}
			} else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext){
				RadioGroup radioGroup = (RadioGroup)view;
				// The checked button decides the label; with nothing checked the id is -1, which
				// also gives Poor.
				int id = radioGroup.getCheckedRadioButtonId();
				String radioValue = (id == R.id.rb_yes)?"Good" : "Poor";
				HSEQField editor = editorMap.get(item.getDbId());
				if (editor != null && radioValue.length() > 0) {
					ArrayList<HSEQOption> options = editor.getOptions();
					if (options != null) {									
						for (int i = 0; i < options.size(); i ++) {
							HSEQOption option = options.get(i);
							String labelYesNo = HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue();
							if (labelYesNo.equals(radioValue)) {
								params.add(new BasicNameValuePair("HrReport["+ item.getDbId() + "]", option.getId()));
								break;
							}
						} 
					}
				}
				
				ReportItem lt = item.getRadiobutton_largetext();
				EditText editText = (EditText)reportItemFieldMap.get(lt);
				// The free text is sent under the nested item's own db id, read straight from its
				// box.
				params.add(new BasicNameValuePair("HrReport["+ lt.getDbId() + "]", editText.getText().toString()));
			} else if (item.getFieldType() == FieldTypeEnum.spinner || item.getFieldType() == FieldTypeEnum.connected_spinner){				
				Spinner spinner = (Spinner)view;
				// The selected label is matched against option labels; for connected spinners only
				// the first level is matched this way, and the lower levels come from stored
				// positions.
				String strPriority = spinner.getSelectedItem().toString();
				
				HSEQField editor = editorMap.get(item.getDbId());									
				if (editor != null && strPriority != null && strPriority.length() > 0) {
					ArrayList<HSEQOption> options = editor.getOptions();
					if (options != null) {									
						for (int i = 0; i < options.size(); i ++) {
							HSEQOption option = options.get(i);
							String labelYesNo = HSEQEditorUtils.getLanguageLabelByLabels(this, option.getLabels()).getValue();
							if (labelYesNo.equals(strPriority)) {
								params.add(new BasicNameValuePair("HrReport["+ item.getDbId() + "]", option.getId()));
								if (item.getFieldType() == FieldTypeEnum.connected_spinner && item.getIndex_second() > 0) {
									// Stored positions include the blank entry, so index_second 2
									// reads children.get(1); a blank level sends nothing.
									HSEQOption childOption = option.getChildren().get(item.getIndex_second() - 1);
									params.add(new BasicNameValuePair("HrReport["+ editor.getColumn2().getColumn() + "]", childOption.getId()));
									if(editor.getType().equals("dropdown3") && item.getIndex_third() > 0) {
										params.add(new BasicNameValuePair("HrReport["+ editor.getColumn3().getColumn() + "]", option.getChildren().get(item.getIndex_second() - 1).getChildren().get(item.getIndex_third() - 1).getId()));
									}
								}
								break;
							}
						} 
					}
				}			
			}
		}
		
		// Names are appended as they are and values are percent-encoded, so a value a b&c becomes
		// a%20b%26c; pairs are joined with &.
		for (int i = 0; i < params.size(); i ++) {
			NameValuePair nvp = params.get(i); 
			if (i != 0) sb.append("&");
			sb.append(nvp.getName()).append("=").append(Uri.encode(nvp.getValue()));
		}
		return sb.toString();
	}
	
	/**
	 * Saves the report and, when email is on, builds the PDF, then answers mHandler with 2, or 0
	 * on any failure.
	 */
	private class LoadOfflineThread implements Runnable {
		@Override
		public void run() {
			Message m = new Message();
			try {
				saveReport();
				if (AppConfiguration.EMAIL_ENABLED) generaterPDF();
				m.what=2;
			} catch (Exception e) {
				m.what = 0;
			}
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Bound to the main thread's looper, where the activity is created, so results of the worker
	 * threads are applied to the UI here. 1 marks the report sent and uploaded and 2 marks it for
	 * later upload; both save and then mail or finish. 0 reports a failure, 3 loads the fetched
	 * receivers, and every message, any other value included, dismisses the progress dialog.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				report.setSent();
				report.setUpload(1);
				saveReport();
			    if (AppConfiguration.EMAIL_ENABLED) {			    	
			    	sentEmail();			    	
			    } else {
					backAndShowMessage(getResources().getString(R.string.successToDatabase));
			    }
			} else if (msg.what == 0) {
				Toast.makeText(QuickReportActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();				
			} else if (msg.what == 2) {
				report.setUpload(2);
				saveReport();
				if (AppConfiguration.EMAIL_ENABLED) {			    	
			    	sentEmail();			    	
			    } else {
					backAndShowMessage(getResources().getString(R.string.successToDatabase));
			    }
			} else if (msg.what == 3) {
				parseJson(emailJson);
			}
			if(mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
		
	};
	
	/**
	 * Empties text rows, resets choice rows and spinners, and clears all photo slots and their
	 * preference flags. Signature, checkbox and GPS rows are not touched, and item values change
	 * only when saveItems later copies the emptied widgets.
	 */
	private void clearReport() {
		
		Iterator<Map.Entry<ReportItem, View>> it = reportItemFieldMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<ReportItem, View> entry = it.next();
			ReportItem item = entry.getKey();
			View view = entry.getValue();
			if (item.getFieldType() == FieldTypeEnum.textfield
					|| item.getFieldType() == FieldTypeEnum.largetext) {
				EditText editText = (EditText)view;
				editText.setText("");
			} else if (item.getFieldType() == FieldTypeEnum.radiobutton) {
				RadioGroup radioGroup = (RadioGroup)view;
				radioGroup.clearCheck();
				// Checking the second button fires the row's listener, so index becomes 1 and the
				// value becomes that button's label.
				radioGroup.check(R.id.rb_no);
			} else if (item.getFieldType() == FieldTypeEnum.radiobutton_largetext){
				RadioGroup radioGroup = (RadioGroup)view;
				radioGroup.clearCheck();
				// Checking the first button hides the text box, which is then emptied.
				radioGroup.check(R.id.rb_yes);
				EditText editText = (EditText)reportItemFieldMap.get(item.getRadiobutton_largetext());
				if (editText != null) {
					editText.setText("");
				}
			} else if (item.getFieldType() == FieldTypeEnum.spinner) {
				Spinner spinner = (Spinner)view;
				spinner.setSelection(0);
			} else if (item.getFieldType() == FieldTypeEnum.spinner || item.getFieldType() == FieldTypeEnum.connected_spinner) {
				Spinner spinner = (Spinner)view;
				spinner.setSelection(0);
			}
		}
		imageView1.setImageDrawable(null);
		imageView2.setImageDrawable(null);
		imageView3.setImageDrawable(null);
		imageView1.setVisibility(View.GONE);
		imageView2.setVisibility(View.GONE);
		imageView3.setVisibility(View.GONE);
		imageButton1.setVisibility(View.VISIBLE);
		imageButton2.setVisibility(View.GONE);
		imageButton3.setVisibility(View.GONE);
		haveImage = false;
		imageNumber = 0;
		report.setImagePath1(null);
		report.setImagePath2(null);
		report.setImagePath3(null);
		
		// The flags are written as empty strings after removeAll so getTheImagesCount and
		// saveReport read them as no photo.
		sph.removeAll(index);
		sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "");
		sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "");
		sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "");
		sph.commit();
	}
	
	/**
	 * Persists the report: serializes all items to JSON, stores the receiver choice, saves to get
	 * an id, then names every flagged photo report<slot>_<id> and copies its working file there,
	 * saving again when any photo exists. Returns the report id. With id 42 and slots 1 and 3
	 * flagged, the paths become report1_42 and report3_42 and imageNumber becomes 3.
	 */
	private int saveReport() {
		Gson gson = new Gson();
		String main = gson.toJson(reportItemList);
		report.setJson(main);  
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			report.setReceiverMailIndex(spinnerReceiverMail.getSelectedItemPosition());
			if (mailList.size() > 0 && mailList.size() > spinnerReceiverMail.getSelectedItemPosition()) {
				Mails mail = mailList.get(spinnerReceiverMail.getSelectedItemPosition());
				report.setReceiverMailSettingId(mail.getSetting_id());
				report.setReceiverMailAddress(mail.getEmail());
			}
		}
		
		// Both are recounted from the preference flags on every save.
		haveImage = false;
		imageNumber = 0;
		
		// The first save has to come before the photo names, which carry the id.
		report.save();
		int reportId = report.getId();
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH1 + index).length() > 0) { // have image
			haveImage = true;
			imageNumber = 1;
			report.setImagePath1("report1_" + reportId);
			this.saveBitmapForArchive(getBitmap(1), report.getImagePath1());
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH2 + index).length() > 0) { // have image
			haveImage = true;
			imageNumber = 2;
			report.setImagePath2("report2_" + reportId);
			this.saveBitmapForArchive(getBitmap(2), report.getImagePath2());
		}
		if (sph.getValue(SharedPreferencesHelper.PIC_PATH3 + index).length() > 0) { // have image
			haveImage = true;
			imageNumber = 3;
			report.setImagePath3("report3_" + reportId);
			this.saveBitmapForArchive(getBitmap(3), report.getImagePath3());
		}
		// The second save stores the photo paths set above.
		if (haveImage) {
			report.save();	
		}
		return reportId;
	}
	
	/**
	 * Writes the report as XML to the .xml file and returns it: a Type element, one element per
	 * item, the reporter after the first item, then the photos in base64. Titles prefer xmlTitle
	 * over the editor label over the item title.
	 */
	private String getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<HSEQ>\n");
		sb.append("<Type>").append(reportTitle).append("</Type>\n");
		for(int i = 0; i < reportItemList.size(); i ++) {
			ReportItem item = reportItemList.get(i);
			HSEQField editor = editorMap.get(item.getDbId());			
			
			// A signature becomes its image in base64, or an empty element without a file; no
			// reporter element follows a signature in first place.
			if (item.getFieldType() == FieldTypeEnum.sign) {
				String path = CommonUtil.getFilesPath(this) + item.getValue();
				sb.append(XMLUtils.getFieldXML(item.getTitle(), (item.getValue() != null && item.getValue().length() > 0)? XMLUtils.getImageBase64Str(path) : ""));
			} else {
				
				String title = item.getTitle();
				if (editor != null && editor.getLabels() != null && editor.getLabels().size() > 0) {
					title = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabels()).getValue();
				}
				if (item.getXmlTitle() != null && item.getXmlTitle().length() > 0) {
					title = item.getXmlTitle();
				}
				sb.append(XMLUtils.getFieldXML(title, item.getValue()));

				if (i == 0) {
					String reportBy = XMLUtils.toCamelCase(getString(R.string.ReportBy));
					sb.append("<" + reportBy + ">").append(sph.getValue(SharedPreferencesHelper.SETTING1) + sph.getValue(SharedPreferencesHelper.SETTING2));
					sb.append("</" + reportBy + ">\n");
				}
			}
		}
		// Photos are read from the base images path under their archive names.
		if (report.imagePath1 != null && report.imagePath1.length() > 0) {
			sb.append(XMLUtils.getFieldXML("Bilde1", XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath1 + ".jpg")));
		}
		if (report.imagePath2 != null && report.imagePath2.length() > 0) {
			sb.append(XMLUtils.getFieldXML("Bilde2", XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath2 + ".jpg")));
		}
		if (report.imagePath3 != null && report.imagePath3.length() > 0) {
			sb.append(XMLUtils.getFieldXML("Bilde3", XMLUtils.getImageBase64Str(CommonUtil.getBaseImagesPath(this) + report.imagePath3 + ".jpg")));
		}
		sb.append("</HSEQ>");
		
		try {
			File file = new File(getFileName(".xml"));
			PrintWriter out = new PrintWriter(file);
			out.print(sb.toString());
			out.close();			
		} catch (FileNotFoundException e) {
			Log.d("FileNotFoundException", e.getMessage());
		}
		return sb.toString();
	}
	
	/**
	 * Builds the mail text as title : value lines in list order, with the reporter after the first
	 * item unless it is a signature, then the footer with the app name. As a side effect it writes
	 * the XML when configured and always the PDF, which sentEmail attaches.
	 */
	private String getEmailBody() {
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.mailHead));
		sb.append("\n\n");
		sb.append(reportTitle).append("\n");
		for(int i = 0; i < reportItemList.size(); i ++) {
			ReportItem item = reportItemList.get(i);
			HSEQField editor = editorMap.get(item.getDbId());			
			
			if (item.getFieldType() == FieldTypeEnum.sign) { //signature pad
				
			} else {				
				String title = item.getTitle();
				if (editor != null && editor.getLabels() != null && editor.getLabels().size() > 0) {
					title = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabels()).getValue();
				}
				sb.append(title).append(" : ");
				
				if (item.getFieldType() == FieldTypeEnum.textfield || item.getFieldType() == FieldTypeEnum.largetext) {
					sb.append(item.getValue() != null? item.getValue() : "").append("\n");
				} else if (item.getFieldType() == FieldTypeEnum.radiobutton) {					
					sb.append(item.getValue() != null? item.getValue() : "").append("\n");
				} else if(item.getFieldType() == FieldTypeEnum.radiobutton_largetext){
					// no value is written for this type
				} else if(item.getFieldType() == FieldTypeEnum.spinner){					
					sb.append(item.getValue() != null? item.getValue() : "").append("\n");
				} else if(item.getFieldType() == FieldTypeEnum.connected_spinner){	
					// The first-level label comes from the live spinner; levels two and three come
					// from the item's stored values.
					Spinner spinner = (Spinner)reportItemFieldMap.get(item);
					sb.append(spinner.getSelectedItem().toString()).append("\n");
					sb.append(HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabel2s()).getValue()).append(" : ");
					sb.append(item.getSecondValue(editor, this)).append("\n");
					if (editor.getLabel3s() != null && editor.getLabel3s().size() > 0) {
						sb.append(HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabel3s()).getValue()).append(" : ");
						sb.append(item.getThirdValue(editor, this)).append("\n");
					}
				} else if (item.getFieldType() == FieldTypeEnum.checkbox) {
					sb.append(item.getCheckboxStrings()).append("\n");
				}else if(item.getFieldType() == FieldTypeEnum.gps){
					sb.append(item.getValue() != null? item.getValue() : "").append("\n");
				}
				//add reportBy to mailbody
				if (i == 0) {
					sb.append(getString(R.string.ReportBy)).append(" : ");										
					sb.append(sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2)).append("\n");
				}
			}
		}		
		sb.append("\n\n");		
		sb.append(getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
		if (AppConfiguration.ENCLOSED_XML_TO_MAIL) getXML();
		generaterPDF();
		return sb.toString();
	}
	
	/**
	 * Marks the report sent and opens a chooser for a mail with attachments to the address in
	 * SETTING4, where a semicolon-separated list becomes several recipients. getEmailBody runs
	 * before the attachment URIs are made because it writes the PDF and XML they point to. The
	 * chooser's return reaches onActivityResult through REQ_CODE_EMAIL.
	 */
	private void sentEmail() {
		saveReport();
		report.setSent();
        report.save();
		final Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		email.setType("text/plain");
		String emailAddress = sph.getValue(SharedPreferencesHelper.SETTING4);
		
		if (emailAddress != null && emailAddress.length() > 0) {
			if (emailAddress.indexOf(";") > -1) {
				email.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress.split(";"));
			} else {
				email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });				
			}
		}
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));
		ArrayList<Uri> uris = new ArrayList<Uri>();		
		email.putExtra(android.content.Intent.EXTRA_TEXT, getEmailBody());
		
		File file = new File(getFileName(".pdf"));
		Log.d("file", file.getAbsolutePath());
		uris.add(FileUtils.getUriForFile(this, file));		
		if (AppConfiguration.ENCLOSED_XML_TO_MAIL) {
			uris.add(FileUtils.getUriForFile(this, new File(getFileName(".xml"))));
		}
		if (uris.size() > 0) {
			email.putExtra(Intent.EXTRA_STREAM, uris);
		}

		startActivityForResult(Intent.createChooser(email, "Email:"), REQ_CODE_EMAIL);
	}
	
	/**
	 * Returns files path + filtered(title + " " + report date) + format, creating the directory
	 * when needed; the PDF and XML of one report share the base name, and two reports with the
	 * same title and date share files.
	 */
	private String getFileName(String format) {
		File path = new File(CommonUtil.getFilesPath(this));
		if (!path.exists()) path.mkdirs();
		String filename = CommonUtil.filenameFilter(reportTitle + " " + report.getDate());

		filename = CommonUtil.getFilesPath(this) + filename + format;
		return filename;
	}

	/**
	 * Routes results: mail chooser, photo editor, camera, large text (codes from 1000), signature
	 * (codes 100 to 999) and gallery. The large text and signature branches return early, and the
	 * gallery branch needs data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_EMAIL) {
			// Any return from the mail chooser, sent or not, shows the success message through
			// backAndShowMessage.
			backAndShowMessage(getResources().getString(R.string.successToDatabase));
			setResult(ReportsArchiveActivity.RES_CODE_FINISH);
			return;
		}
		if (requestCode == EDIT_PHOTO) {
			BitmapFactory.Options options = new BitmapFactory.Options();
	    	options.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
	        options.inJustDecodeBounds = false;
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        options.inInputShareable = true;
	        
	        try {
	        	String path;
	        	if (report != null && report.getId() > 0) {
    				path = CommonUtil.getFilesPath(this) + (imageIndex == 1? report.getImagePath1() : (imageIndex == 2? report.getImagePath2() : report.getImagePath3())) + ".jpg";
    			} else
    				path = CommonUtil.getFilesPath(this) + "hseq" + imageIndex + index + ".jpg";
        			
        		// The "_edit" copy is tried first and then removed, so it is read once; when it is
        		// missing or cannot be decoded, decodeFile returns null and the original is used.
        		Bitmap bmp = BitmapFactory.decodeFile(path.replace(".jpg", "_edit.jpg"), options);
        		new File(path.replace(".jpg", "_edit.jpg")).delete();
	            if (bmp == null) {
	                bmp = BitmapFactory.decodeFile(path, options);
	            }
	            haveImage = true;
	    		switch (imageIndex) {
	    		case 1:
	    			imageView1.setImageBitmap(bmp);
	    			break;
	    		case 2:
	    			imageView2.setImageBitmap(bmp);
	    			break;
	    		case 3:
	    			imageView3.setImageBitmap(bmp);
	    			break;
	    		}
				// The shown bitmap is written back to the working file, and saveReport then copies
				// it to the archive name.
				this.saveBitmap(bmp);
				this.saveReport(); 
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }	        
		} else if (requestCode == CAPTURE_IMAGE && resultCode == RESULT_OK) {
			File tempDir = new File(FileUtils.getFileDir(QuickReportActivity.this));
			File tempFile = new File(tempDir.getPath(), "Pic.jpg");
			// The camera result is read from the same Pic.jpg that addImage handed to the camera.
			Bitmap bmp = DisplayUtils.getInstance().getBitmapFromCameraFile(tempFile);
			this.pickedImage(bmp);			
		}

		// Only RESULT_OK updates the text; the scroll is restored after layout, when the posted
		// runnable runs.
		if (requestCode >= LARGE_TEXTFIELD_INDEX && resultCode == RESULT_OK) {
			scrollView.post(new Runnable() {
			    @Override
			    public void run() {
			    	scrollView.scrollTo(0, scrollView_Y);
			    }
			});
			EditText editText = mapLargeEditText.get(requestCode);
			if (editText != null) {
				editText.setText(data.getExtras().get("value").toString());
				editText.requestFocus();
			}
			return;
		}

		// Signature results are taken for any result code: the value is set to the file name
		// SignActivity was given, and the file is shown when it can be read.
		if (requestCode >= SIGN_INDEX && requestCode < LARGE_TEXTFIELD_INDEX) {
			int indexOfField = requestCode - SIGN_INDEX;
			if (reportItemList.size() > indexOfField) {
				ReportItem item = reportItemList.get(indexOfField);
				ImageView iv_sign = mapSign.get(requestCode);
				String filesPath = CommonUtil.getFilesPath(this);
				item.setValue("quickreport_" + indexOfField + "_" + report.getId() + ".jpg");
				String path = filesPath + item.getValue();
				File file = new File(path);
				try (InputStream is = file.toURL().openStream()) {
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					iv_sign.setImageBitmap(bitmap);
				} catch (Exception e) {
					Log.d("getBitmap", e.getMessage());
				}
			}
			return;
		}

		if (data == null) return;		
		
		if (requestCode == SELECT_IMAGE && resultCode == RESULT_OK) {
			Uri selectedImage = data.getData();
			Bitmap  bmp = DisplayUtils.getInstance().getBitmapFromGalleryUri(this, selectedImage);
			this.pickedImage(bmp);			
		}
	}

	/**
	 * Stores a picked or taken photo in the working file of the current slot, shows it, reveals
	 * the next slot's add button and sets the slot's preference flag that saveReport looks at. A
	 * null bitmap changes nothing.
	 */
	private void pickedImage(Bitmap bmp) {
		if (bmp == null) { // Something went wrong
			Log.w("checkImages", "NULL bitmap");
			return;
		}
			
		// Save the picked image
		this.saveBitmap(bmp);
		haveImage = true;
		
		switch (imageIndex) {
		case 1:
			imageView1.setImageBitmap(bmp);
			imageView1.setVisibility(View.VISIBLE);
			imageButton1.setVisibility(View.GONE);
			imageButton2.setVisibility(View.VISIBLE);
			sph.putValue(SharedPreferencesHelper.PIC_PATH1 + index, "YES");
			sph.commit();
			break;
		case 2:
			imageView2.setImageBitmap(bmp);
			imageView2.setVisibility(View.VISIBLE);
			imageButton2.setVisibility(View.GONE);
			imageButton3.setVisibility(View.VISIBLE);
			sph.putValue(SharedPreferencesHelper.PIC_PATH2 + index, "YES");
			sph.commit();
			break;
		case 3:
			imageView3.setImageBitmap(bmp);
			imageView3.setVisibility(View.VISIBLE);
			imageButton3.setVisibility(View.GONE);
			sph.putValue(SharedPreferencesHelper.PIC_PATH3 + index, "YES");
			sph.commit();
			break;
		}
	}
	
	/**
	 * Writes a bitmap as JPEG at quality 100 to the working file hseq<slot><index>.jpg for the
	 * current imageIndex, removing any leftover _edit copy first so onActivityResult does not
	 * later read it. Failures are only logged.
	 */
	private void saveBitmap(Bitmap bmp) {
		try {
			String path = CommonUtil.getFilesPath(this);
			File dir = new File(path);
			if (!dir.exists()) dir.mkdirs();
			String path2;
			path2 = CommonUtil.getFilesPath(this) + "hseq" + imageIndex + index + ".jpg";
			
			String path3 = path2.replace(".jpg", "_edit.jpg");
			File file3 = new File(path3);
			if (file3.exists()) {
				file3.delete();
			}
			FileOutputStream out = new FileOutputStream(new File(path2));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
	
	/**
	 * Writes a bitmap as JPEG at quality 100 to files path + filename + .jpg, creating the
	 * directory when needed; failures, a null bitmap included, are only logged.
	 */
	private void saveBitmapForArchive(Bitmap bmp, String filename) {
		try {
			File dir = new File(CommonUtil.getFilesPath(this));
			if (!dir.exists()) dir.mkdirs();
			String path;
			path = CommonUtil.getFilesPath(this) + filename + ".jpg";

			FileOutputStream out = new FileOutputStream(new File(path));
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("Could not save", e.toString());
		}
	}
	
	/**
	 * Reads a slot's working file; the parameter is the slot and this.index the form, so slot 3 of
	 * form 2 is hseq32.jpg. Returns null when the file cannot be read.
	 */
	private Bitmap getBitmap(int index) {
		String path = CommonUtil.getFilesPath(this) + "hseq" + index + this.index + ".jpg";
		File file = new File(path);

		try (InputStream is = file.toURL().openStream()) {
			return BitmapFactory.decodeStream(is);
		} catch (Exception e) {
			Log.d("getBitmap", e.getMessage());
			return null;
		}		
	}
		
	/**
	 * Opens a date picker set to today, whatever the field holds; the chosen date is written with
	 * Utils.formatDate and the "no" argument, and for date-time fields a 24-hour time picker
	 * follows and appends HH:mm with zero padding, so hour 9 and minute 5 give 09:05.
	 */
	private void showDateDialog(final EditText editText, final TextFieldTypeEnum textfieldType) {
		hideKeyboard();
		//Get dateTime now
		Calendar c = Calendar.getInstance(Locale.getDefault());
        int cMonth = c.get(Calendar.MONTH);
        int cYear = c.get(Calendar.YEAR);
        int cDay = c.get(Calendar.DAY_OF_MONTH);
        int curHour = c.get(Calendar.HOUR_OF_DAY);
        int curMinute = c.get(Calendar.MINUTE);
        
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {									
				String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
				if (language != null && language.length() > 0) {
					
				}
				String selectedMonth = Utils.months[monthOfYear];
				selectedMonth = selectedMonth.substring(0,selectedMonth.length() - 1);
				
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				Date date = calendar.getTime();
				editText.setText(Utils.formatDate("no", date));
				// The time picker opens only after the date is set; cancelling it leaves the date
				// alone in the field.
				if (textfieldType == TextFieldTypeEnum.datetime) {
					String onlyDateString = Utils.formatDate("no", date);
					TimePickerDialog.OnTimeSetListener timeListener = 
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker,
							int selectedHour, int selectedMinute) {
							String hourStr = Integer.toString(selectedHour);
							if(hourStr.length() == 1) hourStr = "0" + hourStr;
							String minuteStr = Integer.toString(selectedMinute);
							if(minuteStr.length() == 1) minuteStr = "0" + minuteStr;												
							String dateTimeString = onlyDateString + " " + hourStr + ":" + minuteStr;
							editText.setText(dateTimeString);
						}
					};
					FixTimePickerDialog timePickerDialog = new FixTimePickerDialog(view.getContext(), timeListener, curHour, curMinute, true);
					timePickerDialog.show();
				}
            }
        };
		
		FixDatePickerDialog datePickerDialog = new FixDatePickerDialog(this, callBack, cYear, cMonth, cDay);
		datePickerDialog.show();
	}

	/**
	 * Writes the report PDF to getFileName(".pdf"): a header with title and logo, a two-column
	 * grid of short fields, a one-column block of large text and checkbox fields, signature and
	 * sign-off tables, a closing line, then the map snapshot and photos. Document and I/O errors
	 * are printed and the document is still closed.
	 */
	private void generaterPDF() {
		Document document = new Document(PageSize.A4);
		// The footer prints Page: followed by the page number.
		HeaderFooter footer = new HeaderFooter(new Phrase("Page: ", baseFont), true);
		footer.setBorder(Rectangle.NO_BORDER);
		document.setFooter(footer);

		try {
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(getFileName(".pdf")));
			Watermark watermark = new Watermark();
			writer.setPageEvent(watermark);
			pageNumberForPDF = 1;
			document.open();
			// The page count follows imageNumber: no photo gives 1, one or two give 2, three give
			// 3.
			if (imageNumber == 0) {
				document.setPageCount(1);
			} else if (imageNumber <= 2) {
				document.setPageCount(2);
			} else if (imageNumber == 3) {
				document.setPageCount(3);
			
			}
			// Usable width is page width minus 72 pt; for A4 at 595 pt that is 523 pt, shared by
			// every table.
			float documentWidth = document.getPageSize().getWidth() - 72;
			// Title and logo share the width 25 to 7.
			float columnDefinitionSize[] = { 25F, 7F };
			PdfPTable table = new PdfPTable(columnDefinitionSize);
			table.setTotalWidth(documentWidth);
			table.setLockedWidth(true);
			
			Phrase topPhrase = new Phrase(reportTitle, boldFont22);
			PdfPCell topCell = new PdfPCell(topPhrase);
			topCell.setBorder(Rectangle.NO_BORDER);
			topCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(topCell);

			// The logo drawable is turned into bytes for the PDF image.
			byte[] data = getImageStream(this.getResources(), R.drawable.logo300_normal).toByteArray();
			Image image = Image.getInstance(data);
			PdfPCell imageCell = new PdfPCell(image, true);
			imageCell.setPadding(CELL_PADDING_WIDTH);
			imageCell.setBorder(Rectangle.NO_BORDER);
			table.addCell(imageCell);
			document.add(table);			

			// Main PDF content
			PdfPTable tablePDF = new PdfPTable(2);
			tablePDF.setTotalWidth(documentWidth);
			tablePDF.setLockedWidth(true);

			int row = 0;
			for (int i = 0; i < reportItemList.size(); i++) {
				ReportItem item = reportItemList.get(i);				
				// Short fields fill the two-column grid left to right, and row counts the cells
				// added.
				if (item.getFieldType() == FieldTypeEnum.textfield
						|| item.getFieldType() == FieldTypeEnum.spinner
						|| item.getFieldType() == FieldTypeEnum.connected_spinner
						|| item.getFieldType() == FieldTypeEnum.gps) {
					Phrase phrase = new Phrase();
					HSEQField editor = editorMap.get(item.getDbId());
					String title = item.getTitle();
					if (editor != null && editor.getLabels() != null && editor.getLabels().size() > 0) {
						title = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabels()).getValue();
					}
					phrase.add(new Chunk(title + " : ", boldFont10));
					String value = "";
					// Connected spinners show the live first-level label, then a cell for level
					// two and, for three-level fields, one for level three.
					if (item.getFieldType() == FieldTypeEnum.connected_spinner) {
						Spinner spinner = (Spinner)reportItemFieldMap.get(item);
						value = spinner.getSelectedItem().toString();
					} else {
						if (!StringUtils.isEmpty(item.getValue())) {
							value = item.getValue();
						}
					}
					phrase.add(new Chunk(value, font10));
					PdfPCell cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					tablePDF.addCell(cell);
					row ++;					
					// The reporter cell follows the first item only when that item is one of these
					// short types.
					if (i == 0) {
						Phrase reportByPhrase = new Phrase();
						reportByPhrase.add(new Chunk(getString(R.string.ReportBy) + " : ", boldFont10));										
						String reportBy = sph.getValue(SharedPreferencesHelper.SETTING1)
								+ " "
								+ sph.getValue(SharedPreferencesHelper.SETTING2);
						reportByPhrase.add(new Chunk(reportBy, font10));
						PdfPCell reportByCell = new PdfPCell(reportByPhrase);
						reportByCell.setPadding(CELL_PADDING_WIDTH);
						tablePDF.addCell(reportByCell);
						row++;
					}					

					if (item.getFieldType() == FieldTypeEnum.connected_spinner) {
						String label2 = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabel2s()).getValue();
						String value2 = item.getSecondValue(editor, this);
						Phrase phrase2 = new Phrase();
						phrase2.add(new Chunk(label2 + " : ", boldFont10));
						phrase2.add(new Chunk(value2, font10));
						PdfPCell cell2 = new PdfPCell(phrase2);
						cell2.setPadding(CELL_PADDING_WIDTH);
						tablePDF.addCell(cell2);
						row ++;

						if (editor.getLabel3s() != null && editor.getLabel3s().size() > 0) {
							String label3 = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabel3s()).getValue();
							String value3 = item.getThirdValue(editor, this);

							Phrase phrase3 = new Phrase();
							phrase3.add(new Chunk(label3 + " : ", boldFont10));
							phrase3.add(new Chunk(value3, font10));
							PdfPCell cell3 = new PdfPCell(phrase3);
							cell3.setPadding(CELL_PADDING_WIDTH);
							tablePDF.addCell(cell3);
							row ++;
						}
					}
				} 
			}
			// A PdfPTable leaves out an unfinished last row, so an odd count gets a blank cell; 5
			// cells become 6 and the fifth is printed.
			if (row % 2 == 1) {
				Phrase nullPhrase = new Phrase();
				nullPhrase.add(new Chunk("  ", boldFont10));				
				PdfPCell nullCell = new PdfPCell(nullPhrase);
				nullCell.setPadding(CELL_PADDING_WIDTH);
				tablePDF.addCell(nullCell);
			}

			document.add(tablePDF);
			document.add(new Paragraph("  "));
			
			PdfPTable tableText = new PdfPTable(1);
			tableText.setTotalWidth(documentWidth);
			tableText.setLockedWidth(true);			
			
			// Large text and checkbox fields each get a full-width cell with title, blank line and
			// value.
			for(int i = 0; i < reportItemList.size(); i ++) {
				ReportItem item = reportItemList.get(i);
			
				if (item.getFieldType() == FieldTypeEnum.largetext) {
					HSEQField editor = editorMap.get(item.getDbId());
					String title = item.getTitle();
					if (editor != null && editor.getLabels() != null && editor.getLabels().size() > 0) {
						title = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabels()).getValue();
					}
					Phrase phrase = new Phrase();
					phrase.add(new Chunk(title, boldFont10));					
					phrase.add(new Chunk("\n\n"));
					String value = "";
					if (!StringUtils.isEmpty(item.getValue())) { // have data
						value = item.getValue();
					}
					phrase.add(new Chunk(value, font10));
					PdfPCell largetextCell = new PdfPCell(phrase);
					largetextCell.setPadding(CELL_PADDING_WIDTH);
					tableText.addCell(largetextCell);
				} else if (item.getFieldType() == FieldTypeEnum.checkbox) {
					HSEQField editor = editorMap.get(item.getDbId());
					String title = item.getTitle();
					if (editor != null && editor.getLabels() != null && editor.getLabels().size() > 0) {
						title = HSEQEditorUtils.getLanguageLabelByLabels(this, editor.getLabels()).getValue();
					}
					Phrase phrase = new Phrase();
					phrase.add(new Chunk(title, boldFont10));
					phrase.add(new Chunk("\n\n"));
					phrase.add(new Chunk(item.getCheckboxStrings(), font10));
					PdfPCell cell = new PdfPCell(phrase);
					cell.setPadding(CELL_PADDING_WIDTH);
					tableText.addCell(cell);
				}				
			}			
			document.add(tableText);			
			document.add(new Paragraph(" "));
			
			document.add(new Phrase(getString(R.string.pdf10), boldFont12));
			PdfPTable signatureTable = new PdfPTable(2);
			signatureTable.setTotalWidth(documentWidth);
			signatureTable.setLockedWidth(true);
			
			Phrase p1 = new Phrase();
			// Forms 3 and 6 use a different first signature heading.
			if (index == 3 || index == 6) {
				p1.add(new Chunk(getString(R.string.pdf12), boldFont10));
			} else {
				p1.add(new Chunk(getString(R.string.pdf1), boldFont10));
			}			
			p1.add(new Chunk("\n\n\n\n\n\n\n\n"));
			PdfPCell cell1 = new PdfPCell(p1);
			cell1.setColspan(2);
			cell1.setPadding(CELL_PADDING_WIDTH);
			signatureTable.addCell(cell1);
			
			Phrase p2 = new Phrase();
			p2.add(new Chunk(getString(R.string.pdf2), boldFont10));
			p2.add(new Chunk("\n\n\n\n"));
			PdfPCell cell2 = new PdfPCell(p2);
			cell2.setPadding(CELL_PADDING_WIDTH);
			signatureTable.addCell(cell2);
			
			Phrase p3 = new Phrase();
			p3.add(new Chunk(getString(R.string.pdf3), boldFont10));
			p3.add(new Chunk("\n\n\n\n"));
			PdfPCell cell3 = new PdfPCell(p3);
			cell3.setPadding(CELL_PADDING_WIDTH);
			signatureTable.addCell(cell3);
			
			Phrase p4 = new Phrase();
			p4.add(new Chunk(getString(R.string.pdf4), boldFont10));
			p4.add(new Chunk("\n\n\n\n\n\n\n\n"));
			PdfPCell cell4 = new PdfPCell(p4);
			cell4.setColspan(2);
			cell4.setPadding(CELL_PADDING_WIDTH);
			signatureTable.addCell(cell4);			
			
			document.add(signatureTable);			
			document.add(new Paragraph("  "));

			// Sign-off rows: label, underlined blank (the default cell has a bottom border),
			// spacer, label, underlined blank; a full-width spacer cell separates the two rows.
			float columnDefinitionSize2[] = { 2F, 2F, 0.5F, 2F, 2F };
			PdfPTable table2 = new PdfPTable(columnDefinitionSize2);
			table2.getDefaultCell().setBorder(Rectangle.BOTTOM);			
			table2.setTotalWidth(documentWidth);
			table2.setLockedWidth(true);
			table2.setHorizontalAlignment(Element.ALIGN_LEFT);
			
			PdfPCell titleCell = new PdfPCell(new Phrase(getResources().getString(R.string.pdf5), boldFont10));
			titleCell.setBorder(Rectangle.NO_BORDER);
			titleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table2.addCell(titleCell);
			table2.addCell(new Phrase("\n", font8));
			
			PdfPCell cell5 = new PdfPCell(new Phrase("  ", boldFont10));
			cell5.setBorder(Rectangle.NO_BORDER);
			cell5.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table2.addCell(cell5);
			
			PdfPCell titleCell2 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf6), boldFont10));
			titleCell2.setBorder(Rectangle.NO_BORDER);
			titleCell2.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table2.addCell(titleCell2);
			table2.addCell(new Phrase("\n", font8));
			
			PdfPCell cell6 = new PdfPCell(new Phrase("  ", font5));
			cell6.setColspan(5);
			cell6.setBorder(Rectangle.NO_BORDER);
			table2.addCell(cell6);
			
			PdfPCell cell7 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf7), boldFont10));
			cell7.setBorder(Rectangle.NO_BORDER);
			cell7.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table2.addCell(cell7);
			table2.addCell(new Phrase("\n", font10));
			
			PdfPCell cell8 = new PdfPCell(new Phrase("  ", boldFont10));
			cell8.setBorder(Rectangle.NO_BORDER);
			cell8.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table2.addCell(cell8);
			
			PdfPCell cell9 = new PdfPCell(new Phrase(getResources().getString(R.string.pdf8), boldFont10));
			cell9.setBorder(Rectangle.NO_BORDER);
			cell9.setVerticalAlignment(Element.ALIGN_BOTTOM);
			table2.addCell(cell9);
			table2.addCell(new Phrase("\n", font10));
			document.add(table2);
			
			document.add(new Paragraph("  "));
			
			// The closing line is either the configured text with the app name or a red bold
			// notice.
			if (AppConfiguration.CUSTOM_MAIL_PDF) {
				String footerWebsite = getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME);
				document.add(new Paragraph(footerWebsite, font10));
			} else {
				Font fontWebsite = new Font(baseBoldFont.getFamily(), 9.0f, baseBoldFont.getStyle());
				fontWebsite.setColor(Color.RED);
				document.add(new Paragraph(getResources().getString(R.string.pdf9), fontWebsite));
			}
									
			// The map snapshot and photos are centered in the middle of three columns sized 0.2 to
			// 2 to 0.2, each scaled to its cell.
			if (mapSnapshot != null || 
					(report.imagePath1 != null && report.imagePath1.length() > 0)	|| 
					(report.imagePath2 != null && report.imagePath2.length() > 0)	|| 
					(report.imagePath3 != null && report.imagePath3.length() > 0)) {
				document.add(new Paragraph(" \n\n"));
				
				float columnDefinitionSize3[] = { 0.2F, 2F, 0.2F };
				PdfPTable tablePdf = new PdfPTable(columnDefinitionSize3);
				PdfPCell trimCell = new PdfPCell(new Phrase(" ", boldFont10));
				trimCell.setBorder(PdfPCell.NO_BORDER);
				if (mapSnapshot != null) {					
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					mapSnapshot.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					Image img = Image.getInstance(stream.toByteArray());
					tablePdf.addCell(trimCell);
					PdfPCell imageCell2 = new PdfPCell(img, true);
					imageCell2.setPadding(3);
					imageCell2.setBorder(PdfPCell.NO_BORDER);
					imageCell2.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tablePdf.addCell(imageCell2);
					tablePdf.addCell(trimCell);
				}
				if ((report.imagePath1 != null && report.imagePath1.length() > 0)) {
					Image img = Image.getInstance(CommonUtil.getFilesPath(this) + report.imagePath1 + ".jpg");
					tablePdf.addCell(trimCell);
					PdfPCell imageCell3 = new PdfPCell(img, true);
					imageCell3.setPadding(3);
					imageCell3.setBorder(PdfPCell.NO_BORDER);
					imageCell3.setVerticalAlignment(Element.ALIGN_MIDDLE);
					tablePdf.addCell(imageCell3);
					tablePdf.addCell(trimCell);
				}
				
				if ((report.imagePath2 != null && report.imagePath2.length() > 0)) {
					Image img2 = Image.getInstance(CommonUtil.getFilesPath(this) + report.imagePath2 + ".jpg");
					tablePdf.addCell(trimCell);
					PdfPCell imageCell4 = new PdfPCell(img2, true);
					imageCell4.setPadding(3);
					imageCell4.setBorder(PdfPCell.NO_BORDER);
					imageCell4.setVerticalAlignment(Element.ALIGN_CENTER);
					tablePdf.addCell(imageCell4);
					tablePdf.addCell(trimCell);
				}
				if ((report.imagePath3 != null && report.imagePath3.length() > 0)) {
					Image img3 = Image.getInstance(CommonUtil.getFilesPath(this) + report.imagePath3 + ".jpg");
					tablePdf.addCell(trimCell);
					PdfPCell imageCell5 = new PdfPCell(img3, true);
					imageCell5.setPadding(3);
					imageCell5.setBorder(PdfPCell.NO_BORDER);
					imageCell5.setVerticalAlignment(Element.ALIGN_CENTER);
					tablePdf.addCell(imageCell5);
					tablePdf.addCell(trimCell);
				}											
				
				document.add(tablePdf);
			}

		} catch (DocumentException e) {
			System.err.println(e.getMessage());
		} catch (IOException e) {
			System.err.println(e.getMessage());
		} 		
		document.close();
	}
			
	/**
	 * Keeps the map, shows its overlay and, when the report has coordinates, marks them and moves
	 * there, which also takes a snapshot. Coordinates that do not parse are printed and ignored.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		overlayMap.setVisibility(View.VISIBLE);
		if (report.lat == null || report.lon == null) return;
				
		try {
			double latitude = Double.parseDouble(report.lat);
			double longitude = Double.parseDouble(report.lon);
			LatLng coordinate = new LatLng(latitude, longitude);
			map.addMarker(new MarkerOptions()
					.position(coordinate)
					.title(""));
			
			moveCameraToPosition(coordinate);
		} catch (Exception e) {	
			e.printStackTrace();
		}			
	}
	
	/**
	 * Shows a progress HUD, then uses the last known network fix, else the last GPS fix; a fix
	 * with zero latitude or longitude counts as none. Without a usable fix it listens to GPS with
	 * no minimum time and a 1 m minimum distance until the first usable fix, then stops.
	 */
	View.OnClickListener gpsDetectListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			SVProgressHUD.showInView(QuickReportActivity.this, SVProgressHUD.Style.PROGRESS, null);
			if (locationManager == null) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
				// The HUD is dismissed when reverse geocoding completes in detectedLocation.
				detectedLocation(location.getLatitude(), location.getLongitude());
			} else {//wait gps signal
				locationListener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status, Bundle extras) {
						
					}
					
					@Override
					public void onProviderEnabled(String provider) {
						
					}
					
					@Override
					public void onProviderDisabled(String provider) {
						
					}
					
					@Override
					public void onLocationChanged(Location location) {
						if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
							detectedLocation(location.getLatitude(), location.getLongitude());									
							stopLocationUpdates();
						}
					}
				};				
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1, locationListener);
			}
		}
	};

	/**
	 * Drops the report's coordinates, address and map snapshot, removes the marker and empties the
	 * address box.
	 */
	View.OnClickListener gpsClearListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report.lat = null;
			report.lon = null;
			report.address = null;
			mapSnapshot = null;
			if (map != null) {
				map.clear();
			}
			editTextAddress.setText(null);
		}
	};
	
	/**
	 * Animates the camera to the coordinate at zoom 14 and asks for a snapshot, which
	 * onSnapshotReady stores.
	 */
	private void moveCameraToPosition(LatLng coordinate){
		CameraPosition cameraPosition = new CameraPosition.Builder()
        .target(coordinate)      // Sets the center of the map to Latitude, Longitude
        .zoom(14)                   // Sets the zoom
        .build();                   // Creates a CameraPosition from the builder
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		// Both callers show the report's position here; its snapshot goes with the upload and the PDF.
		map.snapshot(this);
	}

	/**
	 * Replaces the stored snapshot with the latest one.
	 */
	@Override
	public void onSnapshotReady(Bitmap snapshot) {
		mapSnapshot = snapshot;
	}
	
	/**
	 * Stores the coordinates on the report as strings, replaces the marker, moves the camera and
	 * starts reverse geocoding on the thread pool; its completion fills the address box and the
	 * report address and dismisses the HUD. The map must be ready, since it is used directly.
	 */
	private void detectedLocation(double latitude, double longitude) {
		report.lat = Double.toString(latitude);
		report.lon = Double.toString(longitude);
		
		LatLng coordinate = new LatLng(latitude, longitude);
		map.clear();
		map.addMarker(new MarkerOptions()
				.position(coordinate)
				.title(""));
		
		moveCameraToPosition(coordinate);
		
		ReverseGeocodingTask rg = new ReverseGeocodingTask(this, new ReverseGeocodingTask.ReverseGeocodingListener() {						
			@Override
			public void onCompletion(String result) {
				SVProgressHUD.dismiss(QuickReportActivity.this);
				editTextAddress.setText(result);
				report.address = result;
			}
		});
		rg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LatLng[]{coordinate});
	}
	
	@Override
	protected void onDestroy() {
		// A detect still waiting for GPS ends with the screen.
		stopLocationUpdates();
		// A HUD still showing is closed with the screen.
		SVProgressHUD.dismiss(this);
		super.onDestroy();
	}

	/**
	 * Removes the GPS listener when one was registered; calling it with nothing registered does
	 * nothing, and errors are printed.
	 */
	private void stopLocationUpdates() {
		try {
			if (locationManager != null && locationListener != null) 
				locationManager.removeUpdates(locationListener);
		} catch (Exception e) {  
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Fetches the receiver list for this account, caches it in preferences for initContent, and
	 * answers mHandler with 3 so parseJson fills the spinner; on failure it sends 12, which only
	 * dismisses the dialog.
	 */
	private class LoadEmailsThread implements Runnable {

		@Override
		public void run() {
			Message m = new Message();
			try {
				String result = new HttpsURLConnectionHelper().getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.UID, "");		
				emailJson = result;
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
				sph.commit();
				m.what=3;
			} catch (Exception e) {
				m.what = 12;
			}
			mHandler.sendMessage(m);
		}
	}
}
