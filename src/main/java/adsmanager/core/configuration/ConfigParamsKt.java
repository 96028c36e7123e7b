/*
 * Merges SDK-supplied parameters into a list of key=value strings so that the SDK values take
 * precedence.
 */
package adsmanager.core.configuration;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ConfigParamsKt {
    /** Prepends `sdkParams` (values URL-encoded) to the param `block`, dropping block entries with the same key. Returns [block] unchanged when
     * [sdkParams] is empty. */
    @NotNull
    public static final List<String> applyConfigParamOverrides(@NotNull List<String> block, @NotNull Map<String, String> sdkParams) {
        try {
            if (sdkParams.isEmpty()) return block;
            Set<String> sdkKeys = sdkParams.keySet();
            List<String> kept = new ArrayList<>();
            for (String entry : block) {
                // An entry's key is the text before its first '='. Block entries whose key the SDK
                // also supplies are dropped, so block ["a=1", "b=2"] with {a: "x y"} gives
                // ["a=x+y", "b=2"].
                if (!sdkKeys.contains(StringsKt.substringBefore(entry, '=', entry))) {
                    kept.add(entry);
                }
            }
            List<String> sdk = new ArrayList<>(sdkParams.size());
            for (Map.Entry<String, String> entry : sdkParams.entrySet()) {
                // Only values are URL-encoded as UTF-8; keys are used as given.
                sdk.add(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            return CollectionsKt.plus(sdk, kept);
        } catch (Throwable thrown) {
            // Any throwable, including the checked exception that URLEncoder.encode declares,
            // passes through unchanged and undeclared.
            throw rethrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
