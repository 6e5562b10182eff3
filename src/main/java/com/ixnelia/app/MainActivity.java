/*
 * Runs the whole app as one Activity that layers a native splash and a thin progress line over a
 * WebView showing the site. Each navigation either stays in the view (the site's two https hosts
 * and the listed payment hosts), reloads the failed page (the cb-retry scheme used by the inline
 * error page), or is handed to another app. onCreate builds the views, configures the WebView and
 * its two clients, then loads only if the engine version passes the check. The splash goes when
 * the first on-site page finishes, on a main-frame error, or after a 9-second timeout. Uploads
 * park the page's callback in pendingFile until onActivityResult answers it.
 */
package com.ixnelia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole app is one full-screen web view pointed at ixnelia.com.
 */
public final class MainActivity extends Activity {

    /**
     * Intent extra naming a path that onCreate and onNewIntent append to the site root; a missing
     * extra means the root page.
     */
    static final String EXTRA_PATH = "path";
    // Android System WebView older than this major version gets a plain update
    // notice instead of the site.
    private static final int MIN_WEBVIEW = 80;

    // Brand colours. The orange is used for every spinner/progress bar.
    private static final int NAVY = 0xFF0C1844;
    /**
     * Also the colour of the inline error page, so the WebView shows no different-coloured flash
     * before a page paints.
     */
    private static final int PAGE_BG = 0xFFFBFBFD;
    private static final int ORANGE = 0xFFFE9609;

    // Payment gateway hosts that are loaded inside the web view like the site itself.
    private static final String[] IN_APP_HOSTS = {
        "zarinpal.com", "payping.ir", "shaparak.ir", "sep.ir", "pec.ir", "bpm.shaparak.ir",
    };

    /**
     * Request codes that tell the permission result and the file chooser result apart; only
     * REQ_FILE is checked in onActivityResult.
     */
    private static final int REQ_NOTIFICATIONS = 1;
    private static final int REQ_FILE = 2;

    /**
     * Created in onCreate and used by every lifecycle callback after it, so onCreate must run
     * before them.
     */
    private WebView web;
    private ProgressBar bar;
    /**
     * Non-null only while the splash is attached; hideSplash sets it to null, which is what makes
     * repeated calls harmless.
     */
    private View splash;
    private FrameLayout root;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time of the last back press that showed the exit toast; 0 until the first one.
     */
    private long lastBack;
    /**
     * The WebView's upload callback. At most one is held, and it must be answered exactly once,
     * with URIs or with null, or the page's file input stays stuck.
     */
    private ValueCallback<Uri[]> pendingFile;
    /**
     * Gallery entry pre-created for a possible camera shot; set in cameraIntent and consumed or
     * deleted in onActivityResult.
     */
    private Uri cameraUri;
    /**
     * Main-frame URL whose load last failed, kept so retry can reload it.
     */
    private String failedUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        web = new WebView(this);
        web.setBackgroundColor(PAGE_BG);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The WebView fills the whole frame.
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Thin, branded progress line flush at the top edge — navigation feedback
        // without the heavy default bar.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs from 0 to 100, the same range WebChromeClient reports.
        bar.setMax(100);
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(ORANGE));
        bar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        bar.setVisibility(View.GONE);
        // Three dp high at the top edge; on a density of 2.75, dp(3) rounds 8.25 to 8 pixels.
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, dp(3));
        bp.gravity = Gravity.TOP;
        root.addView(bar, bp);

        // Native splash layered on top of the (still blank) web view until the
        // first page has painted, so launch never flashes empty white. Removed in
        // onPageFinished, with a safety timeout in onCreate.
        splash = buildSplash();
        // Added after the bar, so the splash is drawn above both the WebView and the progress
        // line.
        root.addView(splash, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);            // no file:// from anywhere — the site is reached over https
        s.setAllowContentAccess(true);
        // Pinned rather than inherited from the OS text size.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows off, links that ask for a new window load in this same WebView.
        s.setSupportMultipleWindows(false);
        // The added token carries no "Chrome/" digits, so it does not disturb the version parse
        // done in webViewIsRecent.
        s.setUserAgentString(s.getUserAgentString() + " IxneliaApp/" + BuildInfo.VERSION);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Only first-party cookies are kept; the site session lives in them, and onPageFinished
        // reads them through App.readTokenFromCookies.
        cm.setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new PageClient());
        web.setWebChromeClient(new Chrome());
        // Exposes Bridge to page scripts as the global CBApp.
        web.addJavascriptInterface(new Bridge(), "CBApp");

        // Too old an engine: webViewIsRecent has already hidden the splash and shown a blocking
        // dialog, so nothing is loaded and no timeout is posted.
        if (!webViewIsRecent(s.getUserAgentString())) {
            return;
        }

        // After recreation, the saved back stack and page come back from the Bundle written by
        // onSaveInstanceState, so the intent path is not loaded again.
        if (saved != null) {
            web.restoreState(saved);
        } else {
            String path = getIntent().getStringExtra(EXTRA_PATH);
            web.loadUrl("https://ixnelia.com/" + (path == null ? "" : path));
        }

        // Hard cap: never spin forever if a page hangs mid-load.
        ui.postDelayed(this::hideSplash, 9000);
    }

    /**
     * Full-screen navy panel with the logo and an orange spinner. Being clickable, it swallows
     * touches so the page beneath cannot be tapped before it is revealed.
     */
    private View buildSplash() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setGravity(Gravity.CENTER);
        v.setBackgroundColor(NAVY);
        v.setClickable(true);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setAdjustViewBounds(true);
        v.addView(logo, new LinearLayout.LayoutParams(dp(240), dp(146)));

        ProgressBar spin = new ProgressBar(this);
        spin.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(ORANGE));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(28), dp(28));
        sp.topMargin = dp(36);
        v.addView(spin, sp);
        return v;
    }

    /** Reveals the web view by fading this splash out. Idempotent. */
    private void hideSplash() {
        // The field is cleared before the fade starts, so a later call from the timeout or
        // onPageFinished returns at once. The view itself is removed only when the 260 ms
        // animation ends.
        final View s = splash;
        if (s == null) return;
        splash = null;
        s.animate().alpha(0f).setDuration(260).withEndAction(() -> root.removeView(s)).start();
    }

    private int dp(int v) {
        // Converts dp to pixels by the display density, rounded to the nearest pixel.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent reflects the latest launch. Without a path
        // extra the current page is left as it is.
        setIntent(intent);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (path != null) {
            web.loadUrl("https://ixnelia.com/" + path);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate.
        web.saveState(out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes the WebView's timers and scripts, paused in onStop. Poll is started here only
        // when App.token returns a value.
        web.onResume();
        if (App.token(this) != null) Poll.runAsync(this);
    }

    @Override
    protected void onStop() {
        // Flush cookies out of RAM so the session survives the process.
        CookieManager.getInstance().flush();
        // Pauses the WebView after the cookie flush, mirroring onStart.
        web.onPause();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending splash timeout and battery prompt so neither runs against a destroyed
        // WebView or a finished Activity.
        ui.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only on the first page does it count toward
        // exiting.
        if (web.canGoBack()) {
            web.goBack();
            return;
        }
        long now = System.currentTimeMillis();
        // Two presses within 2 seconds exit. A press at t shows the toast and stores t; one at
        // t+1500 finishes, while one at t+2500 shows the toast again and restarts the window.
        if (now - lastBack < 2000) {
            finish();
        } else {
            lastBack = now;
            Toast.makeText(this,
                    "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u00ab\u0628\u0627\u0632\u06af\u0634\u062a\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Hosts the app itself loads in-process. Everything else leaves the app. */
    private static boolean ours(Uri u) {
        // Only https is accepted, and the host is compared ignoring case; http or other subdomains
        // go to openOutside.
        String host = u.getHost();
        return "https".equals(u.getScheme()) && host != null
                && (host.equalsIgnoreCase("ixnelia.com")
                || host.equalsIgnoreCase("www.ixnelia.com"));
    }

    /** A payment gateway — these stay in the web view too. */
    private static boolean paymentPage(Uri u) {
        String host = u.getHost();
        if (host == null || !"https".equals(u.getScheme())) return false;
        host = host.toLowerCase();
        for (String gateway : IN_APP_HOSTS) {
            // The match is the exact host or a dot-prefixed suffix, so "pay." plus a listed host
            // passes, while a host that merely ends in the same letters without the dot does not.
            if (host.equals(gateway) || host.endsWith("." + gateway)) return true;
        }
        return false;
    }

    /**
     * Hands off other links (including intent: links) to another app.
     * Shows a toast instead of crashing when no app can handle it.
     */
    private void openOutside(String url) {
        try {
            Intent i;
            if (url.startsWith("intent:")) {
                // intent: URLs are parsed into a full Intent, extras included; anything else
                // becomes a plain VIEW of the URL.
                i = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // Adding the BROWSABLE category and clearing any explicit component and selector means
            // the system resolves the intent only among activities that accept browsable links,
            // whatever the URL named.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setComponent(null);
            i.setSelector(null);
            startActivity(i);
        } catch (ActivityNotFoundException | URISyntaxException e) {
            Toast.makeText(this,
                    "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0627\u06cc \u0628\u0631\u0627\u06cc \u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0627\u06cc\u0646 \u067e\u06cc\u0648\u0646\u062f \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void retry() {
        // Falls back to the site root when no failure has been recorded.
        web.loadUrl(failedUrl == null ? "https://ixnelia.com/" : failedUrl);
    }

    // ---------------------------------------------------------------------

    private final class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Returning false lets the WebView load the URL itself; every other branch returns
            // true because the app has handled it.
            if (ours(u) || paymentPage(u)) return false; // stays inside the WebView
            // The error page's button navigates to cb-retry:, which is caught here instead of
            // being sent to another app.
            if ("cb-retry".equals(u.getScheme())) {
                retry();
                return true;
            }
            openOutside(u.toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // Starts at 5 rather than 0 so the line is visible the moment a load begins.
            bar.setProgress(5);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            bar.setVisibility(View.GONE);
            // Only pages under the site root, bare or www, reveal the splash and run the login
            // checks; pages from the payment hosts or the inline error page skip them.
            if (url != null && (url.startsWith("https://ixnelia.com/") || url.startsWith("https://www.ixnelia.com/"))) {
                hideSplash(); // first on-site page is painted — reveal it
                CookieManager.getInstance().flush(); // persist the session right now
                // Logged in on this device: start polling and ask for notifications.
                if (App.readTokenFromCookies(MainActivity.this) && App.token(MainActivity.this) != null) {
                    Poll.runAsync(MainActivity.this);
                    askNotificationPermission();
                    // Give the permission dialog a beat, then deal with battery.
                    ui.postDelayed(MainActivity.this::askBatteryExemption, 1500);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
            // Image, script or style failures leave the page as it is; only the main document gets
            // the error page.
            if (!req.isForMainFrame()) return; // subresource (image/css) failure — ignore
            // Stored before the error page replaces the view, so cb-retry can reload the page that
            // actually failed.
            failedUrl = req.getUrl().toString();
            hideSplash(); // an error page is itself content — don't leave the splash over it
            String html = "<!doctype html><html dir=rtl lang=fa><meta name=viewport content='width=device-width,initial-scale=1'>"
                    + "<body style='font-family:sans-serif;display:flex;flex-direction:column;align-items:center;"
                    + "justify-content:center;height:88vh;margin:0 28px;background:#FBFBFD;color:#0E1430;"
                    + "text-align:center'>"
                    + "<div style='width:64px;height:64px;border-radius:18px;background:#0C1844;color:#FE9609;"
                    + "display:grid;place-items:center;font-size:30px;margin-bottom:18px'>!</div>"
                    + "<h2 style='margin:0 0 8px;font-size:20px'>\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u06cc\u0633\u062a</h2>"
                    + "<p style='margin:0;color:#777E97;line-height:1.9'>\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06af\u0648\u0634\u06cc \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.</p>"
                    + "<button onclick='location.href=\"cb-retry:\"' style='margin-top:22px;padding:13px 36px;"
                    + "border:0;border-radius:10px;background:#FE9609;color:#0E1430;font-size:16px;"
                    + "font-weight:bold'>\u062a\u0644\u0627\u0634 \u062f\u0648\u0628\u0627\u0631\u0647</button></body></html>";
            // A null base URL means the page has no site origin. Its only navigation, cb-retry:,
            // still passes through shouldOverrideUrlLoading.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    private final class Chrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int p) {
            // Floored at 5 to match onPageStarted: p = 0 shows 5, p = 60 shows 60, and p = 100
            // hides the line.
            bar.setProgress(Math.max(5, p));
            bar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A newer chooser request supersedes an unanswered one; answering the old callback
            // with null releases it before it is replaced.
            if (pendingFile != null) pendingFile.onReceiveValue(null);
            pendingFile = cb;
            Intent picker = p.createIntent();
            // A multi-select input sets EXTRA_ALLOW_MULTIPLE; onActivityResult then reads the
            // ClipData.
            if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Intent chooser = Intent.createChooser(picker, "\u0627\u0641\u0632\u0648\u062f\u0646 \u0639\u06a9\u0633");
            Intent camera = cameraIntent(p);
            if (camera != null) {
                // The camera intent, if any, is offered as an extra choice next to the pickers in
                // the same chooser.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            }
            try {
                startActivityForResult(chooser, REQ_FILE);
            } catch (ActivityNotFoundException e) {
                // With no activity to handle the chooser, the callback is answered and cleared at
                // once so the page can open the chooser again.
                pendingFile = null;
                cb.onReceiveValue(null);
                Toast.makeText(MainActivity.this,
                        "\u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0627\u06cc \u0628\u0631\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0639\u06a9\u0633 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f",
                        Toast.LENGTH_LONG).show();
            }
            // Returning true tells the WebView that the app will answer the callback itself.
            return true;
        }
    }

    /**
     * Offered alongside the photo picker so a photo can be taken with the camera.
     * Written straight into the gallery (Pictures/Ixnelia).
     */
    private Intent cameraIntent(WebChromeClient.FileChooserParams p) {
        boolean wantsImage = false;
        for (String type : p.getAcceptTypes()) {
            if (type == null || type.isEmpty() || type.startsWith("image")) wantsImage = true;
        }
        // RELATIVE_PATH in MediaStore exists only from Android 10 (Q), so older devices get no
        // camera option.
        if (!wantsImage || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No camera app means no gallery entry is created, so nothing needs cleaning up later.
        if (capture.resolveActivity(getPackageManager()) == null) return null;

        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "ixnelia-" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Ixnelia");
        // Inserts an empty gallery row up front so the camera has a URI to write into.
        // onActivityResult deletes it if it goes unused.
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (cameraUri == null) return null;

        capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // Lets the camera app write to the content URI this app owns.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return capture;
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Ignores other request codes, and results that arrive after the callback has already been
        // answered.
        if (req != REQ_FILE || pendingFile == null) return;
        java.util.List<Uri> picked = new java.util.ArrayList<>();
        if (result == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // Multi-select pickers return ClipData, and single pickers return getData.
                // ClipData is read first and both are not combined.
                for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
        }
        // An OK result with no URIs is taken as a camera shot, since the camera writes to
        // EXTRA_OUTPUT and returns none. If the picker returned files, or the user cancelled, the
        // unused camera entry is deleted.
        if (picked.isEmpty() && result == RESULT_OK && cameraUri != null) {
            picked.add(cameraUri);
        } else if (cameraUri != null) {
            // The chooser is dismissable: without this every Cancel leaves an empty
            // file behind in the gallery.
            try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
        }
        cameraUri = null;
        // An empty list becomes null, which the WebView treats as a cancelled upload.
        pendingFile.onReceiveValue(picked.isEmpty() ? null : picked.toArray(new Uri[0]));
        pendingFile = null;
    }

    // ---------------------------------------------------------------------

    private final class Bridge {

        @JavascriptInterface
        public String version() {
            // Same version string as the one appended to the user agent in onCreate.
            return BuildInfo.VERSION;
        }

        @JavascriptInterface
        public void share(String title, String url) {
            // Only ever share our own site out of a page.
            if (url == null || !(url.startsWith("https://ixnelia.com/")
                    || url.startsWith("https://www.ixnelia.com/"))) return;
            // The text is the title, a newline, then the URL, with the title omitted when null or
            // empty; title "A" with the site root gives "A" on one line and the URL on the next.
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, title)
                    .putExtra(Intent.EXTRA_TEXT, (title != null && !title.isEmpty() ? title + "\n" : "") + url);
            // JavascriptInterface methods are called on a WebView background thread, so starting
            // the activity is posted to the main looper.
            ui.post(() -> {
                try {
                    startActivity(Intent.createChooser(i,
                            "\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u06af\u0630\u0627\u0631\u06cc \u0622\u06af\u0647\u06cc"));
                } catch (ActivityNotFoundException ignored) {
                }
            });
        }
    }

    // ---------------------------------------------------------------------

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // ---------------------------------------------------------------------

    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, or once
        // granted, no request is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || has(Manifest.permission.POST_NOTIFICATIONS)) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
    }

    /**
     * Asks once to exempt the app from battery optimisation, so news of new
     * requests and messages can arrive while the app is closed.
     */
    private void askBatteryExemption() {
        // Runs 1.5 s after onPageFinished, so the Activity may already be closing; a dialog shown
        // then would have no window to attach to.
        if (isFinishing()) return;
        SharedPreferences prefs = getSharedPreferences("ui", MODE_PRIVATE);
        // The flag is set before the exemption check and before the dialog appears, so the prompt
        // is offered at most once per install, even if the user dismisses it.
        if (prefs.getBoolean("batteryAsked", false)) return;
        prefs.edit().putBoolean("batteryAsked", true).apply();
        if (getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) return;

        new AlertDialog.Builder(this)
                .setTitle("\u0627\u0639\u0644\u0627\u0646 \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627")
                .setMessage("\u0628\u0631\u0627\u06cc \u0627\u06cc\u0646\u06a9\u0647 \u062e\u0628\u0631 \u062f\u0631\u062e\u0648\u0627\u0633\u062a\u200c\u0647\u0627 \u0648 \u067e\u06cc\u0627\u0645\u200c\u0647\u0627\u06cc \u062c\u062f\u06cc\u062f \u062d\u062a\u06cc \u0648\u0642\u062a\u06cc \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0633\u062a\u0647 \u0627\u0633\u062a \u0628\u0647 \u0634\u0645\u0627 \u0628\u0631\u0633\u062f\u060c \u062f\u0631 \u0635\u0641\u062d\u0647\u0654 \u0628\u0639\u062f \u00ab\u0627\u062c\u0627\u0632\u0647\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.")
                .setPositiveButton("\u0627\u062f\u0627\u0645\u0647", (d, w) -> {
                    try {
                        // Opens the system screen asking to exempt this package; a missing screen
                        // is ignored.
                        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNegativeButton("\u0628\u0639\u062f\u0627\u064b", null)
                .show();
    }

    /** Parses the Android System WebView major version from the UA and gates the app on it. */
    private boolean webViewIsRecent(String userAgent) {
        // Takes the first run of digits after "Chrome/" in the user agent as the major version;
        // "Chrome/79.0" gives 79, below 80, so it fails. A user agent with no such token also
        // fails.
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(userAgent);
        if (m.find() && Integer.parseInt(m.group(1)) >= MIN_WEBVIEW) return true;

        // Called while the splash is still up during onCreate. The dialog cannot be cancelled and
        // its only button closes the app.
        hideSplash();
        new AlertDialog.Builder(this)
                .setTitle("\u0646\u06cc\u0627\u0632 \u0628\u0647 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc")
                .setMessage("\u0628\u0631\u0627\u06cc \u0627\u062c\u0631\u0627\u06cc \u0628\u0631\u0646\u0627\u0645\u0647\u060c \u00abAndroid System WebView\u00bb \u06cc\u0627 \u00abGoogle Chrome\u00bb \u06af\u0648\u0634\u06cc \u0631\u0627 \u0627\u0632 \u0628\u0627\u0632\u0627\u0631 \u06cc\u0627 \u0645\u0627\u06cc\u06a9\u062a \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u06cc\u062f.")
                .setCancelable(false)
                .setPositiveButton("\u0628\u0633\u062a\u0646", (d, w) -> finish())
                .show();
        return false;
    }
}
