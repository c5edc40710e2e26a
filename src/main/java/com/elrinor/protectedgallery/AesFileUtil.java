package com.elrinor.protectedgallery;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesFileUtil {
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 16;
    private static final int GCM_IV_LENGTH = 12;
    private static final int KEY_LENGTH = 256;
    private static final int PBKDF2_ITERATIONS = 65536;
    private static final byte[] SALT = "zbx_gallery_salt_001".getBytes();

    // 基础密钥派生
    public static SecretKey getSecretKeyFromPassword(String password) 
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        KeySpec spec = new PBEKeySpec(
                password.toCharArray(), 
                SALT, 
                PBKDF2_ITERATIONS, 
                KEY_LENGTH
        );
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * 【加密函数】
     * 输出格式：IV + 密文（含 GCM 标签）；失败时删除输出文件并返回 false。
     */
    public static boolean encryptFile(File inputFile, File outputFile, String password) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        Cipher cipher;
        try {
            SecretKey secretKey = getSecretKeyFromPassword(password);
            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[GCM_IV_LENGTH];
            random.nextBytes(iv);
            GCMParameterSpec parameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
            
            cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);

            fis = new FileInputStream(inputFile);
            fos = new FileOutputStream(outputFile);
            fos.write(iv);

            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                byte[] out = cipher.update(buffer, 0, length);
                if (out != null && out.length > 0) fos.write(out);
            }
            byte[] finalOut = cipher.doFinal();
            if (finalOut != null && finalOut.length > 0) fos.write(finalOut);

            // flush 后再同步文件描述符，确保数据落盘
            fos.flush();
            try {
                if (fos.getFD() != null) fos.getFD().sync();
            } catch (Exception ignored) {}
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (outputFile != null && outputFile.exists()) outputFile.delete();
            return false;
        } finally {
            closeQuietly(fis, fos);
        }
    }

    /**
     * 【解密函数】
     * 先读取文件开头的 IV，不足时返回 false；其余错误向上抛出。
     */
    public static boolean decryptFile(File inputFile, File outputFile, String password) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            SecretKey secretKey = getSecretKeyFromPassword(password);
            fis = new FileInputStream(inputFile);
            byte[] iv = new byte[GCM_IV_LENGTH];
            if (fis.read(iv) != GCM_IV_LENGTH) return false;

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

    private static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable c : closeables) {
            if (c != null) try { ResourceCloser.close(c); } catch (Exception ignored) {}
        }
    }

    public static File getTempDecryptDir(Context context) {
        File tmpDir = new File(context.getCacheDir(), "decrypt_temp");
        if (!tmpDir.exists()) tmpDir.mkdirs();
        return tmpDir;
    }

    public static void cleanTempDecryptFiles(Context context) {
        File tmpDir = getTempDecryptDir(context);
        File[] files = tmpDir.listFiles();
        if (files != null) {
            for (File file : files) { file.delete(); }
        }
    }
}
