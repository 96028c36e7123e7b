/* Stand-in for the AppLovin MAX SDK (no registry serves it): the configuration handed to onSdkInitialized. */
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
}
