/*
 * Reads the device's ANDROID_ID setting and decides whether it can be used as an identifier.
 * readAndClassify fetches the raw value, passes it to classify, and returns that value only when
 * the status is Valid; otherwise it returns null together with the reason. getAndroidId only
 * unwraps that result. classify runs its checks in a fixed order and returns the first one that
 * fails, so a value that breaks several rules reports only the earliest.
 */
package com.beltatia.platform.services.identification

import android.content.Context
import android.provider.Settings
import com.eldatec.libs.core.Logger

object AndroidIdProvider {
    private val INVALID_ANDROID_IDS = setOf("9774d56d682e549c", "msm7627a")
    private const val MIN_ANDROID_ID_LENGTH = 8
    private const val MAX_ANDROID_ID_LENGTH = 16
    private const val HEX_CHARS = "0123456789abcdef"
    private const val MIN_HEX_MONO_RUN_TO_REJECT = 8
    private const val CANONICAL_ANDROID_ID_LENGTH = 16

    sealed interface Status {
        data object Valid : Status
        data object NullFromApi : Status
        data object InvalidEmpty : Status
        data object InvalidTooShort : Status
        data object InvalidTooLong : Status
        data class InvalidDenylist(val value: String) : Status {
            override fun toString(): String = "InvalidDenylist:$value"
        }
        data object InvalidAllSame : Status
        data object InvalidNonHex : Status
        data object InvalidMonotoneHex : Status
    }

    data class IdReadResult(
        val androidId: String?,
        val status: Status
    )

    /**
     * Length is checked on the raw string, and the later checks use a lowercased copy. Uppercase
     * hex therefore passes, but readAndClassify returns the original casing.
     */
    private fun classify(rawId: String?): Status {
        if (rawId == null) return Status.NullFromApi
        if (rawId.isEmpty()) return Status.InvalidEmpty
        if (rawId.length < MIN_ANDROID_ID_LENGTH) return Status.InvalidTooShort
        if (rawId.length > MAX_ANDROID_ID_LENGTH) return Status.InvalidTooLong

        val normalized = rawId.lowercase()
        if (normalized in INVALID_ANDROID_IDS) return Status.InvalidDenylist(normalized)

        /**
         * normalized[0] exists because empty input has already returned. This check runs before
         * the hex check, so a repeated non-hex character such as "zzzzzzzz" reports
         * InvalidAllSame.
         */
        val allSame = normalized.all { it == normalized[0] }
        if (allSame) return Status.InvalidAllSame

        if (!normalized.all { it in HEX_CHARS }) return Status.InvalidNonHex

        if (hasSuspiciousHexMonoRun(normalized)) return Status.InvalidMonotoneHex

        return Status.Valid
    }

    // True when the id contains a run of consecutive ascending or descending
    // hex digits (by position in HEX_CHARS) of at least MIN_HEX_MONO_RUN_TO_REJECT.
    private fun hasSuspiciousHexMonoRun(id: String): Boolean {
        var ascRun = 1
        var descRun = 1

        // Both run counters start at 1 for the first character. A step of +1 in HEX_CHARS position
        // extends the ascending run and resets the descending one, and a step of -1 does the
        // opposite. For example, "01234567" reaches ascRun 8 at its last character and returns
        // true, while "a1234567" peaks at 7 and returns false. indexOf cannot return -1 here
        // because classify rejects non-hex input first.
        for (i in 1 until id.length) {
            val prevIdx = HEX_CHARS.indexOf(id[i - 1])
            val currIdx = HEX_CHARS.indexOf(id[i])
            val d = currIdx - prevIdx

            if (d == 1) {
                ascRun++
                descRun = 1
            } else if (d == -1) {
                descRun++
                ascRun = 1
            } else {
                ascRun = 1
                descRun = 1
            }

            if (ascRun >= MIN_HEX_MONO_RUN_TO_REJECT || descRun >= MIN_HEX_MONO_RUN_TO_REJECT) {
                return true
            }
        }

        return false
    }

    fun getAndroidId(context: Context): String? {
        return readAndClassify(context).androidId
    }

    fun readAndClassify(context: Context): IdReadResult {
        return try {
            val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val status = classify(raw)
            IdReadResult(
                androidId = if (status is Status.Valid) raw else null,
                status = status
            )
        } catch (e: Exception) {
            Logger.warn(
                AndroidIdProvider::class.java,
                "Failed to read ANDROID_ID",
                e
            )
            // Any exception during the read is reported as NullFromApi, the same status given when
            // the settings provider returns null.
            IdReadResult(null, Status.NullFromApi)
        }
    }
}
