// Stand-in for Google Play Age Signals (com.google.android.play:age-signals, on no registry here): the request that the code
// builds; it carries nothing.
package com.google.android.play.agesignals;

public final class AgeSignalsRequest {
    private AgeSignalsRequest() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
