/*
 * Exposes the environment's build number, key set, and enabled and testing flags.
 */
package tennis.core;

import java.util.Set;

public interface RuntimeEnvironment {
    int getBuildNumber();

    Set getKeys();

    boolean isEnabled();

    boolean isTesting();
}
