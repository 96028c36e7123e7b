/*
 * Callback type with one no-argument, no-result method, usable as a lambda target.
 */
package tennis.core;

public interface Runnable2 {
    void run();
}
