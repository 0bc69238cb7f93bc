package no.melnebex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import no.melnebex.hseq.trollheim.R;
import no.melnebex.utils.CommonUtil;

/**
 * Signature pad. In: extra "signatureName" (file name). Save writes the drawing as JPEG to
 * CommonUtil.getFilesPath(this) + signatureName and returns RESULT_OK.
 */
public class SignActivity extends Activity {
	private DrawView drawView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		drawView = findViewById(R.id.signPad);
		// The 3:1 shape of the boxes that show a signature (see SJAActivity.setSignsSize).
		drawView.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 3;
		findViewById(R.id.signClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawView.clear();
			}
		});
		findViewById(R.id.signSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String path = CommonUtil.getFilesPath(this) + getIntent().getStringExtra("signatureName");
		try (FileOutputStream out = new FileOutputStream(path)) {
			drawView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e("SignActivity", "cannot write " + path, e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/**
	 * Finger drawing in black on a bitmap: a white one the size of the view, or a mutable copy of the
	 * one given to setBitmap (shown scaled to fit; strokes land in bitmap coordinates).
	 */
	public static class DrawView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		private final Matrix matrix = new Matrix();
		private final Matrix inverse = new Matrix();
		private Bitmap source;
		private Bitmap bitmap;
		private Canvas bitmapCanvas;

		public DrawView(Context context, AttributeSet attrs) {
			super(context, attrs);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}

		/** Draws from now on onto a mutable copy of b. */
		public void setBitmap(Bitmap b) {
			source = b;
			bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			bitmapCanvas = new Canvas(bitmap);
			fit();
			invalidate();
		}

		/** The drawing (null before the view is laid out unless setBitmap was called). */
		public Bitmap getBitmap() {
			return bitmap;
		}

		/** Removes all strokes: back to white, or to the bitmap given to setBitmap. */
		public void clear() {
			if (source != null) {
				setBitmap(source);
			} else if (bitmap != null) {
				bitmap.eraseColor(Color.WHITE);
				invalidate();
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (bitmap == null && w > 0 && h > 0) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.WHITE);
				bitmapCanvas = new Canvas(bitmap);
			}
			fit();
		}

		private void fit() {
			if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
			matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			matrix.invert(inverse);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap != null) canvas.drawBitmap(bitmap, matrix, null);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				if (bitmapCanvas != null) {
					bitmapCanvas.save();
					bitmapCanvas.concat(inverse);
					bitmapCanvas.drawPath(path, paint);
					bitmapCanvas.restore();
				}
				path.reset();
				break;
			case MotionEvent.ACTION_CANCEL:
				path.reset();
				break;
			default:
				return true;
			}
			invalidate();
			return true;
		}
	}
}
