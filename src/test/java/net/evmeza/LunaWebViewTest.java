/*
 * Drives LunaWebView's static calls against a real activity, using the id that create returns.
 * create adds a hidden WebView under the decor view. navigate, show and move take effect only
 * after the main looper is idled. A finished page reaches the engine as a nativePageFinished line
 * with id, url and title, and destroy detaches the view and destroys it.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunaWebViewTest {
    @Test
    public void overlayIsAddedLoadedShownMovedAndRemoved() throws Exception {
        LunaActivity act = Robolectric.buildActivity(LunaActivity.class).setup().get();
        EngineLog engine = new EngineLog();
        View decor = act.getWindow().getDecorView();

        // Placed at 10,20 with width 300 and height 0; a later move replaces all four values.
        int id = LunaWebView.create(act, 10, 20, 300, 0);
        // The WebView is not found until queued main-looper work has run, so each call below is
        // followed by idle before checking.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = LunaInputTest.find(decor, WebView.class);
        assertEquals(View.GONE, web.getVisibility());
        // Loads from here on finish at once.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        LunaWebView.navigate(id, "http://127.0.0.1:8765/news.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8765/news.html", shadowOf(web).getLastLoadedUrl());

        LunaWebView.show(id, true);
        LunaWebView.move(id, 30, 40, 200, 100);
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(View.VISIBLE, web.getVisibility());
        // The margins and size come from move, not from the values given at creation.
        assertEquals("30 40 200 100", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);

        // Robolectric gives a loaded page its url as the title.
        assertEquals(List.of("nativePageFinished " + id + " http://127.0.0.1:8765/news.html http://127.0.0.1:8765/news.html"),
                engine.lines());

        // After idle the view must have no parent, so later calls with this id find nothing on
        // screen.
        LunaWebView.destroy(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getParent());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
