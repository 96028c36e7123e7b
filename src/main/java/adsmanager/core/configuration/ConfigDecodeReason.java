/*
 * Turns a decoding failure into a short reason string for logs. of looks for the first
 * IllegalArgumentException in the error's cause chain and classifies it as a missing field, a type
 * mismatch or an invalid value. It then appends any JSON path found in that exception's message.
 * When the chain holds no such exception, it names the class of the innermost cause instead.
 */
package adsmanager.core.configuration;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlinx.serialization.json.internal.JsonException;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlinx.serialization.MissingFieldException;

/** Distills a decoding exception's cause chain into one stable `reason=...` token. */
public final class ConfigDecodeReason {
    @NotNull
    public static final ConfigDecodeReason INSTANCE = new ConfigDecodeReason();
    /**
     * Captures a path starting with $ after "at path" or "at path:"; for example, "... at path:
     * $.floors[0]" yields "$.floors[0]".
     */
    @NotNull
    private static final Regex pathPattern = new Regex("at path:? (\\$\\S*)");

    private ConfigDecodeReason() {}

    /** Step function for the cause-chain walk in {@link #of}. */
    public static Throwable causeOf(Throwable error) {
        return of$lambda$0(error);
    }

    /** Step function for the cause-chain walk in {@link #innermost}. */
    public static Throwable innermostCauseOf(Throwable error) {
        return innermost$lambda$1(error);
    }

    @NotNull
    public final String of(@NotNull Throwable error) {
        // First IllegalArgumentException along the cause chain.
        Iterator iterator = SequencesKt.generateSequence(error, ConfigDecodeReason::causeOf).iterator();
        Throwable cause = null;
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof IllegalArgumentException) {
                cause = (Throwable) next;
                break;
            }
        }
        // With no IllegalArgumentException the reason has a fixed form, such as "reason=unknown
        // exception=IOException" when an IOException is the last throwable in the chain.
        if (cause == null) return "reason=unknown exception=" + innermost(error).getClass().getSimpleName();
        String message = cause.getMessage();
        MatchResult pathMatch = message != null ? pathPattern.find(message, 0) : null;
        String path = pathMatch != null ? pathMatch.getGroupValues().get(1) : null;
        // Only subclasses of JsonException count as type_mismatch; the exact class, like
        // any other IllegalArgumentException, is reported as invalid_value. A MissingFieldException
        // lists its fields, as in "missing_field field=a,b".
        String token = cause instanceof MissingFieldException
            ? "missing_field field=" + CollectionsKt.joinToString(((MissingFieldException) cause).getMissingFields(), ",", "", "", -1, "...", null)
            : cause instanceof JsonException && !cause.getClass().equals(JsonException.class)
                ? "type_mismatch"
                : "invalid_value";
        // The path is added only when the message contained one, as in "reason=invalid_value
        // path=$.floors[0]".
        return path == null ? "reason=" + token : "reason=" + token + " path=" + path;
    }

    private final Throwable innermost(Throwable $this$innermost) {
        return (Throwable) SequencesKt.last(SequencesKt.generateSequence($this$innermost, ConfigDecodeReason::innermostCauseOf));
    }

    private static final Throwable of$lambda$0(Throwable it) {
        return it.getCause();
    }

    private static final Throwable innermost$lambda$1(Throwable it) {
        return it.getCause();
    }
}
