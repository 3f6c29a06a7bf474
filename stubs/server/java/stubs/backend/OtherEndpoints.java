package stubs.backend;

import java.util.Base64;
import java.util.List;
import java.util.Map;

/** The stand-in back end's endpoints for the other screens (info, other apps, notification settings). */
public class OtherEndpoints {
    /** A 1x1 PNG, the picture the store serves for each app's icon. */
    private static final byte[] ICON = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    public static void register() {
        // the apps the store lists for the developer: package, name, description, price
        Store.add("storeApps", "package", "com.sample.notes", "name", "Quick Notes", "description", "Notes &amp; lists", "price", "Free");
        Store.add("storeApps", "package", "com.sample.dogs", "name", "Dog Trainer", "description", "Whistle and clicker", "price", "Free");
        Store.add("storeApps", "package", "com.sample.galaxy", "name", "Galaxy Wallpaper", "description", "Stars that move", "price", "Free");
        Store.add("storeApps", "package", "com.sample.pro", "name", "Notes Pro", "description", "More notes", "price", "$1.99");
        Store.add("storeApps", "package", "com.sample.tattoo", "name", "Tattoo Designs", "description", "Ideas for ink", "price", "Install");

        BackEnd.route("/store/apps/developer", OtherEndpoints::developerPage);
        BackEnd.route("/store/apps/details", r -> {
            List<Map<String, String>> found = Store.where("storeApps", "package", r.get("id"));
            return found.isEmpty() ? new BackEnd.Response(404, "text/html", "<html>Not found</html>".getBytes())
                    : page("<h1>" + found.get(0).get("name") + "</h1>");
        });
        for (Map<String, String> app : Store.table("storeApps")) {
            BackEnd.route("/icons/" + app.get("package") + ".png", r -> new BackEnd.Response(200, "image/png", ICON));
        }
        BackEnd.route("/a/not_sets.x", OtherEndpoints::notificationSettings);
        BackEnd.route("/a/not_save.x", OtherEndpoints::saveNotificationSettings);
    }

    private static BackEnd.Response page(String body) {
        BackEnd.Response out = new BackEnd.Response("<html><body>\n" + body + "\n</body></html>\n");
        out.contentType = "text/html; charset=utf-8";
        return out;
    }

    /** The developer's page: one card a line, with the cover image, title link, description and price. */
    private static Object developerPage(BackEnd.Request r) {
        StringBuilder cards = new StringBuilder();
        for (Map<String, String> app : Store.table("storeApps")) {
            String pkg = app.get("package");
            cards.append("<div class=\"card\"><img alt=\"\" class=\"cover-image\" src=\"https://play.google.com/icons/").append(pkg)
                    .append(".png-rw\"><a class=\"title\" href=\"/store/apps/details?id=").append(pkg).append("\" title=\"")
                    .append(app.get("name")).append("\">").append(app.get("name")).append("</a><div class=\"description\">")
                    .append(app.get("description")).append("</div><span class=\"price buy\">").append(app.get("price"))
                    .append("</span></div>\n");
        }
        return page(cards.toString());
    }

    /** The signed-in user (u) whose key the request carries as k, else null. */
    private static Map<String, String> user(BackEnd.Request r) {
        List<Map<String, String>> found = Store.where("users", "userId", r.get("u"));
        if (found.isEmpty() || r.get("k").length() == 0 || !r.get("k").equals(found.get(0).get("key"))) return null;
        return found.get(0);
    }

    /** The user's settings as "section:state:id:Label" lines; the defaults until saved. */
    private static Object notificationSettings(BackEnd.Request r) {
        Map<String, String> u = user(r);
        if (u == null) return "";
        List<Map<String, String>> saved = Store.where("notificationSettings", "user", u.get("userId"));
        if (!saved.isEmpty()) return saved.get(0).get("lines");
        return "email:1:msg:New messages\nemail:0:news:News and offers\npush:1:msg:New messages\npush:1:fol:New followers\n";
    }

    private static Object saveNotificationSettings(BackEnd.Request r) {
        Map<String, String> u = user(r);
        if (u == null) return "error";
        Store.table("notificationSettings").removeAll(Store.where("notificationSettings", "user", u.get("userId")));
        Store.add("notificationSettings", "user", u.get("userId"), "lines", r.get("s"));
        return "ok";
    }
}
