package com.beltatia.ageassurance

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * The age assurance config and geo servers of each platform environment. [url], when set, replaces the environment's
 * server for every request.
 */
object AgeAssuranceServer {
    @JvmStatic
    var url: String? = null

    private fun baseUrl(environment: PlatformEnvironment): String = url ?: when (environment) {
        PlatformEnvironment.PRODUCTION -> "https://age-assurance.platform.example"
        PlatformEnvironment.STAGING -> "https://age-assurance-staging.platform.example"
        PlatformEnvironment.DEVELOPMENT -> "https://age-assurance-dev.platform.example"
    }

    /** GETs the path with the non-null query values; an answer other than 200 throws IOException. */
    internal fun getJson(environment: PlatformEnvironment, path: String, query: Map<String, String?>): JSONObject {
        val parameters = query.filterValues { it != null }.entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val connection = URL(baseUrl(environment) + path + (if (parameters.isEmpty()) "" else "?$parameters")).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} from $path")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
