/*
 * Declares a final class with no members, so its instances carry no state.
 */
package tennis.core;

public final class EmptyHolder {
}
