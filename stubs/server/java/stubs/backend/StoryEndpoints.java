package stubs.backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in back end's endpoints for stories, comments, likes, follows and a user's page.
 * Tables: "stories" (story_id, user_id, full_name, story_text escaped, photo_id, timestamp,
 * n_likes, n_views, comments_allowed, public, in_dating), "story_comments" (story_id, comment_id,
 * user_id, timestamp, name and text escaped), "follows" (follower, followed), "story_reports",
 * "user_reports", "blocks", "profile_views", "device_activity", and the encrypted requests kept
 * unread: "story_posts_e", "story_replies_e", "story_likes_e", "story_follows_e". Uploaded story
 * images are kept by story id and served at /si/&lt;id&gt;/f/1. Story records are "name=::=value"
 * fields joined by the app's field separator, records by its record separator, comment previews
 * inside combined_comments by its comment separator (AppUtils). A user's page also gets the
 * user's listings (/a/ut.x, from the posting endpoints' "postings") and profile photo (/fx/...,
 * from the account endpoints' "users").
 */
public class StoryEndpoints {
    static final String RECORDS = "~#r#~";
    static final String FIELDS = "~#f#~";
    static final String COMMENTS = "~#c#~";

    static Map<String, byte[]> storyImages;

    public static void register() {
        storyImages = new ConcurrentHashMap<>();

        // the public feed, newest first: f = offset, n = page size
        BackEnd.route("/st/ls.x", r -> {
            List<Map<String, String>> all = newestFirst(Store.table("stories"));
            int from = number(r.get("f"), 0);
            int count = number(r.get("n"), 100);
            int maxComments = number(r.get("max_comments"), 5);
            List<Map<String, String>> page = new ArrayList<>();
            for (int i = from; i < all.size() && page.size() < count; i++) {
                if (!"0".equals(all.get(i).get("public"))) page.add(all.get(i));
            }
            return "stories:" + records(page, maxComments);
        });

        // the signed-in user's own stories; a request whose session the account server did not give is refused
        BackEnd.route("/st/rs.x", r -> {
            if (!sessionValid(r)) return "error:Session expired";
            return "stories:" + records(newestFirst(Store.where("stories", "user_id", r.get("u"))), number(r.get("max_comments"), 2));
        });

        // another user's stories with the counts of their followers and followings; the user's page
        // then asks for the profile photo at /fx/<id>/<id % 10000 as %04d>, routed here
        BackEnd.route("/st/user_s.x", r -> {
            String u = r.get("u");
            profilePhotoRoute(u);
            return "stories:" + records(newestFirst(Store.where("stories", "user_id", u)), number(r.get("max_comments"), 2)) + "\n"
                    + "n_followers:" + Store.where("follows", "followed", u).size() + "\n"
                    + "n_following:" + Store.where("follows", "follower", u).size() + "\n";
        });

        // whom u follows, or with followers=1 who follows u: ":id:id:" (":" for none)
        BackEnd.route("/st/rf.x", r -> {
            boolean followers = "1".equals(r.get("followers"));
            StringBuilder ids = new StringBuilder(":");
            for (Map<String, String> f : Store.where("follows", followers ? "followed" : "follower", r.get("u"))) {
                ids.append(f.get(followers ? "follower" : "followed")).append(':');
            }
            return (followers ? "followers:" : "following:") + ids;
        });

        // a user's active listings: the postings kept by the posting endpoints ("postings") whose
        // user_id is u, or whose session (s) is u's; one "key":"value",... line each
        BackEnd.route("/a/ut.x", r -> {
            StringBuilder out = new StringBuilder();
            synchronized (Store.table("postings")) {
                for (Map<String, String> p : Store.table("postings")) {
                    if (!r.get("u").equals(p.get("user_id")) && !ownSession(r.get("u"), p.get("s"))) continue;
                    List<String> fields = new ArrayList<>();
                    for (String[] f : new String[][] {{"posting_id", "posting_id"}, {"title", "title"}, {"text", "text"},
                            {"price", "price"}, {"updated", "updated"}, {"subcat", "subcat"}, {"photo_info", "photo_info"}, {"location", "loc"}}) {
                        fields.add("\"" + f[0] + "\":\"" + p.getOrDefault(f[1], "") + "\"");
                    }
                    fields.add("\"categ\":\"" + p.getOrDefault("cat", "") + "::" + p.getOrDefault("subcat", "") + "\"");
                    out.append(String.join(",", fields)).append('\n');
                }
            }
            return out.toString();
        });

        BackEnd.route("/st/uq.x", r -> Store.where("stories", "story_id", r.get("story_id")).isEmpty()
                && !storyImages.containsKey(r.get("story_id")) ? "unique:1" : "unique:0");

        BackEnd.route("/st/si_fileupload.x", r -> {
            byte[] image = r.files.get("image");
            String id = r.get("story_id");
            if (image == null || image.length == 0 || id.isEmpty()) return "result:error";
            keepImage(id, image);
            return "result:ok";
        });

        BackEnd.route("/st/di.x", r -> {
            storyImages.remove(r.get("story_id"));
            return "ok";
        });

        // encrypted requests: kept as given, never read
        BackEnd.route("/st/us.x", r -> {
            Store.add("story_posts_e", "e", r.get("e"));
            return "ok";
        });
        BackEnd.route("/st/urs.x", r -> {
            Store.add("story_replies_e", "e", r.get("e"));
            return "comment_id:" + Store.table("story_replies_e").size();
        });
        BackEnd.route("/st/al.x", r -> {
            Store.add("story_likes_e", "e", r.get("e"));
            return "ok";
        });
        BackEnd.route("/st/nf.x", r -> {
            Store.add("story_follows_e", "e", r.get("e"));
            return "ok";
        });

        BackEnd.route("/st/ds.x", r -> {
            if (!sessionValid(r)) return "error:Session expired";
            synchronized (Store.table("stories")) {
                Store.table("stories").removeIf(s -> r.get("i").equals(s.get("story_id")) && r.get("u").equals(s.get("user_id")));
            }
            return "ok";
        });

        BackEnd.route("/st/fs.x", r -> {
            Store.add("story_reports", "user_id", r.get("u"), "story_id", r.get("s"));
            return "ok";
        });
        BackEnd.route("/st/fpr.x", r -> {
            Store.add("user_reports", "user_id", r.get("u"), "reported", r.get("p"));
            return "ok";
        });
        BackEnd.route("/st/bu.x", r -> {
            Store.add("blocks", "user_id", r.get("u"), "blocked", r.get("b"));
            return "ok";
        });
        BackEnd.route("/st/slc.x", r -> {
            Store.add("profile_views", "user_id", r.get("u"), "viewed", r.get("f"));
            return "ok";
        });
        BackEnd.route("/st/d_act.x", r -> {
            Store.add("device_activity", "device", r.get("d"), "app", r.get("f"), "user_id", r.get("u"), "active", r.get("a"), "in_dating", r.get("x"));
            return "ok";
        });
    }

    /**
     * Test-only: a story that another user posted, as the server keeps it (posting from the app
     * stops at its blank AES key); image (may be null) is kept as its uploaded photo.
     */
    public static Map<String, String> addStory(String storyId, int userId, String name, String text, long timestamp, byte[] image) {
        if (image != null) keepImage(storyId, image);
        return Store.add("stories", "story_id", storyId, "user_id", "" + userId, "full_name", escape(name),
                "story_text", escape(text), "photo_id", image != null ? "1:localhost" : "", "timestamp", "" + timestamp,
                "n_likes", "0", "n_views", "0", "comments_allowed", "1", "public", "1", "in_dating", "0");
    }

    /** Test-only: a comment kept for a story (replying from the app stops at its blank AES key). */
    public static void addComment(String storyId, int userId, String name, String text, long timestamp) {
        Store.add("story_comments", "story_id", storyId, "comment_id", "" + (Store.table("story_comments").size() + 1),
                "user_id", "" + userId, "timestamp", "" + timestamp, "name", escape(name), "text", escape(text));
    }

    /** Test-only: follower follows followed (following from the app stops at its blank AES key). */
    public static void addFollow(int follower, int followed) {
        Store.add("follows", "follower", "" + follower, "followed", "" + followed);
    }

    static boolean ownSession(String userId, String session) {
        if (session == null || session.isEmpty()) return false;
        for (Map<String, String> u : Store.where("users", "userId", userId)) {
            if (session.equals(u.get("session"))) return true;
        }
        return false;
    }

    /**
     * Test-only: an active listing of user userId as the posting endpoints keep it (posting from
     * the app stops at its blank AES key); title and text escaped as the app sends them.
     */
    public static void addListing(int userId, String postingId, String title, String text, String price, long updated) {
        Store.add("postings", "user_id", "" + userId, "posting_id", postingId, "title", escape(title), "text", escape(text),
                "price", price, "updated", "" + updated, "cat", "sss", "subcat", "bia");
    }

    /** True when u and s are a user and the session the account endpoints gave it ("users" table). */
    static boolean sessionValid(BackEnd.Request r) {
        for (Map<String, String> u : Store.where("users", "userId", r.get("u"))) {
            if (!r.get("s").isEmpty() && r.get("s").equals(u.get("session"))) return true;
        }
        return false;
    }

    /** The profile photo of user id (the "photo" the account endpoints keep in "users", a JPEG as Base64). */
    static void profilePhotoRoute(String id) {
        int n = number(id, -1);
        if (n < 0) return;
        BackEnd.route(String.format("/fx/%d/%04d", n, n % 10000), r -> {
            for (Map<String, String> u : Store.where("users", "userId", "" + n)) {
                if (u.containsKey("photo")) return new BackEnd.Response(200, "image/jpeg", java.util.Base64.getDecoder().decode(u.get("photo")));
            }
            return new BackEnd.Response(404, "text/plain", new byte[0]);
        });
    }

    private static void keepImage(String storyId, byte[] image) {
        storyImages.put(storyId, image);
        BackEnd.route("/si/" + storyId + "/f/1", r -> {
            byte[] bytes = storyImages.get(storyId);
            return bytes == null ? new BackEnd.Response(404, "text/plain", new byte[0]) : new BackEnd.Response(200, "image/png", bytes);
        });
    }

    private static String records(List<Map<String, String>> stories, int maxComments) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> s : stories) {
            List<Map<String, String>> comments = Store.where("story_comments", "story_id", s.get("story_id"));
            List<String> previews = new ArrayList<>();
            for (int i = Math.max(0, comments.size() - maxComments); i < comments.size(); i++) {
                Map<String, String> c = comments.get(i);
                previews.add(c.get("comment_id") + ":" + c.get("user_id") + ":" + c.get("timestamp") + ":" + c.get("name") + ":" + c.get("text"));
            }
            String[] fields = {"story_id", "story_text", "user_id", "full_name", "photo_id", "timestamp", "n_likes", "n_views",
                    "comments_allowed", "public", "in_dating"};
            List<String> record = new ArrayList<>();
            for (String f : fields) record.add(f + "=::=" + s.getOrDefault(f, ""));
            record.add("n_followers=::=" + Store.where("follows", "followed", s.get("user_id")).size());
            record.add("n_comments=::=" + comments.size());
            record.add("combined_comments=::=" + String.join(COMMENTS, previews));
            out.add(String.join(FIELDS, record));
        }
        return String.join(RECORDS, out);
    }

    private static List<Map<String, String>> newestFirst(List<Map<String, String>> stories) {
        List<Map<String, String>> sorted;
        synchronized (stories) {
            sorted = new ArrayList<>(stories);
        }
        sorted.sort((a, b) -> Long.compare(Long.parseLong(b.get("timestamp")), Long.parseLong(a.get("timestamp"))));
        return sorted;
    }

    private static int number(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static String escape(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
