/*
 * Checks SHA1withRSA signatures on purchase data against an RSA public key given in Base64 X.509
 * form. generatePublicKey builds a key of the kind verify expects. It throws on a bad key, while
 * verify reports every problem by returning false.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import android.util.Base64;

import com.eldatec.libs.core.Logger;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.Charsets;

public final class Security {

    @NotNull
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    @NotNull
    public static final Security INSTANCE = new Security();

    @NotNull
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    @NotNull
    public final PublicKey generatePublicKey(@Nullable String str) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Flag 0 is Base64.DEFAULT. Input that is not valid Base64 makes decode throw
        // IllegalArgumentException, which is not one of the declared exceptions.
        byte[] bArrDecode = Base64.decode(str, 0);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
        // Bytes that are not an X.509 SubjectPublicKeyInfo structure cause
        // InvalidKeySpecException.
        PublicKey publicKeyGeneratePublic = keyFactory.generatePublic(new X509EncodedKeySpec(bArrDecode));
        return publicKeyGeneratePublic;
    }

    /**
     * Never throws. Any failure, a null key or null signature included, is logged and returns
     * false. The data is encoded with Charsets.UTF_8, so it must match the bytes that were signed.
     */
    public final boolean verify(@Nullable PublicKey publicKey, @NotNull String signedData, @Nullable String signature) {
        try {
            Signature signature2 = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature2.initVerify(publicKey);
            byte[] bytes = signedData.getBytes(Charsets.UTF_8);
            signature2.update(bytes);
            boolean zVerify = signature2.verify(Base64.decode(signature, 0));
            // A plain mismatch is logged with a fixed message, while thrown errors fall to the
            // catch below and are logged with the exception.
            if (zVerify) {
                return zVerify;
            }
            Logger.warn(Security.class, "Signature verification failed.");
            return false;
        } catch (Exception e) {
            Logger.warn(Security.class, e.getMessage(), e);
            return false;
        }
    }
}
