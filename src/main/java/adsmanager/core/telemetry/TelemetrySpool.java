/*
 * Keeps one telemetry snapshot in a JSON file in a given directory across launches. write encodes
 * the snapshot and refuses it when the encoded bytes exceed maxBytes; otherwise it writes through
 * a temporary file and a rename. read decodes the file and deletes it when reading or decoding
 * fails. Every operation absorbs its own errors and reports them only through a null or false
 * result.
 */
package adsmanager.core.telemetry;

import adsmanager.core.api.LogLevel;
import adsmanager.core.utils.WildLogger;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cross-launch spool. Best-effort by contract: {@link #read} returns null on a missing
 * or corrupt file (never throws).
 */
public final class TelemetrySpool {
    /**
     * 16384 bytes, the same value the mask constructor applies as its default.
     */
    public static final int MAX_BYTES = 16 * 1024;

    @NotNull
    private final File file;

    private final int maxBytes;

    @NotNull
    private final Json json;

    @NotNull
    public static final Companion Companion = new Companion(null);

    @NotNull
    public static final String FILE_NAME = "ads-telemetry-spool.json";
    /**
     * Sets two flags on the JSON builder; the codec built from it is shared by read and write.
     */
    private static final Unit configureJson(final JsonBuilder builder) {
        builder.setIgnoreUnknownKeys(true);
        builder.setEncodeDefaults(true);
        return Unit.INSTANCE;
    }

    private final void writeAtomically(final File target, final String data) throws IOException {
        // The .tmp sibling is created in the target's own directory, so the rename stays within
        // one directory.
        final File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        FilesKt.writeText(tmp, data, Charsets.UTF_8);
        // If the rename fails, the target is written directly and the temporary file removed; the
        // final content is the same, but it is not written in one step.
        if (!tmp.renameTo(target)) {
            FilesKt.writeText(target, data, Charsets.UTF_8);
            tmp.delete();
        }

    }

    public TelemetrySpool(@NotNull File directory, int maxBytes) {
        this.maxBytes=maxBytes;
        this.file = new File(directory, "ads-telemetry-spool.json");
        this.json = JsonKt.Json(Json.Default, builder -> configureJson(builder));
    }

    public TelemetrySpool(File directory, int maxBytes, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask (value 2) replaces maxBytes with 16384.
        this(directory, (mask & 2) != 0 ? 16384 : maxBytes);
    }

    public void clear() {
        try {
            if (this.file.exists()) {
                this.file.delete();
            }
        } catch (Throwable ignored) {
        }

    }

    @Nullable
    public TelemetrySnapshot read() {
        try {
            if (!this.file.exists()) {
                return null;
            } else {
                Json codec = this.json;
                KSerializer serializer = (KSerializer) TelemetrySnapshot.Companion.serializer();
                String text = FilesKt.readText(this.file, Charsets.UTF_8);
                return (TelemetrySnapshot) codec.decodeFromString(serializer, text);
            }
        } catch (Throwable error) {
            // A file that fails to read or decode is deleted, so the next read returns null at
            // once instead of failing again.
            this.clear();
            return null;
        }
    }

    public boolean write(@NotNull TelemetrySnapshot snapshot) {
        try {
            String payload = this.json.encodeToString((KSerializer) TelemetrySnapshot.Companion.serializer(), snapshot);
            int length = payload.getBytes(Charsets.UTF_8).length;
            // The limit counts encoded bytes, not characters. Example: a 20000-byte payload
            // against the default 16384 returns false and leaves any earlier spool file in place.
            if (length > this.maxBytes) {
                WildLogger logger = WildLogger.INSTANCE;
                String message = "[Analytics] telemetry spool too large bytes=" + payload.getBytes(Charsets.UTF_8).length;
                logger.log(message, LogLevel.DEBUG);
                return false;
            } else {
                File parent = this.file.getParentFile();
                if (parent != null) {
                    // Creates the directory if it is missing; if mkdirs fails, the write that
                    // follows throws and the catch below returns false.
                    parent.mkdirs();
                }

                this.writeAtomically(this.file, payload);
                return true;
            }
        } catch (Throwable error) {
            WildLogger.INSTANCE.log("[Analytics] telemetry spool write failed reason="
                    .concat(error.getClass().getSimpleName()), LogLevel.DEBUG);
            return false;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
