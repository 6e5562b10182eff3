/*
 * Tests Poll, sign-in and boot handling against a real HTTP server run as a child JVM from
 * stubs/SiteStub.java, with Poll's base URL pointed at it through Poll.BASE_PROPERTY. add stores
 * items on that server under a token, and each test uses its own tokens, so each counts only its
 * own items. signIn and pageFinished drive App's cookie reading, and awaitNotifications waits for
 * polls that run on other threads.
 */
package com.ixnelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Sign-in, the background poll and boot, against the site's stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PollTest {

    /**
     * Shared by all tests and set once in startSite: the server process and its base URL.
     */
    static Process site;
    static String base;

    /** Starts stubs/SiteStub.java on a free loopback port and points Poll at it. */
    @BeforeClass public static void startSite() throws Exception {
        final int port;
        // Binding port 0 picks a free port; the socket closes at once so the child process can
        // bind the same port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Runs the stub's source file directly with the current JDK's java launcher. stderr is
        // merged into stdout, so a compile error would be the first line read and fail the check
        // below.
        site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SiteStub.java",
                Integer.toString(port)).redirectErrorStream(true).start();
        // The first line it prints says it listens; a dead stand-in ends the read.
        final String line = new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
        // String.valueOf turns a null line into the text null for the failure message.
        assertTrue(String.valueOf(line), line != null && line.contains("listening"));
        base = "http://127.0.0.1:" + port + "/";
        // A JVM-wide property that Poll reads on each run, so it also reaches polls on background
        // threads.
        System.setProperty(Poll.BASE_PROPERTY, base);
    }

    @AfterClass public static void stopSite() throws Exception {
        site.destroy();
        site.waitFor(10, TimeUnit.SECONDS);
        // Cleared so that later code in the same JVM polls App.BASE again.
        System.clearProperty(Poll.BASE_PROPERTY);
    }

    /**
     * Posts a form to items with title and path URL-encoded, while token and channel are sent as
     * given, then parses the new item's id from the trimmed response body.
     */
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

    /** Waits up to 10 s for a poll on another thread to post n notifications. */
    static List<Notification> awaitNotifications(final NotificationManager nm, final int n) throws Exception {
        // 200 tries of 50 ms make the 10 s limit. It returns whatever is posted by then, so
        // callers check the count themselves.
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().size() < n; i++) Thread.sleep(50);
        return shadowOf(nm).getAllNotifications();
    }

    /** MainActivity with the on-site page finished, as the WebView reports it. */
    static void pageFinished(final MainActivity a) {
        final WebView web = (WebView) LaunchTest.root(a).getChildAt(0);
        // Reports the site root as finished, which makes the app read the CBAPP cookie.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://ixnelia.com/");
    }

    static void signIn(final Context ctx, final String token) {
        CookieManager.getInstance().setCookie("https://ixnelia.com/", "CBAPP=" + token);
        // Takes the cookie into the stored token directly, with no activity or page involved.
        App.readTokenFromCookies(ctx);
    }

    @Test public void eachNewItemBecomesOneNotificationOnItsChannelAndTheCursorAdvances() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        signIn(ctx, "tok11");
        add("tok11", App.CH_REQUESTS, "New request", "requests/1");
        // The second item's id is the largest, so it is the cursor expected after the run.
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

        // Clearing first means anything counted after the second run was newly posted; the run
        // asks after the saved cursor, so nothing comes back.
        nm.cancelAll();
        Poll.run(ctx);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void thePagesCookieSignsInAndItsRemovalSignsOut() {
        final Context ctx = RuntimeEnvironment.getApplication();
        ShadowWebSettings.setDefaultUserAgent(LaunchTest.CHROME_UA);
        final MainActivity a = LaunchTest.launch(null);
        // commit writes at once, so the reset that follows is seen rather than this write.
        App.prefs(ctx).edit().putLong(App.KEY_LAST, 9L).commit(); // a former account's cursor
        // The value tok%209 ends up stored as tok 9, so the cookie value is URL-decoded. A finish
        // on the www host still counts as on-site, and the new token resets the cursor from 9 to
        // 0.
        CookieManager.getInstance().setCookie("https://ixnelia.com/", "CBAPP=tok%209");
        final WebView web = (WebView) LaunchTest.root(a).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.ixnelia.com/ads"); // www host
        assertEquals("tok 9", App.token(ctx));
        assertEquals(0L, App.prefs(ctx).getLong(App.KEY_LAST, -1));

        Notifier.show(ctx, 1, App.CH_UPDATES, "t", "x", "ads/1");
        App.prefs(ctx).edit().putLong(App.KEY_LAST, 1L).commit();
        // With the cookie gone, the next finished page signs out: the token becomes null, the
        // cursor 0, and the posted notification is cleared.
        CookieManager.getInstance().removeAllCookies(null);
        pageFinished(a);
        assertNull(App.token(ctx));
        assertEquals(0L, App.prefs(ctx).getLong(App.KEY_LAST, -1));
        assertEquals(0, shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test public void signingInPollsAtOnceAsksForNotificationsAndOffersTheBatteryPromptOnce() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        ShadowWebSettings.setDefaultUserAgent(LaunchTest.CHROME_UA);
        final MainActivity a = LaunchTest.launch(null);
        add("tok10", App.CH_REQUESTS, "New request", "requests/3");
        CookieManager.getInstance().setCookie("https://ixnelia.com/", "CBAPP=tok10");
        pageFinished(a);
        // The poll that sign-in starts runs on another thread, so the test waits for its one
        // notification. Sign-in also asks for the notification permission.
        assertEquals(1, awaitNotifications(ctx.getSystemService(NotificationManager.class), 1).size());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The battery dialog appears only after the main looper advances 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final AlertDialog battery = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(battery.isShowing());
        battery.dismiss();

        CookieManager.getInstance().setCookie("https://ixnelia.com/", "CBAPP=tok10b"); // another account
        pageFinished(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The latest dialog is still the first one, so signing in with another account did not
        // offer the prompt again.
        assertSame(battery, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void afterBootTheJobIsScheduledAndASignedInAppPollsOnce() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final JobScheduler js = ctx.getSystemService(JobScheduler.class);
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        add("tok12", App.CH_UPDATES, "Paid", "pay/1");
        // Cancels the job scheduled at process start so that only the boot broadcast's scheduling
        // is counted.
        js.cancelAll();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, js.getAllPendingJobs().size());
        // While signed out, the boot broadcast schedules the job but no poll posts anything,
        // although tok12's item exists.
        assertEquals(0, shadowOf(nm).getAllNotifications().size()); // signed out: nothing polled

        signIn(ctx, "tok12");
        js.cancelAll();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Once signed in, the same broadcast also starts a poll on another thread, hence
        // awaitNotifications.
        assertEquals(PollJob.JOB_ID, js.getAllPendingJobs().get(0).getId());
        assertEquals("pay/1", shadowOf(awaitNotifications(nm, 1).get(0).contentIntent)
                .getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));
    }

    @Test public void aRefusedTokenOrADownServerKeepsTheCursorAndANewTokenResetsIt() throws Exception {
        final Context ctx = RuntimeEnvironment.getApplication();
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        add("tokE", App.CH_REQUESTS, "New request", "requests/4");
        signIn(ctx, "unknown");
        App.prefs(ctx).edit().putLong(App.KEY_LAST, 3L).commit();
        // The server refuses the token unknown, so the run returns early and cursor 3 stays.
        Poll.run(ctx); // 401
        assertEquals(3L, App.prefs(ctx).getLong(App.KEY_LAST, -1));

        signIn(ctx, "tokE");
        // Signing in with tokE resets the cursor to 0 before any poll.
        assertEquals(0L, App.prefs(ctx).getLong(App.KEY_LAST, -1));
        final int closed;
        // Once this socket closes, nothing listens on the port, so the run below gets an
        // IOException and leaves the cursor.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        System.setProperty(Poll.BASE_PROPERTY, "http://127.0.0.1:" + closed + "/");
        try {
            Poll.run(ctx); // refused connection
        } finally {
            // Restored in finally, so later tests reach the server even if the run throws.
            System.setProperty(Poll.BASE_PROPERTY, base);
        }
        assertEquals(0L, App.prefs(ctx).getLong(App.KEY_LAST, -1));
        // The connection failed, so tokE's item was never fetched.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
