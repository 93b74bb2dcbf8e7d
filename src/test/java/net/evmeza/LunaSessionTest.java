/*
 * Checks the crash-report path end to end: crash records in the external files dir's crash folder,
 * a session.txt, a noted setup failure and a native exit with a tombstone are left behind, and
 * then LunaActivity is launched. With LunaServer listening, a single report must carry the valid
 * records newest first plus an android section. Delivery then moves every record file read into
 * crash/sent and removes the setup_fail preference. With no server nothing moves, and a later
 * sendPending reports only twenty records and leaves the rest pending.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import stubs.LunaLaunch;
import stubs.LunaServer;

@RunWith(RobolectricTestRunner.class)
public class LunaSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The crash folder and session.txt both live under this directory, and the second test also
     * passes it to sendPending.
     */
    private final File dir = ctx.getExternalFilesDir(null);
    private final File crash = new File(dir, "crash");
    private LunaServer server;

    @After
    public void stop() {
        // Null when a test launches without a server, as the first launch of
        // whatIsNotDeliveredStaysPending does; stopping frees port 8765 for the next test.
        if (server != null) server.stop();
    }

    private void engineLeavesCrashes() throws Exception {
        crash.mkdirs();
        Files.writeString(new File(crash, "1700000001.txt").toPath(),
                "LUNA_CRASH 1\ntime 1700000001\npid 4242\nsignal 11\nbuild_id 0123456789abcdef\n"
                        + "pc 0 0x7f001234 libluna_client.so 0x1234\n");
        Files.writeString(new File(crash, "1700000002.txt").toPath(),
                "LUNA_CRASH 1\ntime 1700000002\npid 7\nsignal 6\npc 0 0x7f00 libc.so 0xbeef\n");
        // The last three records are not expected in the report: one has header version 2, one has
        // no time line and one has a non-numeric time. The first test still expects all five files
        // moved to sent.
        Files.writeString(new File(crash, "1700000003.txt").toPath(), "LUNA_CRASH 2\ntime 1700000003\n");
        Files.writeString(new File(crash, "1700000004.txt").toPath(), "LUNA_CRASH 1\npid 9\n");
        Files.writeString(new File(crash, "1700000005.txt").toPath(), "LUNA_CRASH 1\ntime 17000x\n");
        Files.writeString(new File(dir, "session.txt").toPath(), "map=harbor\nping=40\n");
        LunaCrash.noteSetupFailure(ctx, "config: earlier");
        // The system's exit list gets a native crash whose trace is a tombstone with crashing
        // thread 42, which the report is expected to show as SIGSEGV.
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(1700000005000L)
                        .setTraceInputStream(new ByteArrayInputStream(LunaTombstoneTest.tombstone(42))).build());
    }

    @Test
    public void startReportsCrashesAndRetiresThem() throws Exception {
        engineLeavesCrashes();
        // Started before the launch so the session's POST succeeds; the first accepted body is
        // stored as report-1.json in the temporary root.
        server = new LunaServer(8765, tmp.getRoot());

        LunaLaunch.start().pause().stop().destroy();

        JSONObject report = new JSONObject(Files.readString(new File(tmp.getRoot(), "report-1.json").toPath()));
        assertEquals(2, report.getJSONArray("crashes").length());
        // Crashes come newest first, so the record timed 1700000002 precedes the one timed
        // 1700000001.
        JSONObject newest = report.getJSONArray("crashes").getJSONObject(0);
        JSONObject oldest = report.getJSONArray("crashes").getJSONObject(1);
        // Worked values for the second file: signal 6 gives code 00000006 as eight hex digits, pc
        // offset 0xbeef gives beef, and with no build_id line the module_stamp is 0.
        assertEquals("libc.so beef 00000006 0", newest.getString("module") + " " + newest.getString("offset")
                + " " + newest.getString("code") + " " + newest.getString("module_stamp"));
        // For the first file, signal 11 gives 0000000b and build_id 0123456789abcdef gives its
        // first eight characters. The record 1700000001242 equals time 1700000001 times 1000 plus
        // 242, the last three digits of pid 4242.
        assertEquals("libluna_client.so 1234 0000000b 01234567 1700000001242", oldest.getString("module") + " "
                + oldest.getString("offset") + " " + oldest.getString("code") + " "
                + oldest.getString("module_stamp") + " " + oldest.getLong("record"));
        JSONObject android = report.getJSONObject("android");
        assertEquals("harbor", android.getJSONObject("last_session").getString("map"));
        JSONObject exit = android.getJSONArray("exits").getJSONObject(0);
        assertEquals("crash_native SIGSEGV", exit.getString("reason") + " "
                + exit.getJSONObject("tombstone").getString("signal"));
        assertEquals("config: earlier", android.getJSONObject("setup_fail").getString("text"));

        // Retired files include the three that never reached the report.
        String[] sent = new File(crash, "sent").list();
        Arrays.sort(sent);
        assertEquals("[1700000001.txt, 1700000002.txt, 1700000003.txt, 1700000004.txt, 1700000005.txt]",
                Arrays.toString(sent));
        // The preference is removed only after a delivered report, as the second test's first
        // launch shows.
        assertFalse(ctx.getSharedPreferences("luna", Context.MODE_PRIVATE).contains("setup_fail"));
    }

    @Test
    public void whatIsNotDeliveredStaysPending() throws Exception {
        engineLeavesCrashes();
        // No server is listening, so the report cannot be delivered: all five record files and the
        // setup_fail preference must survive.
        LunaLaunch.start().pause().stop().destroy();
        assertEquals(5, crash.list((d, n) -> n.endsWith(".txt")).length);
        assertTrue(ctx.getSharedPreferences("luna", Context.MODE_PRIVATE).contains("setup_fail"));

        // Twenty newer records fill the next report; the older files wait for the one after.
        for (int i = 10; i < 30; i++) {
            // File names and times run from 1700000010 to 1700000029, all newer than the five
            // older records.
            Files.writeString(new File(crash, "17000000" + i + ".txt").toPath(),
                    "LUNA_CRASH 1\ntime 17000000" + i + "\n");
        }
        server = new LunaServer(8765, tmp.getRoot());
        LunaCrash.sendPending(ctx, LunaConfig.load(ctx), dir, "");
        JSONObject report = new JSONObject(Files.readString(new File(tmp.getRoot(), "report-1.json").toPath()));
        // Twenty newer records plus the two valid older ones give 22 candidates, and only twenty
        // fit in one report.
        assertEquals(20, report.getJSONArray("crashes").length());
        // The native exit added by the fixture still appears in this second report.
        assertEquals(1, report.getJSONObject("android").getJSONArray("exits").length());
        // Of the 25 .txt files, 20 reported ones move to sent, leaving five.
        assertEquals(5, crash.list((d, n) -> n.endsWith(".txt")).length);
    }
}
