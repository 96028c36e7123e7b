/*
 * Holds the Tink AES-GCM-SIV serialization pieces: encoders built from the SivParameters and
 * SivKey classes, decoders keyed to the same type URL bytes, and converters between SivVariant and
 * PrefixType that throw GeneralSecurityException for anything unmapped.
 */
package tennis.core;

import java.security.GeneralSecurityException;

public abstract class OutputPrefixConverter {

    public static final KeyDecoder otherKeyTemplate;
    public static final KeyEncoder otherKeyManager;
    public static final ParamsEncoder aesGcmSivManager;
    public static final ParamsDecoder aesGcmSivTemplate;

    static {
        // Converted once and shared by both decoders, so parameters and keys match on the same
        // type URL.
        TypeUrlBytes typeUrl = TypeUrlUtil.toBytes("type.googleapis.com/google.crypto.tink.AesGcmSivKey");
        aesGcmSivManager = new ParamsEncoder(SivParameters.class, SivParamsEncodeFn.INSTANCE);
        aesGcmSivTemplate = new ParamsDecoder(typeUrl, SivParamsDecodeFn.INSTANCE);
        otherKeyManager = new KeyEncoder(SivKey.class, SivKeyEncodeFn.INSTANCE);
        otherKeyTemplate = new KeyDecoder(typeUrl, SivKeyDecodeFn.INSTANCE);
    }

    public static PrefixType toOutputPrefixType(SivVariant variant) throws GeneralSecurityException {
        if (SivVariant.TINK.equals(variant)) {
            return PrefixType.TINK;
        }
        if (SivVariant.CRUNCHY.equals(variant)) {
            return PrefixType.CRUNCHY;
        }
        if (SivVariant.NO_PREFIX.equals(variant)) {
            return PrefixType.RAW;
        }
        throw new GeneralSecurityException("Unable to serialize variant: " + variant);
    }

    public static SivVariant toVariant(PrefixType prefixType) throws GeneralSecurityException {
        int ordinal = prefixType.ordinal();
        // Ordinal 1 gives TINK, 3 gives NO_PREFIX, 2 and 4 fall through to CRUNCHY, and any other
        // ordinal throws.
        if (ordinal == 1) {
            return SivVariant.TINK;
        }
        if (ordinal != 2) {
            if (ordinal == 3) {
                return SivVariant.NO_PREFIX;
            }
            if (ordinal != 4) {
                int number = prefixType.number();
                // Presizes the builder for the 34-character prefix plus the number's digits; for
                // example, number 12 gives a capacity of 36.
                int length = String.valueOf(number).length() + 34;
                String message = TextUtil.concat(number, "Unable to parse OutputPrefixType: ", new StringBuilder(length));
                throw new GeneralSecurityException(message);
            }
        }
        return SivVariant.CRUNCHY;
    }
}
