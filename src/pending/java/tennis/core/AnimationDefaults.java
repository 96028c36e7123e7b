package tennis.core;

public abstract class AnimationDefaults {
    /**
     * Each call builds a new holder from DefaultValues.DEFAULT.
     */
    public static AnimationStateHolder createDefaultState() {
        return new AnimationStateHolder(DefaultValues.DEFAULT);
    }
}
