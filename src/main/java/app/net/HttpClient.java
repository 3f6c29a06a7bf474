/*
 * Sends HTTP requests over HttpURLConnection and answers the response body as UTF-8 text. request
 * joins the params into a key=value string and sends it in the query of a GET or as the body of
 * any other method. requestWithFile builds a multipart body in memory from the fields, one file
 * and a closing boundary. Both open the connection through open and read the answer through
 * readResponse, with body-carrying requests going through send. On any exception "" is answered,
 * and the connection is disconnected in the finally block.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The app's HTTP requests: form posts (values are sent as the caller gives them; callers
 * encode the fields that need it) and multipart uploads of one file. Answers the response
 * body, or "" when the request fails.
 */
public class HttpClient {
	/**
	 * Milliseconds: 30 seconds to connect and 60 seconds to wait for data while reading.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;

	/** Sends the params to url with the given method ("POST" in a body, "GET" in the query). */
	public static String request(String method, String url, Map<String, String> params) {
		HttpURLConnection connection = null;
		try {
			String body = formBody(params);
			boolean isGet = "GET".equalsIgnoreCase(method);
			String target = url;
			if (isGet && body.length() > 0) {
				target = url + (url.contains("?") ? "&" : "?") + body;
			}
			// Any method other than GET is passed through unchanged and gets the form body.
			connection = open(target, isGet ? "GET" : method);
			if (!isGet) {
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				return send(connection, body.getBytes("UTF-8"));
			}
			return readResponse(connection);
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** Same as request. */
	public static String post(String method, String url, Map<String, String> params) {
		return request(method, url, params);
	}

	/**
	 * Sends the params and one file as multipart/form-data. fileSpec is "field::path";
	 * headers (may be null) are added to the request; mimeType (may be null) is the file's type.
	 */
	public static String requestWithFile(String method, String url, Map<String, String> params,
			Map<String, String> headers, String fileSpec, String mimeType) {
		HttpURLConnection connection = null;
		// The boundary is made unique per request from the current time in milliseconds.
		String boundary = "----cPro" + System.currentTimeMillis();
		try {
			connection = open(url, method);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					connection.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				// Each param becomes its own part: a boundary line, a Content-Disposition naming
				// the field, a blank line, the value and a CRLF.
				for (Map.Entry<String, String> p : params.entrySet()) {
					body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.getKey()
							+ "\"\r\n\r\n" + p.getValue() + "\r\n").getBytes("UTF-8"));
				}
			}
			if (fileSpec != null) {
				// "avatar::/sdcard/a.png" gives field "avatar" and path "/sdcard/a.png"; a spec
				// without "::" is used whole as the path under the field "file".
				int sep = fileSpec.indexOf("::");
				String field = sep >= 0 ? fileSpec.substring(0, sep) : "file";
				String path = sep >= 0 ? fileSpec.substring(sep + 2) : fileSpec;
				File file = new File(path);
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
						+ (mimeType != null ? mimeType : "application/octet-stream") + "\r\n\r\n").getBytes("UTF-8"));
				// The whole file is copied into the in-memory body, so its length is known before
				// sending.
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) body.write(buffer, 0, n);
				in.close();
				body.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary, with its trailing "--", ends the multipart body and has to
			// follow every part.
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			return send(connection, body.toByteArray());
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private static HttpURLConnection open(String url, String method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		return connection;
	}

	/** Sends the body and answers the response. */
	private static String send(HttpURLConnection connection, byte[] bytes) throws Exception {
		connection.setDoOutput(true);
		// Fixed-length streaming sends the known byte count as Content-Length, so the body goes
		// out without being buffered or chunked.
		connection.setFixedLengthStreamingMode(bytes.length);
		OutputStream out = connection.getOutputStream();
		out.write(bytes);
		out.close();
		return readResponse(connection);
	}

	private static String formBody(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		// Pairs are joined with & in the map's iteration order, and a null value is sent empty, so
		// {a=1, b=null} gives "a=1&b=".
		if (params == null) return "";
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(p.getKey()).append('=').append(p.getValue() == null ? "" : p.getValue());
		}
		return sb.toString();
	}

	private static String readResponse(HttpURLConnection connection) throws Exception {
		int status = connection.getResponseCode();
		// Status 400 and above reads the error stream so error pages come back as text; that
		// stream can be null when there is no body, and then "" is answered.
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (in == null) return "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
		in.close();
		return bytes.toString("UTF-8");
	}
}
