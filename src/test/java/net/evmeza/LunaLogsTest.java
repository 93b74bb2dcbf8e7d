/*
 * Checks exportLogs(). It zips the data folder's text files, together with device and logcat
 * dumps, into the public Download area. It shows the saved path in a toast, returns the same text,
 * and opens a share chooser whose stream URI points at the zip.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LunaLogsTest {
    @Test
    public void zipLandsInDownloadsAndIsShared() throws Exception {
        LunaActivity act = Robolectric.buildActivity(LunaActivity.class).setup().get();
        File data = act.getExternalFilesDir(null);
        new File(data, "System").mkdirs();
        Files.writeString(new File(data, "render_stats.txt").toPath(), "gpuskin=1\n");
        Files.writeString(new File(data, "System/render_stats.txt").toPath(), "va_peak_mb=3\n");

        String status = act.exportLogs(data.getPath());
        // The file name carries an eight-digit and a six-digit stamp.
        assertTrue(status, status.matches("Saved to Download/EvmeZa/EvmeZa_logs_\\d{8}-\\d{6}\\.zip"));
        assertEquals(status, ShadowToast.getTextOfLatestToast());

        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and that intent's EXTRA_STREAM is the zip's content
        // URI.
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(act.getContentResolver().openInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Order matters: device info first, then the data files with their relative paths, then
        // the two logcat files.
        assertEquals(List.of("device.txt", "render_stats.txt", "System/render_stats.txt", "logcat.txt",
                "logcat_crash.txt"), names);
    }
}
