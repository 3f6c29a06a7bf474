package stubs.backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The stand-in back end's endpoints for the listing screen, the poster's contact, photos and the listing's map:
 * the classifieds site's listing pages ("/l/<id>/", table "listings"), reply pages ("/reply?id=", a captcha
 * page first for a listing that asks for one, "/recaptcha" takes the answer), photos ("/photo?id=&n=") and
 * flags ("/flag?code=&id=", table "flags").
 */
public class ListingEndpoints {
    public static void register() {
        BackEnd.route("/reply", ListingEndpoints::reply);
        BackEnd.route("/recaptcha", ListingEndpoints::recaptcha);
        BackEnd.route("/photo", ListingEndpoints::photo);
        BackEnd.route("/flag", r -> {
            Store.add("flags", "id", r.get("id"), "code", r.get("code"));
            return "<html><body>thanks</body></html>";
        });
    }

    /**
     * Test-only: puts a listing on the classifieds site (what its poster put there): a record of table "listings" (fields id, title, price, body,
     * location, attributes, posted, email, phone, photos (a count), captcha ("1": the reply page asks for
     * one)), served at "/l/<id>/" from the table as it is when asked.
     */
    public static Map<String, String> post(String... fieldsAndValues) {
        Map<String, String> record = Store.add("listings", fieldsAndValues);
        String id = record.get("id");
        BackEnd.route("/l/" + id + "/", r -> page(r, id));
        return record;
    }

    private static Map<String, String> listing(String id) {
        List<Map<String, String>> found = Store.where("listings", "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    private static String field(Map<String, String> l, String name) {
        String v = l.get(name);
        return v == null ? "" : v;
    }

    private static Object page(BackEnd.Request r, String id) {
        Map<String, String> l = listing(id);
        if (l == null) {
            return new BackEnd.Response(404, "text/html", "<html><body>This posting has been deleted.</body></html>".getBytes());
        }
        String base = "https://" + r.host.replaceAll(":.*", "");
        StringBuilder s = new StringBuilder("<html><head><title>").append(field(l, "title")).append("</title></head><body>\n");
        s.append("<h1><span class=\"postingtitle\">").append(field(l, "title")).append("</span>");
        if (!field(l, "price").isEmpty()) {
            s.append(" <span class=\"price\">").append(field(l, "price")).append("</span>");
        }
        s.append("</h1>\n");
        if (!field(l, "location").isEmpty()) {
            s.append("<div class=\"maplocation\">").append(field(l, "location")).append("</div>\n");
        }
        int photos = field(l, "photos").isEmpty() ? 0 : Integer.parseInt(field(l, "photos"));
        for (int n = 1; n <= photos; n++) {
            s.append("<img src=\"").append(base).append("/photo?id=").append(id).append("&n=").append(n).append("\">\n");
        }
        s.append("<time datetime=\"").append(field(l, "posted")).append("\">").append(field(l, "posted")).append("</time>\n");
        s.append("<section id=\"posting_body\">").append(field(l, "body").replace("\n", "<br>")).append("</section>\n");
        for (String line : field(l, "attributes").split("\n")) {
            if (!line.isEmpty()) {
                s.append("<p class=\"attrgroup\"><span>").append(line).append("</span></p>\n");
            }
        }
        s.append("<a class=\"replylink\" href=\"/reply?id=").append(id).append("\">reply</a>\n");
        s.append("<a class=\"flaglink\" href=\"/flag?code=28&amp;id=").append(id).append("\">prohibited</a>\n");
        s.append("<a class=\"flaglink\" href=\"/flag?code=9&amp;id=").append(id).append("\">best of</a>\n");
        return s.append("</body></html>\n").toString();
    }

    /** The reply page: the poster's address and number, or a captcha page while the listing asks for one. */
    private static Object reply(BackEnd.Request r) {
        Map<String, String> l = listing(r.get("id"));
        if (l == null) {
            return new BackEnd.Response(404, "text/html", "<html><body>no such posting</body></html>".getBytes());
        }
        if ("1".equals(l.get("captcha")) && Store.where("solved", "id", r.get("id")).isEmpty()) {
            String word = "cp" + Integer.toHexString(r.get("id").hashCode() & 0xffff);
            return "<html><body><p>Type the word: <b>" + word + "</b></p>\n"
                    + "<form method=\"post\" action=\"/recaptcha\"><input type=\"hidden\" name=\"id\" value=\"" + r.get("id") + "\">"
                    + "<input name=\"answer\"><input type=\"submit\"></form></body></html>\n";
        }
        StringBuilder s = new StringBuilder("<html><body><ul class=\"reply-options\">\n");
        String email = field(l, "email");
        if (!email.isEmpty()) {
            s.append("<li><a href=\"mailto:").append(email.replace("@", "%40")).append("?subject=").append(field(l, "title"))
                    .append("\">").append(email.replace("@", "%40")).append("</a></li>\n");
        }
        String phone = field(l, "phone").replaceAll("[^0-9]", "");
        if (!phone.isEmpty()) {
            s.append("<li><a href=\"tel:1").append(phone).append("\">call</a></li>\n");
            s.append("<li><a href=\"sms:1").append(phone).append("\">text</a></li>\n");
        }
        return s.append("</ul></body></html>\n").toString();
    }

    /** Takes the captcha answer: the right word marks the listing solved and answers its reply page. */
    private static Object recaptcha(BackEnd.Request r) {
        String id = r.get("id");
        String word = "cp" + Integer.toHexString(id.hashCode() & 0xffff);
        if (word.equals(r.get("answer"))) {
            Store.add("solved", "id", id);
        }
        return reply(r);
    }

    /** Photo n of a listing: a PNG of 800 by 600, its colour from the listing and the number. */
    private static Object photo(BackEnd.Request r) throws Exception {
        Map<String, String> l = listing(r.get("id"));
        int n = r.get("n").isEmpty() ? 0 : Integer.parseInt(r.get("n"));
        int count = l == null || field(l, "photos").isEmpty() ? 0 : Integer.parseInt(field(l, "photos"));
        if (n < 1 || n > count) {
            return new BackEnd.Response(404, "text/plain", "no such photo".getBytes());
        }
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color((r.get("id").hashCode() * 31 + n * 40) & 0xffffff));
        g.fillRect(0, 0, 800, 600);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new BackEnd.Response(200, "image/png", out.toByteArray());
    }
}
