/*
 * Holds an animated value with its converter, running flag, velocity state and per-component
 * bounds, and routes every change through one mutex. The constructor turns the start value into
 * vectors of infinities, and clampToBounds checks against them to skip work. runAnimation, snapTo
 * and stop each hand a block to MutatorMutex.mutate, so callers on one instance share that mutex.
 * reset clears the velocity and frame time without going through the mutex.
 */
package tennis.core;

public final class Animatable {
    public final TwoWayConverter config;
    public final Object context;
    public final AnimationState state;
    public final MutableState isRunning;
    public final MutableState currentValue;
    public final MutatorMutex mutex;
    public final AnimationVector lowerBound;
    public final AnimationVector upperBound;
    public final AnimationVector minVector;
    public final AnimationVector maxVector;

    public Animatable(Object value, TwoWayConverter config, Object obj) {
        this.config = config;
        this.context = obj;
        // Long.MIN_VALUE is the same frame-time value that reset writes back.
        this.state = new AnimationState(config, value, null, Long.MIN_VALUE, Long.MIN_VALUE, false);
        this.isRunning = StateFactory.create(Boolean.FALSE);
        this.currentValue = StateFactory.create(value);
        this.mutex = new MutatorMutex();
        new TweenSpec(1500.0F, obj);

        // Converting the start value only fixes the vector's size. Each component is then
        // replaced, so a two-component value gives (-inf, -inf).
        AnimationVector min = (AnimationVector) config.convertToVector.invoke(value);
        for (int i = 0, size = min.getSize(); i < size; i++) {
            min.set(Float.NEGATIVE_INFINITY, i);
        }
        this.minVector = min;

        // A second conversion builds the upper vector, filled with +inf per component, the mirror
        // of minVector.
        AnimationVector max = (AnimationVector) this.config.convertToVector.invoke(value);
        for (int i = 0, size = max.getSize(); i < size; i++) {
            max.set(Float.POSITIVE_INFINITY, i);
        }
        this.maxVector = max;

        // The bounds start as the infinite sentinel vectors, so clampToBounds returns its input at
        // once in that state.
        this.lowerBound = minVector;
        this.upperBound = maxVector;
    }

    public static final Object clampToBounds(Animatable animatable, Object value) {
        TwoWayConverter converter = animatable.config;
        AnimationVector upperBound = animatable.upperBound;
        AnimationVector lowerBound = animatable.lowerBound;

        // Fast path: while both bounds still equal the infinite sentinels, the value is returned
        // without converting it.
        if (Intrinsics.areEqual(lowerBound, animatable.minVector) && Intrinsics.areEqual(upperBound, animatable.maxVector)) {
            return value;
        }

        AnimationVector vec = (AnimationVector) converter.convertToVector.invoke(value);
        boolean updated = false;

        int i = 0;
        for (int size = vec.getSize(); i < size; i++) {
            float component = vec.get(i);
            // Only out-of-range components are clamped. With bounds (0,0) to (10,10), the value
            // (12,-3) becomes (10,0) and updated is set.
            if (component < lowerBound.get(i) || component > upperBound.get(i)) {
                vec.set(MathUtils.clamp(vec.get(i), lowerBound.get(i), upperBound.get(i)), i);
                updated = true;
            }
        }

        // When nothing was clamped, the original object is returned rather than a rebuilt one.
        if (!updated) {
            return value;
        }
        return converter.convertFromVector.invoke(vec);
    }

    /**
     * Zeroes the velocity vector in place, restores the frame-time sentinel and clears the running
     * flag.
     */
    public static final void reset(Animatable animatable) {
        AnimationState state = animatable.state;
        ((AnimationVector) state.velocityVector).reset();
        state.lastFrameTimeNanos = Long.MIN_VALUE;
        animatable.isRunning.setValue(Boolean.FALSE);
    }

    public static Object runAnimation(Animatable animatable, Object targetValue, AnimationSpec animationSpec, BaseContinuation continuation) {
        // The stored velocity vector is turned into a typed value, then back into a vector for the
        // animation, and the same typed velocity goes to the block.
        Object typedVelocity = animatable.config.convertFromVector.invoke(animatable.state.velocityVector);

        Object startValue = animatable.getValue();
        TwoWayConverter config;
        AnimationSpec spec = animationSpec;
        config = animatable.config;

        TargetBasedAnimation targetBased = new TargetBasedAnimation(spec, config, startValue, targetValue,
                (AnimationVector) config.convertToVector.invoke(typedVelocity));

        // The last frame time is captured before the mutex is taken and passed to the block as its
        // start time.
        long startTime = animatable.state.lastFrameTimeNanos;

        return MutatorMutex.mutate(animatable.mutex,
                new RunAnimationBlock(animatable, typedVelocity, targetBased, startTime, null),
                continuation);
    }

    /**
     * Reads the value held by the state, not the separate currentValue holder.
     */
    public final Object getValue() {
        return ((MutableState) this.state.value).getValue();
    }

    public final Object snapTo(Comparable value, SuspendContinuation continuation) {
        SnapToBlock block = new SnapToBlock(this, value, null);
        Object result = MutatorMutex.mutate(this.mutex, block, continuation);
        // Returns the suspension marker if mutate suspended; otherwise the block's result is
        // dropped and Unit.INSTANCE is returned.
        return result == CoroutineIntrinsics.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }

    public final Object stop(SuspendContinuation continuation) {
        StopBlock block = new StopBlock(this, null);
        Object result = MutatorMutex.mutate(this.mutex, block, continuation);
        return result == CoroutineIntrinsics.COROUTINE_SUSPENDED ? result : Unit.INSTANCE;
    }
}
