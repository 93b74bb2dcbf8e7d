/*
 * Runs the work done at each start. The config loads on the caller's thread. A named background
 * thread then sends pending crash reports, checks for an app update and downloads it. The install
 * is handed back to the UI thread. The volatile sActivity acts as the cancel flag: each later step
 * checks that it still names the starting activity, so stop() lets the current step finish and
 * skips the rest.
 */
package net.evmeza;

import android.app.Activity;
import android.util.Log;

import java.io.File;

/**
 * The work that runs at each start: the channel config, then on one background thread the
 * crash report and the in-place app update.
 */
final class LunaSession {
    // The activity whose session runs; cleared by stop().
    private static volatile Activity sActivity;

    private LunaSession() {}

    static void start(final Activity act) {
        final LunaConfig cfg;
        try {
            cfg = LunaConfig.load(act);
        } catch (Exception e) {
            // Without a config nothing else runs; the failure goes out with the next report.
            Log.w("LunaSetup", "config: " + e);
            LunaCrash.noteSetupFailure(act, "config: " + e);
            return;
        }
        Log.i("LunaSetup", "config: channel " + cfg.channel);
        // Set only after the config loaded, so a start that fails never becomes the running
        // session.
        sActivity = act;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = act.getExternalFilesDir(null);
                LunaCrash.sendPending(act, cfg, dir, LunaCrash.readSession(dir));
                if (sActivity != act) return;
                final LunaAppUpdate.Available a = LunaAppUpdate.check(act, cfg);
                if (a == null || sActivity != act) return;
                // One log line per tenth of the download.
                final long[] step = { -1 };
                final File apk = LunaAppUpdate.download(act, a, new LunaData.Bytes() {
                    @Override
                    public void total(long bytes) {
                        // Integer tenths: for a 300000-byte update, 65536 bytes gives 2 and 131072
                        // gives 4. So each log line marks a new tenth, and a chunk-sized jump can
                        // pass over some tenths.
                        if (bytes * 10 / a.size != step[0]) {
                            step[0] = bytes * 10 / a.size;
                            Log.i("LunaSetup", "app update: " + bytes + " of " + a.size + " bytes");
                        }
                    }
                });
                if (apk == null) return;
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been destroyed while the download ran.
                        if (sActivity != act) return;
                        // Without the install right the settings screen opens and this start
                        // installs nothing.
                        if (!LunaAppUpdate.mayInstall(act)) {
                            LunaAppUpdate.openInstallSetting(act);
                            return;
                        }
                        try {
                            LunaAppUpdate.install(act, apk);
                        } catch (Exception e) {
                            Log.w("LunaSetup", "app update install: " + e);
                        }
                    }
                });
            }
        }, "LunaSession").start();
    }

    /**
     * Ends what start() began: the step under way finishes, and the later steps and the UI
     * hand-off are skipped.
     */
    static void stop(Activity act) {
        // Only the matching activity clears the field, so a late stop() from an old activity does
        // not cancel a newer activity's session.
        if (sActivity == act) sActivity = null;
    }
}
