/*
 * Decrypts AES/CBC data using a key taken from the MD5 digest of a text key and a fixed IV. It can
 * stream a whole file into another file or turn a byte array into a UTF-8 string. The key, IV and
 * Cipher are static, so every constructor call replaces them for all instances, and each
 * decryption re-initialises the shared Cipher while holding the class lock. decode goes through
 * doDecrypt and turns any failure into null, whereas decryptFile raises IOException or
 * IllegalStateException.
 */
package com.lannora.dictroid.crypto;

import android.util.Log;

import com.lannora.dictroid.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts byte arrays into strings based on the supplied symmetric key.
 */
public class AesDecoder implements StringDecoder {

    public static final String TAG = AesDecoder.class.getSimpleName();
    /**
     * Public and mutable; the one-argument constructor reads it when it runs, so a change affects
     * only decoders built afterwards.
     */
    public static String transformation = "AES/CBC/PKCS5Padding";
    private static String algorithm = "AES";
    private static String digestAlgorithm = "MD5";
    private static final byte[] ivBytes = {16, 74, 71, -80, 32, 101, -47, 72,
            117, -14, 0, -29, 70, 65, -12, 74};
    private static SecretKey key;
    private static IvParameterSpec iv;
    private static Cipher cipher;

    public AesDecoder(String keyText) {
        this(keyText, transformation);
    }

    /**
     * @param keyText        the text hashed to create the AES key
     * @param transformation the cipher transformation spec
     * @throws IllegalStateException when invalid algorithm/transformation specs
     *                               were supplied
     */
    public AesDecoder(String keyText, String transformation) {
        // MD5 yields a 16-byte digest, which makes this an AES-128 key whatever the length of the
        // key text.
        byte[] keyBytes = hashKey(keyText);
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(keyBytes, algorithm);
        iv = new IvParameterSpec(ivBytes);
    }

    /**
     * Hashes the key text into the AES key bytes.
     */
    private byte[] hashKey(String aesKey) {
        byte[] keyBytes = null;
        try {
            MessageDigest messageDigest = MessageDigest
                    .getInstance(digestAlgorithm);
            // getBytes uses the platform default charset, so a non-ASCII key text can hash
            // differently where the default differs.
            keyBytes = messageDigest.digest(aesKey.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm " + AesDecoder.digestAlgorithm, e);
        }
        return keyBytes;
    }

    /**
     * Read the encrypted file and write the decrypted data to the out file.
     *
     * @param srcFile
     * @param outFile
     * @throws IOException
     */
    public void decryptFile(File srcFile, File outFile) throws IOException {
        BufferedInputStream bis = null;
        CipherInputStream cipherIs = null;
        BufferedOutputStream bos = null;
        // This takes the same class lock as doDecrypt because both initialise and use the one
        // static Cipher; without it two threads could interleave on a single cipher state.
        synchronized (AesDecoder.class) {
            try {
                bis = new BufferedInputStream(new FileInputStream(srcFile),
                        32768);
                try {
                    // Initialising on every call resets the Cipher to the start of a fresh CBC
                    // stream with the fixed IV, discarding any state left by an earlier
                    // decryption.
                    cipher.init(Cipher.DECRYPT_MODE, key, iv);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, "Invalid key", e);
                    throw new IllegalStateException(e);
                } catch (InvalidAlgorithmParameterException e) {
                    Log.e(TAG, "Invalid algorithm " + AesDecoder.algorithm, e);
                    throw new IllegalStateException(e);
                }
                cipherIs = new CipherInputStream(bis, cipher);
                bos = new BufferedOutputStream(new FileOutputStream(outFile),
                        32768);
                byte[] buf = new byte[16384];
                int count;
                // The loop ends only when read returns -1; a zero count writes nothing and the
                // loop goes on reading.
                while ((count = cipherIs.read(buf)) >= 0) {
                    if (count > 0)
                        bos.write(buf, 0, count);
                }
            } finally {
                if (cipherIs != null) {
                    // Closing the cipher stream also closes the buffered input stream it wraps.
                    cipherIs.close();
                }
                if (bos != null) {
                    bos.close();
                }
            }
        }
    }

    @Override
    public String decode(byte[] encryptedData) {
        String decrypted = null;
        // A null array yields null without touching the cipher, and a decryption failure also
        // yields null, so callers cannot tell the two cases apart.
        if (encryptedData != null) {
            byte[] bytes = doDecrypt(encryptedData);
            if (bytes != null) {
                decrypted = StringUtils.fromUtf8Bytes(bytes);
            }
        }
        return decrypted;
    }

    public synchronized byte[] doDecrypt(byte[] encryptedData) {
        synchronized (AesDecoder.class) {
            byte[] decrypted = null;
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
            } catch (InvalidKeyException e) {
                Log.e(TAG, "Invalid key", e);
                return decrypted;
            } catch (InvalidAlgorithmParameterException e) {
                Log.e(TAG, "Invalid algorithm " + algorithm, e);
                return decrypted;
            }
            try {
                // doFinal strips the PKCS5 padding; a wrong key or corrupted data usually surfaces
                // here as BadPaddingException, and the method then returns null.
                decrypted = cipher.doFinal(encryptedData);
            } catch (IllegalBlockSizeException e1) {
                Log.e(TAG, "Illegal block size", e1);
            } catch (BadPaddingException e1) {
                Log.e(TAG, "Bad padding", e1);
            }
            return decrypted;
        }
    }

}
