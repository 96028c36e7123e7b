package com.beltatia.platform.services.identification;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

import kotlin.text.Charsets;

/**
 * UUID v5 (SHA-1 name-based) generation: given a namespace UUID and a
 * name, returns a deterministic UUID. Same inputs produce the same UUID.
 *
 * <p>Used by {@link DeviceIdGenerator} to convert {@code ANDROID_ID}
 * into a deterministic UUID.
 *
 * <p>Implementation follows RFC 4122 §4.3.
 */
public final class UUIDType5 {

    /**
     * The only instance; the constructor is private.
     */
    public static final UUIDType5 INSTANCE = new UUIDType5();

    private UUIDType5() {
    }

    /**
     * The RFC 4122 §4.3 DNS namespace UUID — the conventional well-known
     * namespace to pass as the first arg to {@link #fromName}.
     */
    @NotNull
    private static final UUID NAMESPACE_DNS = UUID.fromString("6ba7b810-9dad-11d1-80b4-00c04fd430c8");

    /**
     * Generates a deterministic UUID v5 (SHA-1 name-based, RFC 4122 §4.3) from
     * a namespace + name pair.
     *
     * @param namespace The UUID to scope the name under. To follow the
     *   conventional pattern, pass {@link #NAMESPACE_DNS}.
     * @param name The name to hash, encoded as UTF-8. Same name → same UUID.
     * @return A version-5 UUID.
     */
    @NotNull
    public UUID fromName(@NotNull UUID namespace, @NotNull String name) {
        // The string is turned into UTF-8 bytes before hashing, so changing that encoding
        // changes the UUID derived from the same name.
        return fromName(namespace, name.getBytes(Charsets.UTF_8));
    }

    @NotNull
    public UUID fromName(@NotNull UUID namespace, @NotNull byte[] name) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException cause) {
            // Java platforms must provide SHA-1, so this is not expected to run. The checked
            // exception is rethrown as is, without wrapping.
            throw sneakyThrow(cause);
        }

        // Order is fixed: the 16 namespace bytes, most significant first, then the name. Swapping
        // them changes the hash and every derived UUID.
        digest.update(toBytes(namespace));
        digest.update(name);

        // SHA-1 yields 20 bytes; toUuid reads only the first 16, so the last 4 never affect the
        // result.
        byte[] hash = digest.digest();

        // Per RFC 4122 §4.3:
        //   - Set the four-bit version field to 5 on time_hi_and_version (byte 6)
        //   - Set the two-bit variant field to 0b10 on clock_seq_hi_and_reserved (byte 8)
        hash[6] = (byte) ((hash[6] & 0x0F) | 0x50);
        // Example: byte 6 of 0xA7 becomes 0x57, and byte 8 of 0xFF becomes 0xBF.
        hash[8] = (byte) ((hash[8] & 0x3F) | 0x80);

        return toUuid(hash);
    }

    /**
     * Converts a 16-byte array to a UUID.
     *
     * @param bytes Exactly 16 bytes.
     * @return The corresponding {@link UUID}.
     */
    @NotNull
    private UUID toUuid(byte[] bytes) {
        long msb = 0;
        long lsb = 0;

        for (int i = 0; i < 8; i++) {
            // The 0xff mask stops a negative byte from sign-extending: without it, 0x80 would
            // widen to 0xFFFFFFFFFFFFFF80 and wipe the bits already shifted in.
            msb = (msb << 8) | (0xff & (long) bytes[i]);
        }

        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (0xff & (long) bytes[i]);
        }

        return new UUID(msb, lsb);
    }

    /**
     * Converts a UUID to a 16-byte array.
     *
     * @param uuid The UUID to convert.
     * @return 16-byte array representation of the UUID.
     */
    @NotNull
    private byte[] toBytes(@NotNull UUID uuid) {
        byte[] out = new byte[16];

        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();

        for (int i = 0; i < 8; i++) {
            // This is the inverse of toUuid: byte 0 takes bits 56-63 of msb, byte 7 takes bits
            // 0-7.
            out[i] = (byte) ((msb >> ((7 - i) * 8)) & 0xFF);
        }

        for (int i = 8; i < 16; i++) {
            out[i] = (byte) ((lsb >> ((15 - i) * 8)) & 0xFF);
        }

        return out;
    }

    /** Returns the well-known RFC 4122 §4.3 DNS namespace UUID. */
    @NotNull
    public UUID getNAMESPACE_DNS() {
        return NAMESPACE_DNS;
    }

    /** Rethrows the given exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked exception propagates unchanged.
        // The return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
