/*
 * Checks LunaSeal's blob format and its failure handling against a keystore provider registered
 * under the AndroidKeyStore name. A sealed blob opens to its plaintext, and any change or
 * truncation opens to null. A blob sealed before the keystore was replaced cannot be opened.
 */
package net.evmeza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.KeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class LunaSealTest {
    @Before
    public void freshKeyStore() {
        // Each test starts as a new process would, with an empty keystore.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStub());
    }

    @Test
    public void sealedLoginOpensToThePlaintext() {
        byte[] login = "user:secret".getBytes(StandardCharsets.UTF_8);
        byte[] blob = LunaSeal.seal(login);
        // 32 bytes over the plaintext: a 4-byte tag, 12 bytes before the data and 16 after it.
        assertEquals(4 + 12 + login.length + 16, blob.length);
        assertEquals("LAK1", new String(blob, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(login, LunaSeal.open(blob));
    }

    @Test
    public void badBlobsOpenToNull() {
        byte[] blob = LunaSeal.seal(new byte[0]);
        byte[] flipped = blob.clone();
        // With empty plaintext, byte 20 falls in the trailing 16 bytes.
        flipped[20] ^= 1;
        byte[] magic = blob.clone();
        magic[3] = '2';
        assertNull(LunaSeal.open(flipped));
        assertNull(LunaSeal.open(magic));
        // 31 bytes is one short of the smallest blob.
        assertNull(LunaSeal.open(Arrays.copyOf(blob, 31)));
    }

    @Test
    public void nothingOpensBeforeAKeyIsMintedAndOpenMintsNone() throws Exception {
        byte[] blob = LunaSeal.seal(new byte[8]);
        freshKeyStore();
        assertNull(LunaSeal.open(blob));
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // open() must not create a key.
        assertEquals(0, ks.size());
    }
}
