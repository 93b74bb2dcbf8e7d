/*
 * Checks where the keyboard pill lands next to a focused box and how show() sets up the edit
 * field. The secret and number flags pick the input type, and a byte limit trims the seeded text.
 * The pill's margins are read back through LunaInputTest.find() after the main looper is idled.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LunaInputRulesTest {
    private LunaActivity act;

    private int[] pillAt(int x, int y, int w, int h) {
        LunaInput.focus(act, true, x, y, w, h);
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) LunaInputTest.find(
                act.getWindow().getDecorView(), LunaInput.KeyButton.class).getLayoutParams();
        return new int[] { lp.leftMargin, lp.topMargin };
    }

    private LunaInput.Edit show(String text, boolean secret, boolean number, int max) {
        LunaInput.show(act, text, secret, number, max);
        shadowOf(Looper.getMainLooper()).idle();
        return LunaInputTest.find(act.getWindow().getDecorView(), LunaInput.Edit.class);
    }

    @Test
    public void pillSitsBesideTheBoxOnScreenAndShowSetsTheField() throws Exception {
        ActivityController<LunaActivity> app = Robolectric.buildActivity(LunaActivity.class).setup();
        act = app.get();
        // mdpi: the pill is 56 px with an 8 px margin, on a 320 px wide screen
        assertEquals("[128, 92]", Arrays.toString(pillAt(20, 100, 100, 40)));
        View key = LunaInputTest.find(act.getWindow().getDecorView(), LunaInput.KeyButton.class);
        int bottom = ((View) key.getParent()).getHeight() - 56;
        // 250+50+8 would run off the screen, so the pill goes to the left: 250-8-56 = 186. The top
        // is clamped to the parent's height minus the pill.
        assertEquals("[186, " + bottom + "]", Arrays.toString(pillAt(250, 2000, 50, 40)));
        // No room on either side clamps left to 0, and the centred top of 5-28 clamps to 0.
        assertEquals("[0, 0]", Arrays.toString(pillAt(10, 0, 300, 10)));

        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
                show("", false, false, 0).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                show("", true, false, 0).getInputType());
        // The number flag wins over the secret flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER, show("", true, true, 0).getInputType());
        assertEquals("abcd", show("abcdefgh", false, false, 4).getText().toString());
        // A limit of 0 leaves the text whole.
        assertEquals("abcdefgh", show("abcdefgh", false, false, 0).getText().toString());
        // The limit is in bytes: two-byte letters, then a four-byte one that no longer fits
        assertEquals("\u00e9\u00e9", show("\u00e9\u00e9\u00e9", false, false, 4).getText().toString());
        // "ab" is 2 bytes and the emoji 4, so 6 exceeds 5 and the whole surrogate pair is dropped.
        assertEquals("ab", show("ab\ud83d\ude00", false, false, 5).getText().toString());

        // A recreated activity gets its own pill, even though the bar was open in the old one.
        act = app.recreate().get();
        assertEquals("[128, 92]", Arrays.toString(pillAt(20, 100, 100, 40)));
        assertEquals(View.VISIBLE, LunaInputTest.find(act.getWindow().getDecorView(),
                LunaInput.KeyButton.class).getVisibility());
    }
}
