package com.jalberia.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric stands in for the device. Like a launcher, it asks the package manager
 * for the app's launch intent, brings MainActivity up to visible with it and prints the screen.
 * Run with {@code mvn -q test -Dtest=Launch}; surefire's default includes leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalberia.assistant");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        MainActivity a = launch().get();
        ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        System.out.println("WebView loads: " + shadowOf(web).getLastLoadedUrl());
        String[] names = {"splash", "progress bar", "error panel"};
        for (int i = 0; i < names.length; i++) {
            boolean shown = root.getChildAt(i + 1).getVisibility() == View.VISIBLE;
            System.out.println(names[i] + ": " + (shown ? "showing" : "hidden"));
        }
        System.out.printf("status bar: #%08X%n", a.getWindow().getStatusBarColor());
    }
}
