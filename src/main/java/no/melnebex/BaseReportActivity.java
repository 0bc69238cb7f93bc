package no.melnebex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** Base of the report screens: preferences, keyboard and message helpers, PDF fonts and page numbering. */
public class BaseReportActivity extends FragmentActivity {
	/** All PDF fonts derive from Times-Roman 12; sizes are in points. */
	protected static final Font baseFont = FontFactory.getFont("Times-Roman", 12, Font.NORMAL);
	protected static final Font baseBoldFont = new Font(baseFont.getFamily(), 12f, Font.BOLD);
	protected static final Font boldFont22 = new Font(baseFont.getFamily(), 22f, Font.BOLD);
	protected static final Font boldFont12 = new Font(baseFont.getFamily(), 12f, Font.BOLD);
	protected static final Font boldFont10 = new Font(baseFont.getFamily(), 10f, Font.BOLD);
	protected static final Font font10 = new Font(baseFont.getFamily(), 10f, Font.NORMAL);
	protected static final Font font8 = new Font(baseFont.getFamily(), 8f, Font.NORMAL);
	protected static final Font font5 = new Font(baseFont.getFamily(), 5f, Font.NORMAL);

	protected SharedPreferencesHelper sph;
	/** Number the Watermark draws on the next page end; reset to 1 before each PDF is opened. */
	protected int pageNumberForPDF = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sph = new SharedPreferencesHelper(this);
	}

	public void hideKeyboard() {
		View view = getCurrentFocus();
		if (view == null) view = getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Shows msg with an OK button; the activity finishes once the dialog is dismissed. */
	public void backAndShowMessage(String msg) {
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.OK, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				}).show();
	}

	/** The drawable resource (must be a bitmap) as PNG bytes. */
	public static ByteArrayOutputStream getImageStream(Resources resources, int imageID) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeResource(resources, imageID);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
		return buffer;
	}

	/** Draws pageNumberForPDF centred at the bottom of each page and advances it. */
	public class Watermark extends PdfPageEventHelper {
		public Watermark() {
		}

		@Override
		public void onEndPage(PdfWriter writer, Document document) {
			ColumnText.showTextAligned(writer.getDirectContentUnder(), Element.ALIGN_CENTER,
					new Phrase(String.valueOf(pageNumberForPDF), boldFont12),
					document.getPageSize().getWidth() / 2, 18, 0);
			pageNumberForPDF++;
		}
	}
}
