package adsmanager.core.api;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

import org.jetbrains.annotations.NotNull;

import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;

/**
 * Serializes AdType as its string value, not its enum constant name, so the wire form follows
 * AdType's own mapping.
 */
public final class AdTypeSerializer implements KSerializer<AdType> {
   @NotNull
   public static final AdTypeSerializer INSTANCE = new AdTypeSerializer();
   @NotNull
   private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("AdType", PrimitiveKind.STRING.INSTANCE);

   // Public, so that @Serializable(with = AdTypeSerializer::class) can build one.
   public AdTypeSerializer() {
   }

   @NotNull
   public AdType deserialize(@NotNull Decoder decoder) {
      // Parsing is delegated to AdType.Companion.withValue, which decides what an unknown string
      // yields.
      return AdType.Companion.withValue(decoder.decodeString());
   }

   @NotNull
   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   public void serialize(@NotNull Encoder encoder, @NotNull AdType value) {
      encoder.encodeString(value.getStringValue());
   }
}
