/*
 * Message class with a name, two list fields and a tag. At class load it registers a default
 * instance with dp8. After that, v answers requests from its superclass with objects derived from
 * that default.
 */
package tennis.core;

public final class ProfileMessage extends dp8 {
    private static final ProfileMessage DEFAULT_INSTANCE;
    private static volatile iq8 PARSER;
    private int bitField0_;
    private String name_ = "";
    private op8 entries_;
    private op8 extras_;
    private String tag_;

    static {
        ProfileMessage profileMessage = new ProfileMessage();
        DEFAULT_INSTANCE = profileMessage;
        // The default instance must exist before this registration, because v returns it and
        // builds other objects from it.
        dp8.t(ProfileMessage.class, profileMessage);
    }

    public ProfileMessage() {
        // entries_ and extras_ both start as the same lq8.e object.
        this.entries_ = lq8.e;
        this.extras_ = this.entries_;
        this.tag_ = "";
    }

    @Override
    public final Object v(int i, dp8 dp8Var) {
        // Request codes mapped by ek0.C work as follows. 0 returns 1. 2 returns an mq8 over the
        // default instance. 3 returns a new empty message, 4 an uq8 builder, 5 the default
        // instance, and 6 the shared parser. Code 1, and anything else, throws
        // NullPointerException.
        switch (ek0.C(i)) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", "", "", ""};
                return new mq8(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new ProfileMessage();
            case 4:
                return new uq8(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                iq8 iq8Var = PARSER;
                if (iq8Var == null) {
                    // Double-checked locking on the volatile PARSER creates the cp8 at most once,
                    // even when threads race.
                    synchronized (ProfileMessage.class) {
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
