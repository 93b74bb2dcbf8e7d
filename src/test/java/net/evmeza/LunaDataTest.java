/*
 * Checks download() against a local server. One good fetch must fill the counter, the callback and
 * the file. Three failing fetches (wrong size, wrong digest, missing path) must each throw and
 * remove the destination. get() must throw on a missing path.
 */
package net.evmeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.LunaServer;

public class LunaDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LunaServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void downloadChecksStatusSizeAndSha256() throws Exception {
        File served = tmp.newFolder("served");
        byte[] apk = new byte[100000];
        apk[7] = 42;
        Files.write(new File(served, "a.apk").toPath(), apk);
        server = new LunaServer(8765, served);
        String sha = LunaData.sha256(new File(served, "a.apk"));
        String url = "http://127.0.0.1:8765/a.apk";

        File dst = tmp.newFile("dst");
        AtomicLong done = new AtomicLong();
        List<Long> told = new ArrayList<>();
        LunaData.download(url, dst, sha, apk.length, done, told::add);
        // Both the counter and the last callback value start from zero here, so both end at the
        // file length.
        assertEquals(apk.length, done.get());
        assertEquals(apk.length, (long) told.get(told.size() - 1));
        assertEquals(sha, LunaData.sha256(dst));

        // done keeps growing through the failing calls, so it is not checked after them.
        assertThrows(Exception.class, () -> LunaData.download(url, dst, sha, apk.length + 1, done, n -> {}));
        assertFalse(dst.exists());
        // Drops the first digit and appends another, giving a digest string of the right length
        // that must not match.
        String other = sha.substring(1) + (sha.charAt(0) == '0' ? '1' : '0');
        assertThrows(Exception.class, () -> LunaData.download(url, dst, other, apk.length, done, n -> {}));
        assertFalse(dst.exists());
        // An earlier failure already removed dst, so this checks only that a non-200 answer leaves
        // no file behind.
        assertThrows(Exception.class, () -> LunaData.download(url + ".gone", dst, sha, apk.length, done, n -> {}));
        assertFalse(dst.exists());
        assertThrows(Exception.class, () -> LunaData.get(url + ".gone"));
    }
}
