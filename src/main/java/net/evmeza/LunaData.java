/*
 * Fetches over HTTP and checks files. open() makes the connection and rejects any status but 200.
 * get() and readAll() pull a whole body into memory. download() streams a body to a file while
 * reporting progress, then checks its length and its SHA-256 from sha256(). Any failure in
 * download() deletes the destination, so a caller never finds a partial or unchecked file at that
 * path.
 */
package net.evmeza;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/** Plain HTTP fetches, whole-stream reads and SHA-256 checks for the setup work. */
final class LunaData {

    /** Told the running byte total after each chunk of a download. */
    interface Bytes {
        /**
         * Called on the thread running download(), once per chunk, with the shared counter's value
         * after that chunk was added.
         */
        void total(long bytes);
    }

    private LunaData() {}

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Both values are milliseconds, so a stalled connect or read throws instead of blocking
        // the calling thread.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        int code = conn.getResponseCode();
        // Anything but 200 is a failure, 206 included.
        if (code != 200) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " for " + url);
        }
        // The caller owns the returned connection and must disconnect it.
        return conn;
    }

    /** GET url; the body, or an exception unless the answer is 200. */
    static byte[] get(String url) throws Exception {
        HttpURLConnection conn = open(url);
        try {
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws Exception {
        // Reading stops at end of stream, when read returns -1, and the whole body is held in
        // memory.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        }
    }

    /** The file's SHA-256 as lower-case hex. */
    static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        // Every byte becomes exactly two digits, so the result is 64 characters. Locale.ROOT keeps
        // the digits ASCII whatever the default locale is.
        for (byte x : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", x));
        return hex.toString();
    }

    /**
     * GET url into dst, written afresh. Each chunk is added to done, and out is told the running
     * total. A bad status, a size other than size or a SHA-256 other than sha throws, and dst is
     * deleted.
     */
    static void download(String url, File dst, String sha, long size, AtomicLong done, Bytes out)
            throws Exception {
        // The try also covers open(), so even a refused request deletes dst, including a file that
        // existed before the call.
        try {
            HttpURLConnection conn = open(url);
            try (InputStream in = conn.getInputStream();
                 OutputStream os = new FileOutputStream(dst)) {
                byte[] b = new byte[65536];
                int n;
                while ((n = in.read(b)) > 0) {
                    os.write(b, 0, n);
                    // done is never reset here, so a counter shared by several downloads reports
                    // their combined total.
                    out.total(done.addAndGet(n));
                }
            } finally {
                conn.disconnect();
            }
            if (dst.length() != size) {
                throw new Exception("size " + dst.length() + ", expected " + size);
            }
            String got = sha256(dst);
            // An exact, case-sensitive match against the lower-case hex from sha256().
            if (!got.equals(sha)) {
                throw new Exception("sha256 " + got + ", expected " + sha);
            }
        } catch (Exception e) {
            dst.delete();
            throw e;
        }
    }
}
