/*
 * Drives the update path against a local HTTP server on port 8765 that serves a temporary folder.
 * serve() writes an update file and its manifest. The tests cover the version gate, the size
 * check, the download into the app's update folder, the install-right branch, and the installer
 * status returning to the activity.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubs.Device;
import stubs.LunaLaunch;
import stubs.LunaServer;

@RunWith(RobolectricTestRunner.class)
public class LunaAppUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application ctx = RuntimeEnvironment.getApplication();
    private LunaServer server;
    private String sha;

    @After
    public void stop() {
        // The fixed port must be freed after each test so the next test can bind it.
        if (server != null) server.stop();
    }

    /** The update server offers luna-2.apk under the given version code and size (this build is 1). */
    private void serve(long versionCode, long size) throws Exception {
        byte[] apk = new byte[300000];
        apk[1] = 2;
        File file = new File(tmp.getRoot(), "luna-2.apk");
        Files.write(file.toPath(), apk);
        sha = LunaData.sha256(file);
        // The manifest carries the digest in upper case while sha keeps the lower-case form from
        // sha256(), so a passing download shows the case difference is accepted.
        Files.writeString(new File(tmp.getRoot(), "app.json").toPath(), new JSONObject()
                .put("versionCode", versionCode).put("versionName", "0.2")
                .put("url", "http://127.0.0.1:8765/luna-2.apk").put("sha256", sha.toUpperCase()).put("size", size)
                .toString());
        server = new LunaServer(8765, tmp.getRoot());
    }

    private File apk() {
        return new File(ctx.getFilesDir(), "update/EvmeZa-2.apk");
    }

    @Test
    public void newerVersionIsDownloadedAndCommitted() throws Exception {
        serve(2, 300000);
        // Granting the install right sends the update on to install instead of to the
        // unknown-sources setting.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<LunaActivity> app = LunaLaunch.start();
        // Waits up to 30000 ms for the first started activity, the installer status; by then the
        // downloaded file must match the served digest.
        assertTrue(Device.runUntil(() -> shadowOf(ctx).peekNextStartedActivity() != null, 30000));
        assertEquals(sha, LunaData.sha256(apk()));
        // The committed session's status comes back to the activity.
        Intent status = shadowOf(ctx).getNextStartedActivity();
        assertEquals(LunaAppUpdate.ACTION_STATUS, status.getAction());
        // The activity logs the status only once it is delivered as a new intent.
        app.newIntent(status);
        assertTrue(ShadowLog.getLogsForTag("LunaSetup").stream().anyMatch(l -> l.msg.startsWith("app update: status")));
    }

    @Test
    public void withoutInstallRightTheSettingOpens() throws Exception {
        serve(2, 300000);
        LunaLaunch.start();
        assertTrue(Device.runUntil(() -> shadowOf(ctx).peekNextStartedActivity() != null, 30000));
        // No right was granted here, so the settings screen is started instead of an install.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(ctx).getNextStartedActivity().getAction());
    }

    @Test
    public void oldVersionOrBadFileIsRefused() throws Exception {
        serve(1, 300000);
        LunaConfig cfg = LunaConfig.load(ctx);
        // Version code 1 equals this build's, so no update is offered.
        assertNull(LunaAppUpdate.check(ctx, cfg));
        // Stopped first because serve() binds the same port again.
        server.stop();
        serve(2, 300001);
        LunaAppUpdate.Available a = LunaAppUpdate.check(ctx, cfg);
        // The manifest says 300001 bytes but 300000 are served, so the size check fails. download
        // returns null and leaves neither the file nor its .part sibling.
        assertNull(LunaAppUpdate.download(ctx, a, n -> {}));
        assertFalse(apk().exists());
        assertFalse(new File(apk().getPath() + ".part").exists());
    }

    @Test
    public void installerAskingForTheUserStartsItsConfirmation() {
        ActivityController<LunaActivity> app = Robolectric.buildActivity(LunaActivity.class).setup();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.newIntent(new Intent(LunaAppUpdate.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // A pending-user-action status makes the activity start the intent carried in
        // EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowOf(app.get()).getNextStartedActivity().getAction());
    }
}
