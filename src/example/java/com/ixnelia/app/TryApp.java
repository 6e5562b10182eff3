/*
 * Starts the app under Robolectric as its host, the way a device would, and prints what a person
 * would see. No test: it asserts nothing, and surefire runs it only when asked for by name (see
 * the README). Options, as -D on the mvn command line: app.path (the launcher's path extra),
 * app.chrome (the engine's Chrome/ major version, 143 by default) and app.token (a session: the
 * site's CBAPP cookie, put into the jar as a signed-in page would, then that page finishes).
 */
package com.ixnelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebSettings;

import java.time.Duration;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TryApp {

    @Test public void run() throws Exception {
        final App app = (App) RuntimeEnvironment.getApplication();
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/"
                + System.getProperty("app.chrome", "143") + ".0.0.0 Mobile Safari/537.36");
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("app.path") != null) launch.putExtra(MainActivity.EXTRA_PATH, System.getProperty("app.path"));
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        final FrameLayout root = (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
        final WebView web = (WebView) root.getChildAt(0);
        final String loaded = shadowOf(web).getLastLoadedUrl();

        final String token = System.getProperty("app.token");
        if (token != null && loaded != null) {
            final Set<Thread> before = Thread.getAllStackTraces().keySet();
            CookieManager.getInstance().setCookie("https://ixnelia.com/", "CBAPP=" + token);
            shadowOf(web).getWebViewClient().onPageFinished(web, loaded);
            // Lets the poll that the app started finish.
            for (final Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("loaded URL:             " + loaded);
        System.out.println("splash shown after 2 s: " + (root.getChildCount() == 3 ? "yes" : "no"));
        System.out.println("dialog shown:           " + (dialog != null && dialog.isShowing() ? "yes" : "no"));
        System.out.println("notifications asked:    " + (shadowOf(a).getLastRequestedPermission() != null ? "yes" : "no"));
        System.out.println("stored token:           " + App.token(app));
        System.out.println("poll job scheduled:     "
                + (app.getSystemService(JobScheduler.class).getPendingJob(PollJob.JOB_ID) != null ? "yes" : "no"));
        for (final Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT) + ", tap opens path "
                    + shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PATH));
        }
    }
}
