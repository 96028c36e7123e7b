/*
 * Models the outcome of a banner impression check as a closed family of types: a success
 * singleton, plus coded failures that each carry a fixed numeric code and a message. Each concrete
 * class exposes a shared instance. Their constructors are public, though, so other objects can
 * still be made, and identity checks match only the shared instance.
 */
package com.drabenex.xmediator.core.domain.banner.impressiontracking;

public abstract class ImpressionError {

    public static final class ImpressionOk extends ImpressionError {
        public static final ImpressionOk instance = new ImpressionOk();

        public ImpressionOk() {
        }
    }

    public static abstract class ImpressionErrorCode extends ImpressionError {

        /**
         * Numeric code set by each subclass; the three failures here use 120000, 120001 and
         * 120002, in order.
         */
        public final int code;
        public final String message;

        public ImpressionErrorCode(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public static final class NotShownFullTime extends ImpressionErrorCode {
            public static final NotShownFullTime instance = new NotShownFullTime();

            public NotShownFullTime() {
                super(120000, "Banner ad view not shown for the whole impression time.");
            }
        }

        public static final class Obstructed extends ImpressionErrorCode {
            public static final Obstructed instance = new Obstructed();

            public Obstructed() {
                super(120001, "Banner ad view was obstructed.");
            }
        }

        public static final class NetworkNotRecorded extends ImpressionErrorCode {
            public static final NetworkNotRecorded instance = new NetworkNotRecorded();

            public NetworkNotRecorded() {
                super(120002, "Network didn't record impression.");
            }
        }
    }


}
