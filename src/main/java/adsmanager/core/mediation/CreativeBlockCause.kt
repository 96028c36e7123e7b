package adsmanager.core.mediation

/** Why a creative was taken off: the guard blocked it, or it stayed on screen past its time limit. */
enum class CreativeBlockCause {
    BLOCKED,
    TIME_LIMIT,
}
