package adsmanager.core.internal

/** Why an interrupted view ended, and the evidence that decided it. */
data class ViewInterruptVerdict(val cause: ViewInterruptCause, val signal: ViewInterruptSignal)
