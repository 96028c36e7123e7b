/*
 * Holds a small message with a boolean enabled flag and an int count, numbered as fields 1 and 2.
 * One default instance is registered with LiteMessage when the class loads. Through invokeMethod,
 * that instance supplies builders, new instances and the single shared parser.
 */
package tennis.core;

public final class SettingsMessage extends LiteMessage {
    public static final int COUNT_FIELD_NUMBER = 2;
    public static final int ENABLED_FIELD_NUMBER = 1;
    private static volatile MessageParser parser;
    private static final SettingsMessage DEFAULT_INSTANCE = new SettingsMessage();
    /**
     * Presence bits: setEnabled sets bit 1 and setCount bit 2, so a set value is recorded as
     * present even when it equals the default, such as false or 0.
     */
    private int bitField;
    private int count;
    private boolean enabled;

    static {
        // DEFAULT_INSTANCE is declared above this block, so it already exists when it is
        // registered.
        LiteMessage.registerDefaultInstance(SettingsMessage.class, DEFAULT_INSTANCE);
    }

    public static SettingsMessageBuilder newBuilder() {
        return (SettingsMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public final void setEnabled(boolean enabled) {
        this.bitField |= 1;
        this.enabled = enabled;
    }

    public final void setCount(int count) {
        this.bitField |= 2;
        this.count = count;
    }

    @Override
    public final Object invokeMethod(int method, LiteMessage message) {
        switch (MethodCodes.toIndex(method)) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchema(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new SettingsMessage();
            case 4:
                return new SettingsMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked lazy init: the volatile read skips the lock once a parser exists,
                // and the re-read inside the lock keeps two racing threads from creating separate
                // parsers.
                MessageParser currentParser = parser;
                if (currentParser == null) {
                    synchronized (SettingsMessage.class) {
                        currentParser = parser;
                        if (currentParser == null) {
                            currentParser = new DefaultMessageParser(DEFAULT_INSTANCE);
                            parser = currentParser;
                        }
                    }
                }
                return currentParser;
            default:
                // Indexes without a case, including 1, end here, and throw null raises a
                // NullPointerException.
                throw null;
        }
    }

    public final boolean getEnabled() {
        return this.enabled;
    }
}
