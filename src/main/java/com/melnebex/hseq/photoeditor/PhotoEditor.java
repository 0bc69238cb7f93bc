package com.melnebex.hseq.photoeditor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import no.melnebex.SignActivity;
import no.melnebex.hseq.trollheim.R;

/**
 * Draws with a finger on a photo. In: extra "filepath" (absolute .jpg path). Save writes the result
 * as JPEG beside it with "_edit" before ".jpg" and returns RESULT_OK; the original stays untouched.
 */
public class PhotoEditor extends Activity {
	private SignActivity.DrawView drawView;
	private String filepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);
		filepath = getIntent().getStringExtra("filepath");
		Bitmap photo = BitmapFactory.decodeFile(filepath);
		if (photo == null) {
			Log.e("PhotoEditor", "cannot read " + filepath);
			finish();
			return;
		}
		drawView = findViewById(R.id.photoDraw);
		drawView.setBitmap(photo);
		findViewById(R.id.photoCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.photoSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String path = filepath.replace(".jpg", "_edit.jpg");
		try (FileOutputStream out = new FileOutputStream(path)) {
			drawView.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
			setResult(RESULT_OK);
		} catch (IOException e) {
			Log.e("PhotoEditor", "cannot write " + path, e);
		}
		finish();
	}
}
