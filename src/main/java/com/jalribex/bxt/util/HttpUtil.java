/*
 * Runs one HTTP request per call on a new background thread. doPost sends URL-encoded form fields,
 * doUpload sends a multipart body with one file, and doDownload saves the response to a file. Each
 * public method wraps its request steps in a Request and hands it to execute. execute opens the
 * connection, sets timeouts, and posts either the response text or the exception to the listener
 * on the main thread. Any status other than 200 becomes an IOException and so an onError call.
 */
package com.jalribex.bxt.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;

/**
 * 访问服务端：地址为Const.SERVER_HOST + url，在后台线程执行，结果在主线程回调
 */
public final class HttpUtil {
	private static final String TAG = "HttpUtil";
	/**
	 * One boundary per class load, shared by every upload. The Content-Type header, part and the
	 * closing line must all use this same value.
	 */
	private static final String BOUNDARY = "----bxt" + System.currentTimeMillis();

	/**
	 * Request steps run on the worker thread against an already opened connection, and the string
	 * they return is what onFinish receives.
	 */
	private interface Request {
		String run(HttpURLConnection conn) throws IOException;
	}

	public static void doPost(Context context, String tips, String url, final List<NameValuePair> params,
			HttpUtilListener listener) {
		execute(tips, url, listener, new Request() {
			public String run(HttpURLConnection conn) throws IOException {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				StringBuilder sb = new StringBuilder();
				for (NameValuePair p : params) {
					// An ampersand goes only between pairs, so a=1 and b=2 give "a=1&b=2", and an
					// empty list sends an empty body.
					if (sb.length() > 0) {
						sb.append('&');
					}
					// A null value is sent as an empty string, not as the text null.
					sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
							.append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
				}
				write(conn, sb.toString().getBytes("UTF-8"));
				return read(conn);
			}
		});
	}

	public static void doUpload(Context context, String tips, String url, final List<NameValuePair> params,
			final String fileParamName, final String fileName, HttpUtilListener listener) {
		execute(tips, url, listener, new Request() {
			public String run(HttpURLConnection conn) throws IOException {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				// The whole body, file included, is built in memory before anything is written, so
				// the file size sets how much memory this needs.
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (NameValuePair p : params) {
					part(body, "name=\"" + p.getName() + "\"\r\n");
					body.write((p.getValue() == null ? "" : p.getValue()).getBytes("UTF-8"));
					body.write("\r\n".getBytes("UTF-8"));
				}
				File file = new File(fileName);
				part(body, "name=\"" + fileParamName + "\"; filename=\"" + file.getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n");
				// A missing or unreadable file throws here, before any bytes are sent, and ends in
				// onError.
				body.write(FileUtils.readFileToByteArray(file));
				// The closing boundary, marked by its two trailing dashes, ends the multipart
				// body.
				body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
				write(conn, body.toByteArray());
				return read(conn);
			}
		});
	}

	public static void doDownload(Context context, String tips, String url, final String fileName,
			HttpUtilListener listener) {
		execute(tips, url, listener, new Request() {
			public String run(HttpURLConnection conn) throws IOException {
				// No method is set, so this is a GET. getResponseCode inside check sends the
				// request, and a non-200 reply throws before the file is created.
				check(conn);
				File file = new File(fileName);
				FileUtils.copyInputStreamToFile(conn.getInputStream(), file);
				// On success the listener receives the file name, not the file content.
				return fileName;
			}
		});
	}

	/**
	 * Writes the boundary line and the disposition. The disposition ends with CRLF and one more is
	 * added here, which gives the blank line separating a part's headers from its content.
	 */
	private static void part(OutputStream out, String disposition) throws IOException {
		out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; " + disposition + "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Closing the stream completes the request body before read asks for the response.
	 */
	private static void write(HttpURLConnection conn, byte[] body) throws IOException {
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static void check(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code);
		}
	}

	/**
	 * Checks the status first, so an error page never comes back as success text. The body is
	 * decoded as UTF-8 whatever charset the server declares.
	 */
	private static String read(HttpURLConnection conn) throws IOException {
		check(conn);
		InputStream in = conn.getInputStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void execute(final String tips, final String url, final HttpUtilListener listener,
			final Request request) {
		// The handler is bound to the main looper, so callbacks run on the UI thread whichever
		// thread calls execute.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// SERVER_HOST is read on every request, so a url such as "/login" goes to
					// whatever host is current at that moment.
					conn = (HttpURLConnection) new URL(Const.SERVER_HOST + url).openConnection();
					conn.setConnectTimeout(10000);
					// Connecting may take up to 10 s and each read up to 30 s; after that the
					// timeout exception reaches onError.
					conn.setReadTimeout(30000);
					final String response = request.run(conn);
					handler.post(new Runnable() {
						public void run() {
							listener.onFinish(response);
						}
					});
				} catch (final Exception ex) {
					Log.e(TAG, tips + "：" + ex.getMessage(), ex);
					handler.post(new Runnable() {
						public void run() {
							listener.onError(ex);
						}
					});
				} finally {
					// The connection is released only after the response string has been fully
					// read, so the posted callback does not need it.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
