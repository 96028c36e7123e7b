/*
 * Stateless class whose INSTANCE field gives callers one shared object.
 */
package tennis.core;

public final class DefaultSettings {
    public static final DefaultSettings INSTANCE = new DefaultSettings();
}
