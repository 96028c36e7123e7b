/*
 * Owns one raw HashMap, public and final, which callers fill and read directly.
 */
package tennis.core;

import java.util.HashMap;

public final class MapHolder {
    public final HashMap entries = new HashMap();

    public MapHolder() {
    }
}
