/*
 * Builds AES ciphers keyed from the device's Android ID and caches one encryptor and one decryptor
 * for the process. getEncryptor and getDecryptor each create their cipher on first use through
 * getCipher, which takes its 16-byte key from getDeviceUniqueKey. Both accessors are static
 * synchronized methods, so they lock on the class and concurrent first calls build only one
 * cipher.
 */
package com.beltatia.platform.services.purchases.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.Charsets;

public final class CryptoHelper {
    @NotNull
    public static final CryptoHelper INSTANCE = new CryptoHelper();
    @Nullable
    private static Cipher cipherDecrypt;
    @Nullable
    private static Cipher cipherEncrypt;

    private CryptoHelper() {
    }

    @Nullable
    private final Cipher getCipher(Context context, boolean encryptMode) {
        byte[] deviceKey;
        try {
            deviceKey = this.getDeviceUniqueKey(context);
            Cipher cipher = Cipher.getInstance("AES");
            int mode = encryptMode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init(mode, new SecretKeySpec(deviceKey, "AES"));
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            return null;
        }
    }

    @Nullable
    public static final synchronized Cipher getDecryptor(@NotNull Context context) {
        if (cipherDecrypt == null) {
            cipherDecrypt = INSTANCE.getCipher(context, false);
        }
        return cipherDecrypt;
    }

    /**
     * Lowercases with the English locale so the key does not depend on the device language. An id
     * that is null, 14 characters or shorter, or equal to the one excluded value gets the fallback
     * array below.
     */
    private final byte[] getDeviceUniqueKey(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String lowercased = (androidId != null) ? androidId.toLowerCase(Locale.ENGLISH) : null;
        byte[] keyBytes = null;

        if (lowercased != null && lowercased.length() > 14 && !lowercased.equals("9774d56d682e549c")) {
            keyBytes = new byte[16];
            byte[] androidIdBytes = lowercased.getBytes(Charsets.UTF_8);

            // An accepted id has at least 15 characters and so at least 15 UTF-8 bytes. Only index
            // 15 can take the filler 127 / index, which is 8, and index 0 always comes from the
            // id, so the division never sees zero.
            for (int index = 0; index < 16; index++) {
                keyBytes[index] = (index < androidIdBytes.length)
                        ? androidIdBytes[index]
                        : (byte) (127 / index);
            }
        }

        // Placeholder fallback key used when no usable device id is available.
        return keyBytes != null ? keyBytes : new byte[16];
    }

    @Nullable
    public static final synchronized Cipher getEncryptor(@NotNull Context context) {
        if (cipherEncrypt == null) {
            cipherEncrypt = INSTANCE.getCipher(context, true);
        }
        return cipherEncrypt;
    }
}
