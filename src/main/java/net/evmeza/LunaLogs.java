package net.evmeza;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * "Copy the logs" — bundle what a bug report needs into one zip and hand it to the
 * share sheet. The zip is written into the public Download folder through MediaStore
 * and shared by its content URI.
 *
 * Collected: device/build identification (model, android, ABIs, data directory);
 * the engine's log and stats files listed in FILES; and logcat for our pid plus the
 * crash buffer.
 */
final class LunaLogs {

    // Files under the data directory, relative paths. Missing files are simply skipped.
    private static final String[] FILES = {
        "rvk_texfmt.txt",
        "render_stats.txt",
        "renderervk_notimpl.txt",
        "rvk_frametime.txt",
        "startup.log",
        "System/render_stats.txt",
    };

    private LunaLogs() {}

    /** Zip everything up and open the chooser. Returns a one-line status. */
    static String export(Activity act, String dataDir) {
        // The name is local time at one-second resolution.
        String name = "EvmeZa_logs_" + new SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip";
        Uri shareUri = null;
        String status;
        try {
            // Write directly into the public Download collection instead of an app-owned
            // file.
            ContentValues values = new ContentValues();
            // The Downloads collection and RELATIVE_PATH need API 29 or later.
            values.put(MediaStore.DownloadColumns.DISPLAY_NAME, name);
            values.put(MediaStore.DownloadColumns.MIME_TYPE, "application/zip");
            values.put(MediaStore.DownloadColumns.RELATIVE_PATH,
                       Environment.DIRECTORY_DOWNLOADS + "/EvmeZa");
            ContentResolver resolver = act.getContentResolver();
            Uri out = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            // A failed insert falls into the catch below, so no share happens.
            if (out == null) throw new Exception("no Downloads entry");
            // Used only when the status starts with "Saved"; a failed write deletes the entry.
            shareUri = out;

            try (OutputStream os = resolver.openOutputStream(out);
                 ZipOutputStream zip = new ZipOutputStream(os)) {
                put(zip, "device.txt", device(dataDir).getBytes("UTF-8"));
                for (String f : FILES) {
                    File src = new File(dataDir, f);
                    // Each file is capped near 8 MiB (8 << 20 = 8,388,608 bytes).
                    if (src.isFile()) put(zip, f, read(new FileInputStream(src), 8 << 20));
                }
                // -d dumps and exits, so run() finishes. --pid limits the output to this process.
                put(zip, "logcat.txt", run(new String[]{"logcat", "-d", "-v", "threadtime",
                        "--pid", String.valueOf(android.os.Process.myPid())}));
                // The crash buffer is not filtered by pid.
                put(zip, "logcat_crash.txt", run(new String[]{"logcat", "-d", "-b", "crash",
                        "-v", "threadtime"}));
            }
            status = "Saved to Download/EvmeZa/" + name;
        } catch (Exception e) {
            status = "Could not save the logs: " + e;
            if (shareUri != null) act.getContentResolver().delete(shareUri, null, null);
        }

        final String msg = status;
        // The status text decides whether the chooser opens, so any exception above skips sharing.
        final Uri shared = status.startsWith("Saved") ? shareUri : null;
        act.runOnUiThread(() -> {
            Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
            if (shared != null) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/zip");
                send.putExtra(Intent.EXTRA_STREAM, shared);
                send.putExtra(Intent.EXTRA_SUBJECT, name);
                // Lets the receiving app read the content URI.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    act.startActivity(Intent.createChooser(send, "Send the Luna Infinity logs"));
                } catch (Exception ignored) {
                    // The file is already visible in Download/EvmeZa.
                }
            }
        });
        return status;
    }

    private static String device(String dataDir) {
        StringBuilder b = new StringBuilder();
        b.append("manufacturer = ").append(Build.MANUFACTURER).append('\n');
        b.append("model = ").append(Build.MODEL).append('\n');
        b.append("device = ").append(Build.DEVICE).append('\n');
        b.append("hardware = ").append(Build.HARDWARE).append('\n');
        // The SoC fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            b.append("soc = ").append(Build.SOC_MANUFACTURER).append(' ')
                             .append(Build.SOC_MODEL).append('\n');
        }
        b.append("android = ").append(Build.VERSION.RELEASE)
                             .append(" (sdk ").append(Build.VERSION.SDK_INT).append(")\n");
        b.append("abis = ").append(String.join(",", Build.SUPPORTED_ABIS)).append('\n');
        b.append("data = ").append(dataDir).append('\n');
        return b.toString();
    }

    private static void put(ZipOutputStream zip, String name, byte[] body)
            throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(body);
        zip.closeEntry();
    }

    private static byte[] read(InputStream in, int cap) throws Exception {
        try (in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[65536];
            int n;
            while ((n = in.read(tmp)) > 0 && buf.size() < cap) buf.write(tmp, 0, n);
            return buf.toByteArray();
        }
    }

    /** Run a command and capture its (bounded) combined output. */
    private static byte[] run(String[] cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            StringBuilder s = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String line;
                // Checked before each append, so the text stops after the first line that crosses
                // 16 << 20 = 16,777,216 chars.
                while ((line = r.readLine()) != null && s.length() < (16 << 20)) {
                    s.append(line).append('\n');
                }
            }
            // The output is drained first, so a full pipe cannot block the process before it
            // exits.
            p.waitFor();
            return s.toString().getBytes("UTF-8");
        } catch (Exception e) {
            // The failure text becomes the entry body, so one failed command does not fail the
            // export.
            return ("could not run " + cmd[0] + ": " + e).getBytes();
        }
    }
}
