/*
 * Encrypts and decrypts whole files with AES-GCM, using a key derived from a password by
 * PBKDF2-HMAC-SHA256. Encryption always writes the salted layout: an 8-byte marker, a random
 * 16-byte salt, a random 12-byte IV, then the ciphertext with its 16-byte tag. Decryption goes
 * through readKeyAndIv, which recognises that layout or falls back to the older one that starts
 * directly with the IV and uses the built-in salt. Both directions stream in 8 KB chunks and
 * release their streams through ResourceCloser. A helper pair manages a cache folder for decrypted
 * temporary copies.
 */
package com.elrinor.protectedgallery;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesFileUtil {
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    /**
     * Tag length in bytes; GCMParameterSpec takes bits, hence the * 8, giving 128.
     */
    private static final int GCM_TAG_LENGTH = 16;
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Key size in bits, giving a 32-byte AES key.
     */
    private static final int KEY_LENGTH = 256;
    private static final int PBKDF2_ITERATIONS = 65536;
    private static final byte[] SALT = "zbx_gallery_salt_001".getBytes();
    // 新文件以此标记开头，随后是每个文件随机生成的盐；没有标记的旧文件使用上面的固定盐
    private static final byte[] SALTED_MAGIC = "PGSALT01".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_LENGTH = 16;

    // 基础密钥派生（旧文件的固定盐）
    public static SecretKey getSecretKeyFromPassword(String password) 
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return getSecretKeyFromPassword(password, SALT);
    }

    /**
     * Runs 65536 PBKDF2 iterations over the password and salt and wraps the 256-bit result as an
     * AES key. The same password and salt always yield the same key, which lets decryption rebuild
     * it from the salt stored in the header.
     */
    public static SecretKey getSecretKeyFromPassword(String password, byte[] salt)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(
                password.toCharArray(), 
                salt, 
                PBKDF2_ITERATIONS, 
                KEY_LENGTH
        );
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * 读取文件头，把 IV 填入 iv 并返回解密用的密钥；文件头不完整时返回 null。
     * 新格式为 SALTED_MAGIC + 盐 + IV，旧格式只有 IV（固定盐）。
     */
    public static SecretKey readKeyAndIv(InputStream in, String password, byte[] iv) throws Exception {
        // Consumes the header, so when a key is returned the stream sits at the first ciphertext
        // byte. The first 8 bytes decide the layout: if they equal the marker, 16 salt bytes and
        // 12 IV bytes follow; otherwise those 8 bytes are already the start of the IV and 12 - 8 =
        // 4 more are read. The iv array must hold at least 12 bytes.
        byte[] head = new byte[SALTED_MAGIC.length];
        if (in.read(head) != head.length) return null;
        if (!Arrays.equals(head, SALTED_MAGIC)) {
            System.arraycopy(head, 0, iv, 0, head.length);
            int rest = GCM_IV_LENGTH - head.length;
            if (in.read(iv, head.length, rest) != rest) return null;
            return getSecretKeyFromPassword(password);
        }
        byte[] salt = new byte[SALT_LENGTH];
        if (in.read(salt) != SALT_LENGTH || in.read(iv) != GCM_IV_LENGTH) return null;
        return getSecretKeyFromPassword(password, salt);
    }

    /**
     * 加密文件，输出格式：SALTED_MAGIC + 盐 + IV + 密文（含 GCM 标签）；失败时删除输出文件并返回 false。
     */
    public static boolean encryptFile(File inputFile, File outputFile, String password) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // A fresh salt and IV on each call mean that encrypting the same file twice with one
            // password gives different output.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            SecretKey secretKey = getSecretKeyFromPassword(password, salt);
            byte[] iv = new byte[GCM_IV_LENGTH];
            random.nextBytes(iv);
            GCMParameterSpec parameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
            
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);

            fis = new FileInputStream(inputFile);
            fos = new FileOutputStream(outputFile);
            // Header order must match what readKeyAndIv expects: marker, salt, IV, all written
            // before any ciphertext.
            fos.write(SALTED_MAGIC);
            fos.write(salt);
            fos.write(iv);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                byte[] out = cipher.update(buffer, 0, length);
                if (out != null && out.length > 0) fos.write(out);
            }
            // doFinal emits the remaining ciphertext and the GCM tag, which must follow the data
            // for decryption to verify it.
            byte[] finalOut = cipher.doFinal();
            if (finalOut != null && finalOut.length > 0) fos.write(finalOut);

            // flush 后再同步文件描述符，确保数据落盘
            fos.flush();
            try {
                // A failed sync is ignored; the data has already been flushed to the OS.
                if (fos.getFD() != null) fos.getFD().sync();
            } catch (Exception ignored) {}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written output is removed so a failed encryption leaves no truncated file
            // behind.
            if (outputFile != null && outputFile.exists()) outputFile.delete();
            return false;
        } finally {
            // Runs on every return path, including after the successful return above.
            closeQuietly(fis, fos);
        }
    }

    /**
     * 解密文件：先读取文件头（盐与 IV），不足时返回 false；其余错误向上抛出。
     */
    public static boolean decryptFile(File inputFile, File outputFile, String password) throws Exception {
        // Unlike encryptFile, errors other than a short header are passed up to the caller.
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(inputFile);
            byte[] iv = new byte[GCM_IV_LENGTH];
            // Reads and consumes the header; afterwards the stream is positioned at the
            // ciphertext.
            SecretKey secretKey = readKeyAndIv(fis, password, iv);
            if (secretKey == null) return false;

            GCMParameterSpec parameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);

            fos = new FileOutputStream(outputFile);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                byte[] out = cipher.update(buffer, 0, length);
                if (out != null && out.length > 0) fos.write(out);
            }
            // For GCM this checks the tag; a wrong password or altered data makes it throw here
            // instead of returning true.
            byte[] finalOut = cipher.doFinal();
            if (finalOut != null && finalOut.length > 0) fos.write(finalOut);

            // flush 后再同步文件描述符，确保数据落盘
            fos.flush();
            try {
                if (fos.getFD() != null) fos.getFD().sync();
            } catch (Exception ignored) {}
            return true;
        } finally {
            closeQuietly(fis, fos);
        }
    }

    /**
     * Closes each non-null stream through ResourceCloser and ignores errors, so one failed close
     * does not skip the rest.
     */
    private static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable c : closeables) {
            if (c != null) try { ResourceCloser.close(c); } catch (Exception ignored) {}
        }
    }

    /**
     * Creates the cache subfolder on demand; the same File path is returned whether or not mkdirs
     * succeeded.
     */
    public static File getTempDecryptDir(Context context) {
        File tmpDir = new File(context.getCacheDir(), "decrypt_temp");
        if (!tmpDir.exists()) tmpDir.mkdirs();
        return tmpDir;
    }

    /**
     * Deletes each direct entry of the temp folder without walking into subfolders; a null listing
     * leaves nothing to do.
     */
    public static void cleanTempDecryptFiles(Context context) {
        File tmpDir = getTempDecryptDir(context);
        File[] files = tmpDir.listFiles();
        if (files != null) {
            for (File file : files) { file.delete(); }
        }
    }
}
