/*
 * Marker interface that adds no members to MarkerBase.
 */
package tennis.core;

public interface ResultMarker extends MarkerBase {
}
