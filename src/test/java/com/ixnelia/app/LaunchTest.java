/*
 * Starts the app under Robolectric and checks what the process start and a launcher tap produce:
 * the two notification channels, the pending poll job, the site load and the splash timing. launch
 * and root are shared with the other test classes, which reach the WebView as child 0 of the root
 * layout.
 */
package com.ixnelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebSettings;

import java.time.Duration;

/** The process start and the launcher's MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Its Chrome/ major version is 131, above the 80 that MainActivityTest shows the engine gate
     * needs, so launches with this agent load the site instead of showing the closing dialog.
     */
    static final String CHROME_UA = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36";

    @Before public void deviceEngine() {
        ShadowWebSettings.setDefaultUserAgent(CHROME_UA);
    }

    /**
     * Builds the launcher intent for the package and adds the path extra only when path is
     * non-null, then drives the activity through setup (create, start, resume) and returns it.
     */
    static MainActivity launch(final String path) {
        final Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixnelia.app");
        if (path != null) i.putExtra(MainActivity.EXTRA_PATH, path);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * The content view's first child is the app's own layout, whose children the tests index as
     * WebView at 0, progress line at 1 and splash at 2.
     */
    static FrameLayout root(final MainActivity a) {
        return (FrameLayout) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The channels and the job are checked before any activity exists, so they come from the
     * process start alone.
     */
    @Test public void startMakesChannelsSchedulesPollAndLoadsTheSiteUnderTheSplash() {
        final App app = (App) RuntimeEnvironment.getApplication();
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(App.CH_REQUESTS));
        assertNotNull(nm.getNotificationChannel(App.CH_UPDATES));
        assertEquals(PollJob.JOB_ID, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

        final MainActivity a = launch(null);
        final FrameLayout root = root(a);
        assertEquals("https://ixnelia.com/", shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
        assertEquals(3, root.getChildCount()); // WebView, progress line, splash on top
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, root.getChildCount()); // the 9 s cap took the splash away

        // A path extra is appended to the site root: orders/7 yields the root URL followed by
        // orders/7.
        assertEquals("https://ixnelia.com/orders/7",
                shadowOf((WebView) root(launch("orders/7")).getChildAt(0)).getLastLoadedUrl());
    }
}
