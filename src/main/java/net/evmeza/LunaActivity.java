/*
 * Hosts the game on SDL: it names the native libraries SDL loads, starts LunaSession on create and
 * stops it on destroy, and passes log export to LunaLogs. Intents delivered to the running
 * activity carry two kinds of work. One is the installer's status for a committed update session,
 * handed to LunaAppUpdate. The other, only while devmode.key exists, is a set of extras that
 * compose text, fill the clipboard, script touches or pinches, or write an exits preview. Touch
 * and pinch specs become MotionEvents built on a background thread, and each event is posted to
 * the UI thread to be dispatched to the decor view.
 */
package net.evmeza;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

// The game Activity, built on SDL's SDLActivity.
public class LunaActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so SDL3 is loaded before luna_client.
        return new String[] { "SDL3", "luna_client" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after SDL's own setup in super.onCreate and is paired with LunaSession.stop in
        // onDestroy.
        LunaSession.start(this);
    }

    public String exportLogs(String dataDir) {
        return LunaLogs.export(this, dataDir);
    }

    // ── dev mode ──────────────────────────────────────────────────────
    // Everything here but the installer's status is gated on the devmode.key file in the external
    // files dir.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The installer's answer to a committed update session is no dev extra.
        if (LunaAppUpdate.ACTION_STATUS.equals(intent.getAction())) {
            LunaAppUpdate.onStatus(this, intent);
            return;
        }
        // The file is checked on every intent, so creating or deleting it takes effect without a
        // restart.
        if (!new File(getExternalFilesDir(null), "devmode.key").exists()) {
            return;
        }
        // "u:xxxx,yyyy" as hex codepoints, or plain text
        String composed = codePoints(intent.getStringExtra("luna_compose"));
        if (composed != null) {
            LunaInput.compose(composed, intent.getBooleanExtra("luna_commit", false));
        }
        // seed the Android clipboard
        String clip = codePoints(intent.getStringExtra("luna_clip"));
        if (clip != null) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("luna", clip));
        }
        // inject a spread/pinch — see injectPinch for the spec
        String pinch = intent.getStringExtra("luna_pinch");
        if (pinch != null) {
            injectPinch(pinch);
        }
        // raw touch script — see injectTouch. Lets a chord be held exactly:
        // press two, move, LIFT ONE, move the other (a single pinch moves
        // both fingers at once).
        String touch = intent.getStringExtra("luna_touch");
        if (touch != null) {
            injectTouch(touch);
        }
        // write the exit-info preview to exits.json
        if (intent.getBooleanExtra("luna_exits", false)) {
            // FileOutputStream truncates, so each request replaces exits.json, and any failure is
            // swallowed, leaving no file.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (FileOutputStream fo = new FileOutputStream(new File(getExternalFilesDir(null), "exits.json"))) {
                        fo.write(LunaCrash.exitsPreview(LunaActivity.this).getBytes("UTF-8"));
                    } catch (Exception ignore) {}
                }
            }).start();
        }
    }

    /** Script: "d,id,x,y;m,id,x,y;s,1;u,id,x,y" — d/m/u = down/move/up,
     *  s = sleep(id ms). Multiple pointers stay active; a move without a prior
     *  down is dropped. Ids are the POINTER id as given (0,1,..). */
    private void injectTouch(final String script) {
        // One thread per script keeps the sleeps off the UI thread; two scripts sent close
        // together run on separate threads and their events can interleave.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // active pointer ids in order, and the last position per id
                List<int[]> ids = new ArrayList<>();
                Map<Integer,float[]> pos = new HashMap<>();
                // Every event of the script shares this downTime.
                long start = SystemClock.uptimeMillis();
                for (String cmd : script.split(";")) {
                    // "d,0,100,200" gives op 'd', pointer 0 at (100,200); a blank command, such as
                    // after a trailing ";", is skipped below, while a bad number throws and ends
                    // the rest of the script.
                    String[] f = cmd.trim().split(",");
                    if (f.length == 0 || f[0].isEmpty()) continue;
                    char op = f[0].charAt(0);
                    if (op == 's') { pause(Integer.parseInt(f[1])); continue; }
                    int id = Integer.parseInt(f[1]);
                    if (op == 'd' || op == 'm') {
                        // The position is stored before the state checks, so a 'd' for a pointer
                        // already down sends nothing but its new position goes out with the next
                        // event; 'u' keeps the last position and ignores its coordinates.
                        pos.put(id, new float[]{Float.parseFloat(f[2]), Float.parseFloat(f[3])});
                    }
                    // index of id among active, or -1
                    int idx = -1;
                    for (int i = 0; i < ids.size(); i++) if (ids.get(i)[0] == id) idx = i;
                    int action;
                    if (op == 'd') {
                        if (idx >= 0) continue; // already down
                        ids.add(new int[]{ id });
                        idx = ids.size() - 1;
                        // With pointer 0 down, "d,1,..." gives idx 1 and action
                        // ACTION_POINTER_DOWN | (1 << 8), i.e. 5 | 256 = 261.
                        action = (ids.size() == 1) ? MotionEvent.ACTION_DOWN
                                : (MotionEvent.ACTION_POINTER_DOWN | (idx << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    } else if (op == 'm') {
                        if (idx < 0) continue; // not down
                        action = MotionEvent.ACTION_MOVE;
                    } else {
                        if (idx < 0) continue; // not down
                        // The lifting pointer stays in ids until after the event is built, so the
                        // up packet still carries it at idx.
                        action = (ids.size() == 1) ? MotionEvent.ACTION_UP
                                : (MotionEvent.ACTION_POINTER_UP | (idx << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    }
                    // build one packet for ALL active pointers
                    final int n = ids.size();
                    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
                    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
                    for (int i = 0; i < n; i++) {
                        props[i] = new MotionEvent.PointerProperties();
                        props[i].id = ids.get(i)[0];
                        props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                        coords[i] = new MotionEvent.PointerCoords();
                        // Never null here, since every active id was stored on its 'd'.
                        float[] p = pos.get(ids.get(i)[0]);
                        coords[i].x = p[0]; coords[i].y = p[1];
                        coords[i].pressure = 1; coords[i].size = 1;
                    }
                    // After the coords come metaState 0, buttonState 0, x/y precision 1, deviceId
                    // 0, edgeFlags 0, the touchscreen source and flags 0.
                    final MotionEvent me = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action,
                            n, props, coords, 0, 0, 1, 1, 0, 0,
                            InputDevice.SOURCE_TOUCHSCREEN, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().getDecorView().dispatchTouchEvent(me);
                            // Recycled on the UI thread only after dispatch, so the event is not
                            // reused while in flight.
                            me.recycle();
                        }
                    });
                    // remove after up
                    if (op == 'u') {
                        // remove(int) drops by position in ids, while pos.remove autoboxes id and
                        // drops by key.
                        ids.remove(idx);
                        pos.remove(id);
                    }
                    // Spaces events 8 ms apart; 's' commands and skipped commands get no extra
                    // pause.
                    pause(8);
                }
            }
        }).start();
    }

    /** spec: cx,cy,startSep,endSep,durationMs */
    private void injectPinch(String spec) {
        // "540,960,100,600,500" spreads two fingers centred at (540,960) from 100 to 600 px apart
        // over 500 ms; parsing runs on the calling thread, so a short or bad spec throws there
        // before any event is sent.
        final String[] a = spec.split(",");
        final float cx = Float.parseFloat(a[0]), cy = Float.parseFloat(a[1]);
        final float s0 = Float.parseFloat(a[2]), s1 = Float.parseFloat(a[3]);
        final int ms = Integer.parseInt(a[4]);
        // 500 ms gives 31 steps of 16 ms; max(2, ...) keeps at least two moves, and ms 0 yields
        // two moves with no pause between them.
        final int steps = Math.max(2, ms / 16);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // first finger down, second finger down, then one ACTION_MOVE
                // packet per step carrying both fingers
                long t = SystemClock.uptimeMillis();
                // All packets share downTime t; this first one carries only pointer 0, at cx -
                // s0/2.
                send(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, s0);
                pause(30);
                send(t, SystemClock.uptimeMillis(),
                     MotionEvent.ACTION_POINTER_DOWN
                     | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, s0);
                for (int i = 1; i <= steps; i++) {
                    pause(ms / steps);
                    // Step 1 of 31 for 100→600 gives 100 + 500*1/31 ≈ 116; the last step reaches
                    // s1.
                    float s = s0 + (s1 - s0) * i / steps;
                    send(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, cx, cy, s);
                }
                pause(30);
                // Pointer index 1 lifts first, then pointer 0 alone with ACTION_UP.
                send(t, SystemClock.uptimeMillis(),
                     MotionEvent.ACTION_POINTER_UP
                     | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, s1);
                pause(30);
                send(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, cx, cy, s1);
            }
        }).start();
    }

    private static void pause(int ms) {
        // An interrupt only shortens this pause; sleep clears the flag, so later pauses still
        // sleep.
        try { Thread.sleep(ms); } catch (InterruptedException ignore) {}
    }

    private void send(long downTime, long eventTime, int action, int pointers, float cx, float cy, float sep) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer ids equal indexes, placed symmetrically: cx 540 and sep 100 put finger 0 at
            // 490 and finger 1 at 590.
            coords[i].x = cx + (i == 0 ? -sep / 2 : sep / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        final MotionEvent me = MotionEvent.obtain(downTime, eventTime, action, pointers, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().getDecorView().dispatchTouchEvent(me);
                me.recycle();
            }
        });
    }

    /** "u:" + comma-separated hex codepoints, or the raw string as-is. */
    private static String codePoints(String s) {
        // Null passes through so callers can skip a missing extra.
        if (s == null) return null;
        if (!s.startsWith("u:")) return s;
        StringBuilder sb = new StringBuilder();
        // "u:41,42" yields "AB"; empty segments are skipped, "u:" alone yields an empty non-null
        // string, and a non-hex segment throws.
        for (String p : s.substring(2).split(",")) {
            if (!p.isEmpty()) sb.appendCodePoint(Integer.parseInt(p, 16));
        }
        return sb.toString();
    }

    // Pull keyboard focus back to the game view.
    static void focusGame() {
        // mSurface is null whenever SDL has no surface, and then nothing is focused.
        if (mSurface != null) {
            mSurface.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopped before SDL's teardown, mirroring start running after SDL's setup.
        LunaSession.stop(this);
        super.onDestroy();
    }
}
