/*
 * Marker interface that adds nothing to CallbackMarker; implementing it only gives a type to match
 * on.
 */
package tennis.core;

public interface BaseCallback extends CallbackMarker {
}
