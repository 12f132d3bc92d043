/*
 * Decrypts theme data with AES in CBC mode with PKCS5 padding, either a whole file streamed to
 * another file or a Base64 string. Both routes take the key from the MD5 digest of the password
 * and build the IV from the password text itself. They differ in how the IV is built and in key
 * length. An empty password yields no key or IV, so each method reports failure instead of
 * decrypting.
 */
package com.teltario.themesdk;

import android.text.TextUtils;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ThemeDataCipher {
    /**
     * Uses the 16-byte MD5 digest directly as an AES-128 key, together with the first-half IV
     * variant. Returns true once the whole input has passed through the cipher, and false for an
     * empty password or any caught exception.
     */
    public static boolean decryptFile(String password, String inputPath, String outputPath) {
        try {
            byte[] md5KeyBytes = md5KeyBytes(password);
            byte[] deriveIvBytes = deriveIvBytes(password, true);
            if (md5KeyBytes == null || deriveIvBytes == null) {
                return false;
            }
            FileInputStream fileInputStream = new FileInputStream(inputPath);
            OutputStream fileOutputStream = new FileOutputStream(outputPath);
            SecretKeySpec secretKeySpec = new SecretKeySpec(md5KeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeySpec, new IvParameterSpec(deriveIvBytes));
            OutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);
            byte[] buffer = new byte[4096];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                cipherOutputStream.write(buffer, 0, read);
            }
            fileInputStream.close();
            fileOutputStream.flush();
            // Closing the CipherOutputStream runs the final cipher step, which removes the padding
            // and writes the last block. Without it the output file would lack its final bytes.
            cipherOutputStream.close();
            return true;
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (IOException e) {
        } catch (InvalidKeyException e) {
        } catch (InvalidAlgorithmParameterException e) {
        }
        return false;
    }

    /**
     * Expects Base64 text whose decrypted bytes are themselves Base64, so the result is decoded a
     * second time and read as UTF-8. Returns the empty string for empty input, an empty password
     * or any caught exception.
     */
    public static String decryptString(String password, String encrypted) {
        if (!TextUtils.isEmpty(encrypted)) {
            try {
                byte[] md5KeyBytes = md5KeyBytes(password);
                byte[] deriveIvBytes = deriveIvBytes(password, false);
                if (md5KeyBytes != null && deriveIvBytes != null) {
                    // copyOf pads the 16-byte digest with zero bytes to 32 bytes, making this an
                    // AES-256 key, unlike the 16-byte key in decryptFile.
                    SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(md5KeyBytes, 32), "AES");
                    Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    instance.init(2, secretKeySpec, new IvParameterSpec(deriveIvBytes));
                    byte[] decode = Base64.decode(instance.doFinal(Base64.decode(encrypted, 0)), 0);
                    return new String(decode, "UTF-8");
                }
            } catch (InvalidKeyException e) {
            } catch (InvalidAlgorithmParameterException e) {
            } catch (NoSuchAlgorithmException e) {
            } catch (IllegalBlockSizeException e) {
            } catch (UnsupportedEncodingException e) {
            } catch (NoSuchPaddingException e) {
            } catch (BadPaddingException e) {
            }
        }
        return "";
    }

    /**
     * Returns the 16-byte MD5 digest of the password's UTF-8 bytes, or null when the password is
     * empty.
     */
    private static byte[] md5KeyBytes(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        MessageDigest instance = MessageDigest.getInstance("MD5");
        instance.update(password.getBytes("UTF-8"));
        return instance.digest();
    }

    /**
     * The last step truncates or zero-pads the text's UTF-8 bytes to exactly 16, the AES block
     * size. Example with useFirstHalf true and password "abcdefgh": the first half "abcd" gets '#'
     * at index 2, giving "ab#cd", which is five bytes followed by eleven zeros.
     */
    private static byte[] deriveIvBytes(String password, boolean useFirstHalf) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(password)) {
            return null;
        }
        StringBuilder stringBuilder;
        if (useFirstHalf) {
            password = password.substring(0, password.length() / 2);
            stringBuilder = new StringBuilder(password);
            stringBuilder.insert(password.length() / 2, '#');
        } else {
            stringBuilder = new StringBuilder(password);
            // Inserts the digits "35" here, not a '#' character
            stringBuilder.insert(password.length() / 2, 35);
        }
        return Arrays.copyOf(stringBuilder.toString().getBytes("UTF-8"), 16);
    }
}
