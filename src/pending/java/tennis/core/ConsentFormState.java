/*
 * Immutable holder of a numeric status code, the UMP privacy-options requirement status and a form
 * provider, all set once.
 */
package tennis.core;

import com.google.android.ump.ConsentInformation;

public final class ConsentFormState {
    /**
     * Stored exactly as passed; no range or null checks are made.
     */
    public final int statusCode;
    public final ConsentInformation.PrivacyOptionsRequirementStatus privacyOptionsStatus;
    public final ConsentFormProvider formProvider;

    public ConsentFormState(int i, ConsentInformation.PrivacyOptionsRequirementStatus privacyOptionsRequirementStatus, ConsentFormProvider consentFormProvider) {
        this.statusCode = i;
        this.privacyOptionsStatus = privacyOptionsRequirementStatus;
        this.formProvider = consentFormProvider;
    }
}
