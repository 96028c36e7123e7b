/*
 * Holds the six session identifier strings returned by setCrashReportKeys.
 */
package adsmanager.core.analytics

data class SdkSessionKeys(
    val runtimeId: String,
    val userId: String,
    val firstInstallId: String,
    val projectId: String,
    val environment: String,
    val webViewVersion: String
)
