package stubs.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in back end's endpoints for sign-in, the profile and its photo, messages and the web pages.
 * The external classifieds site's account pages (accounts.craigslist.org: /login, /signup, /reset) are a
 * plain stand-in that accepts the accounts it holds and refuses others; the cPro account server
 * (/login, /signup on the account host) answers "key=value" lines.
 */
public class AccountEndpoints {
    static final String SITE = "accounts.craigslist.org";
    static final String FIELD = "~#f#~";
    static final String RECORD = "~#r#~";

    public static void register() {
        // the accounts each stand-in holds from the start (Cat's may not post yet)
        Store.add("siteAccounts", "email", "seller@example.com", "password", "sesame");
        Store.add("users", "userId", "1001", "login", "ann@example.com", "password", "ann-pass", "displayName", "Ann",
                "email", "ann@example.com", "location", "Austin, TX", "session", "", "level", "2");
        Store.add("users", "userId", "1002", "login", "bob@example.com", "password", "bob-pass", "displayName", "Bob",
                "email", "bob@example.com", "location", "Denver, CO", "session", "");
        Store.add("users", "userId", "1003", "login", "cat@example.com", "password", "cat-pass", "displayName", "Cat",
                "email", "cat@example.com", "location", "Reno, NV", "session", "", "postingPermission", "0");

        for (Map<String, String> u : Store.table("users")) photoRoutes(u.get("userId"));
        BackEnd.route("/login", r -> isSite(r) ? siteLogin(r) : login(r));
        BackEnd.route("/signup", r -> isSite(r) ? sitePage("Create an account", "signup") : signUp(r));
        BackEnd.route("/reset", r -> sitePage("Reset your password", "reset"));
        BackEnd.route("/manage", AccountEndpoints::sitePosting);
        BackEnd.route("/a/ui.x", AccountEndpoints::profile);
        BackEnd.route("/a/sp.x", AccountEndpoints::saveProfile);
        BackEnd.route("/a/ev.x", AccountEndpoints::sendValidation);
        BackEnd.route("/s/xr.x", AccountEndpoints::status);
        BackEnd.route("/i/pu.x", AccountEndpoints::uploadPhoto);
        BackEnd.route("/a/check_nsfw.x", AccountEndpoints::checkNsfw);
        BackEnd.route("/msg/msg.x", AccountEndpoints::messages);
        // the password change comes encrypted in e: kept as given, never read
        BackEnd.route("/a/chp_ssl.x", r -> {
            if (r.get("e").length() == 0) return "ch:0";
            Store.add("passwordChanges", "e", r.get("e"));
            return "ch:1";
        });
        BackEnd.route("/msg/arc.x", AccountEndpoints::archive);
    }

    /**
     * A user's profile photo at /ff/{id}/{dddd}: the app adds a four-digit cache-buster (the time
     * modulo 10000), and routes are whole paths, so each of the 10000 paths is routed.
     */
    static void photoRoutes(String userId) {
        BackEnd.Handler photo = r -> {
            Map<String, String> u = user("userId", userId);
            if (u == null || !u.containsKey("photo")) {
                return new BackEnd.Response(404, "text/plain", "no photo".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return new BackEnd.Response(200, "image/jpeg", java.util.Base64.getDecoder().decode(u.get("photo")));
        };
        for (int i = 0; i < 10000; i++) BackEnd.route(String.format("/ff/%s/%04d", userId, i), photo);
    }

    static boolean isSite(BackEnd.Request r) {
        return r.host != null && r.host.startsWith(SITE);
    }

    static BackEnd.Response html(String body) {
        return new BackEnd.Response(200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static BackEnd.Response sitePage(String title, String name) {
        return html("<h1>" + title + "</h1><form method=\"post\" action=\"/" + name + "\">"
                + "<input type=\"email\" name=\"inputEmailHandle\"><input type=\"submit\" value=\"Continue\"></form>");
    }

    // GET: the login form; POST: the account page for a held account (with its session cookie), else a refusal
    static BackEnd.Response siteLogin(BackEnd.Request r) {
        if (!r.method.equals("POST")) {
            return html("<h1>Log in to your account</h1><form name=\"login\" method=\"post\" action=\"/login\">"
                    + "<input type=\"hidden\" name=\"step\" value=\"confirmation\">"
                    + "<input type=\"email\" name=\"inputEmailHandle\">"
                    + "<input type=\"password\" name=\"inputPassword\">"
                    + "<button type=\"submit\">Log in</button></form>");
        }
        String email = r.get("inputEmailHandle").trim();
        for (Map<String, String> a : new ArrayList<>(Store.table("siteAccounts"))) {
            if (a.get("email").equalsIgnoreCase(email) && a.get("password").equals(r.get("inputPassword")) && "confirmation".equals(r.get("step"))) {
                String session = UUID.randomUUID().toString().replace("-", "");
                a.put("session", session);
                BackEnd.Response page = html("<h1>Account home</h1>Logged in as " + email);
                page.headers.put("Set-Cookie", "cl_session=" + session + "; Domain=.craigslist.org; Path=/");
                return page;
            }
        }
        return html("<h1>Log in</h1><p>Your email address or password is incorrect. Please try again.</p>");
    }

    /** The site account whose session the request's cl_session cookie carries, else null. */
    static Map<String, String> siteAccount(BackEnd.Request r) {
        for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
            String[] nv = c.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals("cl_session")) {
                for (Map<String, String> a : Store.where("siteAccounts", "session", nv[1])) return a;
            }
        }
        return null;
    }

    // a posting's page after it was sent (?step=images asks for its images): for the signed-in account only
    static BackEnd.Response sitePosting(BackEnd.Request r) {
        Map<String, String> a = siteAccount(r);
        if (a == null) return html("<h1>Log in</h1><p>Please log in to your account to manage this posting.</p>");
        if (r.get("step").equals("images")) return html("<h2>Add images</h2><p>add image: choose the images to be displayed.</p>");
        return html("<h2>Thanks for posting</h2><p>Your posting can be seen at https://www.craigslist.org/view/" + r.get("id")
                + " (" + a.get("email") + ")</p><a href=\"/manage?id=" + r.get("id") + "\">Edit this Posting</a>");
    }

    static Map<String, String> user(String field, String value) {
        List<Map<String, String>> found = Store.where("users", field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    static String account(Map<String, String> u) {
        return "userId=" + u.get("userId") + "\nloginName=" + u.get("login") + "\ndisplayName=" + u.get("displayName")
                + "\nemail=" + u.get("email") + "\nsessionToken=" + u.get("session") + "\nauthToken=" + u.get("session")
                + "\npostingPermission=" + u.getOrDefault("postingPermission", "1") + "\nkey=" + u.get("key") + "\ncpAccountId=" + u.get("cpAccountId") + "\n";
    }

    static String login(BackEnd.Request r) {
        Map<String, String> u = user("login", r.get("login").trim());
        if (u == null || !u.get("password").equals(r.get("password"))) {
            return "error=The user name or password is incorrect.\n";
        }
        u.put("session", UUID.randomUUID().toString().replace("-", ""));
        keys(u);
        return account(u);
    }

    static String signUp(BackEnd.Request r) {
        String login = r.get("login").trim();
        if (login.length() == 0 || r.get("password").length() == 0) return "error=Enter an email and a password.\n";
        if (user("login", login) != null) return "error=This account already exists.\n";
        Map<String, String> u = Store.add("users", "userId", "" + (1001 + Store.table("users").size()), "login", login,
                "password", r.get("password"), "displayName", login.replaceAll("@.*", ""), "email", login, "location", "",
                "session", UUID.randomUUID().toString().replace("-", ""), "joined", "" + System.currentTimeMillis() / 1000);
        photoRoutes(u.get("userId"));
        keys(u);
        return account(u);
    }

    /** The user's key ("k" in the app's requests) and cPro account id: made at the first sign-in, then kept. */
    static void keys(Map<String, String> u) {
        u.putIfAbsent("key", UUID.randomUUID().toString().replace("-", ""));
        u.putIfAbsent("cpAccountId", "cp" + u.get("userId"));
    }

    static final String PAIRS = java.util.regex.Pattern.quote("#_$^");
    static final String[] RANKS = {"novice", "master", "expert", "wizard", "knight", "royalty"};

    /** The fields of a "p" parameter: pairs joined by "#_$^", name and value split by the separator. */
    static Map<String, String> pairs(String p, String separator) {
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        for (String pair : p.split(PAIRS)) {
            int at = pair.indexOf(separator);
            if (at > 0) fields.put(pair.substring(0, at), pair.substring(at + separator.length()));
        }
        return fields;
    }

    static String answer(String... namesAndValues) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            out.append(namesAndValues[i]).append('=').append(namesAndValues[i + 1]).append("#_$^");
        }
        return out.toString();
    }

    static Map<String, String> bySession(String session) {
        return session.length() == 0 ? null : user("session", session);
    }

    // the profile of the session s (p: "s=<session>#_$^u=-999#_$^"), or what a user's page shows of the user u
    static String profile(BackEnd.Request r) {
        Map<String, String> asked = user("userId", pairs(r.get("p"), "=").getOrDefault("u", ""));
        if (asked != null) {
            return answer("user_id", asked.get("userId"), "full_name", asked.get("displayName"), "location", asked.get("location"),
                    "first_joined", asked.getOrDefault("joined", "0"));
        }
        Map<String, String> u = bySession(pairs(r.get("p"), "=").getOrDefault("s", ""));
        if (u == null) return answer("error", "Session expired. Please sign in again.");
        return answer("user_id", u.get("userId"), "email", u.get("email"), "full_name", u.get("displayName"),
                "location", u.get("location"), "email_validated", u.getOrDefault("validated", "0"),
                "has_photo", u.containsKey("photo") ? "1" : "0", "has_selfie", u.containsKey("selfie") ? "1" : "0");
    }

    // saves the fields sent (p: "s-:!:-<session>#_$^full_name-:!:-...#_$^location-:!:-...#_$^[email-:!:-...#_$^]")
    static String saveProfile(BackEnd.Request r) {
        Map<String, String> fields = pairs(r.get("p"), "-:!:-");
        Map<String, String> u = bySession(fields.getOrDefault("s", ""));
        if (u == null) return answer("error", "Session expired. Please sign in again.");
        if (fields.containsKey("email")) {
            if (user("email", fields.get("email")) != null) return answer("error", "This email address is already in use.");
            u.put("email", fields.get("email"));
            u.put("validated", "0");
        }
        if (fields.containsKey("full_name")) u.put("displayName", fields.get("full_name"));
        if (fields.containsKey("location")) u.put("location", fields.get("location"));
        return answer("result", "ok");
    }

    // sends the validation mail to the session's email (kept as sent)
    static String sendValidation(BackEnd.Request r) {
        Map<String, String> u = bySession(r.get("s"));
        if (u == null) return answer("error", "Session expired. Please sign in again.");
        Store.add("validationMails", "userId", u.get("userId"), "email", u.get("email"));
        return answer("result", "ok");
    }

    // the user's status level (s), its rank (r) and details (l)
    static String status(BackEnd.Request r) {
        Map<String, String> u = user("userId", r.get("u"));
        if (u == null) return answer("error", "No such user.");
        int level = Integer.parseInt(u.getOrDefault("level", "0"));
        return answer("s", "" + level, "r", RANKS[level], "l", u.get("displayName") + " is a cPro " + RANKS[level] + ".");
    }

    // a profile photo (s=1: the selfie) as a JPEG data URI in image; no image removes the photo
    static String uploadPhoto(BackEnd.Request r) {
        Map<String, String> u = user("userId", r.get("u"));
        if (u == null) return "error: no such user";
        String slot = r.get("s").equals("1") ? "selfie" : "photo";
        String image = raw(r, "image");
        if (image.length() == 0) {
            u.remove(slot);
            return "u:1";
        }
        byte[] jpeg = jpeg(image);
        if (jpeg == null) return "error: not a JPEG";
        u.put(slot, java.util.Base64.getEncoder().encodeToString(jpeg));
        return "u:1";
    }

    /** A form field as the app sent it: the app sends a photo's Base64 unencoded, so '+' is not a space. */
    static String raw(BackEnd.Request r, String name) {
        for (String pair : r.bodyText().split("&")) {
            if (pair.startsWith(name + "=")) {
                String value = pair.substring(name.length() + 1);
                // Base64 holds no '%': a value that does was URL-encoded by its sender
                return value.contains("%") ? java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8) : value;
            }
        }
        return "";
    }

    /** The JPEG bytes of a "data:image/jpeg;base64," URI, else null. */
    static byte[] jpeg(String uri) {
        if (!uri.startsWith("data:image/jpeg;base64,")) return null;
        try {
            byte[] jpeg = java.util.Base64.getMimeDecoder().decode(uri.substring(23));
            return jpeg.length > 2 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8 ? jpeg : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // the photo check before a profile photo is taken: a readable JPEG from a signed-in user passes
    static String checkNsfw(BackEnd.Request r) {
        if (signedIn(r) == null) return "error: session expired";
        byte[] jpeg = jpeg(raw(r, "image"));
        if (jpeg == null) return "error: not a JPEG";
        Store.add("photoChecks", "userId", r.get("u"), "bytes", "" + jpeg.length);
        return "nsfw:0";
    }

    /** The user whose id (u) and session (s) match, else null. */
    static Map<String, String> signedIn(BackEnd.Request r) {
        Map<String, String> u = user("userId", r.get("u"));
        return u == null || u.get("session").length() == 0 || !u.get("session").equals(r.get("s")) ? null : u;
    }

    // rc: my conversations (20 fields each, newest first by field 19); cv: one conversation's messages;
    // sm: send m to o about posting p (title t) in conversation c (a new one when c is empty)
    static synchronized String messages(BackEnd.Request r) {
        Map<String, String> me = signedIn(r);
        if (me == null) return "error: session expired";
        String action = r.get("a");
        String myId = me.get("userId");
        if (action.equals("rc")) {
            StringBuilder out = new StringBuilder();
            for (Map<String, String> c : Store.table("conversations")) {
                if (!c.get("a").equals(myId) && !c.get("b").equals(myId)) continue;
                Map<String, String> a = user("userId", c.get("a")), b = user("userId", c.get("b"));
                String[] f = {c.get("id"), c.get("a"), c.get("b"), "", c.get("time"), c.get("time"), c.get("time"), "", "",
                        c.get("posting"), c.get("title"), a.get("displayName"), a.get("location"), "0",
                        b.get("displayName"), b.get("location"), "0", c.get("title"), c.get("last"), c.get("order")};
                out.append(String.join(FIELD, f)).append(RECORD);
            }
            return out + ":done:";
        }
        Map<String, String> conv = null;
        for (Map<String, String> c : Store.where("conversations", "id", r.get("c"))) {
            if (c.get("a").equals(myId) || c.get("b").equals(myId)) conv = c;
        }
        if (action.equals("cv")) {
            if (conv == null) return "error: no such conversation";
            StringBuilder out = new StringBuilder();
            for (Map<String, String> m : Store.where("messages", "conversation", conv.get("id"))) {
                out.append(m.get("from")).append('\t').append(m.get("time")).append('\t').append(m.get("text")).append('\n');
            }
            return out + ":done:";
        }
        if (action.equals("sm")) {
            if (r.get("m").trim().length() == 0) return "error: empty message";
            if (conv == null) {
                if (user("userId", r.get("o")) == null) return "error: no such user";
                String id = String.format("%012d", 100000000000L + Store.table("conversations").size() + 1);
                conv = Store.add("conversations", "id", id, "a", myId, "b", r.get("o"), "posting", r.get("p"),
                        "title", r.get("t"));
            }
            String now = "" + System.currentTimeMillis() / 1000;
            conv.put("time", now);
            conv.put("last", myId);
            conv.put("order", "" + Store.table("messages").size());
            Store.add("messages", "conversation", conv.get("id"), "from", myId, "time", now, "text", r.get("m"));
            return "ok";
        }
        return "error: unknown action";
    }

    // a=2: the ids of my archived conversations, one a line; a=1 archives c, a=0 restores it
    static synchronized String archive(BackEnd.Request r) {
        Map<String, String> me = user("userId", r.get("u"));
        if (me == null) return "error: no such user";
        String myId = me.get("userId");
        if (r.get("a").equals("2")) {
            StringBuilder out = new StringBuilder();
            for (Map<String, String> a : Store.where("archived", "user", myId)) {
                out.append(a.get("conversation")).append('\n');
            }
            return out + ":done:";
        }
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> a : Store.where("archived", "user", myId)) {
            if (a.get("conversation").equals(r.get("c"))) mine.add(a);
        }
        Store.table("archived").removeAll(mine);
        if (r.get("a").equals("1")) Store.add("archived", "user", myId, "conversation", r.get("c"));
        return ":done:";
    }
}
