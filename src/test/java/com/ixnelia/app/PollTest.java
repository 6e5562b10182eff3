package com.ixnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.CookieManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 11: the background poll against the site's stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

    static Process site;
    static String base;

    /** Starts stubs/SiteStub.java on a free loopback port and points Poll at it. */
    @BeforeClass public static void startSite() throws Exception {
        final int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteStub.java",
                Integer.toString(port)).redirectErrorStream(true).start();
        // The first line it prints says it listens; a dead stand-in ends the read.
        final String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
        assertTrue(String.valueOf(line), line != null && line.contains("listening"));
        base = "http://127.0.0.1:" + port + "/";
        System.setProperty(Poll.BASE_PROPERTY, base);
    }

    @AfterClass public static void stopSite() throws Exception {
        site.destroy();
        site.waitFor(10, TimeUnit.SECONDS);
        System.clearProperty(Poll.BASE_PROPERTY);
    }

    static long add(final String token, final String channel, final String title, final String path) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(base + "items").openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("token=" + token + "&channel=" + channel + "&title=" + URLEncoder.encode(title, "UTF-8")
                    + "&text=t&path=" + URLEncoder.encode(path, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return Long.parseLong(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
    }

    static void signIn(final Context ctx, final String token) {
        CookieManager.getInstance().setCookie("https://ixnelia.com/", "CBAPP=" + token);
        App.readTokenFromCookies(ctx);
    }

    @Test public void eachNewItemBecomesOneNotificationOnItsChannelAndTheCursorAdvances() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        signIn(ctx, "tok11");
        add("tok11", App.CH_REQUESTS, "New request", "requests/1");
        final long last = add("tok11", App.CH_UPDATES, "Ad approved", "ads/2");

        Poll.run(ctx);
        final List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        for (final Notification n : posted) {
            final boolean request = App.CH_REQUESTS.equals(n.getChannelId());
            assertEquals(request ? "New request" : "Ad approved", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(request ? "requests/1" : "ads/2",
                    shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));
        }
        assertEquals(last, App.prefs(ctx).getLong(App.KEY_LAST, -1));

        nm.cancelAll();
        Poll.run(ctx);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
