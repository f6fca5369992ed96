/*
 * Stores named byte blobs as encrypted files in the app's private files directory and reads them
 * back. Each put encrypts the data with a fresh random AES key, wraps that key with a single
 * AndroidKeyStore AES-GCM key, and writes both behind an 8-byte header. get checks for that header
 * and otherwise falls back to legacy, which reads files encrypted directly under the keystore key.
 * Every file operation holds one static lock, so reads, writes, renames and deletes never overlap
 * within the process.
 */
package ir.renrovel.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Vault {
    private static final byte[] MAGIC = new byte[]{'T', 'A', 'I', '2', 'G', 'C', 'M', '!'};
    /**
     * Static, so the lock is shared by all Vault instances in the process, not just one.
     */
    private static final Object LOCK = new Object();

    private final Context context;

    Vault(Context context) {
        this.context = context;
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The keystore key is created on first use and reused afterwards; it is the only key that
        // leaves no copy outside the keystore.
        if (!keyStore.containsAlias("renrovel.local.v1")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    "renrovel.local.v1",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey("renrovel.local.v1", null);
    }

    // Layout: MAGIC | wrap IV (12) | wrapped data key (48) | data IV (12) | ciphertext
    void put(String name, byte[] plain) throws Exception {
        synchronized (LOCK) {
            // A new 256-bit data key is drawn for every put, so no two files share a data key.
            byte[] dataKey = new byte[32];
            new SecureRandom().nextBytes(dataKey);
            // The temp file sits in the same directory as the target so the later rename stays on
            // one filesystem; its vault_ prefix lets clear sweep up leftovers.
            File tmp = File.createTempFile("vault_", ".tmp", context.getFilesDir());
            try {
                Cipher wrap = Cipher.getInstance("AES/GCM/NoPadding");
                wrap.init(Cipher.ENCRYPT_MODE, key());
                // MAGIC is bound as associated data, so decryption fails if the header bytes were
                // altered.
                wrap.updateAAD(MAGIC);
                byte[] wrapped = wrap.doFinal(dataKey);
                // A 32-byte key plus a 16-byte GCM tag gives 48 bytes; get reads fixed 12- and
                // 48-byte fields, so any other size would make the file unreadable.
                if (wrapped.length != 48 || wrap.getIV().length != 12) {
                    throw new IOException("قالب کلید امن معتبر نیست.");
                }
                Cipher data = Cipher.getInstance("AES/GCM/NoPadding");
                data.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(dataKey, "AES"));
                data.updateAAD(MAGIC);
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    out.write(MAGIC);
                    out.write(wrap.getIV());
                    out.write(wrapped);
                    out.write(data.getIV());
                    // Plaintext is fed in 64 KiB slices; e.g. 100,000 bytes go as 65,536 then
                    // 34,464.
                    for (int off = 0; off < plain.length; off += 65536) {
                        byte[] part = data.update(plain, off, Math.min(65536, plain.length - off));
                        if (part != null) out.write(part);
                    }
                    out.write(data.doFinal());
                    // Data is forced to disk before the rename, so the final name never points at
                    // a partly written file.
                    out.getFD().sync();
                }
                if (!tmp.renameTo(new File(context.getFilesDir(), name))) {
                    throw new IOException("ذخیرهٔ امن ناموفق بود.");
                }
            } finally {
                // Runs on success and failure: the key bytes are wiped, and the temp file is
                // removed if the rename did not happen.
                Arrays.fill(dataKey, (byte) 0);
                tmp.delete();
            }
        }
    }

    byte[] get(String name) throws Exception {
        synchronized (LOCK) {
            File file = new File(context.getFilesDir(), name);
            // A missing file yields null rather than an exception.
            if (!file.exists()) return null;
            try (FileInputStream raw = new FileInputStream(file)) {
                byte[] header = new byte[MAGIC.length];
                // A short first read or a different header routes the file to the legacy format.
                if (raw.read(header) != header.length || !Arrays.equals(header, MAGIC)) {
                    return legacy(file);
                }
                DataInputStream input = new DataInputStream(raw);
                byte[] iv = new byte[12];
                byte[] wrapped = new byte[48];
                byte[] iv2 = new byte[12];
                input.readFully(iv);
                input.readFully(wrapped);
                input.readFully(iv2);
                Cipher unwrap = Cipher.getInstance("AES/GCM/NoPadding");
                // A wrong key or altered wrapped key fails here with an exception when doFinal
                // checks the tag.
                unwrap.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                unwrap.updateAAD(MAGIC);
                byte[] dataKey = unwrap.doFinal(wrapped);
                try {
                    Cipher data = Cipher.getInstance("AES/GCM/NoPadding");
                    data.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"), new GCMParameterSpec(128, iv2));
                    data.updateAAD(MAGIC);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[65536];
                    // Everything after the second IV is ciphertext plus tag; update may return
                    // null because GCM decryption can hold output until doFinal verifies the tag.
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        byte[] part = data.update(buffer, 0, read);
                        if (part != null) out.write(part);
                    }
                    out.write(data.doFinal());
                    return out.toByteArray();
                } finally {
                    Arrays.fill(dataKey, (byte) 0);
                }
            }
        }
    }

    // Older format without header: IV (12) followed by ciphertext under the keystore key
    private byte[] legacy(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) data.write(buffer, 0, read);
            byte[] whole = data.toByteArray();
            // 28 bytes is the 12-byte IV plus the 16-byte tag, the least a valid legacy file can
            // hold.
            if (whole.length < 28) throw new IOException("فایل امن کامل نیست.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, whole, 0, 12));
            return cipher.doFinal(whole, 12, whole.length - 12);
        }
    }

    void quarantine(String name) {
        synchronized (LOCK) {
            File source = new File(context.getFilesDir(), name);
            if (source.exists()) {
                // The timestamped name moves the file aside without deleting it, so get then
                // returns null for the original name.
                source.renameTo(new File(context.getFilesDir(), "private_recovery_" + System.currentTimeMillis() + "_" + name));
            }
        }
    }

    void remove(String name) {
        synchronized (LOCK) {
            new File(context.getFilesDir(), name).delete();
        }
    }

    void clear() {
        synchronized (LOCK) {
            File[] files = context.getFilesDir().listFiles();
            if (files == null) return;
            for (File file : files) {
                // These prefixes match quarantined files and leftover temp files.
                if (file.getName().startsWith("private_") || file.getName().startsWith("vault_")) {
                    file.delete();
                }
            }
        }
    }
}
