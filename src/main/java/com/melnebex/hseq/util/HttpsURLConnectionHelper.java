/*
 * Sends request bodies to the report server. getPostData encodes a form string as UTF-8, and
 * uploadFile builds a multipart body in memory. Both go through post, which streams the
 * fixed-length body, checks the status and reads the whole reply as UTF-8. getKey derives the
 * request key from the uid and the package name. These calls block on network I/O, so they must
 * run off the UI thread.
 */
package com.melnebex.hseq.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;

/** POSTs to the report server and returns its reply text; a non-2xx reply throws. */
public class HttpsURLConnectionHelper {

	/** POSTs body (form-urlencoded) to url. */
	public String getPostData(String url, String body) throws IOException {
		// body must already be url-encoded, because it is sent exactly as given.
		return post(url, "application/x-www-form-urlencoded; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	/** Uploads data as the file part fieldName named fileName, with the given name/value fields. */
	public String uploadFile(byte[] data, String fileName, List<String[]> fields, String fieldName) throws IOException {
		// nanoTime makes the boundary differ between calls; the boundary must not appear in the
		// data or in the field values.
		String boundary = "hseq" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder();
		for (String[] field : fields) {
			// Each name/value pair (field[0], field[1]) becomes one part: a boundary line, a
			// Content-Disposition header with the name, a blank line, then the value.
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
					.append("\"\r\n\r\n").append(field[1]).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fieldName)
				.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		body.write(head.toString().getBytes(StandardCharsets.UTF_8));
		// The file bytes are written raw, with no encoding.
		body.write(data);
		// The trailing "--" after the boundary ends the multipart body.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// Uploads always go to the upload endpoint on BASE_DOMAIN.
		return post(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/upload", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
	}

	/** The request key: MD5 hex of the uid and the package name. */
	public static String getKey(Context context) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5")
					.digest((AppConfiguration.UID + context.getPackageName()).getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number positive, and %032x pads leading zeros so the key is
			// always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String post(String url, String contentType, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			// Fixed-length mode sends a Content-Length header and streams the body without the
			// connection buffering it again.
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int code = connection.getResponseCode();
			// Integer division lets codes 200 to 299 pass. For example, 404 / 100 is 4, so it
			// throws with the code and the url.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " from " + url);
			return new String(CommonUtil.inputStream2Byte(connection.getInputStream()), StandardCharsets.UTF_8);
		} finally {
			// This runs on success and on a throw, releasing the connection either way.
			connection.disconnect();
		}
	}
}
