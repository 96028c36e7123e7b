/*
 * Contract through which callers count named events with string attributes and report coded errors
 * with an optional throwable.
 */
package adsmanager.core.telemetry

interface AdsTelemetry {
    fun countEvent(eventName: String, attributes: Map<String, String>)
    fun reportError(
        code: TelemetryErrorCode,
        message: String,
        throwable: Throwable? = null,
    )
}
