/*
 * Reads the channel config from the luna_channel.json asset into a holder of final fields. load
 * reads the whole asset as UTF-8 JSON and the private constructor takes the values out, so an
 * instance exists only after a successful read.
 */
package net.evmeza;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The channel config, read from assets/luna_channel.json. */
final class LunaConfig {
    final String channel;
    final ArrayList<String> indexes = new ArrayList<>();
    final String appIndex; // app-update index URL (may be empty)
    final String reportUrl; // manual-report endpoint

    private LunaConfig(JSONObject j) throws Exception {
        channel = j.optString("channel", "test");
        // Only "indexes" is required; a missing or non-array value throws and load fails, while
        // the other keys fall back to "test" or an empty string, and an empty appIndex makes
        // LunaAppUpdate.check return null.
        JSONArray a = j.getJSONArray("indexes");
        for (int i = 0; i < a.length(); i++) indexes.add(a.getString(i));
        appIndex = j.optString("app", "");
        reportUrl = j.optString("report", "");
    }

    static LunaConfig load(Context ctx) throws Exception {
        try (InputStream s = ctx.getAssets().open("luna_channel.json")) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = s.read(b)) > 0) bo.write(b, 0, n);
            return new LunaConfig(new JSONObject(new String(bo.toByteArray(), "UTF-8")));
        }
    }
}
