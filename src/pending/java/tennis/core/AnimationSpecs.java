/*
 * Supplies animated value states for composable code. A default state is built once when the class
 * loads, and each call site keeps a remembered state that is rebuilt only when the target or
 * converter changes.
 */
package tennis.core;

public abstract class AnimationSpecs {

    public static final AnimatedValueState DefaultSpring;

    static {
        // Reads the default target so its holder is initialized first.
        AnimationTargetValue defaultTarget = AnimationTargets.DEFAULT;
        ValueConverter defaultConverter = ValueConverters.PRIMARY;
        ConverterAdapter vectorConverter = new ConverterAdapter(defaultConverter, 1);
        // The shared default starts at 0, so it is reused only for the default target with the
        // primary converter.
        DefaultSpring = AnimationFactory.create(0, 1, TargetProviders.DEFAULT, vectorConverter);
    }

    public static final AnimatedState rememberAnimatedValue(AnimationTarget animationValue, RecomposeContext composer) {
        ValueConverter converter = ValueConverters.SECONDARY;

        composer.startGroup(-837807694);
        composer.startGroup(511388516);
        // The non-short-circuit | runs both changed calls, so the composer records each input.
        boolean invalid = composer.changed(animationValue) | composer.changed(converter);
        Object remembered = composer.rememberedValue();
        if (invalid || remembered == SlotMarkers.EMPTY) {
            if (animationValue.equals(AnimationTargets.DEFAULT) && converter.equals(ValueConverters.PRIMARY)) {
                remembered = DefaultSpring;
            } else {
                float start = animationValue.startValue();
                ConverterAdapter c = new ConverterAdapter(converter, 1);
                remembered = AnimationFactory.create(start, 1, new TargetProvider(animationValue, 1), c);
            }
            composer.updateRememberedValue(remembered);
        }
        // Closes the inner group first, since groups end in the reverse order they were started.
        composer.endGroup(false);

        AnimatedState state = (AnimatedState) remembered;
        composer.endGroup(false);
        return state;
    }
}
