/*
 * Supplies playback components built from a stored Android Context, with kind choosing which one.
 * The choices are a renderers factory, a media source factory over a context data source with
 * standard extractors, or a track selector, and any other kind gets one process-wide bandwidth
 * meter. Every get call makes a new object, except the bandwidth meter, which is built on first
 * use and reused afterwards.
 */
package tennis.r8;

import android.content.Context;

import java.util.HashMap;

public final class ContextFactory implements InstanceSupplier {
    /**
     * Values 0 to 2 pick a component, and any other value returns the shared bandwidth meter.
     */
    public final int kind;
    public final Context context;

    public ContextFactory(Context ctx, int kind) {
        this.kind = kind;
        this.context = ctx;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0: {
                Context context = this.context;
                return new PlayerRenderersFactory(context, 9);
            }
            case 1: {
                Context context = this.context;
                StandardExtractorsFactory processor = new StandardExtractorsFactory();
                ContextDataSourceFactory request = new ContextDataSourceFactory(context);

                return new StandardMediaSourceFactory(request, processor);
            }
            case 2: {
                Context context = this.context;
                return new StandardTrackSelector(context);
            }
            default: {
                Context context = this.context;
                ImmutableValueList defaults = StandardBandwidthMeter.DEFAULT_ESTIMATES;
                StandardBandwidthMeter instance;
                // Lazily creates the shared bandwidth meter.
                synchronized (StandardBandwidthMeter.class) {
                    if (StandardBandwidthMeter.singletonInstance == null) {
                        // The builder's fields are read straight back and passed to the
                        // constructor.
                        BandwidthMeterBuilder builder = new BandwidthMeterBuilder(context, 2);
                        Context builderContext = (Context) builder.context;
                        HashMap initialBitrateEstimates = (HashMap) builder.initialBitrateEstimates;
                        int slidingWindowMaxWeight = builder.slidingWindowMaxWeight;
                        PlaybackClock clock = (PlaybackClock) builder.clock;
                        boolean resetOnNetworkTypeChange = builder.resetOnNetworkTypeChange;
                        StandardBandwidthMeter.singletonInstance = new StandardBandwidthMeter(builderContext,
                                initialBitrateEstimates, slidingWindowMaxWeight, clock, resetOnNetworkTypeChange);
                    }
                    // Read inside the lock so the caller sees the fully assigned meter.
                    instance = StandardBandwidthMeter.singletonInstance;
                }
                return instance;
            }
        }
    }
}
