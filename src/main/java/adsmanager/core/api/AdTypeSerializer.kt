/*
 * Serializes AdType as a plain string. Writing sends the value's stringValue, and reading passes
 * the decoded string to AdType.withValue, so stored data must use the same strings that
 * stringValue produces.
 */
package adsmanager.core.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object AdTypeSerializer : KSerializer<AdType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AdType", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): AdType = AdType.Companion.withValue(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: AdType) {
        encoder.encodeString(value.stringValue)
    }
}
