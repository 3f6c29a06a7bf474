package talmelia.pro.library.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.MainScreen_cPro;
import talmelia.pro.library.R;
import talmelia.pro.library.Waits;

/**
 * What the account tests do as a user: start the app, sign in through its own sign-in, pick from the
 * account menu, open the screen an Intent names. Another user of the service acts over HTTP.
 */
public final class User {
    private User() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start: the manifest's launcher activity, created and resumed. */
    public static Activity startHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = (Activity) Robolectric.buildActivity(MainScreen_cPro.class, launcher).setup().get();
        idle();
        return home;
    }

    /** Android starting the screen an Intent names. */
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = (Activity) Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Opens the home screen's account menu and taps the option that starts with the text. */
    public static void accountMenu(Activity home, String option) {
        home.findViewById(R.id.account).performClick();
        idle();
        ListView list = home.findViewById(R.id.accountOptionList);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.optionText)).getText().toString().startsWith(option)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no account option " + option);
    }

    /** Signs in to the cPro account from the home screen's menu; the sign-in's result goes back to it. */
    public static void signIn(Activity home, String login, String password) throws Exception {
        Activity signIn = trySignIn(home, login, password);
        Waits.until("sign-in", signIn::isFinishing);
        shadowOf(home).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        idle();
    }

    /** Types the login and password into the sign-in screen the home screen's menu opens, and taps Sign in. */
    static Activity trySignIn(Activity home, String login, String password) throws Exception {
        accountMenu(home, "Login");
        Intent request = shadowOf(home).getNextStartedActivity();
        Activity signIn = open(request);
        List<EditText> fields = new ArrayList<>();
        collect(signIn.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        button(signIn, "Sign in").performClick();
        idle();
        return signIn;
    }

    /** The requests the back end served after the first "from" of its log. */
    static java.util.List<stubs.backend.BackEnd.Request> sentSince(int from) {
        synchronized (stubs.backend.BackEnd.log) {
            return new ArrayList<>(stubs.backend.BackEnd.log.subList(from, stubs.backend.BackEnd.log.size()));
        }
    }

    static Button button(Activity a, String text) {
        List<Button> buttons = new ArrayList<>();
        collect(a.getWindow().getDecorView(), Button.class, buttons);
        for (Button b : buttons) {
            if (b.getText().toString().equals(text)) return b;
        }
        throw new AssertionError("no button " + text);
    }

    public static <T extends View> void collect(View v, Class<T> type, List<T> into) {
        if (type.isInstance(v)) into.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
        }
    }

    /** Another user of the service: signs in at the account server and posts to the message server. */
    public static String post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A photo (a JPEG of one colour) as the data URI the app's uploads send. */
    static String jpegDataUri(int color) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The session token the account server gives another user. */
    static String session(String login, String password) throws Exception {
        for (String line : post("/login", "login", login, "password", password).split("\n")) {
            if (line.startsWith("sessionToken=")) return line.substring(13);
        }
        throw new AssertionError("no session for " + login);
    }
}
