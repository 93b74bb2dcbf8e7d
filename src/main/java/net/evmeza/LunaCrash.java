/*
 * Builds one crash report from the client directory and POSTs it as JSON to the configured URL.
 * Each "LUNA_CRASH 1" text file under crash/ becomes a compact record. The report also carries
 * device facts, render stats, texture-format keys, the last session, recent process exits and any
 * stored setup failure. Shared state lives in the "luna" SharedPreferences: install_id,
 * setup_fail/setup_fail_at, and the exit_seen/exit_sending pair. exits(context) stages
 * exit_sending while the report is built, and sendPending promotes it to exit_seen only after a
 * marked, accepted response, which is also the only time files move to crash/sent/.
 */
package net.evmeza;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs pending crash records from crash/ to the report endpoint. Records move to crash/sent/
 * only after the server confirms delivery with the X-Luna-Report header.
 */
final class LunaCrash {
    /** Max records per report */
    private static final int MAX_PER_REPORT = 20;
    /** Names of ApplicationExitInfo.REASON_* values, indexed by reason code */
    private static final String[] EXIT_REASON = {"unknown", "exit_self", "signaled", "low_memory",
        "crash", "crash_native", "anr", "initialization_failure", "permission_change",
        "excessive_resource_usage", "user_requested", "user_stopped", "dependency_died",
        "other", "freezer", "package_state_change", "package_updated"};

    /**
     * Stable anonymous client id: 16 lowercase hex chars from SharedPreferences, created once.
     */
    static String installId(Context context) {
        // A missing value reads as "" and fails the pattern, as does any malformed stored value,
        // so both cases create a fresh id.
        SharedPreferences prefs = context.getSharedPreferences("luna", Context.MODE_PRIVATE);
        String stored = prefs.getString("install_id", "");
        if (!stored.matches("[0-9a-f]{16}")) {
            byte[] raw = new byte[8];
            new SecureRandom().nextBytes(raw);
            StringBuilder hex = new StringBuilder();
            for (byte b : raw) {
                // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and the eight
                // bytes always give exactly 16 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            stored = hex.toString();
            // apply() persists in the background; the new value is returned straight away, so
            // later calls in this process read the same id.
            prefs.edit().putString("install_id", stored).apply();
        }
        return stored;
    }

    private static String iso(long epochMs) {
        // A new formatter per call, pinned to UTC with a literal Z, so epoch 0 formats as
        // "1970-01-01T00:00:00Z".
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(epochMs));
    }

    /** Android version line, stripped to word characters, spaces, dots and dashes. */
    private static String os() {
        String raw = "Android " + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL;
        // Characters outside letters, digits, underscore, space, dot and dash are dropped, so a
        // model such as "X(1)" becomes "X1".
        return raw.replaceAll("[^\\w .\\-]", "").trim();
    }

    /** One crash record as a LUNA_CRASH 1 JSON object, or null when unparseable. */
    static JSONObject record(File file, long myVersionCode) throws Exception {
        // The whole file is read before checking the header, and the header must be the exact
        // first line including its newline.
        String text = new String(LunaData.readAll(new FileInputStream(file)), "UTF-8");
        if (!text.startsWith("LUNA_CRASH 1\n")) {
            return null;
        }
        long time = 0;
        long pid = 0;
        long signal = 0;
        String buildId = "-";
        String module = "?";
        String offset = "0";
        try {
            // Each line splits on single spaces; an empty line still yields one empty field, so
            // parts[0] is always present. A repeated key overwrites the earlier value, and unknown
            // keys are ignored.
            for (String line : text.split("\n")) {
                String[] parts = line.split(" ");
                if (parts[0].equals("time") && parts.length > 1) {
                    time = Long.parseLong(parts[1]);
                } else if (parts[0].equals("pid") && parts.length > 1) {
                    pid = Long.parseLong(parts[1]);
                } else if (parts[0].equals("signal") && parts.length > 1) {
                    signal = Long.parseLong(parts[1]);
                } else if (parts[0].equals("build_id") && parts.length > 1) {
                    buildId = parts[1];
                } else if (parts[0].equals("pc") && parts.length >= 5) {
                    // pc line: fourth field is the module, fifth the offset
                    module = parts[3];
                    // Only a leading "0x" is removed, so "0x1a2b" becomes "1a2b" while a bare
                    // "1a2b" is kept as is.
                    offset = parts[4].replaceFirst("^0x", "");
                }
            }
        } catch (NumberFormatException e) {
            // A garbled number on a time, pid or signal line makes the file unparseable.
            return null;
        }
        // A file without a positive time line is rejected, even when it has the correct header.
        if (time <= 0) {
            return null;
        }
        // The default "-" and any build id shorter than 8 characters both give the stamp "0".
        String stamp = buildId.length() >= 8 ? buildId.substring(0, 8) : "0";
        JSONObject obj = new JSONObject();
        // Millisecond key: the crash second plus the pid folded into the sub-second part
        obj.put("record", time * 1000 + (pid % 1000));
        obj.put("time", iso(time * 1000));
        obj.put("app", "LUNAClient.exe");
        // A version code of 42 is reported as "0.42".
        obj.put("app_version", "0." + myVersionCode);
        obj.put("app_stamp", stamp);
        // Disallowed characters are replaced by underscores rather than dropped, so the module
        // name keeps its length.
        obj.put("module", module.replaceAll("[^\\w .\\-()\\[\\]]", "_"));
        // Only this library gets the build stamp; every other module reports "0".
        obj.put("module_stamp", module.equals("libluna_client.so") ? stamp : "0");
        // Signal 11 becomes "0000000b".
        obj.put("code", String.format(Locale.ROOT, "%08x", signal));
        // A longer offset keeps only its last 16 characters.
        obj.put("offset", offset.length() > 16 ? offset.substring(offset.length() - 16) : offset);
        obj.put("pid", pid);
        return obj;
    }

    /**
     * The session metadata from session.txt, or "" when missing or too large.
     */
    static String readSession(File clientDir) {
        try {
            File file = new File(clientDir, "session.txt");
            // Files of 4096 bytes or more are ignored, as are missing files; read errors also fall
            // back to "".
            if (!file.isFile() || file.length() >= 4096) {
                return "";
            }
            return new String(LunaData.readAll(new FileInputStream(file)), "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Remembers why the last start failed.
     * Delivered - and cleared - once a report actually reaches the server.
     */
    static void noteSetupFailure(Context context, String message) {
        SharedPreferences prefs = context.getSharedPreferences("luna", Context.MODE_PRIVATE);
        // The message is cut to 160 characters. A new call replaces both the text and its
        // timestamp.
        prefs.edit()
            .putString("setup_fail", message.length() > 160 ? message.substring(0, 160) : message)
            .putLong("setup_fail_at", System.currentTimeMillis())
            .apply();
    }

    /** "key=value" lines into a JSON object. */
    private static JSONObject keyValues(String text) throws Exception {
        JSONObject out = new JSONObject();
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            // A key must occupy positions 0 to 30, so a line with no '=', a leading '=' or a key
            // of 32 or more characters is skipped. A later duplicate key replaces the earlier one.
            if (eq > 0 && eq < 32) {
                out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return out;
    }

    private static JSONObject device(Context context, File clientDir) throws Exception {
        JSONObject out = new JSONObject();
        out.put("manufacturer", Build.MANUFACTURER);
        out.put("model", Build.MODEL);
        out.put("device", Build.DEVICE);
        out.put("hardware", Build.HARDWARE);
        // The SOC_* fields exist from API 31
        if (Build.VERSION.SDK_INT >= 31) {
            // trim() keeps the field tidy when one of the two SoC values is empty.
            out.put("soc", (Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim());
        }
        out.put("android", Build.VERSION.RELEASE);
        out.put("sdk", Build.VERSION.SDK_INT);
        out.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mem);
        // Shifting by 20 converts bytes to whole MiB, rounding down.
        out.put("ram_mb", mem.totalMem >> 20);
        out.put("ram_free_mb", mem.availMem >> 20);
        out.put("low_ram", am.isLowRamDevice());
        out.put("gles", am.getDeviceConfigurationInfo().getGlEsVersion());
        for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
            if ("android.hardware.vulkan.version".equals(feature.name)) {
                // The feature version packs the major number from bit 22 and the minor in bits 12
                // to 21, so 0x401000 is reported as "1.1".
                out.put("vulkan", (feature.version >> 22) + "."
                    + ((feature.version >> 12) & 0x3ff));
            } else if ("android.hardware.vulkan.level".equals(feature.name)) {
                out.put("vulkan_level", feature.version);
            }
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Configuration conf = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= 30) {
            // The largest window size is reported long side first, so 1080 by 2400 bounds become
            // "2400x1080". It is only reported from API 30.
            Rect bounds = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getMaximumWindowMetrics().getBounds();
            out.put("screen", Math.max(bounds.width(), bounds.height()) + "x"
                + Math.min(bounds.width(), bounds.height()));
        }
        out.put("dpi", dm.densityDpi);
        // smallest-screen-width also decides the tablet flag below
        out.put("smallest_dp", conf.smallestScreenWidthDp);
        out.put("font_scale", conf.fontScale);
        // Devices whose smallest width is 600dp or more count as tablets.
        out.put("tablet", conf.smallestScreenWidthDp >= 600);
        // free space on the client directory's partition
        out.put("storage_free_mb", new StatFs(clientDir.getPath()).getAvailableBytes() >> 20);
        return out;
    }

    private static final int MAX_TOMBSTONES_PER_REPORT = 2;

    /**
     * ApplicationExitInfo entries newer than the last reported one (exit_seen). Native crashes
     * get their tombstone attached on API 31+, at most two per report.
     */
    private static JSONArray exits(Context context) {
        // The report path consumes history: entries already reported are skipped and the newest
        // timestamp is staged.
        return exits(context, true);
    }

    private static JSONArray exits(Context context, boolean consume) {
        JSONArray out = new JSONArray();
        // Exit history needs API 30, so older devices always get an empty array.
        if (Build.VERSION.SDK_INT < 30) {
            return out;
        }
        SharedPreferences prefs = context.getSharedPreferences("luna", Context.MODE_PRIVATE);
        // Preview mode uses 0 as the cutoff, so it lists every entry the system returns and never
        // filters by what was reported.
        long seen = consume ? prefs.getLong("exit_seen", 0) : 0;
        long newest = seen;
        try {
            ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
            int tombstones = 0;
            // A null package means the app's own package, and pid 0 means any process. The system
            // returns at most 8 entries.
            for (ApplicationExitInfo info : am.getHistoricalProcessExitReasons(null, 0, 8)) {
                if (info.getTimestamp() <= seen) {
                    continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("time", iso(info.getTimestamp()));
                int reason = info.getReason();
                // A reason code beyond the table is sent as its number, for example "17".
                obj.put("reason", reason >= 0 && reason < EXIT_REASON.length
                    ? EXIT_REASON[reason] : String.valueOf(reason));
                obj.put("status", info.getStatus());
                obj.put("importance", info.getImportance());
                // getPss() is in kilobytes; shifting by 10 gives MB.
                obj.put("pss_mb", info.getPss() >> 10);
                String desc = info.getDescription();
                if (desc != null) {
                    obj.put("description", desc.length() > 160 ? desc.substring(0, 160) : desc);
                }
                // The cap counts only tombstones that parsed to a non-null object, so a failed
                // read does not use up one of the two slots.
                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                    && Build.VERSION.SDK_INT >= 31
                    && tombstones < MAX_TOMBSTONES_PER_REPORT) {
                    try {
                        JSONObject tombstone = LunaTombstone.read(info.getTraceInputStream());
                        if (tombstone != null) {
                            obj.put("tombstone", tombstone);
                            tombstones++;
                        }
                    } catch (Exception ignored) {
                        // a tombstone that will not parse still reports time + reason
                    }
                }
                out.put(obj);
                // newest only advances for entries actually added to the array.
                newest = Math.max(newest, info.getTimestamp());
            }
        } catch (Exception ignored) {
            // the exit history is best-effort
        }
        // The mark is staged rather than written to exit_seen, so an unconfirmed report resends
        // these exits. A later failure can leave exit_sending set; the next confirmed report still
        // takes the max.
        if (consume && newest > seen) {
            // Becomes exit_seen once sendPending's report is confirmed.
            prefs.edit().putLong("exit_sending", newest).apply();
        }
        return out;
    }

    /**
     * The exit entries as they would be reported, without marking them as seen.
     */
    static String exitsPreview(Context context) {
        // Passes consume = false, so neither exit_seen nor exit_sending is touched.
        return exits(context, false).toString();
    }

    /**
     * Posts pending crash records and moves them into crash/sent/ once the server confirms them.
     */
    static void sendPending(Context context, LunaConfig cfg, File clientDir, String session) {
        // With no report URL nothing is read, sent or moved.
        if (cfg.reportUrl.isEmpty()) {
            return;
        }
        File crashDir = new File(clientDir, "crash");
        // listFiles returns null when the directory is missing or cannot be listed; an empty array
        // still sends a report carrying device and exit data.
        File[] pending = crashDir.listFiles((dir, name) -> name.endsWith(".txt"));
        if (pending == null) {
            pending = new File[0];
        }
        // Newest first by file name, under the report cap
        Arrays.sort(pending, (a, b) -> b.getName().compareTo(a.getName()));
        int sent = 0;
        // Files looked at for this report; the rest wait for the next one.
        int read = 0;
        try {
            long myVersion = LunaAppUpdate.myVersion(context);
            JSONArray records = new JSONArray();
            StringBuilder excerpt = new StringBuilder();
            for (File file : pending) {
                // The cap counts parsed records. Unparseable files still raise read and are moved
                // with the batch, so they are not retried.
                if (sent >= MAX_PER_REPORT) {
                    break;
                }
                read++;
                JSONObject rec = record(file, myVersion);
                if (rec != null) {
                    records.put(rec);
                    // Raw text excerpt, capped at 6000 chars below
                    if (excerpt.length() < 6000) {
                        // The file is read a second time for the raw text. The length check comes
                        // before appending, so the excerpt can pass 6000 characters and is cut
                        // when added to the report.
                        excerpt.append(new String(LunaData.readAll(new FileInputStream(file)), "UTF-8"));
                    }
                    sent++;
                }
            }
            JSONObject report = new JSONObject();
            report.put("v", 1);
            report.put("install_id", installId(context));
            // Any channel other than "prod", including an empty one, is reported as "test".
            report.put("channel", cfg.channel.equals("prod") ? "prod" : "test");
            report.put("platform", "android");
            report.put("os", os());
            report.put("app_version_code", myVersion);
            report.put("crashes", records);
            File stats = new File(clientDir, "render_stats.txt");
            if (stats.isFile()) {
                report.put("stats", statsOf(stats));
            }
            if (excerpt.length() > 0) {
                report.put("android_crash",
                    excerpt.length() > 6000 ? excerpt.substring(0, 6000) : excerpt.toString());
            }
            JSONObject supplement = new JSONObject();
            supplement.put("device", device(context, clientDir));
            File texfmt = new File(clientDir, "rvk_texfmt.txt");
            if (texfmt.isFile() && texfmt.length() < 4096) {
                supplement.put("texfmt", keyValues(new String(LunaData.readAll(
                    new FileInputStream(texfmt)), "UTF-8")));
            }
            if (session != null && !session.isEmpty()) {
                supplement.put("last_session", keyValues(session));
            }
            // This call stages exit_sending, which the confirmation step below depends on.
            supplement.put("exits", exits(context));
            SharedPreferences prefs = context.getSharedPreferences("luna", Context.MODE_PRIVATE);
            String setupFail = prefs.getString("setup_fail", "");
            if (!setupFail.isEmpty()) {
                JSONObject fail = new JSONObject();
                fail.put("text", setupFail);
                fail.put("time", iso(prefs.getLong("setup_fail_at", 0)));
                supplement.put("setup_fail", fail);
            }
            report.put("android", supplement);

            byte[] body = report.toString().getBytes("UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(cfg.reportUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "EvmeZa-Android/2");
            // The body length is fixed in advance, so the request is streamed without chunking.
            conn.setFixedLengthStreamingMode(body.length);
            int code;
            boolean delivered;
            try {
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                code = conn.getResponseCode();
                // Records count as delivered only when the server sets the marker header
                delivered = conn.getHeaderField("X-Luna-Report") != null;
            } finally {
                conn.disconnect();
            }
            Log.i("LunaSetup", "start report: " + sent + " crash(es) -> " + code
                + (delivered ? " (marked)" : " (NOT marked)"));
            // 400 and 413 also count as final, so a marked report the server rejects as malformed
            // or too large is not sent again.
            if (delivered && (code == 204 || code == 200 || code == 400 || code == 413)) {
                File sentDir = new File(crashDir, "sent");
                sentDir.mkdirs();
                // Only the first read files, the ones this report examined, are moved; later files
                // stay pending. A failed rename leaves its file in place, and it is sent again.
                for (File file : Arrays.copyOf(pending, read)) {
                    file.renameTo(new File(sentDir, file.getName()));
                }
                // Taking the max keeps exit_seen from moving backwards.
                prefs.edit().putLong("exit_seen", Math.max(prefs.getLong("exit_seen", 0),
                    prefs.getLong("exit_sending", 0))).apply();
                if (!setupFail.isEmpty()) {
                    // Delivered to the server - forget the stored failure
                    prefs.edit().remove("setup_fail").remove("setup_fail_at").apply();
                }
            }
        } catch (Exception exception) {
            // Any failure, network or parsing, leaves every file pending and exit_seen unchanged.
            Log.w("LunaSetup", "crash report: " + exception);
            // keep everything pending for the next start
        }
    }

    /**
     * Whitelisted key=value counters from the stats file; lines starting with ';' are skipped.
     */
    private static JSONObject statsOf(File file) throws Exception {
        // Only the six listed keys are kept; other keys are dropped.
        JSONObject out = new JSONObject();
        for (String line : new String(LunaData.readAll(new FileInputStream(file)),
            "UTF-8").split("\n")) {
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped, as are comment lines.
            if (eq <= 0 || line.startsWith(";")) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            switch (key) {
                case "gpuskin":
                case "va_peak_mb":
                case "va_total_mb":
                case "tex_peak_mb":
                    try {
                        // Numeric counters must parse as a long; "12.5" or "12MB" are left out.
                        out.put(key, Long.parseLong(value));
                    } catch (NumberFormatException ignored) {
                        // a garbled line simply misses the report
                    }
                    break;
                case "driver":
                case "adapter":
                    // Driver and adapter text is kept verbatim after trimming.
                    out.put(key, value);
                    break;
                default:
                    break;
            }
        }
        return out;
    }
}
