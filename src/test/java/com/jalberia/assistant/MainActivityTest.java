package com.jalberia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import java.lang.reflect.Method;
import java.time.Duration;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final int BRAND = 0xFF0C6A60;

    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;
    View splash, progress, error;

    @Before
    public void launch() {
        activity = Launch.launch();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        shadowWeb = shadowOf(web);
        splash = root.getChildAt(1);
        progress = root.getChildAt(2);
        error = root.getChildAt(3);
    }

    /** Finishes a page as the WebView would and lets the splash fade run to its end. */
    void finishAndFade(String url) {
        shadowWeb.getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Reports a page colour through the bridge object registered on the WebView. */
    void report(String color) throws Exception {
        Object bridge = shadowWeb.getJavascriptInterface("JalberiaBar");
        Method onColor = bridge.getClass().getMethod("onColor", String.class);
        onColor.setAccessible(true);
        onColor.invoke(bridge, color);
        shadowOf(Looper.getMainLooper()).idle();
    }

    int cached() {
        return activity.getSharedPreferences("jalberia_bar", Context.MODE_PRIVATE).getInt("surface", 0);
    }

    int statusBar() {
        return activity.getWindow().getStatusBarColor();
    }

    static boolean shows(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void startLoadsHomeUnderSplashWithBrandBars() {
        assertEquals("https://portal.example/", shadowWeb.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowWeb.getJavascriptInterface("JalberiaBar"));
        assertTrue(shows(splash));
        assertTrue(shows(progress));
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(BRAND, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void pageColourReachesBarsAndCache() throws Exception {
        finishAndFade("https://portal.example/");
        report("rgb(18, 52, 86)");
        assertEquals(0xFF123456, statusBar());
        assertEquals(0xFF123456, cached());
        report("#FFFFFF");
        assertEquals(0xFFFFFFFF, statusBar());
        assertEquals(0xFFFFFFFF, cached());
        report("not a colour");
        assertEquals(0xFFFFFFFF, statusBar());
        assertEquals(0xFFFFFFFF, cached());
    }
}
