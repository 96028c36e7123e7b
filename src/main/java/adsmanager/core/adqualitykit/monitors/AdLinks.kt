package adsmanager.core.adqualitykit.monitors

import adsmanager.core.adqualitykit.config.AdQualityConfigurationProvider
import adsmanager.core.adqualitykit.models.AdQualityInfo
import java.net.URLDecoder
import kotlin.jvm.Volatile

/**
 * Heuristics for ad navigation URLs.
 */
object AdLinks {

    const val PLAY_STORE_PACKAGE = "com.android.vending"

    private val storeUrlPattern = Regex(
        "^(?:https?://play\\.google\\.com/store/apps/details" +
            "|https?://play\\.google\\.com/d" +
            "|market://details" +
            "|intent://details)(?:/)?\\?(.*)$"
    )
    private val inlineInstallPattern = Regex("^https?://play\\.google\\.com/d(?:/)?\\?")

    // The last configured patterns and their compiled regexes, reused while the configuration
    // is unchanged.
    @Volatile
    private var compiledPatterns: Pair<Map<String, String>, List<Pair<Regex, String>>> =
        emptyMap<String, String>() to emptyList()

    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    private fun queryValue(query: String, name: String): String? {
        query.split('&').forEach { pair ->
            val key = pair.substringBefore('=')
            if (key.equals(name, true) || key.equals("$name", true)) {
                return decode(pair.substringAfter('=', ""))
            }
        }
        return null
    }

    /**
     * A URL without its query string or fragment, with any `user:pass@` userinfo removed.
     */
    fun withoutQuery(url: String): String {
        val clean = url.trim().substringBefore('?').substringBefore('#')
        val schemeEnd = clean.indexOf("://")
        if (schemeEnd < 0) return clean
        val authorityEnd = clean.indexOf('/', schemeEnd + 3).let { if (it < 0) clean.length else it }
        val authority = clean.substring(schemeEnd + 3, authorityEnd)
        val withoutUserInfo = authority.substringAfterLast('@')
        return clean.substring(0, schemeEnd + 3) + withoutUserInfo + clean.substring(authorityEnd)
    }

    /**
     * The URL following `"CLICK: "` in a value, cut at the first space or `|`,
     * or null if there is none.
     */
    fun clickLink(value: String): String? {
        val prefix = "CLICK: "
        val index = value.indexOf(prefix)
        if (index < 0) return null
        var url = value.substring(index + prefix.length)
        val terminatorIndex = url.indexOfFirst { it == ' ' || it == '|' }
        if (terminatorIndex >= 0) url = url.substring(0, terminatorIndex)
        return url.takeIf { it.isNotEmpty() }
    }

    /**
     * Follows query parameters whose values (decoded up to three times) are http(s) or market
     * URLs to the innermost one, at most four levels deep; returns the URL itself otherwise.
     */
    fun destination(url: String, depth: Int = 0): String {
        if (depth >= 4) return url // maxDepth
        url.substringAfter('?', "").substringBefore('#').split('&').forEach { pair ->
            var value = pair.substringAfter('=', "")
            repeat(3) { if (value.contains('%')) value = decode(value) } // decode nested hops, not just one
            val lower = value.lowercase()
            if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("market://")) {
                return destination(value, depth + 1)
            }
        }
        return url
    }

    /**
     * The lowercased host of a URL (`"https://play.google.com/store/..."` →
     * `"play.google.com"`), or null when it can't be read.
     */
    fun host(url: String): String? {
        val schemeEnd = url.indexOf("://")
        if (schemeEnd < 0) return null
        var authority = url.substring(schemeEnd + 3)
        val terminatorIndex = authority.indexOfFirst { it == '/' || it == '?' || it == '#' }
        if (terminatorIndex >= 0) authority = authority.substring(0, terminatorIndex)
        // Drop any userinfo: `user:pass@play.google.com` → `play.google.com`.
        authority = authority.substringAfterLast('@')
        val colonIndex = authority.indexOf(':')
        if (colonIndex >= 0) authority = authority.substring(0, colonIndex)
        return authority.lowercase().takeIf { it.isNotEmpty() }
    }

    internal fun compiled(patterns: Map<String, String>): List<Pair<Regex, String>> =
        compiledPatterns.let { cached ->
            if (cached.first == patterns) return cached.second
            val compiled = patterns.mapNotNull { (pattern, source) ->
                runCatching { pattern.toRegex() }.getOrNull()?.let { it to source }
            }
            compiledPatterns = patterns to compiled
            compiled
        }

    /**
     * Extracts app-store ids from a URL. Tries the raw URL and its decoded form against the
     * configured patterns (or the defaults when none are configured), in definition order, and
     * maps each extracted id to the source name of the first pattern that matched it.
     */
    fun parseAppIds(
        url: String,
        configuration: AdQualityConfigurationProvider?,
        seen: Set<String>
    ): Map<String, String> {
        val patterns = configuration?.urlParsingPatternsWithSources.orEmpty()
            .ifEmpty { AdQualityConfigurationProvider.COMPANION.getDEFAULT_URL_PARSING_PATTERNS() }
        val variants = listOf(url, decode(url)).distinct()
        val out = mutableMapOf<String, String>()
        for ((regex, source) in compiled(patterns)) {
            for (variant in variants) {
                for (match in regex.findAll(variant)) {
                    val appId = match.groupValues.getOrNull(1) ?: continue
                    if (appId in seen || appId == PLAY_STORE_PACKAGE) continue
                    if (!AdQualityInfo.companion.isValidPackageName(appId)) continue
                    out.putIfAbsent(appId, source)
                }
            }
        }
        return out
    }

    /** The package a Play-Store listing URL points at, or null. */
    fun playStoreApp(url: String): String? {
        val match = storeUrlPattern.find(url.trim()) ?: return null
        val query = match.groupValues[1].substringBefore('#')
        val app = queryValue(query, "") ?: return null
        return app.takeIf { AdQualityInfo.companion.isValidPackageName(it) }
    }

    /**
     * True for a Play-Store listing URL that is an inline-install link, or for any Play-Store
     * listing URL when [anyStoreLink] is set.
     */
    fun isInlineInstall(url: String, anyStoreLink: Boolean): Boolean {
        if (playStoreApp(url) == null) return false
        if (anyStoreLink) return true
        return inlineInstallPattern.containsMatchIn(url.trim())
    }

    /** `"external"` for a Play-Store listing URL, `"web"` for http(s), else `"deeplink"`. */
    fun navigationType(url: String): String = when {
        playStoreApp(url) != null -> "external"
        url.substringBefore(':', "").lowercase().let { it == "http" || it == "https" } -> "web"
        else -> "deeplink"
    }
}
