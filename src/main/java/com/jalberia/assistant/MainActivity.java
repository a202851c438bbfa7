/*
 * Hosts one full-screen WebView on the home page, stacked in a single FrameLayout under a splash
 * image, a thin top progress bar and a retry panel for load errors. Window background, status bar,
 * navigation bar and WebView backgrounds all go through applyBars. It uses BRAND while the splash
 * or the error panel covers the page (brandOverlay true), and the page's own color otherwise. That
 * page color comes through a JavaScript bridge: after a page on the home host finishes, an
 * injected script reports a color to onWebColor, which caches it in SharedPreferences for the next
 * launch. hideSplash fades the splash no sooner than MIN_SPLASH_MS after startTime, then switches
 * the bars to the page color.
 */
package com.jalberia.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * 腾蛇AI销售智能体 WebView 主页面。
 * <ul>
 *   <li>启动图至少显示 {@link #MIN_SPLASH_MS} 毫秒，淡出后把状态栏 / 导航栏染成页面颜色；</li>
 *   <li>页面主色通过 JS Bridge 回传给原生层并缓存；</li>
 *   <li>返回键走 WebView 历史；非 http(s) 链接交给系统处理；</li>
 *   <li>页面加载出错时显示可重试的错误页。</li>
 * </ul>
 */
public class MainActivity extends Activity {

    /**
     * Start URL for the first load and for the retry button; installThemeSync compares each
     * finished page's host against this same host.
     */
    private static final String HOME = "https://portal.example/";

    /** JS 侧主色注入脚本：读 --primary → topbar 背景 → body 背景，取首个非透明色。 */
    private static final String THEME_JS =
            "(function(){function read(){"
            + "  var c=null;"
            // 优先读根元素变量 --primary
            + "  try{var v=getComputedStyle(document.documentElement).getPropertyValue('--primary');if(v&&v.trim())c=v.trim();}catch(e){}"
            + "  try{if(!c){var s=getComputedStyle(document.querySelector('.topbar')).backgroundColor;if(s&&s.indexOf('rgba(0, 0, 0, 0)')<0)c=s;}}catch(e){}"
            + "  try{if(!c){var b=getComputedStyle(document.body).backgroundColor;if(b&&b.indexOf('rgba(0, 0, 0, 0)')<0)c=b;}}catch(e){}"
            + "  if(c&&window.JalberiaBar)window.JalberiaBar.onColor(c);"
            + "}window.__tsRead=read;read();"
            + "try{new MutationObserver(read).observe(document.documentElement,{attributes:true,attributeFilter:['data-theme','class','style']});}catch(e){}"
            // 系统 prefers-color-scheme 变化时重读
            + "try{var mq=window.matchMedia('(prefers-color-scheme: dark)');if(mq.addEventListener)mq.addEventListener('change',read);else if(mq.addListener)mq.addListener(read);}catch(e){}"
            + "window.addEventListener('load',read);"
            + "setTimeout(read,400);"
            + "})();";

    /**
     * Preferences file that keeps the last page color across restarts, so the first WebView
     * background already matches the last page seen.
     */
    private static final String PREFS = "jalberia_bar";

    // 缓存页面主色的键
    private static final String KEY_COLOR = "surface";

    /**
     * Fallback when nothing is cached yet; it equals BRAND, so a first launch paints the WebView
     * in the brand color.
     */
    private static final int DEFAULT_BAR = 0xFF0C6A60;
    private static final int BRAND = 0xFF0C6A60;
    /**
     * Measured from startTime with uptimeMillis. Example: a page finishing 300 ms after startTime
     * waits another 400 ms before the fade starts.
     */
    private static final long MIN_SPLASH_MS = 700;

    private FrameLayout rootView;
    private WebView webView;
    private ImageView splashView;
    /**
     * Set once a load finishes or fails; after that, progress callbacks no longer touch the bar.
     */
    private boolean pageLoaded = false;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    /**
     * Guards hideSplash so later onPageFinished calls, such as in-page navigations, schedule no
     * second fade; only the retry button clears it.
     */
    private boolean splashHidden = false;
    private long startTime;
    /** 页面主色：品牌覆盖态之外用于状态栏 / 导航栏。*/
    private int pageBarColor;
    /** 当前是否处于"品牌覆盖"态（启动图显示 / 断网页），此时系统栏用 BRAND。 */
    private boolean brandOverlay = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = SystemClock.uptimeMillis();

        // 读上次缓存的页面主色
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        pageBarColor = prefs.getInt(KEY_COLOR, DEFAULT_BAR);

        rootView = new FrameLayout(this);
        rootView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.setBackgroundColor(BRAND);

        // WebView：初背景用缓存色，之后由 applyBars 重设
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setBackgroundColor(pageBarColor);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Blocks http subresources on https pages, and turns off file and content URL access.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        // 页面 JS 通过该桥回传主色
        webView.addJavascriptInterface(new ThemeBridge(this), "JalberiaBar");

        webView.setWebViewClient(new WebViewClient() {
            // Keeps http and https navigation inside the WebView by loading it here and returning
            // true. Any other scheme, or no scheme, goes to the system as ACTION_VIEW. If no app
            // takes it, the exception is swallowed and the navigation stays cancelled.
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    v.loadUrl(url);
                    return true;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception ignored) {}
                return true;
            }

            // Newer overload; subframe navigations stay in their frame, main-frame ones go to the
            // string version so both paths share one rule.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                return shouldOverrideUrlLoading(v, request.getUrl().toString());
            }

            // Runs for every finished page, not just the first: it hides progress, injects the
            // theme script again, and calls hideSplash, which returns at once after the first
            // fade. A failed load also finishes; while the error panel is up it returns at once,
            // so only retry hides the panel.
            @Override public void onPageFinished(WebView v, String url) {
                if (errorLayout.getVisibility() == View.VISIBLE) return;
                pageLoaded = true;
                progressBar.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                // 主色同步：页面就绪后注入脚本，由页面 JS 回传颜色
                installThemeSync(v, url);
                hideSplash();
            }

            // Shows the error panel only when failingUrl equals the WebView's current URL, or when
            // there is no current URL yet; failures reported for a different URL are ignored.
            @Override public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
                String current = v.getUrl();
                if (failingUrl != null && (current == null || failingUrl.equals(current))) {
                    showError();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int newProgress) {
                // Ignored after pageLoaded is set, so late progress events cannot bring the bar
                // back over a loaded page or the error panel.
                if (!pageLoaded) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // 按添加顺序叠放：webView→splash→progress→error
        rootView.addView(webView);

        // 启动图：铺满覆盖 WebView
        splashView = new ImageView(this);
        splashView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setBackgroundColor(BRAND);
        splashView.setImageResource(R.drawable.splash_bg);
        rootView.addView(splashView);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 6, Gravity.TOP));
        progressBar.setProgress(0);
        try {
            // Tints the bar with BRAND; if the drawable rejects the filter, the default tint
            // stays.
            progressBar.getProgressDrawable().setColorFilter(BRAND, PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {}
        progressBar.setVisibility(View.VISIBLE);
        rootView.addView(progressBar);

        errorLayout = new LinearLayout(this);
        errorLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setBackgroundColor(BRAND);
        // Added last to rootView, so when visible it covers the WebView, splash and progress bar.
        errorLayout.setVisibility(View.GONE);
        TextView errorTitle = new TextView(this);
        errorTitle.setText("腾蛇AI · 销售智能体");
        errorTitle.setTextColor(Color.WHITE);
        errorTitle.setTextSize(20);
        errorTitle.setPadding(0, 0, 0, 16);
        TextView errorMessage = new TextView(this);
        errorMessage.setText("网络连接异常，请检查网络后重试");
        errorMessage.setTextColor(Color.WHITE);
        errorMessage.setTextSize(15);
        errorMessage.setPadding(0, 0, 0, 28);
        Button btn = new Button(this);
        btn.setText("重新加载");
        btn.setTextColor(BRAND);
        btn.setBackgroundColor(Color.WHITE);
        btn.setPadding(48, 12, 48, 12);
        // Retry returns to the startup state. The splash sits back on top with brand bars, and a
        // fresh startTime makes the minimum splash time count again. The next onPageFinished can
        // then fade the splash.
        btn.setOnClickListener(v -> {
            errorLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // 重置状态，使下次加载完成时重新隐藏启动图
            pageLoaded = false;
            splashHidden = false;
            brandOverlay = true;
            splashView.setVisibility(View.VISIBLE);
            applyBars(true);
            startTime = SystemClock.uptimeMillis();
            webView.loadUrl(HOME);
        });
        errorLayout.addView(errorTitle);
        errorLayout.addView(errorMessage);
        errorLayout.addView(btn);
        rootView.addView(errorLayout);

        setContentView(rootView);

        // 启动图可见期间系统栏用品牌色
        applyBars(true);
        // Bars are set before the first load, so the splash is framed in brand color from the
        // start.
        webView.loadUrl(HOME);
    }

    /** 页面加载完成：仅对主站注入主色同步脚本。 */
    private void installThemeSync(WebView v, String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) return;
            host = host.toLowerCase(Locale.US);
            // The host is lowercased before comparing, so case differences in the URL still match;
            // pages on other hosts get no script, and their colors never reach the bars.
            if (!host.equals("portal.example")) return;
            // 标记页面运行在 App 内
            v.evaluateJavascript("window.__JALBERIA_APP__=true;", null);
            // The script reports the first non-transparent color it finds through
            // JalberiaBar.onColor. It exposes window.__tsRead so native code can ask for a reread.
            // It also rereads on theme attribute changes, on dark-mode switches, on load, and once
            // after 400 ms.
            v.evaluateJavascript(THEME_JS, null);
        } catch (Exception ignored) {}
    }

    /**
     * Runs on the UI thread via ThemeBridge. Computed colors come as rgb(r, g, b) or
     * rgba(r, g, b, a) and give the color of their first three numbers; other strings go to
     * Color.parseColor. Strings neither reads are dropped and the current color stays.
     */
    private void onWebColor(String color) {
        if (color == null) return;
        int argb;
        try {
            if (color.startsWith("rgb")) {
                String[] n = color.replaceAll("[^0-9.]+", " ").trim().split(" ");
                argb = Color.rgb(Math.round(Float.parseFloat(n[0])), Math.round(Float.parseFloat(n[1])),
                        Math.round(Float.parseFloat(n[2])));
            } else argb = Color.parseColor(color);
        } catch (Exception e) { return; }
        // 去掉透明度，统一为不透明色
        argb |= 0xFF000000;
        // Equal colors return early, so repeated reports from the observer and timers cost no
        // preference write or redraw. Example: "#80FFFFFF" and "#FFFFFF" both become 0xFFFFFFFF
        // here.
        if (argb == pageBarColor) return;
        pageBarColor = argb;
        // apply() writes in the background; the stored value seeds pageBarColor in the next
        // onCreate.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_COLOR, argb).apply();
        // 品牌覆盖态（启动图 / 断网页）不改，等 splash 消散后自动应用；
        // 正常路径：换状态栏 + WebView 背景跟页面。
        if (!brandOverlay) applyBars(false);
    }

    /** 按 RGB 加权亮度判浅色，浅色再用深色状态栏图标。 */
    private static boolean isLightColor(int color) {
        // Example: white gives (0.299+0.587+0.114)*255/255 = 1.0, which is light. BRAND gives
        // (0.299*12 + 0.587*106 + 0.114*96)/255 ≈ 0.30, which is dark.
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255 > 0.5;
    }

    /**
     * Colors the window, both system bars, rootView and WebView in one place so they never
     * disagree. Overlay true picks BRAND, false picks pageBarColor. Dark bar icons are chosen only
     * outside overlay and only for a light color; in overlay, light icons are always used.
     */
    private void applyBars(boolean overlay) {
        int col = overlay ? BRAND : pageBarColor;
        Window w = getWindow();
        // 窗口背景与系统栏同色
        w.setBackgroundDrawable(new ColorDrawable(col));
        w.setStatusBarColor(col);
        w.setNavigationBarColor(col);
        // From Android 10 the system may lay a contrast scrim over the bars; turning that off
        // keeps the exact color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                w.setStatusBarContrastEnforced(false);
                w.setNavigationBarContrastEnforced(false);
            } catch (Throwable ignored) {}
        }
        if (rootView != null) rootView.setBackgroundColor(col);
        // webView is nulled in onDestroy, so a late call must skip it.
        if (webView != null) webView.setBackgroundColor(col);
        boolean light = !overlay && isLightColor(col);
        View decor = w.getDecorView();
        // Legacy flags serve older releases. From Android 11 the same appearance is also set
        // through WindowInsetsController, whose mask names both bars so "light" is cleared as well
        // as set.
        int flags = decor.getSystemUiVisibility();
        if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        else flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        decor.setSystemUiVisibility(flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowInsetsController c = w.getInsetsController();
                if (c != null) c.setSystemBarsAppearance(
                        light ? (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            } catch (Throwable ignored) {}
        }
    }

    private void hideSplash() {
        if (splashHidden) return;
        splashHidden = true;
        // Negative when loading took longer than the minimum; clamped to zero so the fade starts
        // right away.
        long left = MIN_SPLASH_MS - (SystemClock.uptimeMillis() - startTime);
        if (left < 0) left = 0;
        splashView.postDelayed(() -> {
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(220);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation a) {}
                @Override public void onAnimationRepeat(Animation a) {}
                // brandOverlay drops only when the fade ends, so colors reported during the splash
                // are cached first and applied here.
                @Override public void onAnimationEnd(Animation a) {
                    splashView.setVisibility(View.GONE);
                    brandOverlay = false;
                    applyBars(false);
                    // 再读一次页面最新主色
                    if (webView != null) webView.evaluateJavascript("window.__tsRead&&window.__tsRead()", null);
                }
            });
            splashView.startAnimation(fade);
        }, left);
    }

    private void showError() {
        // Marking the page loaded stops progress callbacks from showing the bar over the error
        // panel.
        pageLoaded = true;
        progressBar.setVisibility(View.GONE);
        splashView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        brandOverlay = true;
        applyBars(true);
    }

    // ── JS → 原生 回调桥 ──
    private static class ThemeBridge {
        /**
         * The weak reference lets the activity be collected while page JavaScript still holds the
         * bridge; calls after that do nothing.
         */
        private final WeakReference<MainActivity> ref;
        ThemeBridge(MainActivity a) { ref = new WeakReference<>(a); }
        @JavascriptInterface
        public void onColor(String color) {
            MainActivity a = ref.get();
            if (a != null) a.runOnUiThread(() -> a.onWebColor(color));
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change, such as a night-mode switch, asks the page to report its color
        // again; the __tsRead guard makes this a no-op on pages without the script.
        if (webView != null) webView.evaluateJavascript("window.__tsRead&&window.__tsRead()", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // 回到前台时重读主色
            webView.evaluateJavascript("window.__tsRead&&window.__tsRead()", null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView and flushes cookies to storage so they are not lost if the process
        // ends while in the background.
        if (webView != null) webView.onPause();
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy() and the field is cleared; the
        // other methods check for null.
        if (webView != null) {
            webView.stopLoading();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks WebView history; only when there is no earlier entry does it fall
        // through to the default Activity handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
