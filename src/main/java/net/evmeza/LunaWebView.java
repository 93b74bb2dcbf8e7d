/*
 * Keeps WebViews layered over an activity's content, each reached through an integer id that is
 * returned before the view exists. create takes the id from a counter, then builds, configures and
 * attaches a hidden view on the UI thread and registers it in a shared map. navigate, show, move
 * and destroy post their work through onUi, which looks the id up on the UI thread and drops the
 * call if no view is found. Finished page loads are reported to native code with that id.
 */
package net.evmeza;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

/** Manages WebViews overlaid on an activity, addressed by integer id. */
public final class LunaWebView {

    /**
     * Ids start at 1 and are never reused, so a destroyed id cannot match a later view.
     */
    private static final AtomicInteger sNext = new AtomicInteger(1);
    /**
     * Read and written only inside UI-thread runnables, so this SparseArray needs no locking.
     */
    private static final SparseArray<WebView> sViews = new SparseArray<>();
    private static Activity sActivity;

    /** Reports a finished page load (id, url, title) to native code. */
    static native void nativePageFinished(int id, String url, String title);

    /** Layout params at (x, y); width and height are at least 1. */
    private static FrameLayout.LayoutParams layout(int x, int y, int w, int h) {
        // For example, layout(10, 20, 0, 300) gives a 1x300 view at left 10, top 20.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(Math.max(w, 1), Math.max(h, 1));
        p.leftMargin = x;
        p.topMargin = y;
        return p;
    }

    /** Wrap & attach a hidden WebView; return id. */
    public static int create(final Activity activity, final int x, final int y, final int w, final int h) {
        // Overwritten on each create, so onUi always posts to the activity passed most recently.
        sActivity = activity;
        final int id = sNext.getAndIncrement();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final WebView web = new WebView(activity);
                WebSettings s = web.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                web.setBackgroundColor(Color.WHITE);
                web.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        LunaWebView.nativePageFinished(id, url, view.getTitle());
                    }
                });
                // Stays hidden until show(id, true) is called.
                web.setVisibility(View.GONE);
                activity.addContentView(web, layout(x, y, w, h));
                sViews.put(id, web);
            }
        });
        return id;
    }

    private interface Act { void run(WebView web); }

    private static void onUi(final int id, final Act act) {
        Activity a = sActivity;
        // Before the first create, calls are dropped silently.
        if (a == null) return;
        a.runOnUiThread(new Runnable() {
            public void run() { WebView w = sViews.get(id); if (w != null) act.run(w); }
        });
    }

    public static void navigate(int id, final String url) {
        onUi(id, new Act() { public void run(WebView web) { web.loadUrl(url); } });
    }

    public static void show(int id, final boolean on) {
        onUi(id, new Act() { public void run(WebView web) { web.setVisibility(on ? View.VISIBLE : View.GONE); } });
    }

    public static void move(int id, final int x, final int y, final int w, final int h) {
        onUi(id, new Act() { public void run(WebView web) { web.setLayoutParams(layout(x, y, w, h)); } });
    }

    public static void destroy(final int id) {
        onUi(id, new Act() {
            public void run(WebView web) {
                ViewGroup parent = (ViewGroup) web.getParent();
                if (parent != null) parent.removeView(web);
                web.destroy();
                // After removal, later calls with this id find nothing and do nothing.
                sViews.remove(id);
            }
        });
    }
}
