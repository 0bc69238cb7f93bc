package no.melnebex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences file "hseq". Writes go to one editor and are saved by commit(). */
public class SharedPreferencesHelper {
	public static final String LANGUAGE = "language";
	public static final String SETTING1 = "setting1";
	public static final String SETTING2 = "setting2";
	public static final String SETTING3 = "setting3";
	public static final String SETTING4 = "setting4";
	public static final String SETTING6 = "setting6";
	public static final String SETTING9 = "setting9";
	public static final String EMAILS_JSON = "emails_json";
	public static final String PREFERENCE_RECEIVER = "preference_receiver";
	public static final String PREFERENCE_YOUR_EMAIL = "preference_your_email";
	public static final String USER_SUBUID = "user_subuid";
	public static final String PIC_PATH1 = "pic_path1";
	public static final String PIC_PATH2 = "pic_path2";
	public static final String PIC_PATH3 = "pic_path3";

	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	public SharedPreferencesHelper(Context context) {
		prefs = context.getSharedPreferences("hseq", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/** The stored value, or "" when the key was never set. */
	public String getValue(String key) {
		return prefs.getString(key, "");
	}

	public void putValue(String key, String value) {
		editor.putString(key, value);
	}

	public void commit() {
		editor.commit();
	}

	/** Removes and commits the image-slot keys PIC_PATH1..3 + formIndex. */
	public void removeAll(int formIndex) {
		editor.remove(PIC_PATH1 + formIndex).remove(PIC_PATH2 + formIndex).remove(PIC_PATH3 + formIndex).commit();
	}
}
