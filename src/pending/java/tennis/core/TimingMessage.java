/*
 * Message class with two int mode fields. At class load it registers a default instance with b39,
 * and n answers requests from its superclass.
 */
package tennis.core;

public final class TimingMessage extends b39 {
    private static final TimingMessage DEFAULT_INSTANCE;
    private int bitField0_;
    private int rallyMode_;
    private int returnMode_;

    static {
        TimingMessage timingMessage = new TimingMessage();
        DEFAULT_INSTANCE = timingMessage;
        b39.k(TimingMessage.class, timingMessage);
    }

    public TimingMessage() {
    }

    @Override
    public final Object n(int i) {
        // n shifts i down by one directly and has no parser case. An i of 2, or of 7 or more,
        // therefore throws NullPointerException.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                // Each of the two mode fields is paired with uk7.e in this list.
                return new n69(DEFAULT_INSTANCE, "", new Object[]{"", "", uk7.e, "", uk7.e});
            case 3:
                return new TimingMessage();
            case 4:
                return new jk7(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    // An unrecognized value (0) maps to 1.
    public final int getReturnMode() {
        int mode = nr0.R(this.returnMode_);
        return mode == 0 ? 1 : mode;
    }

    /**
     * Uses the same rule as getReturnMode, applied to rallyMode_: nr0.R converts the stored
     * number, and a result of 0 becomes 1.
     */
    public final int getRallyMode() {
        int mode = nr0.R(this.rallyMode_);
        return mode == 0 ? 1 : mode;
    }
}
