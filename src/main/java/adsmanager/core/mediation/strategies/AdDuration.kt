package adsmanager.core.mediation.strategies

/**
 * A duration in seconds.
 *
 * - [seconds] is the duration to use.
 * - [fromTable] tells whether the duration came from a configured table.
 */
data class AdDuration(val seconds: Double, val fromTable: Boolean)
