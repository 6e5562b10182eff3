/*
 * Fetches the items newer than the stored lastId cursor from the site, with the stored token, and
 * posts each one through Notifier. Runs never overlap, so no item is notified twice; a failed or
 * refused request leaves the cursor where it was.
 */
package com.ixnelia.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One poll of the site. The answer is plain UTF-8 text, one item a line: id, channel, title, text
 * and path, separated by tabs.
 */
final class Poll {

    /** JVM system property that replaces App.BASE as the server base; a device leaves it unset. */
    static final String BASE_PROPERTY = "ixnelia.base";

    private Poll() {}

    /** Runs run on a background thread and returns at once. */
    static void runAsync(final Context context) {
        final Context ctx = context.getApplicationContext();
        new Thread(() -> run(ctx)).start();
    }

    static synchronized void run(final Context ctx) {
        final String token = App.token(ctx);
        if (token == null) return; // signed out: nothing to ask for
        final SharedPreferences prefs = App.prefs(ctx);
        long last = prefs.getLong(App.KEY_LAST, 0L);
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(
                    System.getProperty(BASE_PROPERTY, App.BASE) + "api/notifications?after=" + last)
                    .openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Bearer " + token);
            try {
                // Refused (401) or any other failure: the cursor stays for the next run.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        final String[] f = line.split("\t", -1);
                        if (f.length < 5) continue;
                        final long id = Long.parseLong(f[0]);
                        Notifier.show(ctx, id, f[1], f[2], f[3], f[4]);
                        last = Math.max(last, id);
                    }
                }
            } finally {
                c.disconnect();
            }
        } catch (final IOException ignored) {
            // Server down or no network: the cursor stays for the next run.
        }
        // A sign-in or sign-out during this run has reset the cursor for the new account: keep that.
        if (token.equals(App.token(ctx))) prefs.edit().putLong(App.KEY_LAST, last).apply();
    }
}
