// Stand-in for the device's launcher: starts the stand-in server, launches LunaActivity under
// Robolectric as the launcher would, lets its session run, prints the "LunaSetup" log, then
// destroys the activity and stops the server. Run: mvn -q test -Dtest=LunaLaunch
package stubs;

import android.util.Log;

import java.io.File;

import net.evmeza.LunaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LunaLaunch {
    /** Launches LunaActivity and waits for its session to reach the app-update step. */
    public static ActivityController<LunaActivity> start() throws InterruptedException {
        Device.boot(RuntimeEnvironment.getApplication());
        ActivityController<LunaActivity> app = Robolectric.buildActivity(LunaActivity.class).setup();
        if (!Device.runUntil(() -> ShadowLog.getLogsForTag("LunaSetup").stream()
                .anyMatch(l -> l.msg.startsWith("app update")), 30000)) {
            throw new AssertionError("the session did not reach the app-update step");
        }
        return app;
    }

    @Test
    public void launch() throws Exception {
        LunaServer server = new LunaServer(8765, new File("target/server"));
        try {
            start().pause().stop().destroy();
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("LunaSetup")) {
                System.out.println((l.type == Log.WARN ? "W " : "I ") + "LunaSetup: " + l.msg);
            }
        } finally {
            server.stop();
        }
    }
}
