package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stand-in back end's search endpoint. The results screen posts its search to /s/search.x: q (keywords),
 * c (category code), u ("lat,lng") and one field with a blank name: the offset the last answer gave (load more), or
 * "1" for the second pass of a query of several words (any word instead of every word). It is answered from
 * the postings the server holds (table "postings", kept by the posting endpoints): the first line is the offset
 * of the next page (0: no more), then one posting a line as a flat JSON object of strings, the record the
 * results parse (posting_id, title, text, price, location, categ, latitude, longitude, updated).
 */
public class SearchEndpoints {
    static final int PAGE = 20;

    public static void register() {
        BackEnd.route("/s/search.x", SearchEndpoints::search);
    }

    static String search(BackEnd.Request r) {
        String paging = r.get("");
        boolean anyWord = "1".equals(paging);
        int offset = anyWord ? 0 : Math.max(0, parse(paging));
        String[] words = r.get("q").toLowerCase(Locale.US).trim().split("\\s+");
        String category = r.get("c");
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (Store.table("postings")) {
            for (Map<String, String> p : Store.table("postings")) {
                String cat = field(p, "categ", "cat");
                if (!category.isEmpty() && !cat.startsWith(category)) continue;
                String text = (field(p, "title", "title") + " " + field(p, "text", "body")).toLowerCase(Locale.US);
                int hits = 0;
                for (String w : words) if (text.contains(w)) hits++;
                if (words[0].isEmpty() || hits == words.length || (anyWord && hits > 0)) found.add(p);
            }
        }
        StringBuilder out = new StringBuilder();
        int end = Math.min(found.size(), offset + PAGE);
        out.append(end < found.size() ? end : 0);
        for (int i = offset; i < end; i++) {
            Map<String, String> p = found.get(i);
            out.append("\n{\"posting_id\":\"").append(field(p, "posting_id", "posting_id"))
                    .append("\",\"title\":\"").append(field(p, "title", "title"))
                    .append("\",\"text\":\"").append(field(p, "text", "body"))
                    .append("\",\"price\":\"").append(field(p, "price", "price"))
                    .append("\",\"location\":\"").append(field(p, "location", "location"))
                    .append("\",\"categ\":\"").append(field(p, "categ", "cat"))
                    .append("\",\"latitude\":\"").append(field(p, "latitude", "lat"))
                    .append("\",\"longitude\":\"").append(field(p, "longitude", "lng"))
                    .append("\",\"updated\":\"").append(field(p, "updated", "timestamp"))
                    .append("\"}");
        }
        return out.toString();
    }

    private static String field(Map<String, String> p, String name, String other) {
        String v = p.get(name);
        if (v == null) v = p.get(other);
        return v == null ? "" : v.replace("\"", "'").replace("\n", " ");
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
