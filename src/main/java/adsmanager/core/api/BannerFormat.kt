package adsmanager.core.api

import kotlinx.serialization.Serializable

/** The banner format a placement asks for: the phone banner (320x50) or the tablet leaderboard (728x90). */
@Serializable
enum class BannerFormat {
    BANNER,
    LEADER,
}
