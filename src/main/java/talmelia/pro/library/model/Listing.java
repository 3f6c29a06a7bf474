package talmelia.pro.library.model;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.commons.AppGlobals;
import talmelia.pro.library.commons.Http;

/**
 * One posting of the classifieds site, as listed in the results (title, link, date, price) and,
 * once download() has read its page, with its text, photos and contact links. The map screens
 * fill it from the results pages; AdDisplay shows it and asks it to download itself.
 */
public class Listing {

	public enum ListingStatus {
		regular,
		flagged,
		deleted,
		expired
	}

	public String title = "";
	public String url = "";
	public String postedDate = "";
	public String location = "";
	public String locationDetail = "";
	public String locationArea = "";
	public String price = "";
	public int photoKind = 0;  // 1: listed with a picture, 2: listed with an image link
	public String categoryCode = "";

	public String description = "";
	public String body = "";
	public String attributes = "";
	public String email = "";
	public String phone = "";
	public String replyUrl = "";
	public String postingUrl = "";
	public String flagLinks = "";  // ":#:"-separated "code=!=url" pairs
	public String note = "";
	public ListingStatus status = ListingStatus.regular;

	public ArrayList<String> photoUrls = new ArrayList<String>();
	// The map screens add the feed's image links here: the same list as photoUrls.
	public final ArrayList<String> imageUrls = photoUrls;

	public int sessionId = -1;
	public int adIndex = -1;
	public int cityIndex = -1;
	public int position = -1;
	public int requestId = -1;

	public boolean processed = false;
	public boolean queued = false;
	public boolean loaded = false;
	public volatile boolean downloaded = false;
	public volatile boolean downloading = false;

	public Listing(String title, String url, String postedDate, String location, String price, int photoKind, String categoryCode) {
		this.title = title == null ? "" : title;
		this.url = url == null ? "" : url;
		this.postedDate = postedDate == null ? "" : postedDate;
		this.location = location == null ? "" : location;
		this.price = price == null ? "" : price;
		this.photoKind = photoKind;
		this.categoryCode = categoryCode == null ? "" : categoryCode;
	}

	/**
	 * Reads the posting's page on a background thread, fills body, photos, contacts, date and flag
	 * links from it, marks the listing downloaded and broadcasts "clAd-event" with "listing
	 * downloaded". externalBrowser is the user's browser setting; the page is read the same way
	 * either way, since the photos and contacts are shown in the app.
	 */
	public void download(Context context, boolean externalBrowser) {
		if (downloading || downloaded)
			return;
		downloading = true;
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String page = url.length() > 0 ? Http.get(url, AppGlobals.userAgent, "\n") : "";
					// A page that could not be read ("exception") leaves the listing as listed.
					if (page != null && !page.equals("exception"))
						parsePage(page);
				} catch (Exception e) {
				}
				downloaded = true;
				downloading = false;
				Intent intent = new Intent("clAd-event");
				intent.putExtra("message", "listing downloaded");
				intent.putExtra("sessionId", "session:" + sessionId);
				intent.putExtra("i_ad", "" + adIndex);
				intent.putExtra("i_city", "" + cityIndex);
				intent.putExtra("ad_url", url);
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
			}
		}).start();
	}

	private static String plainText(String html) {
		return Html.fromHtml(html).toString().trim();
	}

	private void parsePage(String page) {
		Matcher m = Pattern.compile("(?is)<body[^>]*>(.*?)</body>").matcher(page);
		String html = m.find() ? m.group(1) : page;
		html = html.replaceAll("(?is)<script.*?</script>", "").replaceAll("(?is)<style.*?</style>", "");
		body = plainText(html);
		// The posting's own text, title, price, place and details, where the page marks them.
		m = Pattern.compile("(?is)<section[^>]+id=\"posting_body\"[^>]*>(.*?)</section>").matcher(page);
		if (m.find())
			body = plainText(m.group(1));
		m = Pattern.compile("(?is)class=\"postingtitle\"[^>]*>(.*?)<").matcher(page);
		if (title.length() == 0 && m.find())
			title = plainText(m.group(1));
		m = Pattern.compile("(?is)class=\"price\"[^>]*>(.*?)<").matcher(page);
		if (price.length() == 0 && m.find())
			price = plainText(m.group(1));
		m = Pattern.compile("(?is)class=\"maplocation\"[^>]*>(.*?)<").matcher(page);
		if (location.length() == 0 && m.find())
			location = plainText(m.group(1));
		m = Pattern.compile("(?is)class=\"attrgroup\"[^>]*>\\s*<span>(.*?)</span>").matcher(page);
		StringBuilder details = new StringBuilder();
		while (m.find())
			details.append(details.length() > 0 ? "\n" : "").append(plainText(m.group(1)));
		attributes = details.toString();
		// The page itself is where a number in the text is looked for.
		postingUrl = url;
		if (description.length() == 0)
			description = body.length() > 200 ? body.substring(0, 200) : body;

		m = Pattern.compile("(?i)<img[^>]+src=\"(https?://[^\"]+)\"").matcher(page);
		while (m.find()) {
			if (!photoUrls.contains(m.group(1)))
				photoUrls.add(m.group(1));
		}

		m = Pattern.compile("(?i)href=\"mailto:([^\"?]+)").matcher(page);
		if (m.find())
			email = m.group(1);
		m = Pattern.compile("(?i)href=\"tel:([^\"]+)\"").matcher(page);
		if (m.find())
			phone = m.group(1).replaceAll("[^0-9]", "");

		m = Pattern.compile("(?i)href=\"([^\"]*reply[^\"]*)\"").matcher(page);
		if (m.find())
			replyUrl = absolute(m.group(1));

		m = Pattern.compile("(?i)<time[^>]+datetime=\"([^\"]+)\"").matcher(page);
		if (m.find())
			postedDate = m.group(1);

		StringBuilder flags = new StringBuilder();
		m = Pattern.compile("(?i)href=\"([^\"]*flag[^\"]*?[?&][a-z]*=(\\d+)[^\"]*)\"").matcher(page);
		while (m.find()) {
			if (flags.length() > 0)
				flags.append(":#:");
			flags.append(m.group(2)).append("=!=").append(absolute(m.group(1).replace("&amp;", "&")));
		}
		flagLinks = flags.toString();
	}

	private String absolute(String link) {
		if (link.startsWith("http"))
			return link;
		Matcher m = Pattern.compile("^(https?:)(//[^/]+)").matcher(url);
		if (!m.find())
			return link;
		if (link.startsWith("//"))
			return m.group(1) + link;
		return m.group(1) + m.group(2) + (link.startsWith("/") ? "" : "/") + link;
	}
}
