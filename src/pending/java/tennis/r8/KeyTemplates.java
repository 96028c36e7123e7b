/*
 * Registers serializer and parser bindings for XChaCha20Poly1305 parameters and keys, all built
 * once in the static initializer, and converts between the parameters variant and the output
 * prefix type in both directions. Values with no match in either direction raise
 * GeneralSecurityException.
 */
package tennis.r8;

import java.security.GeneralSecurityException;

/** Serialization bindings and variant conversion for XChaCha20Poly1305 keys. */
public abstract class KeyTemplates {

  public static final KeyParserBinding publicKeyTemplate;
  public static final KeySerializerBinding publicKeyManager;
  public static final ParameterParserBinding keyTemplate;
  public static final ParameterSerializerBinding keyManager;

  static {
    // Both parser bindings share this one type URL, so parameters and keys are matched to the same
    // key type.
    ByteSequence typeUrl = AsciiBytes.toBytes("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key");
    keyManager = new ParameterSerializerBinding(XChaChaParameters.class, xt6.h);
    keyTemplate = new ParameterParserBinding(typeUrl, cw6.h);
    publicKeyManager = new KeySerializerBinding(XChaChaKey.class, pw6.e);
    publicKeyTemplate = new KeyParserBinding(typeUrl, dx6.e);
  }

  public static OutputPrefixType toOutputPrefixType(ParametersVariant variant) throws GeneralSecurityException {
    if (ParametersVariant.TINK.equals(variant)) {
      return OutputPrefixType.TINK;
    }
    if (ParametersVariant.CRUNCHY.equals(variant)) {
      return OutputPrefixType.CRUNCHY;
    }
    if (ParametersVariant.RAW.equals(variant)) {
      return OutputPrefixType.RAW;
    }
    // Any variant other than TINK, CRUNCHY or RAW lands here.
    throw new GeneralSecurityException("Unable to serialize variant: " + variant.name);
  }

  public static ParametersVariant toVariant(OutputPrefixType outputPrefixType) throws GeneralSecurityException {
    // Dispatch on the declaration position of the output prefix type.
    switch (outputPrefixType.ordinal()) {
      // Ordinal 0 and any ordinal above 4 fall to default, while ordinals 2 and 4 both yield
      // CRUNCHY, so two prefix types parse to one variant.
      case 1:
        return ParametersVariant.TINK;
      case 2:
      case 4:
        return ParametersVariant.CRUNCHY;
      case 3:
        return ParametersVariant.RAW;
      default:
        // The message reports getNumber(), not the ordinal used to dispatch.
        throw new GeneralSecurityException(
            "Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
    }
  }
}
