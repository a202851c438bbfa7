/*
 * Robolectric tests for MainActivity that call the WebView's client and chrome-client callbacks
 * directly instead of loading real pages. Each test gets a fresh activity from the @Before method,
 * which also finds the views by child index. The WebView is child 0 of the root, the splash is 1,
 * the progress bar is 2 and the error panel is 3. Timed steps such as the splash fade only happen
 * when idle advances the main looper's clock. Page colours go in through the registered JavaScript
 * bridge, called by reflection, and the tests check the window's bar colour, the light-bar flags
 * and the stored preference.
 */
package com.jalberia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.lang.reflect.Method;
import java.time.Duration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Status bar colour expected whenever no page colour may show: at start, under the splash and
     * under the error panel.
     */
    static final int BRAND = 0xFF0C6A60;
    static final String HOME = "https://portal.example/";
    /**
     * The exact script a test expects as the last evaluated JavaScript when the theme script is
     * not injected. It calls window.__tsRead only if the page defines it.
     */
    static final String REREAD = "window.__tsRead&&window.__tsRead()";
    /**
     * lightBars needs both flags set, so a window with only one of them counts as dark.
     */
    static final int LIGHT_BARS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;
    WebViewClient client;
    View splash, error;
    ProgressBar progress;

    @Before
    public void launch() {
        // cachedColourCarriesToNextLaunch calls this method again to point every field at a new
        // activity. The child indices must match the activity's layout order.
        controller = Launch.launch();
        activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        shadowWeb = shadowOf(web);
        client = shadowWeb.getWebViewClient();
        splash = root.getChildAt(1);
        progress = (ProgressBar) root.getChildAt(2);
        error = root.getChildAt(3);
    }

    void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs each task due by then. idle(0) runs
        // only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Finishes a page as the WebView would and lets the splash fade run to its end. */
    void finishAndFade(String url) {
        client.onPageFinished(web, url);
        // The splash test shows the fade ending between 650 and 1650 ms after the page finishes,
        // so 2000 ms is enough.
        idle(2000);
    }

    /** Reports a page colour through the bridge object registered on the WebView. */
    void report(String color) throws Exception {
        // The name must match the one the activity registers. getMethod only finds public methods,
        // and setAccessible lets invoke work even if the bridge's class is not public.
        Object bridge = shadowWeb.getJavascriptInterface("JalberiaBar");
        Method onColor = bridge.getClass().getMethod("onColor", String.class);
        onColor.setAccessible(true);
        onColor.invoke(bridge, color);
        // Runs any work the call posted to the main looper before the caller asserts.
        idle(0);
    }

    int cached() {
        // Returns 0 if no colour was ever stored.
        return activity.getSharedPreferences("jalberia_bar", Context.MODE_PRIVATE).getInt("surface", 0);
    }

    int statusBar() {
        return activity.getWindow().getStatusBarColor();
    }

    boolean lightBars() {
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & LIGHT_BARS) == LIGHT_BARS;
    }

    static boolean shows(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void startLoadsHomeUnderSplashWithBrandBars() {
        assertEquals(HOME, shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowWeb.getJavascriptInterface("JalberiaBar"));
        assertTrue(shows(splash));
        assertTrue(shows(progress));
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(BRAND, statusBar());
    }

    @Test
    public void pageColourReachesBarsAndCache() throws Exception {
        finishAndFade(HOME);
        // 18, 52 and 86 are 0x12, 0x34 and 0x56, so the expected value is the opaque 0xFF123456.
        report("rgb(18, 52, 86)");
        assertEquals(0xFF123456, statusBar());
        assertEquals(0xFF123456, cached());
        report("#FFFFFF");
        assertEquals(0xFFFFFFFF, statusBar());
        assertEquals(0xFFFFFFFF, cached());
        // A colour that cannot be parsed leaves both the bars and the cache at the previous white.
        report("not a colour");
        assertEquals(0xFFFFFFFF, statusBar());
        assertEquals(0xFFFFFFFF, cached());
    }

    @Test
    public void progressShowsUntilPageFinishes() {
        shadowWeb.getWebChromeClient().onProgressChanged(web, 40);
        assertTrue(shows(progress));
        assertEquals(40, progress.getProgress());
        client.onPageFinished(web, HOME);
        // Once the page has finished, later progress updates are ignored: the bar stays GONE and
        // keeps 40.
        shadowWeb.getWebChromeClient().onProgressChanged(web, 90);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
    }

    @Test
    public void pageFinishedInjectsThemeOnHomeHostOnly() {
        client.onPageFinished(web, "https://other.example/");
        assertEquals(REREAD, shadowWeb.getLastEvaluatedJavascript());
        // Only the host is compared, and without regard to case, so a deeper path on
        // PORTAL.Example still gets the theme script that reports through the bridge.
        client.onPageFinished(web, "https://PORTAL.Example/deals");
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("window.JalberiaBar.onColor(c)"));
    }

    @Test
    public void splashStaysMinimumTimeThenFadesToPageColour() throws Exception {
        // The colour arrives before the page finishes. It is used only after the splash fade, for
        // the bars and for the WebView background.
        report("#123456");
        client.onPageFinished(web, HOME);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        idle(650);
        assertTrue(shows(splash));
        idle(1000);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(0xFF123456, statusBar());
        assertEquals(0xFF123456, shadowWeb.getBackgroundColor());
        assertEquals(REREAD, shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void colourReportedUnderOverlayIsCachedButBarsStayBrand() throws Exception {
        // Both under the splash and under the error panel, a reported colour is stored but the
        // bars stay BRAND.
        report("#123456");
        assertEquals(0xFF123456, cached());
        assertEquals(BRAND, statusBar());
        finishAndFade(HOME);
        client.onReceivedError(web, -2, "offline", HOME);
        report("#654321");
        assertEquals(0xFF654321, cached());
        assertEquals(BRAND, statusBar());
    }

    @Test
    public void cachedColourCarriesToNextLaunch() throws Exception {
        finishAndFade(HOME);
        report("#123456");
        // After destroy, launch() rebinds the fields. The new activity starts at BRAND even though
        // a colour is cached, and shows the cached colour only after its own fade.
        controller.pause().stop().destroy();
        launch();
        assertEquals(BRAND, statusBar());
        finishAndFade(HOME);
        assertEquals(0xFF123456, statusBar());
    }

    @Test
    public void lightPageColourSetsLightBarsOutsideOverlayOnly() throws Exception {
        finishAndFade(HOME);
        // Half-transparent white comes out as opaque white. A light colour sets the light-bar
        // flags and black clears them. The error panel clears them even after white was reported.
        report("#80FFFFFF");
        assertEquals(0xFFFFFFFF, statusBar());
        assertTrue(lightBars());
        report("#000000");
        assertFalse(lightBars());
        report("#FFFFFF");
        client.onReceivedError(web, -2, "offline", HOME);
        assertFalse(lightBars());
    }

    @Test
    public void httpLoadsInWebViewOtherSchemesGoToSystem() {
        // An http link returns true and is loaded by this WebView itself. tel: goes to the system
        // as ACTION_VIEW in a new task.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/a"));
        assertEquals("http://other.example/a", shadowWeb.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("tel:123", sent.getDataString());
        assertTrue((sent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // From here on, Robolectric fails to start an intent that no activity resolves. mailto
        // must still return true and must not reach the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example"));
        assertEquals("http://other.example/a", shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsRetryPanelAndRetryStartsOver() {
        client.shouldOverrideUrlLoading(web, "https://portal.example/b");
        // After navigating to /b, an error on this WebView for HOME leaves the panel hidden. The
        // same error reported with a different WebView instance shows it.
        client.onReceivedError(web, -2, "offline", HOME);
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(new WebView(activity), -2, "offline", HOME);
        assertTrue(shows(error));
        // Hides the panel by hand so the next error must show it again.
        error.setVisibility(View.GONE);
        client.onReceivedError(web, -2, "offline", "https://portal.example/b");
        assertTrue(shows(error));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(BRAND, statusBar());
        // Finishing the failed page keeps the panel up and the bars BRAND.
        finishAndFade("https://portal.example/b");
        assertTrue(shows(error));
        assertEquals(BRAND, statusBar());

        ((ViewGroup) error).getChildAt(2).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(shows(splash));
        assertTrue(shows(progress));
        assertEquals(HOME, shadowWeb.getLastLoadedUrl());
        finishAndFade(HOME);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void backWalksWebHistoryFirst() {
        // With history, back calls goBack once and the activity stays open. Without history, the
        // goBack count stays 1 and the activity finishes.
        shadowWeb.setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb.setCanGoBack(false);
        pressBack();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    void pressBack() {
        // Sends a full press, down then up, as the device would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    @Test
    public void lifecycleRereadsColourAndReleasesWebView() {
        // Pausing and resuming reach the WebView, and resuming after a finished page runs REREAD.
        // Switching to night mode keeps the same activity and runs REREAD. Destroying the activity
        // destroys the WebView and detaches it from its parent.
        controller.pause();
        assertTrue(shadowWeb.wasOnPauseCalled());
        client.onPageFinished(web, HOME);
        controller.resume();
        assertTrue(shadowWeb.wasOnResumeCalled());
        assertEquals(REREAD, shadowWeb.getLastEvaluatedJavascript());

        client.onPageFinished(web, HOME);
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        assertSame(activity, controller.configurationChange(night).get());
        assertEquals(REREAD, shadowWeb.getLastEvaluatedJavascript());

        controller.pause().stop().destroy();
        assertTrue(shadowWeb.wasDestroyCalled());
        assertNull(web.getParent());
    }
}
