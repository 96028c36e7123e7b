package adsmanager.core.telemetry

/**
 * Who sends the telemetry: the game, its SDK environment, the platform and the SDK version. These
 * become the resource attributes of every export; values the tag rules reject are sanitized.
 */
data class TelemetryIdentity(
    val gameId: String,
    val sdkEnvironment: String,
    val platform: String,
    val sdkVersion: String,
) {
    private val values get() = listOf(gameId, sdkEnvironment, platform, sdkVersion)

    fun sanitized(): TelemetryIdentity = TelemetryIdentity(
        TelemetryTags.value(gameId),
        TelemetryTags.value(sdkEnvironment),
        TelemetryTags.value(platform),
        TelemetryTags.value(sdkVersion),
    )

    /** How many of the four values the sanitizer had to change. */
    fun rejectedTagCount(): Int = values.count { TelemetryTags.value(it) != it }

    internal fun resourceAttributes(): List<OtlpAttribute> = listOf(
        OtlpAttribute("game_id", OtlpAnyValue(gameId)),
        OtlpAttribute("sdk_environment", OtlpAnyValue(sdkEnvironment)),
        OtlpAttribute("platform", OtlpAnyValue(platform)),
        OtlpAttribute("sdk_version", OtlpAnyValue(sdkVersion)),
    )
}
