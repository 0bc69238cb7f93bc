/*
 * Lets the user fill in one SJA record and send it. The record is either passed in through the
 * launching Intent or created with a prefilled name and today's date. Text fields, a yes/no choice
 * and two signature images are bound to the record, and its Risk rows are shown in a drag-sortable
 * list whose rows open SJASubTaskActivity. saveSJA copies the form into the record and persists it
 * before leaving, before opening a sub-screen and at the start of each send. A send is first
 * validated, then run on a worker thread that saves, may post to the server and may build a PDF;
 * the thread reports back through mHandler, which stores the upload flag and may open an email
 * chooser with the PDF attached. The fields sja, riskList and isEdit are shared by the list
 * adapter, the click handlers and the worker threads.
 */
package com.melnebex.hseq.sja;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.RectangleReadOnly;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.melnebex.hseq.util.HttpsURLConnectionHelper;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.RiskDragSortCursorAdapter;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.BaseReportActivity;
import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.FileUtils;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

/**
 * Reads and writes app settings through the inherited sph helper. The request codes 1, 2, 3, 11,
 * 12 and 20 are all different, so onActivityResult can tell each returning screen apart.
 */
public class SJAActivity extends BaseReportActivity {

    /**
     * Request code for SJASubTaskActivity when it is opened from the add button; when it returns
     * RESULT_OK, the risk list is reloaded.
     */
    public static final int ADD_OR_UPDATE_SUBTASKLIST = 3;

    /**
     * True while the main form section is shown; the push button flips it after each collapse or
     * expand.
     */
    private boolean isOpen = true;
    /**
     * List edit mode. While it is true, rows show their remove and drag controls, row clicks do
     * nothing, and a confirmed delete goes ahead.
     */
    private boolean isEdit = false;
    private ScrollView mainSection;
    private Button pushButton;

    ASImageButton addSubTaskButton;
    private Button editButton;

    private EditText editTextDate;
    private EditText editTextName;
    private EditText editTextParti;
    private EditText editTextProjectName;
    private EditText editTextLocation;
    private EditText editTextMaintask;
    private EditText editTextConclusion;

    private TextView dateTV;
    private TextView nameTV;
    private TextView mainTaskTV;
    private TextView isTotalTV;
    private TextView conclusionTV;
    private TextView signatureTV;
    private TextView projectNameTV;
    private TextView locationTV;

    /**
     * Request codes for LargeTextActivity: the first edits the participants text, the second edits
     * the conclusion.
     */
    private final int GET_LARGETEXT1 = 11;
    private final int GET_LARGETEXT2 = 12;

    private RadioGroup radioGroup;
    private RadioButton radioButtonYes;
    private RadioButton radioButtonNo;

    private ImageView fv1, fv2;

    private ImageButton removeSign1, removeSign2;
    /**
     * Request codes for SignActivity, one for each signature slot.
     */
    public final static int SIGNATURE1 = 0x01;
    public final static int SIGNATURE2 = 0x02;

    private Button sendButton;

    /**
     * The record being edited. It is taken from the Intent or created in onCreate, so the handlers
     * can rely on it not being null.
     */
    private SJA sja;

    /**
     * Set by any interaction with the form. It lets saveSJA store a record that is still new and
     * empty, and saveSJA clears it on every save that goes through.
     */
    private boolean needSave = false;
    private TextView tv_site;
    private TextView tv_building;
    private Spinner spinner_site;
    private Spinner spinner_builder;
    /**
     * Shown before a worker thread starts and dismissed by mHandler on every message, so each
     * worker must post exactly one message.
     */
    private AlertDialog mProgressDialog;

    //set value for dslv list 
    private DragSortListView dslv;
    /**
     * Rebuilt on every call to updateRiskList and null until a saved record is loaded; the edit
     * toggle checks for null before using it.
     */
    private RiskDragSortCursorAdapter adapter;
    /**
     * Risks in the same order as the adapter's cursor rows. getView, delete and drop all index it
     * by row position, so it must stay in step with the adapter.
     */
    private List<Risk> riskList;

    /**
     * Created while the activity is constructed on the main thread, so this Handler runs on the
     * main looper. Worker threads touch dialogs and the UI only by posting to it. what 1 means the
     * send finished, 2 means the record was saved offline, and 0 means the work failed.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
            if (msg.what == 1) {
                // LoadThread posts 1 even when SEND_TO_DB is off, so the flag is then set to 1
                // without any server call. The save right after persists the flag.
                sja.setUpload(1);
                saveSJA();
                if (!AppConfiguration.EMAIL_ENABLED) {
                    backAndShowMessage(getResources().getString(R.string.successToDatabase));
                } else {
                    sendMail();
                }
            } else if (msg.what == 2) {//offline
                // The offline path stores 0, recording that the record has not reached the server.
                sja.setUpload(0);
                saveSJA();
                if (AppConfiguration.EMAIL_ENABLED) {
                    sendMail();
                } else {
                    backAndShowMessage(getResources().getString(R.string.successToDatabase));
                }

            } else if (msg.what == 0) {
                // The record has already been saved as far as the thread got, so pressing send
                // again repeats the whole process.
                Toast.makeText(SJAActivity.this, "Commit failed, please retry!", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The record is taken from the extras before any view is populated, because the listeners
     * wired up below write into sja.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sja_activity);

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().get("sja") != null) {
                // The record arrives deserialised from the extras; its transient flag is cleared
                // before the form and later saves work on it.
                sja = (SJA) getIntent().getExtras().get("sja");
                sja.setTransient(false);
            }
        }
        mainSection = (ScrollView) findViewById(R.id.scroll);
        // Leaving by the on-screen back button saves first, the same way the hardware back key
        // does in onKeyDown.
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save data
                saveSJA();
                finish();
            }
        });
        pushButton = (Button) findViewById(R.id.buttonPush);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fresh layout params are built on each toggle, so the BELOW rule and the
                // CENTER_VERTICAL rule never both apply to the button.
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                if (isOpen) {
                    pushButton.setBackgroundResource(R.drawable.push_down);
                    mainSection.setVisibility(View.GONE);
                    rl.addRule(RelativeLayout.BELOW, R.id.Top);
                    pushButton.setLayoutParams(rl);
                } else {
                    pushButton.setBackgroundResource(R.drawable.push_up);
                    mainSection.setVisibility(View.VISIBLE);
                    rl.addRule(RelativeLayout.CENTER_VERTICAL);
                    pushButton.setLayoutParams(rl);
                }
                isOpen = !isOpen;
            }

        });
        addSubTaskButton = (ASImageButton) findViewById(R.id.buttonAddSubTask);
        // The record is saved first, with needSave forced on, so even an empty new record gets an
        // id to pass as "pid". The sort passed is one past the current count; for example, with 3
        // risks the new subtask gets sort 4, which makes it last in 1-based order.
        addSubTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                saveSJA();
                Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
                intent.putExtra("pid", sja.getId());
                intent.putExtra("sort", riskList != null ? riskList.size() + 1 : 1);
                intent.putExtra("date", editTextDate.getText().toString());
                intent.putExtra("mainTask", editTextMaintask.getText().toString());
                startActivityForResult(intent, ADD_OR_UPDATE_SUBTASKLIST);
            }
        });
        editButton = (Button) findViewById(R.id.buttonEdit);
        // The label shows the state the tap switches to. The adapter is notified so that getView
        // redraws rows with or without their edit controls.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isEdit) {
                    editButton.setText(R.string.Edit);
                } else {
                    editButton.setText(R.string.Done);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isEdit = !isEdit;
            }
        });
        if (AppConfiguration.CHECK_IASJA_ENABLED) {
            final boolean isConnectedDropdown = AppConfiguration.CHECK_CONNECTED_DROPDOWN;
        }
        editTextDate = (EditText) findViewById(R.id.editTextDate);
        // With TYPE_NULL no soft keyboard appears, so the date can only be changed through the
        // picker dialog.
        editTextDate.setInputType(InputType.TYPE_NULL);
        editTextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog(editTextDate);
                needSave = true;
            }
        });
        editTextName = (EditText) findViewById(R.id.editTextNameOfPerson);
        editTextName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextParti = (EditText) findViewById(R.id.editTextPartiSJA);
        // While the field is touched, the parent ScrollView is stopped from taking the gesture, so
        // the multi-line text can scroll; this is released on ACTION_UP. Returning false lets the
        // click still arrive and open the large-text editor.
        editTextParti.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Check if the view is the EditText
                if (v.getId() == R.id.editTextPartiSJA) {
                    Selection.setSelection(editTextParti.getText(), editTextParti.getText().length());
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // The participants text is edited full screen; the edited text comes back under
        // GET_LARGETEXT1.
        editTextParti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SJAActivity.this, LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(R.string.PartiSJA));
                intent.putExtra("value", editTextParti.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT1);
                needSave = true;
            }
        });
        editTextProjectName = (EditText) findViewById(R.id.editTextProjectName);
        editTextProjectName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextLocation = (EditText) findViewById(R.id.editTextLocation);
        editTextLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextMaintask = (EditText) findViewById(R.id.editTextMainTask);
        editTextMaintask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
            }
        });
        editTextConclusion = (EditText) findViewById(R.id.editTextConclusion);
        // Same touch handling as the participants field, so the conclusion text can scroll inside
        // the ScrollView.
        editTextConclusion.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Check if the view is the EditText
                if (v.getId() == R.id.editTextConclusion) {
                    Selection.setSelection(editTextConclusion.getText(), editTextConclusion.getText().length());
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        // The result comes back under GET_LARGETEXT2 and replaces the field's text.
        editTextConclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SJAActivity.this, LargeTextActivity.class);
                intent.putExtra("title", getResources().getString(R.string.Conclusion));
                intent.putExtra("value", editTextConclusion.getText().toString());
                startActivityForResult(intent, GET_LARGETEXT2);
                needSave = true;
            }
        });
        radioGroup = (RadioGroup) findViewById(R.id.RadioGroupIsTotal);
        // Yes stores 1 and No stores 2; a record still at 0 has no answer, and sentEmail refuses
        // to send it. The setChecked calls made while loading a record also run this listener,
        // which sets needSave.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                needSave = true;
                switch (checkedId) {
                    case R.id.YesRadioButton:
                        sja.setIsTotal(1);
                        break;
                    case R.id.NoRadioButton:
                        sja.setIsTotal(2);
                        break;
                }
            }
        });
        radioButtonYes = (RadioButton) findViewById(R.id.YesRadioButton);
        radioButtonNo = (RadioButton) findViewById(R.id.NoRadioButton);
        dateTV = (TextView) findViewById(no.melnebex.mellorautils.R.id.tvDate);
        nameTV = (TextView) findViewById(R.id.tvNameOfPerson);
        projectNameTV = (TextView) findViewById(R.id.tvProjectName);
        locationTV = (TextView) findViewById(R.id.tvLocation);
        mainTaskTV = (TextView) findViewById(R.id.tvMainTask);
        isTotalTV = (TextView) findViewById(R.id.tvIsTotal);
        conclusionTV = (TextView) findViewById(R.id.tvConclusion);
        signatureTV = (TextView) findViewById(R.id.tvSJASignatrue);

        fv1 = (ImageView) findViewById(R.id.signature1);
        fv1.setDrawingCacheEnabled(true);
        fv2 = (ImageView) findViewById(R.id.signature2);
        fv2.setDrawingCacheEnabled(true);
        // Sizes the signature views from the screen width before any image is loaded into them.
        setSignsSize();

        removeSign1 = (ImageButton) findViewById(R.id.buttonClear1);
        removeSign2 = (ImageButton) findViewById(R.id.buttonClear2);
        addSign1 = (ImageButton) findViewById(R.id.buttonAdd1);
        addSign2 = (ImageButton) findViewById(R.id.buttonAdd2);

        // Only the image and the record's file name are cleared; this handler does not delete the
        // signature file.
        removeSign1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                fv1.setImageBitmap(null);
                sja.setSignature1(null);
            }
        });
        removeSign2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                fv2.setImageBitmap(null);
                sja.setSignature2(null);
            }
        });
        // The record is saved first so that getId() returns its stored id; with id 42, for
        // example, SignActivity is asked for "sja1_42.jpg". onActivityResult rebuilds the same
        // name from the id.
        addSign1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                saveSJA();
                Intent intent = new Intent(SJAActivity.this, SignActivity.class);
                intent.putExtra("signatureName", "sja1_" + sja.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE1);
            }
        });
        addSign2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                needSave = true;
                saveSJA();
                Intent intent = new Intent(SJAActivity.this, SignActivity.class);
                intent.putExtra("signatureName", "sja2_" + sja.getId() + ".jpg");
                startActivityForResult(intent, SIGNATURE2);
            }
        });

        hideKeyboard();

        // A new record gets a prefilled name and today's date; every other field stays empty until
        // the user fills it in.
        if (sja == null) {
            sja = new SJA();
            // The name is prefilled from two settings joined by a space; an unset setting reads
            // as "".
            String setting1 = sph.getValue(SharedPreferencesHelper.SETTING1);
            String setting2 = sph.getValue(SharedPreferencesHelper.SETTING2);
            sja.setName(setting1 + " " + setting2);
            editTextName.setText(sja.getName());
            String pattern = null;
            SimpleDateFormat format = null;
            // USA_DATEFORMAT picks month-first with slashes, otherwise day-first with dots; only
            // the prefilled date uses this pattern.
            if (AppConfiguration.USA_DATEFORMAT) {
                pattern = "MM/dd/yyyy";
                format = new SimpleDateFormat(pattern);
            } else {
                pattern = "dd.MM.yyyy";
                format = new SimpleDateFormat(pattern);
            }
            editTextDate.setText(format.format(new Date()));
        } else {
            // An existing record fills the form. An isTotal of 0 leaves both radio buttons
            // unchecked.
            editTextDate.setText(sja.getDate());
            editTextName.setText(sja.getName());
            editTextParti.setText(sja.getParti());
            editTextProjectName.setText(sja.getProjectName());
            editTextLocation.setText(sja.getLocation());
            editTextMaintask.setText(sja.getMainTask());
            editTextConclusion.setText(sja.getConclusion());
            if (sja.getIsTotal() == 1) {
                radioButtonYes.setChecked(true);
                radioButtonNo.setChecked(false);
            } else if (sja.getIsTotal() == 2) {
                radioButtonYes.setChecked(false);
                radioButtonNo.setChecked(true);
            }
            // Each stored signature name is appended to the app files path and decoded through a
            // file URL. A read failure is only logged, and that image view stays empty.
            String basePath = CommonUtil.getFilesPath(SJAActivity.this);
            if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
                String path = basePath + sja.getSignature1();
                File f = new File(path);
                try {
                    URL url = f.toURL();
                    InputStream is = url.openStream();
                    fv1.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }
            if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
                String path = basePath + sja.getSignature2();
                File f = new File(path);
                try {
                    URL url = f.toURL();
                    InputStream is = url.openStream();
                    fv2.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }
        }
        sendButton = (Button) findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sentEmail();
            }
        });
    }

    /**
     * Times-Roman 12 is the base. The other PDF fonts copy its family and style at fixed sizes,
     * and they are static, so they are built once per class load.
     */
    private static final Font baseFont = FontFactory.getFont("Times-Roman", 12, Font.NORMAL);
    private static final Font baseBoldFont = new Font(baseFont.getFamily(), baseFont.getSize(), Font.BOLD);
    static final Font boldFont22 = new Font(baseBoldFont.getFamily(), 22f, baseBoldFont.getStyle());
    static final Font boldFont16 = new Font(baseBoldFont.getFamily(), 16f, baseBoldFont.getStyle());
    static final Font boldFont12 = new Font(baseBoldFont.getFamily(), 12f, baseBoldFont.getStyle());
    static final Font boldFont10 = new Font(baseBoldFont.getFamily(), 10f, baseBoldFont.getStyle());
    static final Font font10 = new Font(baseFont.getFamily(), 10f, baseFont.getStyle());
    static final Font font8 = new Font(baseFont.getFamily(), 8f, baseFont.getStyle());
    static final Font font5 = new Font(baseFont.getFamily(), 5f, baseFont.getStyle());
    /**
     * Padding in points applied to most PDF table cells.
     */
    private static int CELL_PADDING_WIDTH = 9;

    /**
     * Reloading here also picks up changes made in SJASubTaskActivity when it was opened from a
     * row without a result request.
     */
    @Override
    public void onResume() {
        super.onResume();
        //update risk list
        updateRiskList();
    }


    /**
     * A record that has never been saved (id 0 or less) cannot have risks, so the list is left as
     * it is. Otherwise a new adapter and a new MatrixCursor are built on each call; the cursor
     * includes the "_id" column that a CursorAdapter needs.
     */
    private void updateRiskList() {
        if (sja.getId() <= 0)
            return;

        String[] from = new String[]{"subtask", "desc", "whichActions", "riskValue", "newRiskValue"};
        int[] to = new int[]{R.id.title, R.id.subtitle, R.id.risk1, R.id.risk2};
        adapter = new MAdapter(this, R.layout.list_risk_item_click, null, from, to, 0);
        dslv = (DragSortListView) findViewById(android.R.id.list);
        dslv.setAdapter(adapter);

        String[] col = new String[]{"_id", "subtask", "desc", "whichActions", "riskValue", "newRiskValue"};
        MatrixCursor cursor = new MatrixCursor(col);

        // The cursor rows and riskList come from this single result in the same order, so row i of
        // the list view is riskList.get(i).
        riskList = Entity.query(Risk.class).executeOrderBySort(sja.getId());
        for (int i = 0; i < riskList.size(); i++) {
            Risk risk = riskList.get(i);
            cursor.newRow().add(risk.getId()).add(risk.getSubtask()).add(risk.getDesc()).add(risk.getWhichActions()).add(risk.getRiskValue()).add(risk.getNewRiskValue());
        }
        adapter.changeCursor(cursor);
    }

    /**
     * Shown only when there is no connection while both SEND_TO_DB and SYNC are set. OK saves
     * locally through LoadOfflineThread; Cancel does nothing.
     */
    private void offline() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.offline_upload_title)
                .setMessage(getResources().getString(R.string.offline_upload_message))
                .setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadOfflineProgress();
                    }
                })
                .show();
    }

    /**
     * The dialog is shown before the thread starts; mHandler dismisses it when the thread's
     * message arrives.
     */
    private void loadOfflineProgress() {
        mProgressDialog = CommonUtil.loadProgressDialog(this, "");
        mProgressDialog.show();
        new Thread(new LoadOfflineThread()).start();
    }

    /**
     * Checks run in order: six text fields must be non-blank after trimming (participants are not
     * required), a yes/no answer must be chosen, signature one must be present, there must be at
     * least one risk, and every risk must be finished. Any failure shows the same "*" toast. Only
     * a form that passes every check reaches loadProgress.
     */
    private void sentEmail() {
        if (editTextDate.getText().toString() != null && editTextDate.getText().toString().trim().length() != 0 &&
                editTextName.getText().toString() != null && editTextName.getText().toString().trim().length() != 0 &&
                editTextMaintask.getText().toString() != null && editTextMaintask.getText().toString().trim().length() != 0 &&
                editTextConclusion.getText().toString() != null && editTextConclusion.getText().toString().trim().length() != 0 &&
                editTextProjectName.getText().toString() != null && editTextProjectName.getText().toString().trim().length() != 0 &&
                editTextLocation.getText().toString() != null && editTextLocation.getText().toString().trim().length() != 0) {
            // isTotal greater than 0 means one of the two radio buttons was chosen.
            if (sja.isTotal > 0 && sja.getSignature1() != null && !sja.getSignature1().equals("")) {
                if (riskList != null && riskList.size() != 0) {
                    //check risk item is all completed.
                    for (Risk risk : riskList) {
                        // One unfinished risk is enough to stop the send.
                        if (!risk.isFinished()) {
                            Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    loadProgress();
                } else {
                    Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(SJAActivity.this, getResources().getString(R.string.empty_message, "*"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Three cases. No connection with SEND_TO_DB and SYNC asks to save offline. No connection with
     * SEND_TO_DB alone shows an error and does nothing else. Otherwise LoadThread runs; this
     * includes being offline with SEND_TO_DB off, where the thread only saves and may build the
     * PDF.
     */
    private void loadProgress() {
        if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB && AppConfiguration.SYNC) {
            offline();
        } else if (!CommonUtil.isConnecting(this) && AppConfiguration.SEND_TO_DB) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        } else {
            // The progress text names the database only when a server post will actually happen.
            int msg = AppConfiguration.SEND_TO_DB ? R.string.sentingToDatabase : R.string.send;
            mProgressDialog = CommonUtil.loadProgressDialog(this, getResources().getString(msg));
            mProgressDialog.show();

            new Thread(new LoadThread()).start();
        }
    }

    /**
     * Opens a chooser for a multi-attachment send holding the single PDF. Request code 20 makes
     * onActivityResult leave the screen when the chooser returns, whatever its result.
     */
    private void sendMail() {

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_custom).replace("«APP NAME»", AppConfiguration.APP_NAME));
        String email = sph.getValue(SharedPreferencesHelper.SETTING6);
        // Recipients come from a setting. A value with two entries separated by ";" becomes a
        // two-element array; an empty or missing value leaves the recipient list unset.
        if (email != null && email.length() > 0) {
            if (email.indexOf(";") > -1) {
                intent.putExtra(Intent.EXTRA_EMAIL, email.split(";"));
            } else {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            }
        }

        intent.putExtra(Intent.EXTRA_TEXT, getEmailBody());
        //put attach file
        File fileIn = new File(getFileName());
        Log.d("file", fileIn.getAbsolutePath());
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileUtils.getUriForFile(SJAActivity.this, fileIn));
        if (uris.size() > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, uris);
        }
        startActivityForResult(Intent.createChooser(intent, "Email:"), 20);
    }

    /**
     * Posts the record as JSON and takes the server id from the reply; a reply such as {"id":57}
     * yields 57. If the reply lacks "id", id stays -1 and the signature uploads still run with -1.
     * Every exception is wrapped and rethrown, so LoadThread posts 0.
     */
    private void sendData() throws Exception {
        try {
            int id = -1;
            HttpsURLConnectionHelper chelper = new HttpsURLConnectionHelper();
            String result = chelper.getPostData(AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=add_sja", HSEQReportsUtils.getSJAJson(sja, this));
            Log.d("submit", result);
            if (result != null && result.contains("id")) {
                result = result.substring(result.lastIndexOf(":") + 1, result.length() - 1);
                // A non-numeric remainder throws here. The outer catch rethrows it, so LoadThread
                // reports what = 0 and the handler shows the failure.
                id = Integer.parseInt(result);
            }

            if ((sja.getSignature1() != null && sja.getSignature1().length() > 0) ||
                    (sja.getSignature2() != null && sja.getSignature2().length() > 0)) {
                // The same form fields go with both uploads; only the file name tells the two
                // signatures apart.
                List<String[]> fields = new ArrayList<>();
                fields.add(new String[]{"uid", AppConfiguration.UID});
                fields.add(new String[]{"id", id + ""});
                fields.add(new String[]{"report", "sja"});
                fields.add(new String[]{"sub_report", "sign"});

                String basePath = CommonUtil.getFilesPath(SJAActivity.this);
                try {
                    if (sja.getSignature1() != null && sja.getSignature1().length() > 0) {
                        // With id 57 this names the upload "sja_57_sign1.jpg"; signature two uses
                        // the "_sign2" form.
                        String fn = "sja_" + id + "_sign1.jpg";
                        String path = basePath + sja.getSignature1();
                        FileInputStream fis = new FileInputStream(new File(path));
                        byte[] buf = CommonUtil.inputStream2Byte(fis);
                        result = chelper.uploadFile(buf, fn, fields, "filename");
                        Log.d("submit", result);
                    }
                    if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
                        String fn = "sja_" + id + "_sign2.jpg";
                        String path = basePath + sja.getSignature2();
                        FileInputStream fis = new FileInputStream(new File(path));
                        byte[] buf = CommonUtil.inputStream2Byte(fis);
                        result = chelper.uploadFile(buf, fn, fields, "filename");
                        Log.d("submit", result);
                    }
                } catch (Exception upe) {
                    Log.d("upload picture", upe.getMessage());
                    // Rethrown after logging, so a failed image upload fails the whole send.
                    throw upe;
                }
            }
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Builds a plain-text body of "label : value" lines from the record. An isTotal of 2 prints No
     * and any other value prints Yes, though sending already requires an answer of 1 or 2.
     */
    private String getEmailBody() {
        StringBuffer ret = new StringBuffer();
        ret.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        ret.append("<HSEQ>\n");
        ret = new StringBuffer();
        ret.append(getResources().getString(R.string.mailHead)).append("\n");
        ret.append("\n");
        ret.append(getResources().getString(R.string.SJATitle)).append("\n");
        ret.append(getResources().getString(R.string.Date)).append(" : ").append(editTextDate.getText().toString()).append("\n");
        ret.append(getResources().getString(R.string.NameOfPerson)).append(" : ").append(sja.getName()).append("\n");
        ret.append(getResources().getString(R.string.ProjectName)).append(" : ").append(sja.getProjectName()).append("\n");
        ret.append(getResources().getString(R.string.IsTotal)).append(" : ").append(sja.isTotal == 2 ? getResources().getString(R.string.No) : getResources().getString(R.string.Yes)).append("\n");
        ret.append(getResources().getString(R.string.Conclusion)).append(" : ").append(sja.getConclusion()).append("\n");
        ret.append("\n");
        //mail bottom text            
        ret.append(getResources().getString(R.string.bottomMail).replace("«APP NAME»", AppConfiguration.APP_NAME));
        return ret.toString();
    }

    /**
     * The chooser's return (code 20) is handled first and leaves the screen whatever the result.
     * The large-text cases return early and skip the call to super; the signature and subtask
     * branches fall through to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            backAndShowMessage(getResources().getString(R.string.successToDatabase));
            return;
        }
        String basePath = CommonUtil.getFilesPath(SJAActivity.this);

        // Only RESULT_OK copies the "value" extra back, so a cancelled editor leaves the field as
        // it was.
        if (requestCode == GET_LARGETEXT1 && resultCode == RESULT_OK) {
            editTextParti.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == GET_LARGETEXT2 && resultCode == RESULT_OK) {
            editTextConclusion.setText(data.getExtras().get("value").toString());
            return;
        } else if (requestCode == SIGNATURE1) {
            if (resultCode == RESULT_OK) {
                // The name is rebuilt from the id exactly as it was passed to SignActivity, and
                // the image is read from the files path plus that name.
                sja.setSignature1("sja1_" + sja.getId() + ".jpg");
                String path = basePath + sja.getSignature1();
                File f = new File(path);
                try {
                    URL url = f.toURL();
                    InputStream is = url.openStream();
                    fv1.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }
        } else if (requestCode == SIGNATURE2) {
            if (resultCode == RESULT_OK) {
                sja.setSignature2("sja2_" + sja.getId() + ".jpg");
                String path = basePath + sja.getSignature2();
                File f = new File(path);
                try {
                    URL url = f.toURL();
                    InputStream is = url.openStream();
                    fv2.setImageBitmap(BitmapFactory.decodeStream(is));
                    is.close();
                } catch (Exception e1) {
                    Log.d("getBitmap", e1.getMessage());
                }
            }
        } else if (requestCode == ADD_OR_UPDATE_SUBTASKLIST) {
            if (resultCode == RESULT_OK) {
                // A cancelled subtask screen skips the reload; onResume still reloads the list
                // afterward.
                updateRiskList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private ImageButton addSign1;
    private ImageButton addSign2;

    /**
     * The picker opens on today's date and cannot go past it. A picked date is formatted with
     * Utils.formatDate in the stored language, with "no" used when no language is set.
     */
    private void showDateDialog(final EditText editText) {
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        int m = calendar.get(Calendar.MONTH);
        int y = calendar.get(Calendar.YEAR);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String lan = sph.getValue(SharedPreferencesHelper.LANGUAGE);
                if (lan == null || lan.length() < 1) {
                    lan = "no";
                }
                String tmp = Utils.months[month];
                tmp = tmp.substring(0, tmp.length() - 1);

                // DatePicker months are 0-based, the same as Calendar.MONTH, so the picked month
                // is set without adjustment.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DATE, day);
                Date d = cal.getTime();
                editText.setText(Utils.formatDate(lan, d));
            }
        }, y, m, d);
        dialog.getDatePicker().setMaxDate(new Date().getTime());
        dialog.show();
    }

    /**
     * Returns -2 without saving when the record is new (id 0), nothing has been touched, and the
     * five free-text fields are empty, so backing out of a fresh form stores nothing. Name and
     * date are not checked because they are prefilled. Otherwise every field and the complete flag
     * are copied in, and save()'s result is returned. It runs on the main thread from handlers and
     * also inside both worker threads.
     */
    private int saveSJA() {
        if (editTextParti.getText().toString().length() == 0 && editTextProjectName.getText().toString().length() == 0
                && editTextLocation.getText().toString().length() == 0
                && editTextMaintask.getText().toString().length() == 0 && editTextConclusion.getText().toString().length() == 0
                && sja.getId() == 0 && !needSave)
            return -2;
        needSave = false;

        sja.setDate(editTextDate.getText().toString());
        sja.setName(editTextName.getText().toString());
        sja.setParti(editTextParti.getText().toString());
        sja.setProjectName(editTextProjectName.getText().toString());
        sja.setLocation(editTextLocation.getText().toString());
        sja.setMainTask(editTextMaintask.getText().toString());
        sja.setConclusion(editTextConclusion.getText().toString());
        sja.setComplete(sja.isCompleted() ? 1 : 0);
        return sja.save();
    }

    /**
     * Each signature view is the screen width minus 16 pixels wide and a third of that high; a
     * 1080-pixel-wide screen gives 1064 by 354. Each view sits below its own clear button.
     */
    private void setSignsSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels - 16;
        int height = width / 3;
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, height);
        rl.addRule(RelativeLayout.BELOW, R.id.buttonClear1);
        fv1.setLayoutParams(rl);
        RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(width, height);
        rl2.addRule(RelativeLayout.BELOW, R.id.buttonClear2);
        fv2.setLayoutParams(rl2);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        // widthPixels changes with orientation, so the signature sizes are recomputed after every
        // configuration change.
        setSignsSize();
    }

    /**
     * override the onKeyDown method to make back key same as back button
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of the back key saves; repeats from a held key skip the save.
        // Both paths then defer to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            //save data
            saveSJA();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the PDF to getFileName(): A4 portrait, or 842 by 595 points landscape when
     * SJA_PRINT_LANDVIEW is set. The order is title and logo, header fields, the risks, the answer
     * and conclusion, the signatures, then the footer. DocumentException and IOException are
     * wrapped in IllegalStateException, which LoadThread catches as a failure.
     */
    private void generaterPDF() {
        Document document = new Document(PageSize.A4);
        if (AppConfiguration.SJA_PRINT_LANDVIEW) {
            Rectangle pagesize = new RectangleReadOnly(842, 595);
            document = new Document(pagesize);
        }
        try {
            String filename = getFileName();

            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(filename));
            writer.setPageEvent(new Watermark());
            // The page counter is reset before open so that every generated PDF numbers its pages
            // from 1.
            pageNumberForPDF = 1;
            document.open();

            // A4: 595*842
            float documentWidth = document.getPageSize().getWidth() - 72;// By default, 72 points = one inch
            // Relative widths: on A4, 523 points split 25:7 gives about 409 points for the title
            // and 114 for the logo.
            float[] widths = new float[]{25f, 7f};
            PdfPTable table = new PdfPTable(widths);
            table.setTotalWidth(documentWidth);
            table.setLockedWidth(true);
            PdfPCell cell;
            String title = getResources().getString(R.string.SJATitle);
            Phrase phrase = new Phrase(title, boldFont22);
            cell = new PdfPCell(phrase);
            cell.setBorder(Rectangle.NO_BORDER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            table.addCell(cell);
            ByteArrayOutputStream imageStream = getImageStream(getResources(), R.drawable.logo300_normal);
            Image image = Image.getInstance(imageStream.toByteArray());
            // Passing true scales the logo to fit its cell.
            cell = new PdfPCell(image, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);
            document.add(table);

            // Create a table for the header section
            table = new PdfPTable(2);
            table.setTotalWidth(documentWidth);
            table.setLockedWidth(true);

            // header first row date

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Date).toString() + " : ", boldFont10));
            phrase.add(new Chunk(sja.getDate(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            //name of company added
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Company).toString() + " : ", boldFont10));
            String company = sph.getValue(SharedPreferencesHelper.SETTING3);
            phrase.add(new Chunk(company, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            // header second row name of person

            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.NameOfPerson).toString() + " : ", boldFont10));
            phrase.add(new Chunk(sja.getName(), font10));
            cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            //part of sja
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.PartiSJA).toString() + " : ", boldFont10));
            phrase.add(new Chunk((sja.getParti() != null) ? sja.getParti() : "", font10));
            cell = new PdfPCell(phrase);
            cell.setColspan(2);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            //add site & builder
            if (AppConfiguration.CHECK_IASJA_ENABLED) {
                if (AppConfiguration.CHECK_CONNECTED_DROPDOWN) {
                    //name of site
                    phrase = new Phrase();
                    phrase.add(new Chunk(tv_site.getText().toString() + " : ", boldFont10));
                    phrase.add(new Chunk(spinner_site.getSelectedItem().toString(), font10));
                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);

                    //name of builder
                    phrase = new Phrase();
                    phrase.add(new Chunk(tv_building.getText().toString() + " : ", boldFont10));
                    phrase.add(new Chunk(spinner_builder.getSelectedItem().toString(), font10));
                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);
                }
            }

            // header third row Project name, Location
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.ProjectName).toString() + " : ", boldFont10));
            phrase.add(new Chunk(sja.getProjectName(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Location).toString() + " : ", boldFont10));
            phrase.add(new Chunk(sja.getLocation(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);
            //description of work
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.MainTask).toString() + " : ", boldFont10));
            phrase.add(new Chunk(sja.getMainTask(), font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setColspan(2);
            table.addCell(cell);

            document.add(table);
            // A blank paragraph is used as vertical space between tables.
            document.add(new Paragraph("  "));

            // set configure to print risk items as list of landscape
            if (AppConfiguration.SJA_PRINT_LANDVIEW) {
                //add risk items in pdf
                table = new PdfPTable(7);
                table.setTotalWidth(documentWidth);
                table.setLockedWidth(true);
                String[] title_list = new String[]{getResources().getString(R.string.Subtask).toString(),
                        getResources().getString(R.string.SubtaskDesc).toString(),
                        getResources().getString(R.string.RiskVale).toString(),
                        getResources().getString(R.string.whichActions).toString(),
                        getResources().getString(R.string.sja_subsection_responsible).toString(),
                        getResources().getString(R.string.ActionsPerformed).toString(),
                        getResources().getString(R.string.NewRiskVale).toString()};
                for (int i = 0; i < 7; i++) {
                    phrase = new Phrase();
                    phrase.add(new Chunk(title_list[i], boldFont10));
                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    cell.setVerticalAlignment(Element.ALIGN_LEFT);
                    table.addCell(cell);
                }
                for (int i = 0; i < riskList.size(); i++) {
                    Risk risk = riskList.get(i);

                    //riskValue
                    int riskValue = risk.getRiskValue();
                    String performed = "";
                    // The performed column is filled only for risk value 2 or 3. A stored 2 prints
                    // No and any other value prints Yes.
                    if (riskValue == 2 || risk.getRiskValue() == 3) {
                        performed = risk.getActionPerformed() == 2 ? getResources().getString(R.string.No) : getResources().getString(R.string.Yes);
                    }

                    Object[] objs = new Object[]{risk.getSubtask(), risk.getDesc(), risk.getRiskValue(), risk.getWhichActions(), risk.getAttr1(), performed, risk.getNewRiskValue()};

                    for (int j = 0; j < objs.length; j++) {
                        // Columns 2 and 6 hold risk values. Values 1, 2 and 3 become green, yellow
                        // and red icons scaled to 18 by 18 points, and any other value leaves the
                        // cell blank; a value of 3, for example, prints the red icon.
                        if (j == 2 || j == 6) {
                            phrase = new Phrase();
                            int value = Integer.parseInt(objs[j].toString());
                            if (value == 1) {
                                Image image1 = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
                                image1.scaleAbsolute(18, 18);
                                cell = new PdfPCell(image1, false);
                            } else if (value == 2) {
                                Image image1 = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
                                image1.scaleAbsolute(18, 18);
                                cell = new PdfPCell(image1, false);
                            } else if (value == 3) {
                                Image image1 = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
                                image1.scaleAbsolute(18, 18);
                                cell = new PdfPCell(image1, false);
                            } else {
                                phrase = new Phrase("");
                                cell = new PdfPCell(phrase);
                            }
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        } else {
                            String item = objs[j].toString();
                            phrase = new Phrase();
                            phrase.add(new Chunk(item, font10));
                            cell = new PdfPCell(phrase);
                            cell.setVerticalAlignment(Element.ALIGN_LEFT);
                        }
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);
                    }
                }
                document.add(table);
            } else {
                //add risk item
                for (int i = 0; i < riskList.size(); i++) {
                    Risk risk = riskList.get(i);

                    table = new PdfPTable(2);
                    table.setTotalWidth(documentWidth);
                    table.setLockedWidth(true);

                    //subtask header
                    phrase = new Phrase();
                    phrase.add(new Chunk(getResources().getString(R.string.Subtask).toString() + " : ", boldFont10));
                    phrase.add(new Chunk(risk.getSubtask(), font10));
                    cell = new PdfPCell(phrase);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    table.addCell(cell);
                    //risk header
                    PdfPTable riskTable = new PdfPTable(10);
                    riskTable.setTotalWidth(documentWidth / 2);
                    riskTable.setLockedWidth(true);
                    phrase = new Phrase();
                    phrase.add(new Chunk(getResources().getString(R.string.RiskVale).toString() + " : ", boldFont10));
                    cell = new PdfPCell(phrase);
                    cell.setColspan(5);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorder(Rectangle.NO_BORDER);
                    riskTable.addCell(cell);

                    //risk value image
                    switch (risk.getRiskValue()) {
                        case 1:
                            Image image1 = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
                            cell = new PdfPCell(image1, true);
                            break;
                        case 2:
                            Image image2 = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
                            cell = new PdfPCell(image2, true);
                            break;
                        case 3:
                            Image image3 = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
                            cell = new PdfPCell(image3, true);
                            break;
                        default:
                            cell = new PdfPCell(new Phrase(""));
                            break;
                    }
                    cell.setBorder(Rectangle.NO_BORDER);
                    riskTable.addCell(cell);

                    //add empty cell
                    phrase = new Phrase("");
                    cell = new PdfPCell(phrase);
                    cell.setColspan(4);
                    cell.setBorder(Rectangle.NO_BORDER);
                    riskTable.addCell(cell);

                    table.addCell(riskTable);

                    // subtask description header
                    phrase = new Phrase();
                    phrase.add(new Chunk(getResources().getString(R.string.SubtaskDesc).toString(), boldFont10));
                    phrase.add(new Chunk("\n\n"));
                    phrase.add(new Chunk(risk.getDesc(), font10));
                    cell = new PdfPCell(phrase);
                    cell.setColspan(2);
                    cell.setPadding(CELL_PADDING_WIDTH);
                    table.addCell(cell);

                    // Actions, responsible person, performed and the new risk value are printed
                    // only for risk values 2 and 3.
                    if (risk.getRiskValue() == 2 || risk.getRiskValue() == 3) {
                        // which actions header
                        phrase = new Phrase();
                        phrase.add(new Chunk(getResources().getString(R.string.whichActions), boldFont10));
                        phrase.add(new Chunk("\n\n"));
                        phrase.add(new Chunk(risk.getWhichActions(), font10));
                        cell = new PdfPCell(phrase);
                        cell.setColspan(2);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);

                        // responsible header
                        phrase = new Phrase();
                        phrase.add(new Chunk(getString(R.string.sja_subsection_responsible) + ": ", boldFont10));
                        phrase.add(new Chunk(risk.attr1, font10));
                        cell = new PdfPCell(phrase);
                        cell.setColspan(2);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        table.addCell(cell);

                        phrase = new Phrase();
                        phrase.add(new Chunk(getResources().getString(R.string.ActionsPerformed) + " : ", boldFont10));
                        String text = risk.getActionPerformed() == 2 ? getResources().getString(R.string.No) : getResources().getString(R.string.Yes);
                        phrase.add(new Chunk(text, font10));
                        cell = new PdfPCell(phrase);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        table.addCell(cell);

                        //new risk table
                        PdfPTable newRiskTable = new PdfPTable(10);
                        newRiskTable.setTotalWidth(documentWidth / 2);
                        newRiskTable.setLockedWidth(true);
                        phrase = new Phrase();
                        phrase.add(new Chunk(getResources().getString(R.string.NewRiskVale) + " : ", boldFont10));
                        cell = new PdfPCell(phrase);
                        cell.setColspan(5);
                        cell.setPadding(CELL_PADDING_WIDTH);
                        cell.setBorder(Rectangle.NO_BORDER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        newRiskTable.addCell(cell);
                        //new risk value image
                        switch (risk.getNewRiskValue()) {
                            case 1:
                                Image image1 = Image.getInstance(getImageStream(getResources(), R.drawable.green_selected).toByteArray());
                                cell = new PdfPCell(image1, true);
                                break;
                            case 2:
                                Image image2 = Image.getInstance(getImageStream(getResources(), R.drawable.yellow_selected).toByteArray());
                                cell = new PdfPCell(image2, true);
                                break;
                            case 3:
                                Image image3 = Image.getInstance(getImageStream(getResources(), R.drawable.red_selected).toByteArray());
                                cell = new PdfPCell(image3, true);
                                break;
                            default:
                                cell = new PdfPCell(new Phrase(""));
                                break;
                        }
                        cell.setBorder(Rectangle.NO_BORDER);
                        newRiskTable.addCell(cell);

                        //add empty cell
                        phrase = new Phrase("");
                        cell = new PdfPCell(phrase);
                        cell.setColspan(4);
                        cell.setBorder(Rectangle.NO_BORDER);
                        newRiskTable.addCell(cell);

                        table.addCell(newRiskTable);
                    }
                    document.add(table);
                    document.add(new Paragraph("  "));
                }
            }

            document.add(new Paragraph("  "));

            //is total and conclusion
            table = new PdfPTable(1);
            table.setTotalWidth(documentWidth);
            table.setLockedWidth(true);
            //is total header
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.IsTotal).toString() + " : ", boldFont10));
            String is_total = sja.getIsTotal() == 2 ? "No" : "Yes";
            phrase.add(new Chunk(is_total, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);
            //Conclusion header
            phrase = new Phrase();
            phrase.add(new Chunk(getResources().getString(R.string.Conclusion).toString() + " : ", boldFont10));
            phrase.add(new Chunk("\n\n"));
            String conclusion = sja.getConclusion() != null ? sja.getConclusion() : "";
            phrase.add(new Chunk(conclusion, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            table.addCell(cell);

            document.add(table);

            // Two equal columns: the two signature labels, then the two signature images.
            widths = new float[]{15f, 15f};

            table = new PdfPTable(widths);
            table.setTotalWidth(documentWidth);
            table.setLockedWidth(true);

            // signature table
            // SJA Signatrue of first sign
            phrase = new Phrase();
            String sja_sig_text = getResources().getString(R.string.SJASignatrue).toString();
            phrase.add(new Chunk(sja_sig_text, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            // SJA Signatrue header of secondary sign
            phrase = new Phrase();
            sja_sig_text = getResources().getString(R.string.SJASignatrueOther).toString();
            phrase.add(new Chunk(sja_sig_text, font10));
            cell = new PdfPCell(phrase);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            // SJA Signatrue sign
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            ((BitmapDrawable) fv1.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Signature one is re-encoded from the bitmap shown in fv1. sentEmail requires
            // signature one to be named before any worker thread can start.
            image = Image.getInstance(stream.toByteArray());
            cell = new PdfPCell(image, true);
            cell.setPadding(CELL_PADDING_WIDTH);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            // SJA Signatrue sign of secondary
            if (sja.getSignature2() != null && sja.getSignature2().length() > 0) {
                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                ((BitmapDrawable) fv2.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream2);
                Image image2 = Image.getInstance(stream2.toByteArray());
                cell = new PdfPCell(image2, true);
                cell.setPadding(CELL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setBorder(Rectangle.NO_BORDER);
                table.addCell(cell);
            } else {
                Image image2 = Image.getInstance(getImageStream(getResources(), R.drawable.empty).toByteArray());
                cell = new PdfPCell(image2, true);
                cell.setPadding(CELL_PADDING_WIDTH);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setBorder(Rectangle.NO_BORDER);
                table.addCell(cell);
            }

            document.add(table);
            document.add(new Paragraph("  "));

            document.add(new Paragraph("  "));


            //pdf bottom text
            String bottom = getResources().getString(R.string.bottomPDF).replace("«APP NAME»", AppConfiguration.APP_NAME);
            Paragraph paragraph01 = new Paragraph(bottom, font8);
            document.add(paragraph01);

        } catch (DocumentException de) {
            Log.d("PDF", de.getMessage());
            throw new IllegalStateException(de);
        } catch (IOException ioe) {
            Log.d("PDF", ioe.getMessage());
            throw new IllegalStateException(ioe);
        } finally {
            // Closing the document writes out the PDF; it also runs when an exception is being
            // rethrown.
            document.close();
        }
    }

    /**
     * The directory is the app files path plus "/HSEQ Report/", created if it is missing. The file
     * name is the filtered project name followed by " sja.pdf"; a project name the filter leaves
     * as "Bridge" gives "Bridge sja.pdf". Two records with the same project name write to the same
     * file.
     */
    private String getFileName() {
        StringBuffer sb = new StringBuffer();
        String basePath = CommonUtil.getFilesPath(SJAActivity.this);
        basePath += "/HSEQ Report/";
        File dir = new File(basePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        //path + projectName + sja + .pdf
        sb.append(basePath).append(CommonUtil.filenameFilter(editTextProjectName.getText().toString()));
        sb.append(" ");
        sb.append("sja");
        sb.append(".pdf");
        return sb.toString();
    }

    /**
     * Decodes a drawable resource and re-encodes it as PNG, which is lossless, so the quality
     * argument of 100 has no effect. Used for the logo, the risk icons and the empty placeholder.
     */
    public static ByteArrayOutputStream getImageStream(Resources resources, int imageID) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, imageID);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
        return buffer;
    }

    /**
     * Shared by generaterPDF, which resets it, and Watermark, which advances it once per finished
     * page.
     */
    private int pageNumberForPDF = 1;

    /**
     * At the end of each page, draws the page number underneath the page content, 18 points up
     * from the bottom edge. The x position is near the middle of an 842-wide landscape page or a
     * 595-wide portrait page. An error is printed and the page is kept.
     */
    class Watermark extends PdfPageEventHelper {
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            // page number text
            try {
                ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER,
                        new Phrase(pageNumberForPDF + "", boldFont12),
                        (AppConfiguration.SJA_PRINT_LANDVIEW) ? 420 : 290, 18, 0);

                pageNumberForPDF++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Text is bound from the cursor columns, while getView reads state from riskList at the same
     * position, so both must hold the same order.
     */
    private class MAdapter extends RiskDragSortCursorAdapter {

        public MAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            View rm = row.findViewById(R.id.click_remove);
            View handler = row.findViewById(R.id.drag_handle);
            View chevron = row.findViewById(R.id.chevron);
            View unfinish = row.findViewById(no.melnebex.mellorautils.R.id.itemCount);

            TextView title = (TextView) row.findViewById(R.id.title);
            TextView subtitle = (TextView) row.findViewById(R.id.subtitle);
            final Risk risk = riskList.get(position);

            // Outside edit mode, a row tap opens the risk in SJASubTaskActivity without a result
            // request; onResume reloads the list when the user returns.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEdit) {
                        Risk risk = riskList.get(position);
                        Intent intent = new Intent(SJAActivity.this, SJASubTaskActivity.class);
                        intent.putExtra("risk", risk);
                        intent.putExtra("pid", sja.getId());
                        startActivity(intent);
                    }
                }
            });
            // Edit mode shows the remove and drag controls and hides the unfinished badge and the
            // chevron; normal mode does the reverse.
            if (isEdit) {
                rm.setVisibility(View.VISIBLE);
                handler.setVisibility(View.VISIBLE);
                unfinish.setVisibility(View.GONE);
                chevron.setVisibility(View.GONE);
                row.setClickable(false);
            } else {
                rm.setVisibility(View.GONE);
                handler.setVisibility(View.GONE);
                unfinish.setVisibility(risk.isFinished() ? View.GONE : View.VISIBLE);
                chevron.setVisibility(View.VISIBLE);
                row.setClickable(true);
            }

            // Unfinished risks are drawn in the band color and finished ones in black.
            if (!risk.isFinished()) {
                title.setTextColor(getResources().getColor(R.color.bandColor));
                subtitle.setTextColor(getResources().getColor(R.color.bandColor));
            } else {
                title.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
                subtitle.setTextColor(getResources().getColor(no.melnebex.mellorautils.R.color.black));
            }

            // The negative button deletes and the positive button cancels. Deletion happens only
            // if edit mode is still on when confirmed. The rows after the removed one are
            // renumbered; deleting position 1 of 4 leaves three risks with sorts 1, 2 and 3.
            rm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(SJAActivity.this)
                            .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (isEdit) {
                                        adapter.remove(position);
                                        adapter.notifyDataSetChanged();
                                        Risk risk = riskList.get(position);
                                        risk.delete();
                                        riskList.remove(position);
                                        for (int i = position; i < riskList.size(); i++) {
                                            riskList.get(i).setSort(i + 1);
                                            riskList.get(i).save();
                                        }
                                    }
                                }
                            })
                            .setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();
                }
            });
            return row;
        }

        @Override
        public void drop(int from, int to) {
            // super.drop reorders the adapter's rows; riskList is reordered next, because getView
            // reads risks by position.
            super.drop(from, to);
            // The risk moves as its row does and those between shift by one; each of them gets its
            // 1-based position, so a drop from 0 to 2 stores sorts 1 to 3.
            riskList.add(to, riskList.remove(from));
            for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
                Risk risk = riskList.get(i);
                risk.setSort(i + 1);
                risk.save();
            }
        }
    }

    /**
     * Runs off the main thread. It saves, posts to the server when SEND_TO_DB is set and builds
     * the PDF when email is enabled. Any Exception turns the result into 0, and the one message is
     * posted in either case.
     */
    private class LoadThread implements Runnable {
        @Override
        public void run() {
            Message message = new Message();
            try {
                saveSJA();
                if (AppConfiguration.SEND_TO_DB) {
                    sendData();
                }
                if (AppConfiguration.EMAIL_ENABLED) {
                    generaterPDF();
                }
                message.what = 1;
            } catch (Exception e) {
                //mark failed to save
                message.what = 0;
            }
            mHandler.sendMessage(message);
        }
    }

    /**
     * Saves locally and may build the PDF, with no server call. It reports 2, so mHandler stores
     * the record as not uploaded.
     */
    private class LoadOfflineThread implements Runnable {

        @Override
        public void run() {
            Message message = new Message();
            try {
                saveSJA();
                if (AppConfiguration.EMAIL_ENABLED) {
                    generaterPDF();
                }
                message.what = 2;
            } catch (Exception e) {
                //mark failed to save
                message.what = 0;
            }
            mHandler.sendMessage(message);
        }
    }
}
