/*
 * Exercises MainActivity's WebView handlers by calling them directly, as an engine would. Each
 * test calls open to launch on a chosen user agent, then invokes the WebViewClient and
 * WebChromeClient methods and checks the loads, started activities, dialogs and toasts through
 * Robolectric shadows. request and input build the minimal WebResourceRequest and
 * FileChooserParams objects those handlers read.
 */
package com.ixnelia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The engine gate, link routing, offline page, progress line, upload, bridge and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by open: each test calls open before using these three, and a second open replaces all
     * of them with the new activity's.
     */
    MainActivity a;
    WebView web;
    WebViewClient client;

    /** Launches MainActivity on an engine with the given user agent. */
    void open(final String userAgent, final String path) {
        // Set before the launch so that the engine gate, which runs during setup, sees this agent.
        ShadowWebSettings.setDefaultUserAgent(userAgent);
        a = LaunchTest.launch(path);
        web = (WebView) LaunchTest.root(a).getChildAt(0);
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * Only getUrl and isForMainFrame vary; the rest describe a fixed GET with a gesture and no
     * redirect.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A file input with a single accept type; createIntent gives a GET_CONTENT intent typed with
     * it, which the chooser tests expect to be wrapped.
     */
    static WebChromeClient.FileChooserParams input(final int mode, final String accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(accept); }
        };
    }

    /**
     * A user agent with no Chrome/ and one with version 79 both show a dialog and load nothing,
     * and its positive button finishes the activity. Version 80 is the first that loads the site
     * root.
     */
    @Test public void anEngineWithoutChrome80GetsTheClosingDialogAndLoadsNothing() {
        for (final String ua : new String[]{"Mozilla/5.0 AppleWebKit/537.36 Mobile Safari/537.36",
                "Mozilla/5.0 AppleWebKit/537.36 Chrome/79.0.3945.136 Mobile Safari/537.36"}) {
            open(ua, null);
            assertNull(shadowOf(web).getLastLoadedUrl());
            final AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(d.isShowing());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs anything the click posted to the main looper before the finish is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(a.isFinishing());
        }
        open("Mozilla/5.0 AppleWebKit/537.36 Chrome/80.0.3987.99 Mobile Safari/537.36", null);
        assertEquals("https://ixnelia.com/", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Returning false keeps a load in the WebView; true means the app took it. Site hosts in any
     * case and with a www prefix, and the two payment hosts, stay. Plain http to the site, a host
     * that only ends with a payment host's name, and other sites go out as ACTION_VIEW with
     * BROWSABLE and the same URL.
     */
    @Test public void siteAndPaymentLinksStayOthersGoToAnotherApp() {
        open(LaunchTest.CHROME_UA, null);
        for (final String url : new String[]{"https://ixnelia.com/a", "https://WWW.ixnelia.com/b",
                "https://zarinpal.com/pg", "https://pay.shaparak.ir/x"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(web, request(url, true)));
        }
        final ShadowActivity sa = shadowOf(a);
        for (final String url : new String[]{"http://ixnelia.com/", "https://evilzarinpal.com/", "https://t.me/x"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, request(url, true)));
            final Intent view = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
            assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // An intent: URL is parsed into an intent that keeps its package, has no explicit
        // component although one was named, and gets the BROWSABLE category.
        assertTrue(client.shouldOverrideUrlLoading(web, request(
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Inner;end", true)));
        final Intent intent = sa.getNextStartedActivity();
        assertEquals("com.example.scan", intent.getPackage());
        assertNull(intent.getComponent());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With activity checks on, nothing resolves the view intent, so the handler still returns
        // true but starts nothing and shows one toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://t.me/y", true)));
        assertNull(sa.getNextStartedActivity());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * A subresource error (not main frame) loads no error page and leaves the splash. A main-frame
     * error loads inline data containing a cb-retry: link and removes the splash within 1 s.
     */
    @Test public void aMainFrameErrorShowsTheErrorPageWhoseRetryReloadsTheFailedPage() {
        open(LaunchTest.CHROME_UA, null);
        client.onReceivedError(web, request("https://ixnelia.com/logo.png", false), null);
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        assertEquals(3, LaunchTest.root(a).getChildCount()); // the splash stays

        client.onReceivedError(web, request("https://ixnelia.com/orders/7", true), null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("cb-retry:"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, LaunchTest.root(a).getChildCount()); // the splash went
        // Following cb-retry: is taken by the app and reloads the failed URL; nothing is sent to
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("cb-retry:", true)));
        assertEquals("https://ixnelia.com/orders/7", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A fresh activity has no failed URL even when launched with a path, so retry falls back
        // to the site root, not to orders/7.
        open(LaunchTest.CHROME_UA, "orders/7"); // no failure yet: the site root
        client.shouldOverrideUrlLoading(web, request("cb-retry:", true));
        assertEquals("https://ixnelia.com/", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void theProgressLineShowsFrom5AndHidesAt100() {
        open(LaunchTest.CHROME_UA, null);
        // Child 1 of the root is the progress line.
        final ProgressBar bar = (ProgressBar) LaunchTest.root(a).getChildAt(1);
        final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A reported progress of 0 is drawn as 5, so the line is visible and non-empty from the
        // start of a load.
        chrome.onProgressChanged(web, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(5, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test public void theChooserAsksForMultipleFilesOffersTheCameraAndAnswersThePage() {
        open(LaunchTest.CHROME_UA, null);
        // Registers a resolvable camera activity so that image inputs get an image-capture intent
        // among the chooser's initial intents.
        final ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Shot";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        final List<Uri[]> answers = new ArrayList<>();
        // Each answer is appended, so answers.get(k) is the page's answer to the k-th chooser.
        final ValueCallback<Uri[]> page = answers::add;
        final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        assertTrue(chrome.onShowFileChooser(web, page, input(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*")));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The wrapped content intent carries EXTRA_ALLOW_MULTIPLE only in multiple mode, as the
        // single-file case below shows.
        assertTrue(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The camera intent's EXTRA_OUTPUT is a content entry made before the chooser opens, for
        // the shot to be written into.
        final Intent shot = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        final Uri entry = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        final Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
        final ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        final Intent picked = new Intent();
        picked.setClipData(clip);
        // A result holding ClipData with two URIs answers both, in order. The camera was not used,
        // so its entry is deleted, and it is the only deleted URI.
        shadowOf(a).receiveResult(chooser, MainActivity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{one, two}, answers.get(0));
        assertEquals(List.of(entry), shadowOf(a.getContentResolver()).getDeletedUris()); // unused camera entry

        // The camera shot: OK with no data answers the camera entry.
        chrome.onShowFileChooser(web, page, input(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertFalse(chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        final Uri taken = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a).receiveResult(chooser, MainActivity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{taken}, answers.get(1));

        // Cancel answers null; a document input gets no camera.
        chrome.onShowFileChooser(web, page, input(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // A PDF accept type gets no initial intents at all, so no camera is offered.
        assertFalse(chooser.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(a).receiveResult(chooser, MainActivity.RESULT_CANCELED, null);
        assertNull(answers.get(2));

        // No app to pick: null at once and a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, the chooser cannot start: the page is answered null at once, as
        // its fourth answer, and one toast shows.
        chrome.onShowFileChooser(web, page, input(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf"));
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test public void theBridgeGivesTheVersionAndSharesSiteUrlsOnly() throws Exception {
        open(LaunchTest.CHROME_UA, null);
        // The object registered under CBApp is reached by reflection, and setAccessible lets
        // invoke call its methods whatever its class's visibility.
        final Object bridge = shadowOf(web).getJavascriptInterface("CBApp");
        final Method version = bridge.getClass().getMethod("version");
        final Method share = bridge.getClass().getMethod("share", String.class, String.class);
        version.setAccessible(true);
        share.setAccessible(true);
        assertEquals("1.0.0", version.invoke(bridge));

        // share does its work through the main looper, hence the idle. A site URL gives a chooser
        // whose wrapped EXTRA_TEXT is the title, a newline, then the URL.
        share.invoke(bridge, "A", "https://ixnelia.com/ads/2");
        shadowOf(Looper.getMainLooper()).idle();
        final Intent sheet = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        assertEquals("A\nhttps://ixnelia.com/ads/2",
                sheet.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // A host that only begins with the site's name and continues into another domain is not
        // shared: nothing starts.
        share.invoke(bridge, "A", "https://ixnelia.com.example.org/");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void backWalksTheHistoryThenTwoPressesWithin2SecondsExit() throws Exception {
        open(LaunchTest.CHROME_UA, null);
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        // With history available, back steps the WebView back once instead of toasting.
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertEquals(1, ShadowToast.shownToastCount());
        Thread.sleep(2100); // the app reads the wall clock
        a.onBackPressed(); // too late: the toast again
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        // This press comes right after the toast of the previous press, well within 2 s, so it
        // finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
