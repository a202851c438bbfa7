package com.jalberia.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
}
