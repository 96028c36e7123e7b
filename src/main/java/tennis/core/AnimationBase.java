/*
 * Empty abstract base type with no fields or behavior of its own.
 */
package tennis.core;

public abstract class AnimationBase {}
