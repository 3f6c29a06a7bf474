/*
 * One static method does the whole request: it form-encodes the fields, sends them in the body for
 * POST or in the query string otherwise, and reads the reply line by line. Any exception, and an
 * error status without a body, answers "". Callers therefore never get null and must treat "" as a
 * failure.
 */
package talmelia.pro.library.account;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the app's account back end: GET or POST with form fields, answering the response text
 * ("" when the request fails).
 */
public class AccountApi {

    public static String request(String method, String url, HashMap<String, String> fields, boolean followRedirects) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (fields != null) {
                for (Map.Entry<String, String> e : fields.entrySet()) {
                    // Example: fields u=5 and m="a b" give "u=5&m=a+b". The pairs come out in
                    // HashMap order, not in the order they were put in.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            boolean post = "POST".equalsIgnoreCase(method);
            String target = url;
            if (!post && form.length() > 0) {
                // Other methods append the form to the URL, using "&" when the URL already has a
                // query.
                target = url + (url.contains("?") ? "&" : "?") + form;
            }
            connection = (HttpURLConnection) new URL(target).openConnection();
            // When false, a redirect reply is read as the response instead of being followed.
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(post ? "POST" : method.toUpperCase());
            if (post) {
                byte[] body = form.toString().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The exact body length is set before writing, so the body is streamed without
                // buffering.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }
            // A status of 400 or above is read from the error stream, so the server's error text
            // is returned instead of an exception.
            InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null) {
                return "";
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops the line ends, and they are put back as "\n" between lines, so a
            // trailing newline is lost and "\r\n" becomes "\n".
            while ((line = r.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            r.close();
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on success and on failure alike, so no connection stays open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
