/*
 * Message class holding one name string. At class load it registers a default instance with dp8.
 * newBuilder starts from that default, and v answers requests from its superclass.
 */
package tennis.core;

public final class ResourceNameMessage extends dp8 {
    private static final ResourceNameMessage DEFAULT_INSTANCE;
    private static volatile iq8 PARSER;
    private int bitField0_;
    private String name_ = "";

    static {
        ResourceNameMessage resourceNameMessage = new ResourceNameMessage();
        DEFAULT_INSTANCE = resourceNameMessage;
        dp8.t(ResourceNameMessage.class, resourceNameMessage);
    }

    public static ur8 newBuilder() {
        // q() on the default instance is cast to ur8, the same builder type that case 4 of v
        // creates.
        return (ur8) DEFAULT_INSTANCE.q();
    }

    public final void setName(String str) {
        // Sets bit 1 of bitField0_ together with the name, and stores the string as given.
        this.bitField0_ |= 1;
        this.name_ = str;
    }

    @Override
    public final Object v(int i, dp8 dp8Var) {
        // Request codes mapped by ek0.C work as follows. 0 returns 1. 2 returns an mq8 over the
        // default instance. 3 returns a new message, 4 a ur8 builder, 5 the default instance, and
        // 6 the shared parser. Other codes throw NullPointerException.
        switch (ek0.C(i)) {
            case 0:
                return (byte) 1;
            case 2:
                return new mq8(DEFAULT_INSTANCE, "", new Object[]{"", ""});
            case 3:
                return new ResourceNameMessage();
            case 4:
                return new ur8(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                iq8 iq8Var = PARSER;
                if (iq8Var == null) {
                    // Double-checked locking on the volatile PARSER builds the cp8 only once.
                    synchronized (ResourceNameMessage.class) {
                        iq8Var = PARSER;
                        if (iq8Var == null) {
                            iq8Var = new cp8(DEFAULT_INSTANCE);
                            PARSER = iq8Var;
                        }
                    }
                }
                return iq8Var;
            default:
                throw null;
        }
    }
}
