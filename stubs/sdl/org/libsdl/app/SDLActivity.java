// Stand-in for SDL3's Java side (org.libsdl.app.SDLActivity), which no registry serves: it
// loads the libraries that getLibraries() names and sets a plain focusable view as the content,
// where the real one hosts SDL's render surface. Only what LunaActivity uses is here.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {
    // The view that holds the game's keyboard focus.
    protected static View mSurface;

    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In array order, as SDL does.
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
        // No SDL main thread starts here; SDL's own starts one once its surface is ready.
        mSurface = new View(this);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        setContentView(mSurface);
    }
}
