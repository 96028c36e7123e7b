/*
 * Abstract base type with no members of its own.
 */
package tennis.core;

public abstract class EmptyBase {
}
