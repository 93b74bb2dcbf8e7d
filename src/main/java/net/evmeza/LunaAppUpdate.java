package net.evmeza;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/** In-place APK update via PackageInstaller sessions. */
final class LunaAppUpdate {

    static final String ACTION_STATUS = "net.evmeza.INSTALL_STATUS";

    static final class Available {
        final long versionCode;
        final String versionName, url, sha;
        final long size;
        Available(JSONObject j) {
            // Missing fields fall back to 0 or an empty string. check() rejects an empty url, a
            // sha that is not 64 characters long, and a size of 0.
            versionCode = j.optLong("versionCode");
            versionName = j.optString("versionName");
            url = j.optString("url");
            // Lowercased once here; download() compares it as-is with LunaData.sha256(apk).
            sha = j.optString("sha256").toLowerCase(Locale.ROOT);
            size = j.optLong("size");
        }
    }

    static long myVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            // 0 on lookup failure, which makes any index with a positive versionCode look newer.
            return 0;
        }
    }

    /** Fetch + validate the app index; null = up to date / every error alike. */
    static Available check(Context ctx, LunaConfig cfg) {
        if (cfg.appIndex.isEmpty()) return null;
        try {
            JSONObject j = new JSONObject(new String(LunaData.get(cfg.appIndex), "UTF-8"));
            Available a = new Available(j);
            long cur = myVersion(ctx);
            Log.i("LunaSetup", "app update: this " + cur + ", index " + a.versionCode);
            // Plain http is accepted only for the loopback host with an explicit port.
            boolean urlOk = a.url.startsWith("https://") || a.url.startsWith("http://127.0.0.1:");
            // 64 characters is a hex SHA-256 digest. The index version must be strictly newer than
            // the installed one.
            if (a.versionCode > cur && urlOk && a.sha.length() == 64 && a.size > 0) return a;
        } catch (Exception e) {
            Log.i("LunaSetup", "app update check: " + e);
        }
        return null;
    }

    /** Download via LunaData into our own files dir; returns the APK file,
     *  or null on any failure. Files of other versions are deleted first. */
    static File download(Context ctx, Available a, LunaData.Bytes out) {
        File dir = new File(ctx.getFilesDir(), "update");
        dir.mkdirs();
        File apk = new File(dir, "EvmeZa-" + a.versionCode + ".apk");
        try {
            // A complete APK of this exact size and hash is reused without downloading it again.
            if (apk.isFile() && apk.length() == a.size && a.sha.equals(LunaData.sha256(apk))) return apk;
            File[] old = dir.listFiles();
            if (old != null) {
                // The trailing dot keeps only this version's files. For versionCode 42,
                // EvmeZa-42.apk and EvmeZa-42.apk.part stay, while
                // EvmeZa-420.apk is deleted.
                for (File f : old) if (!f.getName().startsWith("EvmeZa-" + a.versionCode + ".")) f.delete();
            }
            File part = new File(dir, apk.getName() + ".part");
            // The download goes to a .part file, so an interrupted download never sits under the
            // final APK name.
            LunaData.download(a.url, part, a.sha, a.size, new AtomicLong(), out);
            // Clears any stale APK before the rename. A failed rename returns null.
            apk.delete();
            if (!part.renameTo(apk)) return null;
            return apk;
        } catch (Exception e) {
            Log.w("LunaSetup", "app update download: " + e);
            return null;
        }
    }

    /** Unknown-sources gate. */
    static boolean mayInstall(Activity act) {
        // Returns true only when the app holds REQUEST_INSTALL_PACKAGES and the user has allowed
        // it.
        return act.getPackageManager().canRequestPackageInstalls();
    }

    static void openInstallSetting(Activity act) {
        act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + act.getPackageName())));
    }

    /** Commit via a PackageInstaller session; the status intent targets this
     *  activity with ACTION_STATUS (MUTABLE so the installer can fill in
     *  the result extras). */
    static void install(Activity act, File apk) throws Exception {
        PackageInstaller pi = act.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts this session to updating this package.
        sp.setAppPackageName(act.getPackageName());
        sp.setSize(apk.length());
        int id = pi.createSession(sp);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Flushes the written APK to disk before commit.
                s.fsync(out);
            }
            // Using the session id as the request code gives each session its own PendingIntent.
            PendingIntent statusIntent = PendingIntent.getActivity(act, id,
                    new Intent(act, act.getClass()).setAction(ACTION_STATUS),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            s.commit(statusIntent.getIntentSender());
        } catch (Exception e) {
            // A session that failed is dropped with its staged data.
            pi.abandonSession(id);
            throw e;
        }
        Log.i("LunaSetup", "app update: session " + id + " committed (" + apk.length() + " bytes)");
    }

    /** The installer's ACTION_STATUS answer: the user's confirmation is started, the rest logged. */
    static void onStatus(Activity act, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            act.startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else {
            Log.i("LunaSetup", "app update: status " + status + " "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }
}
