package stubs.backend;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in back end's endpoints for posting an ad (content check, photo uploads, photo order, submission).
 * It keeps each posting ("postings": its fields by posting_id), the photos sent for it ("postingPhotos":
 * posting_id, tag imgN or license, the JPEG as Base64) and serves a posting's photos in their order at
 * /ph/{posting_id}/{n}m (or {n}w, the favourites' size). The encrypted submission is kept as sent ("encryptedPostings"), never read.
 */
public class PostingEndpoints {
    private static long lastTimestamp;

    public static void register() {
        lastTimestamp = 0;
        BackEnd.route("/a/bkp.x", PostingEndpoints::contentCheck);
        BackEnd.route("/i/pi.x", r -> keepPhoto(r, r.get("tag")));
        BackEnd.route("/i/lcns.x", r -> keepPhoto(r, "license"));
        BackEnd.route("/i/pd2.x", PostingEndpoints::photoOrder);
        BackEnd.route("/t/np_ssl.x", PostingEndpoints::encryptedSubmission);
        BackEnd.route("/a/nup.x", PostingEndpoints::postingData);
        // a posting's photo n in any size: /ph/{posting_id}/{n}m, {n}w
        BackEnd.route("/ph/", q -> {
            String[] p = q.path.split("/");
            String jpeg = p.length == 4 ? photo(p[2], "photo" + p[3].replaceAll("\\D", "")) : null;
            return jpeg == null ? new BackEnd.Response(404, "text/plain", new byte[0])
                    : new BackEnd.Response(200, "image/jpeg", Base64.getDecoder().decode(jpeg));
        });
    }

    /** The held user with this id, if signed in (a live session), else null. */
    static Map<String, String> signedInUser(String userId) {
        for (Map<String, String> u : Store.where("users", "userId", userId)) {
            String session = u.get("session");
            if (session != null && session.length() > 0) return u;
        }
        return null;
    }

    static Map<String, String> posting(String postingId) {
        List<Map<String, String>> found = Store.where("postings", "posting_id", postingId);
        return found.isEmpty() ? null : found.get(0);
    }

    // title, text, cat, user_id: a signed-in user, and no posting on the server with the same title and text
    static synchronized String contentCheck(BackEnd.Request r) {
        if (signedInUser(r.get("user_id")) == null) return "error:Please sign in to your cPro account to post.";
        synchronized (Store.table("postings")) {
            for (Map<String, String> p : Store.table("postings")) {
                if (r.get("title").equals(p.get("title")) && r.get("text").equals(p.get("text"))) {
                    return "block:This ad has already been posted to cPro.";
                }
            }
        }
        return "result:ok";
    }

    // posting_id, image ("data:image/jpeg;base64,..."); a photo sent again under the same tag replaces the first
    static synchronized String keepPhoto(BackEnd.Request r, String tag) {
        String image = r.get("image");
        int comma = image.indexOf("base64,");
        if (r.get("posting_id").length() == 0 || tag.length() == 0 || comma < 0) return "error:no image";
        // the app sends the Base64 text unencoded, so its '+' arrive as spaces
        byte[] jpeg = Base64.getMimeDecoder().decode(image.substring(comma + 7).replace(' ', '+'));
        Store.table("postingPhotos").removeIf(p -> p.get("posting_id").equals(r.get("posting_id")) && p.get("tag").equals(tag));
        Store.add("postingPhotos", "posting_id", r.get("posting_id"), "tag", tag, "jpeg", Base64.getEncoder().encodeToString(jpeg));
        return "result:ok";
    }

    // photo_map "src:pos,...": src is an uploaded imgN or the posting's photo N kept from before; sets the order
    static synchronized String photoOrder(BackEnd.Request r) {
        if (signedInUser(r.get("user_id")) == null) return "error:not signed in";
        String postingId = r.get("posting_id");
        Map<String, String> photos = new LinkedHashMap<>();
        String map = r.get("photo_map");
        for (String pair : map.isEmpty() ? new String[0] : map.split(",")) {
            String[] sp = pair.split(":");
            String jpeg = sp.length == 2 ? photo(postingId, "img" + sp[0]) : null;
            if (jpeg == null && sp.length == 2) jpeg = photo(postingId, "photo" + sp[0]);
            if (jpeg == null) return "error:photo " + pair + " was not received";
            photos.put(sp[1], jpeg);
        }
        if (!r.get("n_photos").equals("" + photos.size())) return "error:wrong photo count";
        Store.table("postingPhotos").removeIf(p -> p.get("posting_id").equals(postingId) && !p.get("tag").equals("license"));
        for (Map.Entry<String, String> e : photos.entrySet()) {
            Store.add("postingPhotos", "posting_id", postingId, "tag", "photo" + e.getKey(), "jpeg", e.getValue());
        }
        return "result:ok";
    }

    static String photo(String postingId, String tag) {
        synchronized (Store.table("postingPhotos")) {
            for (Map<String, String> p : Store.table("postingPhotos")) {
                if (p.get("posting_id").equals(postingId) && p.get("tag").equals(tag)) return p.get("jpeg");
            }
        }
        return null;
    }

    // e: the encrypted ad, kept unread; answers the posting's timestamp (its key on the server)
    static synchronized String encryptedSubmission(BackEnd.Request r) {
        if (r.get("e").length() == 0) return "error:empty posting";
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis() / 1000);
        Store.add("encryptedPostings", "e", r.get("e"), "timestamp", "" + lastTimestamp);
        return "result:" + lastTimestamp;
    }

    // the ad's plain fields and the timestamp np_ssl.x gave; a new posting is added, an edited one updated
    static synchronized String postingData(BackEnd.Request r) {
        if (Store.where("encryptedPostings", "timestamp", r.get("timestamp")).isEmpty()) return "error:Unknown posting.";
        Map<String, String> p = posting(r.get("posting_id"));
        if ("1".equals(r.get("in_editing")) && p == null) return "error:This posting no longer exists.";
        if (p == null) p = Store.add("postings");
        p.putAll(r.form);
        // as the user's listings (/a/ut.x) read it: the poster (by the session), the price, the time
        for (Map<String, String> u : Store.where("users", "session", r.get("s"))) {
            if (!r.get("s").isEmpty()) p.put("user_id", u.get("userId"));
        }
        p.put("price", r.get("item_price"));
        p.put("updated", r.get("timestamp"));
        return "result:ok";
    }
}
