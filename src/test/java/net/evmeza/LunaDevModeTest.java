/*
 * Exercises the developer intents that LunaActivity acts on once a devmode.key file is in its
 * external files folder. Composed and committed text reaches the engine log, and clip text reaches
 * the clipboard. Touch and pinch scripts become touch events on the window, and an exits request
 * writes exits.json. The second test shows that, without the key, the same extras change nothing.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Device;

@RunWith(RobolectricTestRunner.class)
public class LunaDevModeTest {
    private final ActivityController<LunaActivity> app = Robolectric.buildActivity(LunaActivity.class).setup();
    private final LunaActivity act = app.get();
    // "action pointers x-of-the-last-pointer" per touch event that reaches the window
    private final List<String> touches = new ArrayList<>();

    private void deliver(Intent intent) throws Exception {
        // Set before each delivery; it consumes every event and records the action, the pointer
        // count and the last pointer's x, truncated to an int.
        act.getWindow().getDecorView().setOnTouchListener((v, e) -> {
            touches.add(e.getAction() + " " + e.getPointerCount() + " " + (int) e.getX(e.getPointerCount() - 1));
            return true;
        });
        app.newIntent(intent);
        // Runs the main-thread work the intent queued; injected events that arrive later are
        // awaited with runUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String clip() {
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // null when nothing has been copied, which the keyless test relies on.
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void keyedIntentsReachBarClipboardWindowAndExits() throws Exception {
        // The key file is written before any developer intent arrives.
        Files.writeString(new File(act.getExternalFilesDir(null), "devmode.key").toPath(), "");
        // Made first, so only engine lines written after this point are compared.
        EngineLog engine = new EngineLog();
        LunaInput.show(act, "", false, false, 0);
        shadowOf(Looper.getMainLooper()).idle();

        deliver(new Intent().putExtra("luna_compose", "u:48,69,").putExtra("luna_commit", true)
                .putExtra("luna_clip", "u:4c,75,6e,61,"));
        assertEquals(List.of("nativeText Hi"), engine.lines());
        assertEquals("Luna", clip());

        // The move before any down is dropped.
        deliver(new Intent().putExtra("luna_touch", "m,0,5,5;d,0,10,10;d,1,20,20;m,1,30,30;u,1,30,30;u,0,10,10;"));
        assertTrue(Device.runUntil(() -> touches.size() == 5, 5000));
        // Pointer index 1 shifted into the action's index bits, combined with POINTER_DOWN and
        // POINTER_UP for the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        assertEquals(List.of(MotionEvent.ACTION_DOWN + " 1 10", (MotionEvent.ACTION_POINTER_DOWN | second) + " 2 20",
                MotionEvent.ACTION_MOVE + " 2 30", (MotionEvent.ACTION_POINTER_UP | second) + " 2 30",
                MotionEvent.ACTION_UP + " 1 10"), touches);

        // Two steps from a 50 to a 150 separation around x 100.
        touches.clear();
        deliver(new Intent().putExtra("luna_pinch", "100,100,50,150,20"));
        assertTrue(Device.runUntil(() -> touches.size() == 6, 5000));
        // Traced: the fingers start 25 either side of x 100, at 75 and 125. The second moves to
        // 150 and then 175, half of a 100 and then a 150 separation. The first lifts at 25.
        assertEquals(List.of(MotionEvent.ACTION_DOWN + " 1 75", (MotionEvent.ACTION_POINTER_DOWN | second) + " 2 125",
                MotionEvent.ACTION_MOVE + " 2 150", MotionEvent.ACTION_MOVE + " 2 175",
                (MotionEvent.ACTION_POINTER_UP | second) + " 2 175", MotionEvent.ACTION_UP + " 1 25"), touches);

        File exits = new File(act.getExternalFilesDir(null), "exits.json");
        deliver(new Intent().putExtra("luna_exits", true));
        assertTrue(Device.runUntil(() -> exits.length() > 0, 5000));
        // Parsing throws unless the file holds a JSON array.
        new JSONArray(Files.readString(exits.toPath()));
    }

    @Test
    public void withoutTheKeyNothingHappens() throws Exception {
        deliver(new Intent().putExtra("luna_clip", "Luna").putExtra("luna_touch", "d,0,1,1;u,0,1,1")
                .putExtra("luna_exits", true));
        // Nothing here can be awaited, so this gives any background work a chance to run before
        // the checks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(clip());
        assertTrue(touches.isEmpty());
        assertFalse(new File(act.getExternalFilesDir(null), "exits.json").exists());
    }
}
