/*
 * Message type holding a long value, a string and bytes, plus a presence bit for the long. A
 * static block registers the shared default instance. dynamicMethod maps a request through
 * ResponseCodes.ordinalOf to the initialized marker, message info, a new instance, a builder, the
 * default instance or a lazily built parser.
 */
package tennis.core;

public final class ProtoValueMessage extends GeneratedMessage {
    private static final ProtoValueMessage DEFAULT_INSTANCE;
    private int bitField;
    private long value;
    private String stringValue = "";
    /**
     * Starts from the empty ByteString rather than null, so the getter never returns null.
     */
    private ByteString bytesValue = ByteString.EMPTY;
    private static volatile MessageParser PARSER;

    static {
        ProtoValueMessage instance = new ProtoValueMessage();
        DEFAULT_INSTANCE = instance;
        GeneratedMessage.registerDefaultInstance(ProtoValueMessage.class, instance);
    }

    public static ProtoValueMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean hasValue() {
        // Only bit 1 is tested, so hasValue separates an unset value from an explicit 0.
        return (bitField & 1) != 0;
    }

    public final long getValue() {
        return value;
    }

    public final String getStringValue() {
        return stringValue;
    }

    public final ByteString getBytesValue() {
        return bytesValue;
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke, GeneratedMessage arg) {
        switch (ResponseCodes.ordinalOf(methodToInvoke)) {
            case 0:
                return (byte) 1;
            case 2:
                return new RawInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new ProtoValueMessage();
            case 4:
                return new Builder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                // Double-checked creation: the volatile read skips the lock once PARSER exists,
                // and the second read inside the lock stops two threads from each building a
                // parser.
                MessageParser p = PARSER;
                if (p == null) {
                    synchronized (ProtoValueMessage.class) {
                        p = PARSER;
                        if (p == null) {
                            p = new DefaultInstanceParser(DEFAULT_INSTANCE);
                            PARSER = p;
                        }
                    }
                }
                return p;
            default:
                // Ordinal 1 and any unlisted ordinal throw a NullPointerException.
                throw null;
        }
    }
}
