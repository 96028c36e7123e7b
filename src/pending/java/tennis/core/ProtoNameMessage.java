/*
 * Message type holding a number, a name, two flags and a bit field that records which fields are
 * present. A static block creates the shared default instance and registers it before any use.
 * dynamicMethod returns, by request code, the initialized marker, message info, a new instance, a
 * builder or the default instance.
 */
package tennis.core;

public final class ProtoNameMessage extends GeneratedMessageLite {
    private static final ProtoNameMessage DEFAULT_INSTANCE;
    private int bitField;
    private int number;
    private String name = "";
    private boolean flagA;
    private boolean flagB;

    static {
        ProtoNameMessage instance = new ProtoNameMessage();
        DEFAULT_INSTANCE = instance;
        GeneratedMessageLite.registerDefaultInstance(ProtoNameMessage.class, instance);
    }

    public static void setName(ProtoNameMessage instance, String value) {
        // Calling getClass on a null value throws a NullPointerException before anything changes.
        value.getClass();
        // Bit 1 marks the name as set. The hasBit2, hasBit4 and hasBit8 checks read bits that
        // nothing in this class sets.
        instance.bitField |= 1;
        instance.name = value;
    }

    public final int getNumber() {
        return number;
    }

    public final String getName() {
        return name;
    }

    public final boolean isFlagA() {
        return flagA;
    }

    public final boolean isFlagB() {
        return flagB;
    }

    public final boolean hasBit2() {
        return (bitField & 2) != 0;
    }

    public final boolean hasBit4() {
        return (bitField & 4) != 0;
    }

    public final boolean hasBit8() {
        return (bitField & 8) != 0;
    }

    @Override
    public final Object dynamicMethod(int i) {
        // Cases are offset by one, so i = 4 gives a new instance. Codes 2 and 7, and any other
        // value not listed, throw a NullPointerException through "throw null".
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new NameInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new ProtoNameMessage();
            case 4:
                return new NameBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
