package com.draberex.dsplayer.app.esplayer.data;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {
	private static final String TAG = "esPlayer.HttpRequest";

	/**
	 * Returns false when either argument is empty or the status is not 200, and true once the
	 * whole body has been appended. outValue is appended to, not cleared, so a reused builder
	 * keeps earlier text.
	 */
	public static boolean get(String serverUrl, String downUri,
			StringBuilder outValue) throws IOException {

		if (serverUrl.isEmpty() || downUri.isEmpty())
			return false;

		if (serverUrl.startsWith("http://")) {
			serverUrl = serverUrl.replace("http://", "");
		}
		String targetUrl = "";
		if (!downUri.startsWith("/")) {
			targetUrl = String.format("%s%s", serverUrl, "/");
		} else {
			targetUrl = serverUrl;
		}
		targetUrl += downUri;
		targetUrl = targetUrl.replaceAll("//", "/");
		targetUrl = "http://" + targetUrl;

		HttpURLConnection urlConnection = null;
		BufferedReader reader = null;
		try {
			urlConnection = (HttpURLConnection) new URL(targetUrl)
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Language", "en-US");
			urlConnection.setRequestProperty("User-Agent", "vendor.ds.player");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);

			// This sends the request and blocks until the status arrives. A status such as 404
			// takes the else branch without throwing.
			int code = urlConnection.getResponseCode();
			if (200 == code) {
				String line = null;
				reader = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				while ((line = reader.readLine()) != null) {
					// strip a UTF-8 byte order mark
					byte[] bom = line.getBytes();
					// Java bytes are signed, so the three marker bytes are compared as negative
					// values. The check runs on every line, not just the first.
					if (bom.length >= 3 && -17 == bom[0] && -69 == bom[1]
							&& -65 == bom[2]) {
						line = new String(bom, 3, (bom.length - 3));
					}
					outValue.append(line);
				}
				reader.close();
				// Setting the reader to null stops the finally block from closing it a second
				// time.
				reader = null;
			} else {
				Log.e(TAG, String.format("http response code error = %d, %s",
						code, targetUrl));
				return false;
			}
		} catch (IOException e) {
			Log.e(TAG, String.format("httpRequest.get: IOException raised, %s",
					e.getMessage()));
			// The caller still gets the exception, and finally still disconnects.
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException dummy) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}

		return true;
	}

	/**
	 * Same URL building, result and append rules as get. param is sent unchanged as the request
	 * body.
	 */
	public static boolean post(String serverUrl, String downUri, String param,
			StringBuilder outValue) throws IOException {

		if (serverUrl.isEmpty() || downUri.isEmpty())
			return false;

		if (serverUrl.startsWith("http://")) {
			serverUrl = serverUrl.replace("http://", "");
		}
		String targetUrl = "";
		if (!downUri.startsWith("/")) {
			targetUrl = String.format("%s%s", serverUrl, "/");
		} else {
			targetUrl = serverUrl;
		}
		targetUrl += downUri;
		targetUrl = targetUrl.replaceAll("//", "/");
		targetUrl = "http://" + targetUrl;

		Log.d(TAG, String.format("httpRequest.post: %s, %s", targetUrl, param));

		HttpURLConnection urlConnection = null;
		OutputStreamWriter outStream = null;
		BufferedReader reader = null;
		try {
			urlConnection = (HttpURLConnection) new URL(targetUrl)
					.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Language", "en-US");
			urlConnection.setRequestProperty("User-Agent", "vendor.ds.player");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// The body has to be written and closed before getResponseCode, because reading the
			// status ends the request phase. The writer uses the platform default charset.
			outStream = new OutputStreamWriter(urlConnection.getOutputStream());
			outStream.write(param);
			outStream.flush();
			outStream.close();
			outStream = null;

			int code = urlConnection.getResponseCode();
			Log.d(TAG, String.format("http code = %d", code));
			if (200 == code) {
				reader = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));

			} else {
				Log.e(TAG, String.format("http response code error = %d", code));
				return false;
			}

			String line = null;
			// The reader is non-null here because every non-200 status has already returned.
			while ((line = reader.readLine()) != null) {
				// strip a UTF-8 byte order mark
				byte[] bom = line.getBytes();
				if (bom.length >= 3 && -17 == bom[0] && -69 == bom[1]
						&& -65 == bom[2]) {
					line = new String(bom, 3, (bom.length - 3));
				}
				outValue.append(line);
			}
			reader.close();
			reader = null;
		} catch (IOException e) {
			Log.e(TAG, String.format(
					"httpRequest.post: IOException raised, %s", e.getMessage()));
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException dummy) {
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
					outStream = null;
				} catch (IOException dummy) {
				}
			}

			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}

		return true;
	}

	/**
	 * Unlike get and post, this returns false on an I/O failure instead of throwing.
	 */
	public static boolean download(String serverUrl, String downUri, File file) {

		if (serverUrl.isEmpty() || downUri.isEmpty())
			return false;

		if (serverUrl.startsWith("http://")) {
			serverUrl = serverUrl.replace("http://", "");
		}
		String targetUrl = "";
		if (!downUri.startsWith("/")) {
			targetUrl = String.format("%s%s", serverUrl, "/");
		} else {
			targetUrl = serverUrl;
		}
		targetUrl += downUri;
		targetUrl = targetUrl.replaceAll("//", "/");
		targetUrl = "http://" + targetUrl;

		Log.d(TAG, String.format("httpRequest.download: %s -> %s", targetUrl,
				file.getAbsolutePath()));

		HttpURLConnection urlConnection = null;
		FileOutputStream fileStream = null;
		InputStream inputStream = null;
		try {
			urlConnection = (HttpURLConnection) new URL(targetUrl)
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Content-Language", "en-US");
			urlConnection.setRequestProperty("User-Agent", "vendor.ds.player");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);

			int code = urlConnection.getResponseCode();
			// The value stays -1 when the header is missing or is not a number; parseLong(null)
			// also throws NumberFormatException, which is caught.
			long contentLength = -1;
			try {
				contentLength = Long.parseLong(urlConnection
						.getHeaderField("Content-Length"));
			} catch (NumberFormatException e) {
			}
			Log.d(TAG, String.format("http code = %d / %d", code, contentLength));

			// Example: an existing 5000-byte file with Content-Length 5000 is kept and nothing is
			// read. An unknown length (-1) never matches, so such a file is always fetched again.
			if (file.exists() && file.length() == contentLength) {
				// already downloaded with the same size
			} else {
				if (file.exists())
					file.delete();
				file.createNewFile();
				fileStream = new FileOutputStream(file);

				if (200 == code) {
					inputStream = urlConnection.getInputStream();

					int len = -1;
					// 81920-byte transfer buffer.
					byte[] buf = new byte[1024 * 80];
					// only the first chunk may start with a UTF-8 byte order mark
					boolean utf8Check = true;
					// read returns -1 at end of stream, which ends the loop.
					while ((len = inputStream.read(buf)) > 0) {
						int offset = 0;
						if (utf8Check) {
							if (-17 == buf[0] && -69 == buf[1]
									&& -65 == buf[2]) {
								offset = 3;
							}
							utf8Check = false;
						}
						// Example: if the first chunk is 1000 bytes starting with the marker,
						// offset 3 writes 997 bytes. Later chunks are written whole.
						fileStream.write(buf, offset, len - offset);
					}

				} else {
					Log.e(TAG, String.format(
							"http response code error = %d", code));
					return false;
				}
			}
		} catch (IOException e) {
			Log.e(TAG, String.format(
					"httpRequest.download: IOException raised, %s",
					e.getMessage()));
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException dummy) {
				}
			}
			if (fileStream != null) {
				try {
					fileStream.close();
					fileStream = null;
				} catch (IOException dummy) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		}
		return true;
	}

	/**
	 * Returns the Content-Length from a HEAD request, or -1. Unlike the other methods, it does not
	 * check for empty arguments.
	 */
	public static long size(String serverUrl, String downUri) {

		if (serverUrl.startsWith("http://")) {
			serverUrl = serverUrl.replace("http://", "");
		}
		String targetUrl = "";
		if (!downUri.startsWith("/")) {
			targetUrl = String.format("%s%s", serverUrl, "/");
		} else {
			targetUrl = serverUrl;
		}
		targetUrl += downUri;
		targetUrl = targetUrl.replaceAll("//", "/");
		targetUrl = "http://" + targetUrl;

		HttpURLConnection urlConnection = null;
		long value = -1;
		try {
			urlConnection = (HttpURLConnection) new URL(targetUrl)
					.openConnection();
			urlConnection.setRequestMethod("HEAD");
			urlConnection.setRequestProperty("Content-Language", "en-US");
			urlConnection.setRequestProperty("User-Agent", "vendor.ds.player");
			// getHeaderField connects on its own, so no explicit connect is needed. A missing
			// header makes parseLong throw NumberFormatException, which leaves value at -1.
			try {
				value = Long.parseLong(urlConnection
						.getHeaderField("Content-Length"));
			} catch (NumberFormatException e) {
			}
		} catch (IOException e) {
			// An I/O failure gives the same -1 as an unknown length, so callers cannot tell the
			// two apart.
			return -1;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		return value;
	}
}
