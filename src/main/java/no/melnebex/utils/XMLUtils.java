package no.melnebex.utils;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;

public class XMLUtils {
	/** The file's bytes in Base64 (no line breaks), or "" when it cannot be read. */
	public static String getImageBase64Str(String path) {
		try {
			return Base64.encodeToString(CommonUtil.inputStream2Byte(new FileInputStream(path)), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * An XML element name from a label: its words (runs of letters and digits) capitalised and
	 * joined, e.g. "Report by" gives "ReportBy". "_" is put first when the result would not
	 * start with a letter.
	 */
	public static String toCamelCase(String s) {
		StringBuilder sb = new StringBuilder();
		for (String word : s.split("[^\\p{L}\\p{N}]+")) {
			if (word.isEmpty()) continue;
			sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		if (sb.length() == 0 || !Character.isLetter(sb.charAt(0))) sb.insert(0, '_');
		return sb.toString();
	}

	/** "<Name>value</Name>\n" with the name from toCamelCase and the value XML-escaped (null as ""). */
	public static String getFieldXML(String name, String value) {
		String tag = toCamelCase(name);
		return "<" + tag + ">" + escape(value) + "</" + tag + ">\n";
	}

	private static String escape(String value) {
		if (value == null) return "";
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
