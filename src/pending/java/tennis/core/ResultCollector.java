/*
 * Gathers parameters by having each SignalProvider write into one fresh HashMap per call. The
 * three methods differ only in the provider hook they call: view-based, default or static.
 * Providers run in the set's iteration order, so when two write the same key the later one wins.
 * An empty provider set yields an empty map.
 */
package tennis.core;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Set;

public final class ResultCollector
{
    public final Set<SignalProvider> providers;
    public final SignalConfig config;


    public ResultCollector(SignalConfig config, Set<SignalProvider> providers)
    {
        this.providers = providers;
        this.config = config;
    }

    public final HashMap collectForView(Context context, View view)
    {
        HashMap params = new HashMap<>();
        for (SignalProvider provider : providers) {
            provider.addViewParams(params, context, view);
        }
        return params;
    }

    public final HashMap collectDefault()
    {
        HashMap params = new HashMap<>();
        for (SignalProvider provider : providers) {
            provider.addDefaultParams(params);
        }
        return params;
    }

    public final HashMap collectStatic()
    {
        HashMap params = new HashMap<>();
        for (SignalProvider provider : providers) {
            provider.addStaticParams(params);
        }
        return params;
    }

}
