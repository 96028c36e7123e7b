/*
 * Wraps Companion.installedSdk() as the Supplier that NeftaController takes as its default
 * sdkProvider.
 */
package adsmanager.core.mediation.nefta;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Reference to {@code NeftaController.Companion.installedSdk()}. */
public final class InstalledSdkReference extends FunctionReferenceImpl implements Function0 {
    @Override
    public final Object invoke() {
        // The receiver must be the Companion or the cast throws; each call runs a fresh
        // ServiceLoader lookup.
        return ((NeftaController.Companion) this.receiver).installedSdk();
    }

    public InstalledSdkReference(int arity, Object boundReceiver, Class owner, String name, String signature, int flags) {
        super(arity, boundReceiver, owner, name, signature, flags);
    }
}
