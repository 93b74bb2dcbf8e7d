package net.evmeza;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * In-game soft keyboard.
 *
 * Two cooperating parts. (1) A floating keyboard pill, a button carrying a little
 * pixel-art keyboard, hovers beside the focused text box whenever the engine reports
 * that a text field has focus. (2) The bar proper, an EditText plus OK button docked
 * at the bottom, is summoned when the pill is tapped or the engine asks for a field
 * edit. When the keyboard goes away the bar collapses to just the pill.
 *
 * Text changes are passed to the engine as they happen; OK, Done or a collapse
 * reports the end of the edit. Calls from other threads are marshaled to the UI thread.
 */
public final class LunaInput {

    // The docked bar: an EditText plus an OK button, parked at the bottom.
    private static FrameLayout sRoot;
    private static LinearLayout  sBar;
    private static Edit          sEdit;
    private static KeyButton     sKey;

    private static Activity      sAct;

    // Whether the engine says a text field has focus, and whether the bar is
    // currently summoned.
    private static boolean sFocus;
    private static boolean sOpen;

    // The last IME inset height seen; reported by state().
    private static int sImeH;

    // Screen box of the focused field: x, y, width, height.
    private static final int[] sBox = new int[4];

    // True while the edit's text is set on the engine's behalf, so the resulting
    // TextWatcher does not echo it back.
    private static boolean sMute;

    // The soft keyboard slides with the inset animation. Track it so dragging the
    // keyboard down, or tapping away, can collapse the bar.
    private static final Handler sUi = new Handler(Looper.getMainLooper());
    private static boolean sImeSeen;
    private static int     sImeGoneMs;

    /**
     * Converts dp to pixels and truncates toward zero. At density 2.75, dp(56) gives 154. It needs
     * sAct, so it works only after build().
     */
    private static int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, sAct.getResources().getDisplayMetrics());
    }

    // Build the overlay layer lazily, attached above the game view; only ever
    // called from the UI thread.
    private static void build(final Activity act) {
        // Builds once per Activity: a recreated Activity gets a fresh overlay, closed.
        if (sRoot != null && sAct == act) return;
        sAct = act;
        sOpen = false;
        // The window is neither resized nor panned for the keyboard, so sFollow lifts the bar
        // itself by using the IME inset as its bottom margin.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        sRoot = new FrameLayout(act);
        act.addContentView(sRoot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The bar that surfaces when the pill is tapped: edit field + OK, laid out
        // horizontally and parked at the bottom.
        sBar = new LinearLayout(act);
        sBar.setOrientation(LinearLayout.HORIZONTAL);
        sBar.setGravity(Gravity.CENTER_VERTICAL);
        sBar.setBackgroundColor(0xF0101622); // slate
        sBar.setPadding(dp(10), dp(4), dp(6), dp(4));

        sEdit = new Edit(act);
        sEdit.setSingleLine(true);
        sEdit.setTextColor(0xFFFFFFFF);
        sEdit.setHintTextColor(0xFF8890A0);
        sEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        sEdit.setBackgroundColor(0xFF1E2636);
        sEdit.setPadding(dp(10), dp(6), dp(10), dp(6));
        // IME_ACTION_DONE ("Done"): reads as "accept this entry". No extract or
        // fullscreen editor, so the game stays visible.
        sEdit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        sEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accept once: on the key-down (or an action without a key event);
                // the matching key-up is consumed and ignored.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) close(true);
                // Returning true consumes the key-up as well, so the default Done handling never
                // runs alongside close().
                return true;
            }
        });
        sEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Every change, including each composing update, goes to the engine with the full
                // text. Only the seeding in show() is muted.
                if (!sMute) nativeText(s.toString());
            }
        });
        // Zero width with weight 1 makes the edit take whatever width the OK button leaves.
        sBar.addView(sEdit, new LinearLayout.LayoutParams(0, dp(46), 1f));

        // OK button: accepts and collapses the bar.
        TextView ok = new TextView(act);
        ok.setText("OK");
        ok.setTextColor(0xFFF0D890); // gold
        ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        ok.setGravity(Gravity.CENTER);
        ok.setMinWidth(dp(64));
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close(true);
            }
        });
        sBar.addView(ok, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        sBar.setVisibility(View.GONE);
        sRoot.addView(sBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        // The keyboard pill: a square button parked beside a focused box.
        // It carries a pixel keyboard graphic and summons the bar when tapped.
        sKey = new KeyButton(act);
        sKey.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                open();
            }
        });
        sKey.setVisibility(View.GONE);
        // The pill is positioned through these FrameLayout margins, and placeKey() casts back to
        // this params type.
        sRoot.addView(sKey, new FrameLayout.LayoutParams(dp(56), dp(56)));
    }

    // Height of the on-screen keyboard as the window currently insets it. Zero when
    // hidden or not yet laid out.
    private static int imeHeight() {
        WindowInsets wi = sAct.getWindow().getDecorView().getRootWindowInsets();
        if (wi == null) return 0;
        // On API 30 and later the IME inset is read on its own. Older releases use the bottom
        // system-window inset, which can also include the navigation bar.
        if (Build.VERSION.SDK_INT >= 30) {
            return wi.getInsets(WindowInsets.Type.ime()).bottom;
        }
        return wi.getSystemWindowInsetBottom();
    }

    // System-bar + display-cutout side insets, so the bar stays clear of a notch.
    private static int sideInset(boolean left) {
        WindowInsets wi = sAct.getWindow().getDecorView().getRootWindowInsets();
        if (wi == null) return 0;
        if (Build.VERSION.SDK_INT >= 30) {
            // Bars are counted even while hidden, so the bar stays clear of where they would
            // appear.
            Insets sb = wi.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            Insets cu = wi.getInsets(WindowInsets.Type.displayCutout());
            int s = left ? sb.left : sb.right;
            int c = left ? cu.left : cu.right;
            // The bars and the cutout share the same edge, so the larger of the two is taken
            // rather than their sum.
            return Math.max(s, c);
        }
        return left ? wi.getSystemWindowInsetLeft() : wi.getSystemWindowInsetRight();
    }

    // Park the pill beside the focused box, to its right when it fits, else its left,
    // vertically centered on the box, clamped on-screen. Shown only while a field is
    // focused and the bar is closed.
    private static void placeKey() {
        if (sKey == null) return;
        // The pill shows only while a field is focused and the bar is closed, so the two never
        // appear together.
        boolean show = sFocus && !sOpen;
        if (show) {
            int k = dp(56), margin = dp(8);
            // Before the first layout the root measures zero, so the display size is used instead.
            int sw = sRoot.getWidth() > 0 ? sRoot.getWidth()
                    : sAct.getResources().getDisplayMetrics().widthPixels;
            int sh = sRoot.getHeight() > 0 ? sRoot.getHeight()
                    : sAct.getResources().getDisplayMetrics().heightPixels;
            int bx = sBox[0], by = sBox[1], bw = sBox[2], bh = sBox[3];
            int x = bx + bw + margin;
            // Example at density 1 with a 1080-wide screen and a box at x=900, w=100: the right
            // side gives 1008, and 1008+56 overflows, so x = 900-56-8 = 836.
            if (x + k > sw) x = Math.max(0, bx - k - margin);
            int y = by + bh / 2 - k / 2;
            // With by=200 and bh=40, y = 200+20-28 = 192. The clamp keeps the pill inside [0,
            // sh-k], and gives 0 when the screen is shorter than the pill.
            y = Math.max(0, Math.min(y, sh - k));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) sKey.getLayoutParams();
            lp.leftMargin = x;
            lp.topMargin  = y;
            sKey.setLayoutParams(lp);
        }
        sKey.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Reveal the bar and raise the soft keyboard. Once the IME has been seen and
    // then goes away, sFollow collapses the bar.
    private static void open() {
        // The test connection is dropped so compose() builds a fresh one for this session.
        sOpen = true;  sTestIc = null;
        // A height of -1 never matches a real inset, so the first sFollow tick always applies the
        // margins. sImeSeen=false stops a slow keyboard from counting as already gone.
        sImeSeen = false; sImeGoneMs = 0; sImeH = -1;
        sBar.setVisibility(View.VISIBLE);
        // With sOpen now true, this hides the pill.
        placeKey();
        sEdit.requestFocus();
        sEdit.setSelection(sEdit.getText().length());
        final InputMethodManager imm = (InputMethodManager)
                sAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Posted so the request runs on a later UI pass, after the focus change has been handled.
        sEdit.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(sEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Remove before posting so repeated opens never run two polling loops.
        sUi.removeCallbacks(sFollow);
        sUi.post(sFollow);
    }

    // Collapse: hide the bar and the keyboard, hand focus back to the game and
    // report the end of the edit.
    private static void close(boolean accepted) {
        // OK, Done, Back and the IME-gone timeout can all land here. Only the first one ends the
        // edit and reports nativeDone.
        if (!sOpen) return;
        sOpen = false;  sUi.removeCallbacks(sFollow);
        final InputMethodManager imm = (InputMethodManager)
                sAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sEdit.getWindowToken(), 0);
        sEdit.clearFocus();
        sBar.setVisibility(View.GONE);
        LunaActivity.focusGame();
        // Brings the pill back if the engine still reports a focused field.
        placeKey();
        // Reported last, once the UI has settled. The value is true only from OK or Done; Back and
        // the keyboard timing out pass false.
        nativeDone(accepted);
    }

    // -- Engine entry points (marshaled onto the UI thread). ---------------

    // The engine reports whether a text field has focus and its screen box. Losing
    // focus while the bar is open collapses it without reporting an end of edit.
    public static void focus(final Activity a, final boolean on,
                             final int x, final int y, final int w, final int h) {
        // Engine calls may come from any thread. All state below is touched only on the UI thread.
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                build(a);
                sFocus = on;
                sBox[0] = x;
                sBox[1] = y;
                sBox[2] = w;
                sBox[3] = h;
                // This mirrors close() but skips nativeDone, because the edit ends here at the
                // engine's own request.
                if (!on && sOpen) {
                    sOpen = false;  sUi.removeCallbacks(sFollow);
                    ((InputMethodManager) sAct.getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                            sEdit.getWindowToken(), 0);
                    sEdit.clearFocus();
                    sBar.setVisibility(View.GONE);
                    LunaActivity.focusGame();
                }
                // Runs on every report, so the pill follows the box as it moves.
                placeKey();
            }
        });
    }

    // Edit one field: set the input type and length limit, seed the text and open
    // the bar if it is not already up.
    public static void show(final Activity a, final String text, final boolean secret,
                            final boolean number, final int maxBytes) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                build(a);
                // Mute the watcher while seeding, so the engine's own text is not
                // echoed back.
                sMute = true;
                // When number is set it wins over secret.
                sEdit.setInputType(number
                        ? InputType.TYPE_CLASS_NUMBER
                        : (secret
                                ? (InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                : (InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)));
                // Filters are set before the text, so the seeded text is already held to the new
                // limit, counted in UTF-8 bytes. Zero or less clears all filters.
                sEdit.setFilters(maxBytes > 0
                        ? new InputFilter[]{ new InputFilter() {
                            public CharSequence filter(CharSequence src, int start, int end,
                                                       Spanned dst, int dstart, int dend) {
                                int room = maxBytes - utf8(dst.subSequence(0, dstart))
                                        - utf8(dst.subSequence(dend, dst.length()));
                                int keep = start;
                                while (keep < end) {
                                    int next = Math.min(end, keep
                                            + Character.charCount(Character.codePointAt(src, keep)));
                                    if ((room -= utf8(src.subSequence(keep, next))) < 0) break;
                                    keep = next;
                                }
                                return keep == end ? null : src.subSequence(start, keep);
                            }
                        } }
                        : new InputFilter[0]);
                sEdit.setText(text);
                sMute = false;
                if (!sOpen) {
                    open();
                } else {
                    // Already open: only the caret moves, to the end of the new text.
                    sEdit.setSelection(sEdit.getText().length());
                }
            }
        });
    }

    private static int utf8(CharSequence s) {
        return s.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    // Test hook: inject composing text (commit == false) or a commit (true) into the
    // edit field's input connection, as an IME would. The connection is created
    // lazily via onCreateInputConnection, since without a real keyboard nothing
    // else asks for one.
    private static InputConnection sTestIc;
    public static void compose(final String s, final boolean commit) {
        // Before the first build() nothing exists to compose into.
        if (sAct == null) return;
        sAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!sOpen) return; // only compose while the bar is up
                if (sTestIc == null) {
                    // A blank EditorInfo is enough, since no keyboard reads it.
                    sTestIc = sEdit.onCreateInputConnection(new EditorInfo());
                }
                if (sTestIc == null) return;
                // A cursor position of 1 places the caret after the inserted text. The text lands
                // in the Editable, so the watcher reports it to the engine.
                if (commit) sTestIc.commitText(s, 1);
                else        sTestIc.setComposingText(s, 1);
            }
        });
    }

    // Status line: bar state, pill visibility and the last IME height.
    public static String state() {
        // Example right after open(), before the first tick: "open key=hidden ime=-1".
        return (sOpen ? "open" : "closed")
                + " key=" + (sKey != null && sKey.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " ime=" + sImeH;
    }

    // Keeps the bar above the keyboard and collapses it once the keyboard is gone.
    private static final Runnable sFollow = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the bar is closed by any path.
            if (!sOpen) return;
            int h = imeHeight();
            // Layout is redone only when the height changes, not on every 50 ms tick.
            if (h != sImeH) {
                sImeH = h;
                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) sBar.getLayoutParams();
                lp.bottomMargin = h;
                lp.leftMargin   = sideInset(true);
                lp.rightMargin  = sideInset(false);
                sBar.setLayoutParams(lp);
            }
            if (h > 0) {
                sImeSeen = true;
                sImeGoneMs = 0;
            } else if (sImeSeen && (sImeGoneMs += 50) >= 400) {
                // Collapse ONLY after the keyboard was seen and then stayed gone
                // for 400 ms.
                close(false);
                // Returns without reposting, which ends the loop.
                return;
            }
            sUi.postDelayed(this, 50);
        }
    };

    static native void nativeText(String text);
    // Reports the end of an edit; true when accepted with OK or Done.
    static native void nativeDone(boolean accepted);

    // Pixel-art keyboard pill.
    static final class KeyButton extends View {
        private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mR = new RectF();
        KeyButton(Context c){super(c);mFill.setColor(0xE0182030);mLine.setColor(0xFFE8E0C8);mLine.setStyle(Paint.Style.STROKE);setContentDescription("Keyboard");}
        /**
         * All sizes are fractions of the view, so the drawing scales with the pill: a frame, two
         * rows of five keys, and a space bar. mR is reused so onDraw allocates nothing.
         */
        @Override protected void onDraw(Canvas c){float w=getWidth(),h=getHeight(),s=Math.min(w,h);mR.set(1,1,w-1,h-1);c.drawRoundRect(mR,s*.22f,s*.22f,mFill);mLine.setStrokeWidth(s*.045f);mLine.setStyle(Paint.Style.STROKE);mR.set(w*.18f,h*.3f,w*.82f,h*.72f);c.drawRoundRect(mR,s*.06f,s*.06f,mLine);mLine.setStyle(Paint.Style.FILL);float d=s*.055f;for(int y=0;y<2;y++)for(int x=0;x<5;x++){float cx=w*(.27f+x*.115f),cy=h*(.4f+y*.11f);c.drawRect(cx-d/2,cy-d/2,cx+d/2,cy+d/2,mLine);}c.drawRect(w*.36f,h*.615f-d/2,w*.64f,h*.615f+d/2,mLine);} }

    // An EditText that sees the Back key on the pre-IME dispatch path, so a single
    // Back press collapses the bar instead of only dismissing the keyboard.
    static final class Edit extends EditText {
        Edit(Context c) { super(c); }
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Both the down and the up are consumed, so neither the IME nor the activity acts on
            // Back. Closing only on the up gives one close per press.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) close(false);
                return true;
            }
            return super.onKeyPreIme(keyCode, event);
        }
    }
}
