package adsmanager.core.mediation.forceclose

/**
 * What the force-close button did during one arming: whether it was shown and clicked, and the
 * delay it was armed with (analytics force_close_shown / force_close_clicked / force_close_delay_seconds).
 */
data class ForceCloseSummary(val wasShown: Boolean, val isClicked: Boolean, val delaySeconds: Int)
