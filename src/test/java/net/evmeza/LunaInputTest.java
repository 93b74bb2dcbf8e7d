/*
 * Walks one edit round trip through LunaInput and compares what the engine log recorded. find()
 * searches the view tree depth first and returns the first match or null, and its typed form casts
 * that match. The test opens the bar by tapping the pill, ends edits by OK, Done, Back and focus
 * loss, and reads LunaInput.state() between steps.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LunaInputTest {
    static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        if (v instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                // Pre-order: a parent is tested before its children, and the first child subtree
                // with a match wins.
                View t = find(group.getChildAt(i), match);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends View> T find(View v, Class<T> type) {
        return type.cast(find(v, type::isInstance));
    }

    @Test
    public void barOpensSendsTextAndEnds() throws Exception {
        LunaActivity act = Robolectric.buildActivity(LunaActivity.class).setup().get();
        EngineLog engine = new EngineLog();
        View decor = act.getWindow().getDecorView();

        LunaInput.focus(act, true, 20, 100, 100, 40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closed key=shown ime=0", LunaInput.state());

        // The user taps the pill; the engine seeds the field, which is not echoed back.
        find(decor, LunaInput.KeyButton.class).performClick();
        // Seeded with a limit of 12 bytes, well above the text used here.
        LunaInput.show(act, "Ann", false, false, 12);
        shadowOf(Looper.getMainLooper()).idle();
        LunaInput.Edit edit = find(decor, LunaInput.Edit.class);
        assertEquals("Ann", edit.getText().toString());
        edit.getText().append("a");
        // Finds the OK button by its label; any TextView with that text would match.
        find(decor, v -> v instanceof TextView && "OK".contentEquals(((TextView) v).getText())).performClick();
        assertEquals("closed key=shown ime=0", LunaInput.state());

        // Done accepts, Back cancels.
        find(decor, LunaInput.KeyButton.class).performClick();
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        find(decor, LunaInput.KeyButton.class).performClick();
        edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Focus loss collapses the open bar without an end of edit.
        find(decor, LunaInput.KeyButton.class).performClick();
        LunaInput.focus(act, false, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closed key=hidden ime=-1", LunaInput.state());

        // Only one text line: OK sends the edited text and a true done, Done sends only a true
        // done, Back sends a false one, and focus loss sends nothing.
        assertEquals(List.of("nativeText Anna", "nativeDone true", "nativeDone true", "nativeDone false"),
                engine.lines());
    }
}
