/*
 * Pairs a version name with a numeric code. The bundle keys are 0 and 1 written in base 36, which
 * gives "0" and "1".
 */
package tennis.core;

public final class VersionInfo {

    public final String name;
    public final int code;

    public VersionInfo(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public static final String KEY_VERSION;
    public static final String KEY_CODE;

    static {
        // Makes sure BuildConfigs is initialized first
        String version = BuildConfigs.value;
        KEY_VERSION = Integer.toString(0, 36);
        KEY_CODE = Integer.toString(1, 36);
    }
}
