/*
 * Sets up notification channels and poll scheduling when the process starts, and mirrors the
 * session cookie from the WebView cookie jar into private preferences. readTokenFromCookies
 * compares that cookie against the stored token. On any change it either stores the new token or
 * calls signedOut, and both paths reset the lastId cursor to zero. token and prefs give other code
 * read access to this shared state.
 */
package com.ixnelia.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.webkit.CookieManager;

import java.net.URLDecoder;

/**
 * Keeps a copy of the current session token, taken from the WebView cookie jar, so the
 * background poll can make authenticated calls.
 */
public final class App extends Application {

    /**
     * The trailing slash matters, since this exact URL is what readTokenFromCookies queries the
     * cookie jar with.
     */
    static final String BASE   = "https://" + BuildInfo.HOST + "/";
    static final String HOST   = BuildInfo.HOST;
    static final String TAG    = "Market";

    static final String CH_REQUESTS = "requests";  // sound + vibration
    static final String CH_UPDATES  = "updates";   // quiet status changes

    private static final String PREFS  = "state";
    private static final String COOKIE = "CBAPP";
    static final String KEY_TOKEN = "token";
    static final String KEY_LAST  = "lastId";

    @Override public void onCreate() {
        super.onCreate();
        createChannels(this);
        PollJob.ensureScheduled(this);
    }

    /** Creates the notification channels. */
    static void createChannels(final Context ctx) {
        // Notification channels exist only from API 26, so older devices skip all channel setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // setSound needs audio attributes, and these mark the sound as a notification tone.
        final AudioAttributes soundAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // A high-importance channel with vibration and the default notification sound, registered
        // under CH_REQUESTS.
        final NotificationChannel loud = new NotificationChannel(CH_REQUESTS,
                "\u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627 \u0648 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627",
                NotificationManager.IMPORTANCE_HIGH);
        loud.setDescription("\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062e\u0631\u06cc\u062f \u06cc\u0627 \u062e\u062f\u0645\u0627\u062a \u062c\u062f\u06cc\u062f\u060c \u067e\u06cc\u0627\u0645\u200c\u0647\u0627 \u0648 \u067e\u0627\u0633\u062e \u0628\u0647 \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627\u06cc \u0634\u0645\u0627");
        loud.enableVibration(true);
        loud.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), soundAttrs);
        loud.setShowBadge(true);
        nm.createNotificationChannel(loud);

        // A second channel at default importance, with no explicit sound or vibration settings.
        final NotificationChannel quiet = new NotificationChannel(CH_UPDATES,
                "\u0648\u0636\u0639\u06cc\u062a \u0622\u06af\u0647\u06cc\u200c\u0647\u0627 \u0648 \u067e\u0631\u062f\u0627\u062e\u062a",
                NotificationManager.IMPORTANCE_DEFAULT);
        quiet.setDescription("\u062a\u0627\u06cc\u06cc\u062f \u06cc\u0627 \u0631\u062f \u0622\u06af\u0647\u06cc\u060c \u067e\u0627\u0633\u062e \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0648 \u067e\u0631\u062f\u0627\u062e\u062a\u200c\u0647\u0627");
        quiet.setShowBadge(true);
        nm.createNotificationChannel(quiet);
    }

    /**
     * A single private preferences file that holds the token and the lastId cursor.
     */
    static SharedPreferences prefs(final Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static String token(final Context ctx) {
        return prefs(ctx).getString(KEY_TOKEN, null);
    }

    /**
     * Reads the current token from the app's WebView cookie jar. Returns true if the
     * stored token changed (login, logout, or account switch).
     */
    static boolean readTokenFromCookies(final Context ctx) {
        // Returns all cookies for the base URL as one "name=value; name=value" string, or null
        // when none are set.
        final String cookies = CookieManager.getInstance().getCookie(BASE);
        String found = null;
        if (cookies != null) {
            for (final String part : cookies.split(";")) {
                final String p = part.trim();
                // If the cookie appears more than once, the last match wins, because found is
                // overwritten on each hit.
                if (p.startsWith(COOKIE + "=")) {
                    found = p.substring(COOKIE.length() + 1);
                    // If decoding fails, the raw, still-encoded value is kept.
                    try { found = URLDecoder.decode(found, "UTF-8"); }
                    catch (final Exception ignored) {}
                }
            }
        }
        // An empty cookie value counts as signed out.
        if (found != null && found.isEmpty()) found = null;

        final String before = token(ctx);
        // Example: a stored "abc" with no cookie gives changed=true and a sign-out, while a stored
        // null with no cookie gives false and nothing is written.
        final boolean changed = (found == null) ? (before != null) : !found.equals(before);
        if (!changed) return false;

        if (found == null) {
            signedOut(ctx);
        } else {
            // A new token starts with a reset cursor.
            prefs(ctx).edit().putString(KEY_TOKEN, found).putLong(KEY_LAST, 0L).apply();
        }
        return true;
    }

    static void signedOut(final Context ctx) {
        // Removes the token and resets the cursor to zero, then calls Notifier.clearAll.
        prefs(ctx).edit().remove(KEY_TOKEN).putLong(KEY_LAST, 0L).apply();
        Notifier.clearAll(ctx);
    }
}
