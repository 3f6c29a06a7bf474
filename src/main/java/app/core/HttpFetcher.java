/*
 * Fetches a URL with HttpURLConnection and returns its body as text, with each trimmed line
 * followed by a chosen separator. fetchText joins with nothing and fetchLines with newlines; both
 * make a single attempt through fetchWithRetries. Redirects are followed by hand so that relative
 * Location headers resolve against the original host. Failures are never thrown: when every
 * attempt fails the result is the literal "exception", which callers must check for.
 */
package app.core;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class HttpFetcher {
    public static String fetchText(String requestUrl) {
        return fetchWithAgentAndSeparator(requestUrl, "", "");
    }

    public static String fetchLines(String requestUrl) {
        return fetchWithAgentAndSeparator(requestUrl, "", "\n");
    }

    public static String fetchWithAgentAndSeparator(String url, String agent, String separator) {
        return fetchWithRetries(url, agent, separator, 1);
    }


    public static String fetchWithRetries(String url, String agent, String separator, int maxAttempts) {
        String site= url;

        // An agent containing "cPro." is replaced by a fixed mobile browser string. An empty agent
        // sends no user-agent header.
        if(agent.contains("cPro."))
        {
            agent = "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36";
        }

        String host = url.replaceAll("(^\\S*?//[^/]+?)/\\S*?$", "$1");
        if (host.length() == 0) host = site;

        // Replaces the calling thread's StrictMode policy so that network access is allowed even
        // on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A malformed URL leaves requestUrl null. openConnection then throws inside the try, every
        // attempt fails, and the result is "exception".
        URL requestUrl = null;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException mue) {
        }

        BufferedReader r = null;
        StringBuilder total = new StringBuilder();
        HttpURLConnection connection = null;
        boolean success = false;
        int attempt = 0;
        // Runs exactly maxAttempts times, and total is cleared at the start of each pass so a
        // partial read is discarded.
        while (attempt++ < maxAttempts) {
            total.setLength(0);
            try{
                connection = (HttpURLConnection) requestUrl.openConnection();

                // Caching is turned off unless the URL contains "html".
                if (url.contains("html") == false) {
                    connection.setUseCaches(false);
                }

                connection.setRequestProperty("Connection", "close");

                if (agent.compareTo("") != 0)
                    connection.addRequestProperty("user-agent", agent);

                connection.setConnectTimeout(90000);
                connection.setReadTimeout(180000);

                // Follow redirects by hand for up to 10 requests.
                boolean connectionEstablished = false;
                int jcounter = 0;
                while (jcounter++ < 10 && !connectionEstablished) {
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();

                    int status = connection.getResponseCode();

                    // For a 3xx status, Location is made absolute: spaces become %20, "//host/p"
                    // gets an https: scheme, and a bare path gets a leading "/" plus the original
                    // host. A redirect without Location throws and fails the attempt. After 10
                    // rounds the last connection is read as it stands.
                    if (status >= 300 && status < 400) {
                        String loc = connection.getHeaderField("Location");
                        loc = loc.replaceAll(" ", "%20");
                        if (loc.startsWith("//")) loc = "https:"+loc;
                        if (!loc.startsWith("http")) {
                            if (!loc.startsWith("/")) loc = "/"+loc;
                            loc = host+loc;
                        }
                        connection.disconnect();
                        connection = (HttpURLConnection) new URL(loc).openConnection();

                        if (url.contains("html") == false) {
                            connection.setUseCaches(false);
                        }

                        connection.setRequestProperty("Connection", "close");

                        if (agent.compareTo("") != 0)
                            connection.addRequestProperty("user-agent", agent);

                        connection.setConnectTimeout(90000);
                        connection.setReadTimeout(180000);
                    } else {
                        connectionEstablished = true;
                    }
                }
                InputStream is = connection.getInputStream();
                InputStreamReader isr;
                isr = new InputStreamReader(is, "UTF-8");
                r = new BufferedReader(isr, 8192);
                String line;

                while ((line = r.readLine()) != null) {
                    // fetchLines output therefore ends with a trailing newline, and fetchText
                    // drops line breaks entirely.
                    total.append(line.trim() + separator);
                }

                r.close();
                isr.close();
                is.close();

                success = true;
                break;
            } catch (Exception e) {}
            finally {
                try {
                    if (r != null) {
                        r.close();
                    }
                } catch (Exception e) {}
                if (connection != null) connection.disconnect();
            }

            // The one-second pause happens only when retries are configured, and it also follows
            // the final failed attempt.
            if (!success && maxAttempts > 1) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }

        }

        String result;
        if (success) {
            result = total.toString();
        } else {
            result = "exception";
        }
        return result;
    }
}
