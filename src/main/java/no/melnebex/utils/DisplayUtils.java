/*
 * Decodes images into bitmaps from a file path or from a content Uri, through one shared instance.
 */
package no.melnebex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

public class DisplayUtils {
	private static final DisplayUtils INSTANCE = new DisplayUtils();

	public static DisplayUtils getInstance() {
		return INSTANCE;
	}

	/** The decoded image, or null. */
	public Bitmap getBitmapFromCameraFile(File file) {
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** The decoded image behind the Uri, or null. */
	public Bitmap getBitmapFromGalleryUri(Context context, Uri uri) {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			// Any exception while opening, decoding or closing the stream yields null, the same
			// answer as for data that is not an image.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}
}
