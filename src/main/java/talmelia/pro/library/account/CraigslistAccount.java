package talmelia.pro.library.account;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import talmelia.pro.library.commons.AppGlobals;

/**
 * The session with the external classifieds site, kept in AppGlobals.httpClient's cookies:
 * signing in through the site's login form, and reading the text of its pages.
 */
public class CraigslistAccount
{
	private static final String LOGIN_URL = "https://accounts.craigslist.org/login";

	private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

	// Forgets the site's session: its cookies and the session cookie.
	public static void reset()
	{
		AppGlobals.httpClient.setCookieStore(new BasicCookieStore());
		AppGlobals.sessionCookie = null;
	}

	/**
	 * Fills the login form found in html with the email and password (the form's text/email and
	 * password fields; its hidden fields are sent as they are) and posts it. Answers the text of
	 * the page the site answers with, or null when there is no form or the request fails.
	 */
	public static String signIn(String html, String email, String password)
	{
		if (html == null)
			return null;

		Matcher form = FORM.matcher(html);
		String formAttributes = null;
		String formBody = null;
		while (form.find())
		{
			if (form.group(2).toLowerCase().contains("type=\"password\"") || form.group(2).toLowerCase().contains("type='password'"))
			{
				formAttributes = form.group(1);
				formBody = form.group(2);
				break;
			}
		}
		if (formBody == null)
			return null;

		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		Matcher input = INPUT.matcher(formBody);
		while (input.find())
		{
			String attributes = input.group(1);
			String name = attribute(attributes, "name");
			if (name == null)
				continue;
			String type = attribute(attributes, "type");
			type = (type == null) ? "text" : type.toLowerCase();
			if (type.equals("password"))
				fields.add(new BasicNameValuePair(name, password));
			else if (type.equals("email") || type.equals("text"))
				fields.add(new BasicNameValuePair(name, email));
			else if (type.equals("hidden") || type.equals("submit"))
				fields.add(new BasicNameValuePair(name, valueOrEmpty(attribute(attributes, "value"))));
		}

		String action = attribute(formAttributes, "action");
		try
		{
			String target = (action == null || action.length() == 0) ? LOGIN_URL : URI.create(LOGIN_URL).resolve(action).toString();
			HttpPost post = new HttpPost(target);
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			String page = execute(post);
			for (Cookie cookie : AppGlobals.httpClient.getCookieStore().getCookies())
			{
				if (cookie.getName().equals("cl_session"))
					AppGlobals.sessionCookie = cookie;
			}
			return toText(page);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The text of the page at url, fetched with the site's cookies (tags removed, blanks joined);
	 * "" when it cannot be read. A call from the main thread waits for a worker thread to fetch it.
	 */
	public static String getPageText(final String url)
	{
		final String[] text = {""};
		Runnable fetch = new Runnable()
		{
			public void run()
			{
				try
				{
					text[0] = toText(execute(new HttpGet(url)));
				}
				catch (Exception e)
				{
					text[0] = "";
				}
			}
		};
		if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper())
		{
			fetch.run();
			return text[0];
		}
		Thread worker = new Thread(fetch);
		worker.start();
		try
		{
			worker.join(60000);
		}
		catch (InterruptedException e)
		{
		}
		return text[0];
	}

	/**
	 * The HTTP client for the site: http and https through plain and TLS sockets of the JVM (the
	 * Android framework's own Apache socket factories don't fit this client's connection operator),
	 * and cookies matched by domain suffix.
	 */
	public static org.apache.http.impl.client.DefaultHttpClient newHttpClient()
	{
		org.apache.http.conn.scheme.SchemeRegistry schemes = new org.apache.http.conn.scheme.SchemeRegistry();
		schemes.register(new org.apache.http.conn.scheme.Scheme("http", 80, new SocketFactory(false)));
		schemes.register(new org.apache.http.conn.scheme.Scheme("https", 443, new SocketFactory(true)));
		org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient(new org.apache.http.impl.conn.PoolingClientConnectionManager(schemes));
		// a cookie for ".craigslist.org" (as the posting pages copy them) goes to the site's subdomains
		client.getParams().setParameter(org.apache.http.client.params.ClientPNames.COOKIE_POLICY, org.apache.http.client.params.CookiePolicy.NETSCAPE);
		return client;
	}

	private static class SocketFactory implements org.apache.http.conn.scheme.SchemeLayeredSocketFactory
	{
		private final boolean secure;

		SocketFactory(boolean secure)
		{
			this.secure = secure;
		}

		public java.net.Socket createSocket(org.apache.http.params.HttpParams params)
		{
			return new java.net.Socket();
		}

		public java.net.Socket connectSocket(java.net.Socket socket, java.net.InetSocketAddress remote, java.net.InetSocketAddress local,
				org.apache.http.params.HttpParams params) throws java.io.IOException
		{
			java.net.Socket s = (socket == null) ? new java.net.Socket() : socket;
			if (local != null)
				s.bind(local);
			s.connect(remote, org.apache.http.params.HttpConnectionParams.getConnectionTimeout(params));
			s.setSoTimeout(org.apache.http.params.HttpConnectionParams.getSoTimeout(params));
			if (!secure)
				return s;
			String host = (remote instanceof org.apache.http.conn.HttpInetSocketAddress)
					? ((org.apache.http.conn.HttpInetSocketAddress) remote).getHttpHost().getHostName() : remote.getHostName();
			return createLayeredSocket(s, host, remote.getPort(), params);
		}

		public java.net.Socket createLayeredSocket(java.net.Socket socket, String host, int port, org.apache.http.params.HttpParams params)
				throws java.io.IOException
		{
			javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault())
					.createSocket(socket, host, port, true);
			ssl.startHandshake();
			if (!javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession()))
			{
				ssl.close();
				throw new javax.net.ssl.SSLException("certificate does not match " + host);
			}
			return ssl;
		}

		public boolean isSecure(java.net.Socket socket)
		{
			return secure;
		}
	}

	private static String execute(HttpUriRequest request) throws Exception
	{
		if (AppGlobals.userAgent != null && AppGlobals.userAgent.length() > 0)
			request.setHeader("User-Agent", AppGlobals.userAgent);
		synchronized (AppGlobals.httpClient)
		{
			HttpResponse response = AppGlobals.httpClient.execute(request);
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}

	private static String toText(String html)
	{
		if (html == null)
			return "";
		String text = html.replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ")
				.replaceAll("<[^>]*>", " ")
				.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
		return text.replaceAll("\\s+", " ").trim();
	}

	private static String attribute(String attributes, String name)
	{
		if (attributes == null)
			return null;
		Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE).matcher(attributes);
		if (!m.find())
			return null;
		if (m.group(2) != null)
			return m.group(2);
		if (m.group(3) != null)
			return m.group(3);
		return m.group(4);
	}

	private static String valueOrEmpty(String value)
	{
		return value == null ? "" : value;
	}
}
