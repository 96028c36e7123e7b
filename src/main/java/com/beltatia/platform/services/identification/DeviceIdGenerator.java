package com.beltatia.platform.services.identification;

import android.content.Context;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.text.StringsKt;

/**
 * Produces a deterministic UUIDv5 string from the device's
 * {@code Settings.Secure.ANDROID_ID}.
 *
 * <p>The same ANDROID_ID always yields the same UUIDv5. Use
 * {@link #getLastStatus()} to see how the ANDROID_ID of the last call was obtained.
 *
 * <p>Namespace choice: the namespace is derived once as
 * {@code uuidv5(NAMESPACE_DNS, "device-id.platform.vendor.example")} and kept in
 * {@link #WILDLIFE_DEVICE_ID_NAMESPACE}.
 */
public final class DeviceIdGenerator {

    /**
     * The private constructor makes this the only instance; all callers share it and the static
     * lastStatus.
     */
    public static final DeviceIdGenerator INSTANCE = new DeviceIdGenerator();

    private DeviceIdGenerator() {
    }

    /**
     * Device-id namespace UUID.
     *
     * Derived once as:
     *   uuidv5(NAMESPACE_DNS, "device-id.platform.vendor.example")
     */
    private static final UUID WILDLIFE_DEVICE_ID_NAMESPACE =
            UUIDType5.INSTANCE.fromName(
                    UUIDType5.INSTANCE.getNAMESPACE_DNS(),
                    "device-id.platform.vendor.example");

    private static final int ANDROID_ID_HEX_LENGTH = 16;

    /**
     * The outcome of the most recent {@link #generate} call. Null until generate
     * is first called.
     */
    private static AndroidIdProvider.Status lastStatus = null;

    /**
     * Canonicalizes the ANDROID_ID before hashing. Ids shorter than
     * {@link #ANDROID_ID_HEX_LENGTH} that consist only of hex digits are passed through
     * {@code padStart} with that length and zeros; anything else is returned unchanged.
     */
    private String canonicalize(String androidId) {
        // Ids of 16 or more characters are hashed exactly as read, whether or not they are hex.
        if (androidId.length() >= ANDROID_ID_HEX_LENGTH) {
            return androidId;
        }

        for (int i = 0; i < androidId.length(); i++) {
            char c = androidId.charAt(i);

            // The upper bounds are exclusive: ':' follows '9', 'g' follows 'f' and 'G' follows
            // 'F', so this accepts 0-9, a-f and A-F only. An empty id skips the loop and also
            // reaches padStart.
            boolean isHex =
                    ('0' <= c && c < ':') ||
                            ('a' <= c && c < 'g') ||
                            ('A' <= c && c < 'G');

            if (!isHex) {
                return androidId;
            }
        }

        return StringsKt.padStart(androidId, ANDROID_ID_HEX_LENGTH, '0');
    }

    /**
     * Computes the device_id as UUIDv5(WILDLIFE_DEVICE_ID_NAMESPACE,
     * ANDROID_ID).
     *
     * <p>@param context Context used to read the ANDROID_ID.
     *
     * <p>@return A UUIDv5 string ("xxxxxxxx-xxxx-5xxx-yxxx-xxxxxxxxxxxx"), or null
     * if no ANDROID_ID could be read.
     *
     * <p>@see #getLastStatus for the outcome metadata of the last call.
     */
    @Nullable
    public String generate(@NotNull Context context) {
        AndroidIdProvider.IdReadResult result = AndroidIdProvider.INSTANCE.readAndClassify(context);
        // Recorded before the null check, so getLastStatus also reports reads that produced no id.
        // A later call on any thread replaces it.
        lastStatus = result.getStatus();

        if (result.getAndroidId() == null) {
            return null;
        }

        // The hashed string is the canonical form, so two raw ids yield the same device id only
        // when canonicalize maps them to the same string.
        String canonical = canonicalize(result.getAndroidId());
        return UUIDType5.INSTANCE.fromName(WILDLIFE_DEVICE_ID_NAMESPACE, canonical).toString();
    }

    /**
     * The outcome of the most recent {@link #generate} call. Null until
     * {@link #generate} is first called.
     */
    @Nullable
    public AndroidIdProvider.Status getLastStatus() {
        return lastStatus;
    }

    /** Overrides the value returned by {@link #getLastStatus}. */
    public void setLastStatus$platform_release(@Nullable AndroidIdProvider.Status status) {
        // Replaces the status without reading an id; the next generate call overwrites it again.
        lastStatus = status;
    }
}
