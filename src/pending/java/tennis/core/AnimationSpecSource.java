package tennis.core;

/**
 * Marker interface; adds nothing beyond AnimationSpec to implement.
 */
public interface AnimationSpecSource extends AnimationSpec {}
