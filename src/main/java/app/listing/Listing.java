/*
 * Holds one listing's fields. A Listing is filled either by copying another Listing or by parsing
 * a flat string of quoted "key":"value" pairs, and serialize writes it out as short two-letter
 * keys. The parsing constructor strips the outer quotes, splits the pairs, and lets parseFields
 * assign the known keys. It then derives dateTimePosting, url, timeAgo and subtitle from the
 * parsed fields.
 */
package app.listing;

import app.core.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Listing {

    public boolean hidden = false;
    public boolean pinned = false;
    public String subtitle = "";
    public Status status = Status.regular;
    public String notes = "", timeAgo = "";
    public String title = "", text = "";
    public String price = "";
    public String postingId = "", location = "", url = "";
    /**
     * Taken from the part of photo_info before the colon; it stays 0 when photo_info is absent or
     * invalid.
     */
    public int phoneCenterId = 0;
    public String phoneHost = "";
    public double latitude = 0, longitude = 0;
    /**
     * Seconds since the epoch; the parsing constructor multiplies it by 1000 to build a Date.
     */
    public int updatedTime = 0;
    public boolean locked = false;
    public String listingUrl = "";
    public int centerId = 1;
    public String category = "", subcategory = "";
    public String userId = "";
    public String fullName = "";
    public String extra = "";
    public String tag = "";
    public int bedrooms = 0;
    public int bathrooms = 0;
    public double area = 0;
    public int rank = 0;
    public boolean dateTimePosting = false;

    // Encodes the listing as "key:value=_#" pairs.
    public String serialize(String categ, String notes)
    {
        String phoneInfo = phoneCenterId + ":" + AppUtils.valueOr(phoneHost, "");
        // An empty categ falls back to the listing's own category and subcategory in the
        // "category::subcategory" form that parseFields splits. For example, category "a" and
        // subcategory "b" give "a::b".
        String np = ("".equals(categ) ? this.category + "::" + this.subcategory : categ);
        String tt = truncateTitle(title);
        // The notes parameter shadows the field, so nt holds the argument. ts is the current time
        // in whole seconds, so two calls can differ. Title, notes, location and extra pass through
        // escapeValue; price and category are written raw.
        return ("id:" + postingId + "=_#ts:" + (System.currentTimeMillis() / 1000L)) + "=_#ud:" + updatedTime + "=_#ph:" + phoneInfo
                + "=_#tt:" + AppUtils.escapeValue(tt) + "=_#pr:" + price + "=_#ct:" + np + "=_#ch:0=_#ss:1=_#nt:" + AppUtils.escapeValue(notes)
                + "=_#lt:" + latitude + "=_#lg:" + longitude + "=_#lc:" + AppUtils.escapeValue(location)
                + "=_#ci:1=_#bd:" + bedrooms + "=_#bt:" + bathrooms + "=_#ex:" + AppUtils.escapeValue(extra) + "=_#";
    }

    public enum Status {
        regular,
        flagged,
        deleted,
        expired
    }

    /**
     * Package-private raw photo_info value, used only inside the parsing constructor; the copy
     * constructor leaves it as "".
     */
    String photoInfo = "";

    /**
     * Copies field by field; every copied field is a primitive, a String or an enum constant.
     */
    public Listing(Listing p) {
        this.hidden = p.hidden;
        this.pinned = p.pinned;
        this.subtitle = p.subtitle;
        this.status = p.status;
        this.notes = p.notes;
        this.timeAgo = p.timeAgo;
        this.subtitle = p.subtitle;
        this.title = p.title;
        this.text = p.text;
        this.price = p.price;
        this.extra = p.extra;
        this.postingId = p.postingId;
        this.location = p.location;
        this.url = p.url;
        this.latitude = p.latitude;
        this.longitude = p.longitude;
        this.updatedTime = p.updatedTime;
        this.status = p.status;
        this.listingUrl = p.listingUrl;
        this.centerId = p.centerId;
        this.phoneCenterId = p.phoneCenterId;
        this.phoneHost = p.phoneHost;
        this.category = p.category;
        this.subcategory = p.subcategory;
        this.userId = p.userId;
        this.fullName = p.fullName;
        this.tag = p.tag;
        this.bedrooms = p.bedrooms;
        this.bathrooms = p.bathrooms;
        this.area = p.area;
        this.rank = p.rank;
        this.dateTimePosting = p.dateTimePosting;
    }

    private String truncateTitle(String s) {
        // Titles longer than 37 characters keep their first 37 characters plus "...", so a
        // 50-character title becomes 40 characters long. Titles of 37 characters or fewer pass
        // through unchanged.
        return s.length() > 37? s.substring(0,37) + "...": s;
    }

    // Reads "key":"value" pairs; pairs with an empty key or value are skipped.
    private void parseFields(String[] a) {
        for (int i = 0; i < a.length; i++) {
            // An entry must contain the quote-colon-quote separator exactly once. An entry whose
            // value also contains it splits into more than two parts and is dropped.
            String[] b = a[i].split("\":\"");
            if (b.length != 2) continue;
            if (b[0].length() == 0 || b[1].length() == 0) continue;
            if (b[0].equals("center_id")) centerId = AppUtils.parseIntClamped(b[1], 0, 0, Integer.MAX_VALUE); else
            if (b[0].equals("text")) text = AppUtils.decodeText(b[1]).replace("\\r", "\r").replace("\\n", "\n"); else
            if (b[0].equals("title")) title = AppUtils.decodeText(b[1]); else
            if (b[0].equals("price")) price = b[1]; else
            if (b[0].equals("extra")) extra = (b[1]); else
            if (b[0].equals("location")) location = AppUtils.decodeValue(b[1]); else
            if (b[0].equals("notes")) notes = AppUtils.decodeValue(b[1]); else
            if (b[0].equals("updated")) updatedTime = AppUtils.parseIntClamped(b[1], 0, 0, Integer.MAX_VALUE); else
            if (b[0].equals("latitude")) latitude = AppUtils.parseDoubleClamped(b[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE); else
            if (b[0].equals("longitude")) longitude = AppUtils.parseDoubleClamped(b[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE); else
            if (b[0].equals("photo_info")) photoInfo = b[1]; else
            if (b[0].equals("posting_id")) postingId = b[1]; else
            if (b[0].equals("full_name")) fullName = b[1]; else
            if (b[0].equals("user_id")) userId = b[1]; else
            if (b[0].equals("listing_url")) listingUrl = b[1]; else
            if (b[0].equals("subcat")) subcategory = b[1]; else
            if (b[0].equals("categ")) {
                // categ sets both parts only when it splits into exactly two pieces. Otherwise any
                // subcategory read earlier stays. Keys are applied in input order, so a later
                // subcat overrides this.
                String[] t = b[1].split("::");
                if (t.length == 2) {
                    category = t[0];
                    subcategory = t[1];
                }
            }
        }
    }

    public Listing(String json) {
        // Strips one leading and one trailing quote. For example, "a":"1","b":"2" becomes
        // a":"1","b":"2, which splits into a":"1 and b":"2, and parseFields then reads those as
        // a=1 and b=2.
        json = json.trim().replaceAll("^\"", "").replaceAll("\"$", "");
        String[] a = json.split("\",\"");
        parseFields(a);
        // Ids starting with dt_ take the second url scheme and get no timeAgo or date.
        dateTimePosting = postingId.startsWith("dt_");

        String sd = "";
        phoneCenterId = 0; phoneHost = "";
        // photo_info has the form "<centerId>:<host>"
        if (photoInfo.contains(":") && postingId.length()>0)
        {
            String[] b = photoInfo.split(":");
            // The assignment inside the condition stores the parsed center id. The host and url
            // are set only when that id is positive.
            if (b.length == 2 && b[0].length()>0 && b[1].length()>0 && (phoneCenterId = AppUtils.parseIntClamped(b[0], 0, 0, Integer.MAX_VALUE)) > 0) {
                phoneHost = b[1];
                if (!dateTimePosting) {
                    url = "https://" + phoneHost + "/ph/" + postingId + "/1w";
                } else {
                    // Removes dt_ and parses the remaining number. For example, dt_120042 gives id
                    // 120042, and 120042 % 10000 = 42 is padded to the path segment "0042".
                    int id = AppUtils.parseIntClamped(postingId.replace("dt_", ""), 0, 0, Integer.MAX_VALUE);
                    url = "https://" + AppUtils.hostForId(id) + "/ff/" + id +"/" + String.format("%04d", id%10000);
                }
            }
        }
        // The date is formatted as an abbreviated month and day in the default locale and time
        // zone.
        if (updatedTime > 0 && !dateTimePosting) {
            timeAgo = AppUtils.formatAgo(updatedTime);
            sd = (new SimpleDateFormat("MMM d")).format(new Date(((long) updatedTime) * 1000L));
        } else
            timeAgo = "";
        // The subtitle joins date and location with a bullet when both are present, otherwise uses
        // whichever one exists. With neither, it keeps its default "".
        if (location.length() > 0 && sd.length() > 0)
            subtitle = sd + " \u2022 " + location;
        else if (sd.length() > 0)
            subtitle = sd;
        else if (location.length() > 0)
            subtitle = location;
    }
}
