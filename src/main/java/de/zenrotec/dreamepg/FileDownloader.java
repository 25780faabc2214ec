/*
 * Streams the body of an HTTP GET to a file or a given stream and reports whole-percent progress
 * on a notification. Failure is reported as a false return plus the static lastError. Because
 * lastError is static and shared, it holds whatever the latest call left, so callers should read
 * it right after a false return.
 */
package de.zenrotec.dreamepg;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (e.g. a recording from the receiver's web interface) over HTTP and shows the
 * progress in a notification.
 */
public final class FileDownloader {

	/** Why the last download failed. */
	public static String lastError = "";

	/**
	 * GETs url and writes the body to out, or, when out is null, to the file fileName (its last
	 * path part) in directory; out is closed afterwards. size is the expected length in bytes (0 =
	 * take the server's). Returns false and sets lastError on failure.
	 */
	public static boolean download(Context context, String url, String directory, String fileName, NotificationCompat.Builder builder,
			NotificationManager notificationManager, int notificationId, long size, OutputStream out) {
		// Cleared first so that a successful call never leaves an earlier failure's text behind.
		lastError = "";
		HttpURLConnection con = null;
		try {
			URL source = new URL(url);
			con = (HttpURLConnection) source.openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(60000);
			// HttpURLConnection ignores the user:password@ part of a URL, so it is sent as basic
			// authentication.
			if (source.getUserInfo() != null) {
				// The user info is percent-decoded before Base64 encoding, e.g. "user:a%40b"
				// becomes "user:a@b".
				String login = java.net.URLDecoder.decode(source.getUserInfo(), "UTF-8");
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(login.getBytes("UTF-8"), Base64.NO_WRAP));
			}
			int code = con.getResponseCode();
			// Any code outside 200-299, e.g. 404, fails before a file is created and leaves
			// lastError as something like "404 Not Found".
			if (code < 200 || code >= 300) {
				lastError = code + " " + con.getResponseMessage();
				return false;
			}
			// getContentLength returns -1 when the length is unknown. size then stays
			// non-positive, percent stays 0 and the bar is shown as indeterminate.
			if (size <= 0)
				size = con.getContentLength();

			if (out == null) {
				String name = fileName.substring(fileName.lastIndexOf('/') + 1);
				out = new FileOutputStream(new File(directory, name));
			}

			InputStream in = con.getInputStream();
			try {
				byte[] buffer = new byte[64 * 1024];
				long done = 0;
				int shown = -1;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// Example: 3 MB done of 12 MB gives 25. The min caps the value at 100 if the
					// server sends more than size. A notification is posted only when the whole
					// percent changes, so there are at most about 101 updates per download.
					int percent = size > 0 ? (int) Math.min(100, done * 100 / size) : 0;
					if (percent != shown && builder != null && notificationManager != null) {
						shown = percent;
						builder.setProgress(100, percent, size <= 0);
						notificationManager.notify(notificationId, builder.build());
					}
				}
				out.flush();
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			lastError = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
			return false;
		} finally {
			// Closes out in every case, including a stream the caller passed in and a file created
			// just before the read failed.
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (con != null)
				con.disconnect();
		}
	}
}
