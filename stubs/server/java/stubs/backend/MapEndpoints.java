package stubs.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in back end's endpoints for the map browsers: the external site's result pages (the
 * map's JSON, the RSS feed and the HTML "best of" page) and the geocoder.
 *
 * What they answer from:
 * - table "sitePostings": the site's postings, fields id, area (a city code of res/raw/cl_cities.txt),
 *   category (e.g. "sss"), title, price, place (the neighbourhood written in the title), lat and
 *   lng ("" when the posting has no map place), date (seconds since 1970), photo ("WxH" when it
 *   has one) and body (its text, sent as the feed's description when there is one);
 * - table "geoPlaces": the places the geocoder knows, fields name, lat and lng.
 * A search matches the postings of its area and category whose titles hold every word of query.
 */
public class MapEndpoints {
    static final String SITE = "www.craigslist.org";
    static final String[] CATEGORIES = {"", "sss", "hhh", "jjj", "ggg", "bbb", "ccc", "rrr"};
    static final int RSS_PAGE = 25;
    static final int HTML_PAGE = 100;

    public static void register() {
        List<String> areas = new ArrayList<>();
        areas.add("");
        try {
            for (String line : Files.readAllLines(Paths.get("src/main/res/raw/cl_cities.txt"), StandardCharsets.UTF_8)) {
                String[] f = line.split(" :: ");
                if (f.length == 9) areas.add(f[0].trim());
            }
        } catch (Exception e) {
        }
        for (String area : areas) {
            for (String cat : CATEGORIES) {
                final String a = area, c = cat;
                String tail = (c.isEmpty() ? "" : "/" + c) + (a.isEmpty() ? "" : "/" + a);
                if (tail.isEmpty()) continue;
                BackEnd.route("/jsonsearch" + tail, r -> json(r, a, c));
                BackEnd.route("/search" + tail, r -> rss(r, a, c));
            }
        }
        BackEnd.route("/about/best/all/", MapEndpoints::bestOf);
        BackEnd.route("/maps/api/geocode/xml", MapEndpoints::geocode);
    }

    /** The postings of an area and category ("" for any) whose titles hold every word of query. */
    static List<Map<String, String>> find(String area, String cat, String query) {
        List<Map<String, String>> found = new ArrayList<>();
        List<Map<String, String>> all = Store.table("sitePostings");
        synchronized (all) {
            for (Map<String, String> p : all) {
                if (!area.isEmpty() && !area.equals(p.get("area"))) continue;
                if (!cat.isEmpty() && !cat.equals(p.get("category"))) continue;
                boolean matches = true;
                for (String word : query.toLowerCase(Locale.US).split("[\\s+]+")) {
                    if (!word.isEmpty() && !p.getOrDefault("title", "").toLowerCase(Locale.US).contains(word)) matches = false;
                }
                if (matches) found.add(p);
            }
        }
        for (Map<String, String> p : found) servePosting(p);
        return found;
    }

    static String get(Map<String, String> p, String field) {
        String v = p.get(field);
        return v == null ? "" : v;
    }

    static String postingPath(Map<String, String> p) {
        return "/" + get(p, "area") + "/" + get(p, "category") + "/" + get(p, "id") + ".html";
    }

    /** Serves the posting's own page and, when it has one, its photo. */
    static void servePosting(final Map<String, String> p) {
        BackEnd.route(postingPath(p), r -> "<html><head><title>" + get(p, "title") + "</title></head><body>\n<h1><span class=\"postingtitle\">"
                + get(p, "title") + "</span>" + (get(p, "price").isEmpty() ? "" : " <span class=\"price\">$" + get(p, "price") + "</span>")
                + "</h1>\n" + (get(p, "place").isEmpty() ? "" : "<div class=\"maplocation\">" + get(p, "place") + "</div>\n")
                + (get(p, "photo").isEmpty() ? "" : "<img src=\"http://" + SITE + "/images/" + get(p, "id") + "_600x450.jpg\">\n")
                + "<section id=\"posting_body\">" + get(p, "body") + "</section>\n</body></html>\n");
        if (get(p, "photo").contains("x")) {
            BackEnd.route("/images/" + get(p, "id") + "_600x450.jpg", r -> photo(get(p, "photo")));
        }
    }

    static BackEnd.Response photo(String size) throws Exception {
        String[] wh = size.split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, new Color(40 + x % 200, 80, 40 + y % 200).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new BackEnd.Response(200, "image/png", out.toByteArray());
    }

    static boolean placed(Map<String, String> p) {
        return !get(p, "lat").isEmpty() && !get(p, "lng").isEmpty();
    }

    /** Map data: one object per place (a listing, or a cluster of the listings there) and a summary. */
    static Object json(BackEnd.Request r, String area, String cat) {
        List<Map<String, String>> found = find(area, cat, r.get("query"));
        String cluster = r.get("cluster");
        Map<String, List<Map<String, String>>> places = new LinkedHashMap<>();
        int unplaced = 0;
        for (Map<String, String> p : found) {
            if (!placed(p)) {
                unplaced++;
                continue;
            }
            String key = String.format(Locale.US, "%.2f,%.2f", Double.parseDouble(get(p, "lat")), Double.parseDouble(get(p, "lng")));
            places.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
        }
        StringBuilder out = new StringBuilder("[[");
        double sumLat = 0, sumLng = 0;
        int count = 0, clustered = 0;
        for (Map.Entry<String, List<Map<String, String>>> place : places.entrySet()) {
            List<Map<String, String>> here = place.getValue();
            if (!cluster.isEmpty() && !cluster.equals(place.getKey())) continue;
            double lat = 0, lng = 0;
            for (Map<String, String> p : here) {
                lat += Double.parseDouble(get(p, "lat")) / here.size();
                lng += Double.parseDouble(get(p, "lng")) / here.size();
            }
            sumLat += lat * here.size();
            sumLng += lng * here.size();
            count += here.size();
            if (here.size() == 1 || !cluster.isEmpty()) {
                for (Map<String, String> p : here) {
                    if (out.length() > 2) out.append(",");
                    out.append("{\"Longitude\":\"").append(get(p, "lng")).append("\",\"Latitude\":\"").append(get(p, "lat"))
                            .append("\",\"PostingURL\":\"//").append(SITE).append(postingPath(p))
                            .append("\",\"Ask\":\"").append(get(p, "price").isEmpty() ? "0" : get(p, "price"))
                            .append("\",\"ImageThumb\":\"").append(get(p, "photo").isEmpty() ? "" : "http://" + SITE + "/images/" + get(p, "id") + "_300x300.jpg")
                            .append("\",\"PostingID\":\"").append(get(p, "id"))
                            .append("\",\"CategoryID\":\"").append(get(p, "category"))
                            .append("\",\"PostingTitle\":\"").append(get(p, "title"))
                            .append("\",\"PostedDate\":\"").append(get(p, "date")).append("\"}");
                }
            } else {
                clustered += here.size();
                if (out.length() > 2) out.append(",");
                out.append("{\"Longitude\":\"").append(lng).append("\",\"Latitude\":\"").append(lat)
                        .append("\",\"url\":\"").append(r.path).append("?query=").append(r.get("query").replace(" ", "+"))
                        .append("&cluster=").append(place.getKey())
                        .append("\",\"GeoCluster\":\"1\",\"NumPosts\":\"").append(here.size())
                        .append("\",\"PostingID\":\"").append(get(here.get(0), "id"))
                        .append("\",\"PostedDate\":\"").append(get(here.get(0), "date")).append("\"}");
            }
        }
        out.append("],[{\"clng\":\"").append(count == 0 ? 0 : sumLng / count).append("\",\"clat\":\"").append(count == 0 ? 0 : sumLat / count)
                .append("\",\"zoom\":\"10\",\"geocoded\":\"").append(count)
                .append("\",\"baseurl\":\"//").append(SITE).append(area.isEmpty() ? "" : "/" + area)
                .append("\",\"NonGeocoded\":\"").append(unplaced)
                .append("\",\"clustered\":\"").append(clustered).append("\"}]]");
        BackEnd.Response answer = new BackEnd.Response(out.toString());
        answer.contentType = "application/json";
        return answer;
    }

    /** The results feed, 25 items from offset s; a full page means there may be more. */
    static Object rss(BackEnd.Request r, String area, String cat) {
        List<Map<String, String>> found = find(area, cat, r.get("query"));
        int from = 0;
        try {
            from = Integer.parseInt(r.get("s"));
        } catch (NumberFormatException e) {
        }
        SimpleDateFormat dates = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:enc=\"http://purl.oclc.org/net/rss_2.0/enc#\">\n"
                + "<channel><title>" + SITE + " " + area + " " + cat + "</title></channel>\n");
        for (int i = from; i < found.size() && i < from + RSS_PAGE; i++) {
            Map<String, String> p = found.get(i);
            String link = "http://" + SITE + postingPath(p);
            out.append("<item rdf:about=\"").append(link).append("\">\n<title>").append(escape(get(p, "title")))
                    .append(get(p, "place").isEmpty() ? "" : " (" + escape(get(p, "place")) + ")")
                    .append(get(p, "price").isEmpty() ? "" : " $" + get(p, "price")).append("</title>\n<link>").append(link).append("</link>\n");
            if (!get(p, "body").isEmpty()) out.append("<description>").append(escape(get(p, "body"))).append("</description>\n");
            if (!get(p, "date").isEmpty()) out.append("<dc:date>").append(dates.format(new Date(Long.parseLong(get(p, "date")) * 1000))).append("</dc:date>\n");
            if (!get(p, "photo").isEmpty()) out.append("<enc:enclosure resource=\"http://").append(SITE).append("/images/").append(get(p, "id")).append("_600x450.jpg\" type=\"image/jpeg\"/>\n");
            out.append("</item>\n");
        }
        out.append("</rdf:RDF>\n");
        BackEnd.Response answer = new BackEnd.Response(out.toString());
        answer.contentType = "application/rss+xml";
        return answer;
    }

    /** The "best of" page of every area: one paragraph per posting, 100 a page, from offset s. */
    static Object bestOf(BackEnd.Request r) {
        List<Map<String, String>> found = find("", "", r.get("q"));
        int from = 0;
        try {
            from = Integer.parseInt(r.get("s"));
        } catch (NumberFormatException e) {
        }
        SimpleDateFormat dates = new SimpleDateFormat("MMM d yyyy", Locale.US);
        StringBuilder out = new StringBuilder("<html><head><title>best of</title></head><body>\n<h3><big>best of</big></h3></p>\n");
        for (int i = from; i < found.size() && i < from + HTML_PAGE; i++) {
            Map<String, String> p = found.get(i);
            String date = get(p, "date").isEmpty() ? "" : dates.format(new Date(Long.parseLong(get(p, "date")) * 1000)) + " - ";
            out.append("<p>").append(date).append("<a href=\"").append(postingPath(p)).append("\">").append(escape(get(p, "title")))
                    .append(get(p, "price").isEmpty() ? "" : " $" + get(p, "price")).append("</a> <small>").append(get(p, "area"))
                    .append("</small>").append(get(p, "photo").isEmpty() ? "" : " <span class=\"p\"> pic</span>").append("</p>\n");
        }
        if (from + HTML_PAGE < found.size()) {
            out.append("<p><a href=\"/about/best/all/?q=").append(r.get("q").replace(" ", "+")).append("&amp;s=").append(from + HTML_PAGE)
                    .append("\">next 100 postings</a></p>\n");
        }
        out.append("<div class=\"clfooter\"><ul><li>Copyright</li></ul></div></p></body></html>\n");
        BackEnd.Response answer = new BackEnd.Response(out.toString());
        answer.contentType = "text/html; charset=utf-8";
        return answer;
    }

    /**
     * The geocoder's XML answer: the first known place whose name the address holds (and, with
     * bounds "lat,lng|lat,lng", that lies inside them), else ZERO_RESULTS.
     */
    static Object geocode(BackEnd.Request r) {
        String address = r.get("address").toLowerCase(Locale.US);
        double[] box = null;
        if (!r.get("bounds").isEmpty()) {
            String[] c = r.get("bounds").split("[,|]");
            box = new double[] {Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2]), Double.parseDouble(c[3])};
        }
        String found = null;
        List<Map<String, String>> all = Store.table("geoPlaces");
        synchronized (all) {
            for (Map<String, String> place : all) {
                // A place matches only when its stored name appears as plain lowercase text inside
                // the address, and no other parsing is done. The public Google Geocoding API
                // parses the address and can also match places by their parts.
                if (!address.contains(get(place, "name").toLowerCase(Locale.US))) continue;
                double lat = Double.parseDouble(get(place, "lat")), lng = Double.parseDouble(get(place, "lng"));
                // Places outside the bounds box are skipped here, so a bounded request can get
                // ZERO_RESULTS. In the public Geocoding API, bounds only bias results toward the
                // box and do not restrict them to it.
                if (box != null && (lat < box[0] || lng < box[1] || lat > box[2] || lng > box[3])) continue;
                found = "<result><formatted_address>" + escape(get(place, "name")) + "</formatted_address><geometry><location><lat>"
                        + get(place, "lat") + "</lat><lng>" + get(place, "lng") + "</lng></location></geometry></result>";
                // Only the first matching place in table order is returned. The public API may
                // return several results, most relevant first.
                break;
            }
        }
        // Each result carries only formatted_address and geometry/location. The public API's XML
        // results also include elements such as type and address_component, which this stub leaves
        // out.
        BackEnd.Response answer = new BackEnd.Response("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse> <status>"
                + (found == null ? "ZERO_RESULTS</status>" : "OK</status>" + found) + "</GeocodeResponse>\n");
        answer.contentType = "application/xml; charset=UTF-8";
        return answer;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
