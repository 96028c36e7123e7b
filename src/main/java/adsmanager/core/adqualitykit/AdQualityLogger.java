/*
 * Tags each message with a component name and passes it, along with its level, to a single sink
 * that every logger instance shares. The level methods all funnel into log, which formats the
 * arguments and adds the tag. Because the sink is a static volatile field, setting or clearing it
 * affects all loggers at once.
 */
package adsmanager.core.adqualitykit;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function2;

public final class AdQualityLogger {
    @NotNull
    public static final Companion Companion = new Companion();

    private final Component component;

    /**
     * Read once per log call; while it is null, logging is off for every component.
     */
    @Nullable
    private static volatile Function2<? super AdQualityLogLevel, ? super String, Unit> sink;

    public static final class Companion {
        private Companion() {
        }


        @Nullable
        public final Function2<? super AdQualityLogLevel, ? super String, Unit> getSink() {
            return sink;
        }

        public final void setSink(@Nullable Function2<? super AdQualityLogLevel, ? super String, Unit> logSink) {
            sink = logSink;
        }
    }

    public enum Component {
        INIT("Init"),
        SHOW("Show"),
        BANNER("Banner"),
        ANALYTICS("Analytics"),
        CONFIG("Config");

        private static final EnumEntries<Component> $ENTRIES = EnumEntriesKt.enumEntries(values());

        @NotNull
        private final String tag;

        Component(String tag) {
            this.tag = tag;
        }

        @NotNull
        public static EnumEntries<Component> getEntries() {
            return $ENTRIES;
        }

        @NotNull
        public final String getTag() {
            return this.tag;
        }
    }

    public AdQualityLogger(@NotNull Component component) {
        this.component = component;
    }

    /**
     * Each level method copies the varargs array and delegates to log; only the level differs
     * between them.
     */
    public final void debug(@NotNull String message, @NotNull Object... args) {
        log(AdQualityLogLevel.DEBUG, message, Arrays.copyOf(args, args.length));
    }

    public final void info(@NotNull String message, @NotNull Object... args) {
        log(AdQualityLogLevel.INFO, message, Arrays.copyOf(args, args.length));
    }

    public final void warning(@NotNull String message, @NotNull Object... args) {
        log(AdQualityLogLevel.WARNING, message, Arrays.copyOf(args, args.length));
    }

    public final void error(@NotNull String message, @NotNull Object... args) {
        log(AdQualityLogLevel.ERROR, message, Arrays.copyOf(args, args.length));
    }

    /**
     * Formatting happens only after a sink is found, so disabled logging costs just a null check.
     */
    private final void log(AdQualityLogLevel level, String message, Object[] args) {
        // Copied into a local so that a concurrent setSink(null) between the check and the invoke
        // cannot leave a null sink being called.
        Function2<? super AdQualityLogLevel, ? super String, Unit> logSink = sink;
        if (logSink == null) {
            return;
        }
        String tag = this.component.getTag();
        // With no args the message is sent verbatim, so a literal % is harmless. With args it goes
        // through String.format under Locale.ROOT, so "loaded %d ads" with 3 yields "[Banner]
        // loaded 3 ads" for BANNER. A mismatched format throws out of the call.
        String stringMessage = args.length == 0 ? message : String.format(Locale.ROOT, message, Arrays.copyOf(args, args.length));
        logSink.invoke(level, "[" + tag + "] " + stringMessage);
    }

    @Nullable
    public static final Function2<? super AdQualityLogLevel, ? super String, Unit> getSink() {
        return Companion.getSink();
    }

    public static final void setSink(@Nullable Function2<? super AdQualityLogLevel, ? super String, Unit> logSink) {
        Companion.setSink(logSink);
    }
}
