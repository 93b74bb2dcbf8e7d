package net.evmeza;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keystore-backed sealing for stored login blobs, using a device-bound AES-GCM key
 * held in AndroidKeyStore.
 */
public final class LunaSeal {

    /** Alias in the app's AndroidKeyStore. Per-package; unreachable from any other app. */
    private static final String ALIAS = "luna_login_seal_1";

    /** AES-GCM standard nonce length. */
    private static final int NONCE_BYTES = 12;
    /** Format tag for sealing blobs ('LAK1'). Open() rejects anything else. */
    private static final byte[] MAGIC = { 'L', 'A', 'K', '1' };

    private LunaSeal() {}

    /** Fetch (or, when [create], mint) the per-app sealing key. Null when absent and !create. */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        // open() passes false, so a missing key is never minted just to fail decryption.
        if (!create) return null;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // AES-256 in GCM without padding. The key material stays inside AndroidKeyStore.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return kg.generateKey();
    }

    /** Seal plaintext under the device key. Returns MAGIC || nonce || GCM(ciphertext+tag), or null on error. */
    public static byte[] seal(byte[] plaintext) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The keystore picks a random nonce, which is read back through getIV().
            c.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] nonce = c.getIV();
            // The output carries the 16-byte GCM tag after the ciphertext.
            byte[] ct = c.doFinal(plaintext);
            if (nonce == null || nonce.length != NONCE_BYTES) return null;
            // A 10-byte plaintext gives 4 + 12 + 26 = 42 bytes.
            byte[] out = new byte[MAGIC.length + NONCE_BYTES + ct.length];
            System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
            System.arraycopy(nonce, 0, out, MAGIC.length, NONCE_BYTES);
            System.arraycopy(ct, 0, out, MAGIC.length + NONCE_BYTES, ct.length);
            return out;
        } catch (Exception e) {
            return null; // Sealing failed.
        }
    }

    /** Open a sealed blob. Null on a bad magic, a missing key, or any decrypt/tag failure. */
    public static byte[] open(byte[] blob) {
        try {
            // The minimum is 32 bytes: magic, nonce and a bare 16-byte tag, which is an empty
            // plaintext.
            if (blob == null || blob.length < MAGIC.length + NONCE_BYTES + 16) return null;
            for (int i = 0; i < MAGIC.length; i++) if (blob[i] != MAGIC[i]) return null;
            SecretKey k = key(false);
            if (k == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, with the nonce read from offset 4 of the blob.
            c.init(Cipher.DECRYPT_MODE, k,
                new GCMParameterSpec(128, blob, MAGIC.length, NONCE_BYTES));
            return c.doFinal(blob, MAGIC.length + NONCE_BYTES,
                             blob.length - MAGIC.length - NONCE_BYTES);
        } catch (Exception e) {
            return null;
        }
    }
}
