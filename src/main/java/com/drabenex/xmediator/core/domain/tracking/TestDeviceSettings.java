/*
 * Immutable flag saying whether the device is a test device; it has value equality, so instances
 * holding the same flag can stand in for each other.
 */
package com.drabenex.xmediator.core.domain.tracking;

public final class TestDeviceSettings {

    public final boolean isTestDevice;

    public TestDeviceSettings(boolean isTestDevice) {
        this.isTestDevice = isTestDevice;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TestDeviceSettings)) {
            return false;
        }
        TestDeviceSettings other = (TestDeviceSettings) o;
        return isTestDevice == other.isTestDevice;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so only two hash values ever
        // occur.
        return Boolean.hashCode(isTestDevice);
    }

    @Override
    public final String toString() {
        return "TestDeviceSettings(isTestDevice=" + isTestDevice + ")";
    }
}
