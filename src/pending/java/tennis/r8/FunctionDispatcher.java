/*
 * Implements a two-argument function whose behavior is fixed by an integer kind given at
 * construction. invoke switches on the kind and casts both arguments to the types that case
 * expects, so each kind must be paired with matching arguments or a ClassCastException follows.
 * Many cases are fold steps over context elements that join, count, merge or search them, or
 * install thread-local values. Others forward to static helpers or compute a retry delay.
 */
package tennis.r8;

import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.adquality.AdQualityWrapper;
import adsmanager.core.adqualitykit.AdQualityLogLevel;
import adsmanager.core.api.AdError;
import adsmanager.core.api.AdOpportunityData;
import adsmanager.core.api.OfflineBypassStatus;
import adsmanager.core.configuration.OfflineBypassConfig;
import adsmanager.core.mediation.max.MaxMediationAdapter;
import adsmanager.core.mediation.wildMediation.WildMediationAdapter;
import adsmanager.core.offline.AndroidBlockingPopup;
import adsmanager.core.offline.AndroidConnectorReader;
import adsmanager.core.offline.OfflineBypassMonitor;

import com.unity3d.services.core.network.domain.CleanupDirectory;

import java.io.File;
import java.util.List;

public final class FunctionDispatcher implements BinaryFunction {
    /**
     * Set once, so every invoke on this instance takes the same branch.
     */
    public final int kind;

    // Creates the retry backoff delay function.
    public FunctionDispatcher(RetryConfiguration configuration) { this.kind = 14; }

    /**
     * Kinds 0 to 22 pick a case, and any other value runs the default branch.
     */
    public FunctionDispatcher(int k) { this.kind = k; }
    @Override
    public final Object invoke(Object a, Object b) {
        switch (this.kind) {
            case 0: return AdQualityWrapper.b((AdQualityLogLevel) a, (String) b);
            case 1: return AndroidBlockingPopup.b((String) a, (String) b);
            case 2: return AndroidConnectorReader.a((String) a, (String) b);
            // b indexes into a, and an index out of range throws from charAt.
            case 3: return Character.valueOf(((CharSequence) a).charAt(((Integer) b).intValue()));
            case 4: return Character.valueOf(((TextHolder) a).text.charAt(((Integer) b).intValue()));
            case 5: return CleanupDirectory.a((CleanupContext) a, (File) b);
            case 6: {
                String acc = (String) a;
                ContextElement element = (ContextElement) b;
                // Joins elements into a comma-separated string: an empty accumulator plus A gives
                // "A", then adding B gives "A, B".
                return acc.isEmpty() ? element.toString() : acc + ", " + element;
            }
            case 7: {
                String key = (String) a;
                String value = (String) b;
                List headerNames = HttpHeaderNames.NAMES;
                // Yields false only for Content-Length in any letter case, such as
                // "content-length", and true for every other key.
                return Boolean.valueOf(true ^ key.equalsIgnoreCase("Content-Length"));
            }
            case 8: {
                String key = (String) a;
                String value = (String) b;
                List headerNames = HttpHeaderNames.NAMES;
                // Same result as kind 7.
                return Boolean.valueOf(true ^ key.equalsIgnoreCase("Content-Length"));
            }
            case 9: {
                ExecutionContext acc = (ExecutionContext) a;
                ContextElement element = (ContextElement) b;

                // Adds the element while keeping the interceptor as the outermost entry.
                ExecutionContext minusKey = acc.minusKey(element.getKey());
                // minusKey has already dropped any entry with the element's key, so the new
                // element replaces it. If nothing else was left, the element alone is the result.
                if (minusKey == EmptyExecutionContext.INSTANCE) return element;
                ContextInterceptor interceptor = (ContextInterceptor) minusKey.get(ContextKeys.INTERCEPTOR);
                if (interceptor == null) return new CombinedExecutionContext(element, minusKey);
                ExecutionContext remove = minusKey.minusKey(ContextKeys.INTERCEPTOR);
                if (remove == EmptyExecutionContext.INSTANCE) return new CombinedExecutionContext(interceptor, element);
                return new CombinedExecutionContext(interceptor, new CombinedExecutionContext(element, remove));
            }
            case 10: {
                Boolean bool = (Boolean) a;
                ContextElement element = (ContextElement) b;
                ((Boolean) bool).booleanValue();
                // Returns the accumulator unchanged, whatever the element, and a null a throws
                // NullPointerException on unboxing.
                return bool;
            }
            case 11: {
                ExecutionContext acc = (ExecutionContext) a;
                ContextElement element = (ContextElement) b;
                return acc.plus(element);
            }
            case 12: {
                ExecutionContext acc = (ExecutionContext) a;
                ContextElement element = (ContextElement) b;
                return acc.plus(element);
            }
            case 13: {
                RetryRequestContext cls = (RetryRequestContext) a;
                OutgoingRequestBuilder code = (OutgoingRequestBuilder) b;
                // Always yields the unit constant, whatever the arguments.
                return UnitValue.INSTANCE;
            }
            case 14: {
                RetryDelayContext context = (RetryDelayContext) a;
                int retry = ((Integer) b).intValue();
                // Exponential backoff in milliseconds, capped at 60 seconds.
                long delay = Math.min((long) (Math.pow(2.0, retry - 1) * 1000L), 60000L);
                // The result is the capped delay plus up to a second of jitter, returned boxed.
                return RandomSource.DEFAULT.nextLong(1000L) + delay;
            }
            // The arguments are passed in swapped order: b as the Integer first, then a as the
            // Throwable.
            case 15: return MaxMediationAdapter.a((Integer) b, (Throwable) a);
            case 16: return OfflineBypassMonitor.c((OfflineBypassStatus) a, (OfflineBypassConfig) b);
            case 17: {
                int acc = ((Integer) a).intValue();
                ContextElement element = (ContextElement) b;
                // Counts the elements: folding three elements from 0 gives 3.
                return acc + 1;
            }
            case 18: {
                ReducerState failure = (ReducerState) a;
                // Returns the second argument as is.
                return b;
            }
            case 19: {
                ContextElement element = (ContextElement) b;
                if (element instanceof ThreadLocalContextElement) {
                    // An accumulator that is not an Integer counts as 1, so the first thread-local
                    // element makes it 2.
                    int prior = a instanceof Integer ? ((Integer) a).intValue() : 1;
                    // A running count of 0 returns the element itself instead of a count.
                    if (prior == 0) return element;
                    return Integer.valueOf(prior + 1);
                } else {
                    // Elements that are not thread-local leave the accumulator unchanged.
                    return a;
                }
            }
            case 20: {
                ThreadLocalContextElement last = (ThreadLocalContextElement) a;
                ContextElement element = (ContextElement) b;
                // Keeps the first thread-local element found, and later elements never replace it.
                if (last != null) {
                    return last;
                } else {
                    if (element instanceof ThreadLocalContextElement) {
                        return element;
                    }
                }
                // Stays null until a thread-local element appears.
                return null;
            }
            case 21: {
                ThreadContextState holder = (ThreadContextState) a;
                ContextElement element = (ContextElement) b;
                if (element instanceof ThreadLocalContextElement) {
                    ThreadLocalContextElement element0 = (ThreadLocalContextElement) b;
                    ExecutionContext context = holder.context;
                    ThreadLocal tl = element0.threadLocal;
                    // Stores the thread-local's prior value at the same index where the element is
                    // recorded, before the new value overwrites it.
                    holder.values[holder.index] = tl.get();
                    tl.set(element0.value);
                    ThreadLocalContextElement[] elements = holder.elements;
                    int idx = holder.index;
                    // index advances once per thread-local element, so values and elements need a
                    // slot for each, or the store throws ArrayIndexOutOfBoundsException.
                    holder.index = idx + 1;
                    elements[idx] = element0;
                }
                return holder;
            }
            // Arguments are swapped here too: b as the Integer, then a as the Throwable.
            case 22: return WildMediationAdapter.a((Integer) b, (Throwable) a);
            // Every kind not listed above comes here.
            default: return WildlifeAdsManager.h((AdOpportunityData) a, (AdError) b);
        }
    }
}
