/*
 * Keeps server-driven configuration objects available to the SDK through three levels: an
 * in-memory map keyed by scope name, JSON files in the app's files directory, and an HTTP request
 * to the configuration service. A fetch builds one GET URL carrying device, player and metadata
 * parameters plus one configuration_scopes entry per requested class. It parses the response's
 * configurations object, decodes each scope into its class, writes the scope's raw JSON to disk
 * and then stores the object in memory. initialize must run first so the project, environment and
 * player id are set before any URL is built. getConfig falls back to built-in defaults,
 * fetchConfig propagates errors, and getCachedConfig never touches the network.
 */
package adsmanager.core.configuration

import adsmanager.core.api.IPlatformWrapper
import adsmanager.core.api.IWildAdsMetadata
import adsmanager.core.api.LogLevel
import adsmanager.core.telemetry.AdsTelemetry
import adsmanager.core.telemetry.NoOpAdsTelemetry
import adsmanager.core.telemetry.TelemetryErrorCode
import adsmanager.core.utils.WildAdsDeviceInfo
import adsmanager.core.utils.WildLogger
import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Fetches server-driven configuration from the remote configuration service,
 * caches it on disk and in memory, and exposes it to the SDK.
 */
class ConfigurationManager internal constructor(
    private val context: Context,
    private val platformWrapper: IPlatformWrapper,
    private val telemetry: AdsTelemetry = NoOpAdsTelemetry.INSTANCE,
) : IConfigurationManager {
    private var metadata: IWildAdsMetadata? = null
    /**
     * Copied from productionURL when the manager is constructed, so later changes to productionURL
     * do not reach an existing manager.
     */
    internal var baseURL = productionURL
    /**
     * Maps a scope name such as ads-sdk to its decoded config object; entries are replaced by each
     * successful fetch or disk load and are never removed here.
     */
    private val cache: ConcurrentHashMap<String, Any> = ConcurrentHashMap<String, Any>()
    /**
     * Taken around every read and write of the cache, so a lookup never interleaves with a store.
     */
    private val cacheLock = ReentrantReadWriteLock()
    private val cacheDirectoryName = "com.example.platform.remoteconfigsdk.cache"
    var preCacheConfigs: List<Class<*>> = emptyList()

    /**
     * playerId, projectId and environment stay empty until initialize, so a URL built before then
     * carries empty values for them.
     */
    private var playerId: String = ""
    private var projectId: String = ""
    private var environment: String = ""

    @Volatile
    private var configParams: Map<String, String> = emptyMap()
    /**
     * Only read when httpClient is first created, so a change has no effect after the first fetch.
     */
    internal var requestTimeoutSeconds: Long = 15

    /**
     * Created by the first fetch and shared by all later requests; callTimeout bounds the whole
     * call, including reading the response body.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            callTimeout(requestTimeoutSeconds, TimeUnit.SECONDS)
        }.build()
    }

    /**
     * ignoreUnknownKeys lets the server add fields that the config classes do not declare without
     * failing decoding.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    private val cacheDirectory: File = File(context.filesDir, cacheDirectoryName)

    init {
        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs()
        }
    }

    /**
     * Registers projectId, environment, playerId and the configs to pre-cache,
     * loads the cached configs from disk, and starts background pre-caching.
     */
    override suspend fun initialize(
        projectId: String,
        environment: String,
        playerId: String,
        preCacheConfigs: List<Class<*>>
    ) {
        // Assigned before the disk load and the background fetch so that buildURL already sees
        // this project, environment and player.
        this.projectId = projectId
        this.environment = environment
        this.playerId = playerId
        this.preCacheConfigs = preCacheConfigs

        // fills the in-memory cache from the disk cache
        loadFromDisk(preCacheConfigs)

        // Fire off the cache warmup
        startPreCaching(preCacheConfigs)
    }

    override fun setMetadata(metadata: IWildAdsMetadata) {
        this.metadata = metadata
    }

    override fun updatePlayerId(playerId: String) {
        // Refetches every scope in preCacheConfigs with the new id in the background and returns
        // at once; a request is sent even when the list is empty, and nothing is cached then.
        this.playerId = playerId
        // The scope is created per call and its job is not kept, so nothing in this class can wait
        // for or cancel this fetch.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                fetchFromNetwork(preCacheConfigs)
            } catch (e: Exception) {
                WildLogger.log("[Config] background fetch failed reason=${e.javaClass.simpleName}", LogLevel.WARNING)
            }
        }
    }

    override fun setConfigParams(configParams: Map<String, String>) {
        this.configParams = configParams
    }

    fun startPreCaching(configClasses: List<Class<*>>) {
        if (configClasses.isEmpty()) return

        // Failures are only logged and the previous cached values stay in place; only getConfig
        // and fetchConfig report the outcome of their own fetch.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                fetchFromNetwork(configClasses)
            } catch (e: Exception) {
                WildLogger.log("[Config] pre-caching failed reason=${e.javaClass.simpleName}", LogLevel.WARNING)
            }
        }
    }

    /**
     * Builds the configuration request URL with its query parameters.
     */
    suspend fun buildURL(configurationScopes: List<String>): String {
        // Only playerId, device model and metadata keys and values go through encodeParam; every
        // other value is inserted as it is.
        val deviceInfo = WildAdsDeviceInfo.getInstance(context)

        val params = mutableListOf<String>().apply {
            // Core identifiers
            add("project=$projectId")
            add("client_version=1.16.0")
            add("player_id=${encodeParam(playerId)}")
            add("platform=android")
            add("environment=$environment")

            // Device & environment
            add("device_type=${deviceInfo.deviceType()}")
            add("device_model=${encodeParam(deviceInfo.deviceModel())}")
            add("region=${deviceInfo.regionCode()}")
            add("timezone=${deviceInfo.timeZoneName()}")
            add("device_language=${deviceInfo.languageCode()}")

            // Game & platform state
            add("game_version=${deviceInfo.appVersion()}")
            add("os_version=${deviceInfo.systemVersion()}")
            add("build_number=${deviceInfo.appBuildNumber()}")
            add("session_count=${platformWrapper.getSessionCount()}")

            add("connection_type=${deviceInfo.connectionType()}")
            add("activate_date_timestamp=${platformWrapper.getActivateDateTimestamp()}")

            // Stable defaults
            add("platform_type=PLATFORM_TYPE_DEVICE")
            add("fiu=${platformWrapper.getFirstInstallId()}")

            // Scopes
            configurationScopes.forEach { scope ->
                add("configuration_scopes=$scope")
            }

            // Metadata
            metadata?.let { meta ->
                meta.toDictionary().forEach { (key, value) ->
                    add("user_metadata_${encodeParam(key)}=${encodeParam(value)}")
                }
            }
        }

        // Each scope becomes its own repeated parameter, e.g. [ads-sdk, wild-mediation] gives
        // configuration_scopes=ads-sdk&configuration_scopes=wild-mediation. The setConfigParams
        // overrides are applied to the complete list last, and the returned list is what gets
        // joined.
        val finalParams = ConfigParamsKt.applyConfigParamOverrides(params, configParams)

        return "$baseURL?${finalParams.joinToString("&")}"
    }

    /**
     * Form-encodes through a string template, so null becomes the text null and a model "Model X
     * 2" is sent as Model+X+2.
     */
    private fun encodeParam(value: Any?): String = URLEncoder.encode("$value", "UTF-8")

    /* Suspends until the call completes; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        enqueue(object : Callback {
            // Skipped when the coroutine was cancelled, since cancellation also cancels the call
            // and its failure then has no waiter.
            override fun onFailure(call: Call, e: IOException) {
                if (!continuation.isCancelled) {
                    continuation.resumeWithException(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine is cancelled before it receives the response, the
                // onCancellation handler closes the response so its connection is released.
                continuation.resume(response) { _, _, _ -> response.close() }
            }
        })

        continuation.invokeOnCancellation { cancel() }
    }

    // Reads the response body and closes the response.
    private suspend fun readBody(call: Call, response: Response): String? = coroutineScope {
        // use closes the response even when reading throws; a null body yields null, which callers
        // turn into NoData or placeholder text.
        response.use { it.body?.string() }
    }

    /**
     * Fetches the given configs and stores them on disk and in memory.
     * Throws a [ConfigError] when the request or the decoding fails.
     */
    suspend fun fetchFromNetwork(configsToCache: List<Class<*>>) {
        val scopes = configsToCache.map { getScopeName(it) }
        val urlString = buildURL(scopes)

        // Only parameter names are logged, so values such as the player id stay out of the log.
        WildLogger.log(
            "[Config] fetching scopes=$scopes params=${queryParamNames(urlString)}",
            LogLevel.INFO
        )

        val request = Request.Builder().url(urlString).build()

        val call = httpClient.newCall(request)

        // CancellationException is rethrown unchanged so cancellation still stops the caller; any
        // other failure, such as a timeout, becomes ConfigError.NetworkError.
        val response = try {
            call.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WildLogger.log(
                "[Config] fetch failed reason=${e.javaClass.simpleName}",
                LogLevel.ERROR
            )
            throw ConfigError.NetworkError(e)
        }

        if (response.isSuccessful) {
            // Safe body extraction
            val body = try {
                // A body read failure becomes NetworkError and a null body NoData; both are thrown
                // outside the decode try below, so neither is reported to telemetry.
                readBody(call, response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                WildLogger.log("Failed to read ads config response: $e", LogLevel.ERROR)
                throw ConfigError.NetworkError(e)
            } ?: throw ConfigError.NoData.INSTANCE

            try {
                val root = json.parseToJsonElement(body).jsonObject

                // Safe unwrapping of "configurations" key
                val configurationsObj = root["configurations"] ?: throw ConfigError.ApiResponseError("Missing 'configurations' key")

                // Convert to Map for quick access lookups
                val configurationsMap = configurationsObj.jsonObject

                // A scope absent from the response is skipped and keeps its old cached value,
                // while a scope that fails to decode aborts the loop after earlier scopes were
                // already written and cached.
                configsToCache.forEach { classInfo ->
                    val scopeName = getScopeName(classInfo)

                    // Safely extract the property for this specific scope if it exists
                    val scopeJsonElement = configurationsMap[scopeName]
                        ?: return@forEach

                    // Convert back to string and parse for disk saving
                    val scopeJsonString = json.encodeToString(JsonElement.serializer(), scopeJsonElement)

                    // Decoding happens before the disk write, so JSON that does not decode into
                    // the class is never saved to the cache file.
                    val configObj = deserializeConfig(classInfo, scopeJsonString)

                    // Save directly to cache and disk
                    val targetFile = fileURL(scopeName)
                    // A failed disk write is only logged; the memory cache is still updated, so
                    // the new value lasts for this process but not across restarts.
                    try {
                        writeAtomically(targetFile, scopeJsonString)
                    } catch (e: Exception) {
                        WildLogger.log(
                            "[Config] failed to write to disk scope=$scopeName reason=${e.message}",
                            LogLevel.WARNING
                        )
                    }

                    cacheLock.write {
                        cache[scopeName] = configObj as Any
                    }
                }
            } catch (e: Exception) {
                // ConfigError values thrown inside the try, such as the missing configurations
                // key, keep their type; other exceptions, such as JSON syntax errors, are wrapped
                // in DecodingError. Either way one telemetry report is sent before rethrowing.
                val configError = (e as? ConfigError) ?: ConfigError.DecodingError(e)
                telemetry.reportError(
                    TelemetryErrorCode.CONFIG_DECODE_FAILED,
                    "config decode failed",
                    configError,
                )
                throw configError
            }
        } else {
            // Read the error body before it closes
            val bodyString = try {
                readBody(call, response) ?: "No error body"
            } catch (e: IOException) {
                "unreadable: $e"
            }

            val code = response.code
            val message = response.message
            // A 404 whose body is {"message":"ProjectDoesNotExist"} throws
            // NotFound("ProjectDoesNotExist") with no telemetry; a 404 with another message, or a
            // 500, goes on to the report and a NetworkError whose message includes the whole error
            // body.
            val cmError = missingConfigCode(code, bodyString)
            if (cmError != null) {
                WildLogger.log(
                    "[Config] configuration does not exist cm_error=$cmError scopes=$scopes",
                    LogLevel.ERROR
                )
                throw ConfigError.NotFound(cmError)
            }

            WildLogger.log(
                "[Config] fetch failed http_status=$code reason=$message",
                LogLevel.ERROR
            )
            telemetry.reportError(
                TelemetryErrorCode.CONFIG_API_RESPONSE_ERROR,
                "config fetch returned HTTP $code",
            )
            throw ConfigError.NetworkError(Exception("Invalid response code from Configuration Manager: HTTP $code: $message. Body: $bodyString"))
        }
    }

    /**
     * The serializer is chosen by simple class name, so only WildAdsConfig and WildMediationConfig
     * decode; every failure, including the unsupported-type error thrown inside the try, leaves as
     * a DecodingError.
     */
    private fun <T> deserializeConfig(classInfo: Class<T>, jsonString: String): T {
        return try {
            when (classInfo.simpleName) {
                "WildAdsConfig" -> {
                    val deserialized = json.decodeFromString(WildAdsConfig.serializer(), jsonString)
                    @Suppress("UNCHECKED_CAST")
                    deserialized as T
                }

                "WildMediationConfig" -> {
                    // Loaded by reflection
                    val mediationClass = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                    // Reads the static Companion field and invokes its serializer() method, so
                    // both must exist under these exact names at runtime.
                    val companion = mediationClass.getDeclaredField("Companion").get(null)
                    val serializer = companion.javaClass.getMethod("serializer").invoke(companion) as KSerializer<*>
                    val deserialized = json.decodeFromString(serializer, jsonString)
                    @Suppress("UNCHECKED_CAST")
                    deserialized as T
                }

                else -> {
                    throw ConfigError.DecodingError(Exception("Unsupported config type: ${classInfo.simpleName}"))
                }
            }
        } catch (e: Exception) {
            WildLogger.log(
                "[Config] failed to deserialize scope=${getScopeName(classInfo)} reason=${e.javaClass.simpleName}",
                LogLevel.ERROR
            )
            throw ConfigError.DecodingError(e)
        }
    }

    /**
     * Returns the config for classInfo, falling back to defaults on failure.
     */
    suspend fun <T> getConfig(classInfo: Class<T>): T {
        // Lookup order is memory, then the network; the disk copy is only read by initialize and
        // getCachedConfig.
        val scopeName = getScopeName(classInfo)
        cacheLock.read { cache[scopeName] }?.let {
            @Suppress("UNCHECKED_CAST")
            return it as T
        }
        // A fetch that succeeds but lacks this scope falls through to the default just like a
        // failed one; cancellation is rethrown before the generic catch would turn it into a
        // default.
        try {
            fetchFromNetwork(listOf(classInfo))
            cacheLock.read { cache[scopeName] }?.let {
                @Suppress("UNCHECKED_CAST")
                return it as T
            }
        } catch (e: ConfigError.NetworkError) {
            WildLogger.log(
                "[Config] network error; using the default configuration reason=${e.message}",
                LogLevel.WARNING
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WildLogger.log(
                "[Config] unexpected error; using the default configuration reason=${e.message}",
                LogLevel.WARNING
            )
        }
        // Called outside the try, so a failure to build the default leaves getConfig. The default
        // is cached, so later calls return it without retrying the network until a fetch or disk
        // load replaces it.
        val result = createDefaultConfig(classInfo)
        cacheLock.write {
            cache[scopeName] = result as Any
        }
        return result
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> createDefaultConfig(classInfo: Class<T>): T {
        WildLogger.log(
            "[Config] creating the default configuration scope=${classInfo.simpleName}",
            LogLevel.WARNING
        )
        return when (classInfo.simpleName) {
            "WildAdsConfig" -> WildAdsConfig(true) as T
            "WildMediationConfig" -> {
                // Loaded by reflection
                try {
                    val mediationClass = Class.forName("adsmanager.core.configuration.WildMediationConfig")
                    val companionField = mediationClass.getDeclaredField("Companion")
                    val companion = companionField.get(null)
                    // DEFAULT is read through the companion's own getter.
                    companion.javaClass.getMethod("getDEFAULT").invoke(companion) as T
                } catch (e: Exception) {
                    throw ConfigError.DecodingError(Exception("Failed to create default WildMediationConfig: ${e.message}"))
                }
            }
            else -> throw ConfigError.DecodingError(Exception("Unsupported config type: ${classInfo.simpleName}"))
        }
    }

    // Returns the server's error code when a 404 says the scope or project does not exist.
    private fun missingConfigCode(httpCode: Int, errorBody: String): String? {
        // Any body that is not a JSON object with a string message makes runCatching yield null,
        // and so does a message other than the two listed codes.
        if (httpCode != 404) return null
        val message = runCatching {
            json.parseToJsonElement(errorBody)
                .jsonObject["message"]?.jsonPrimitive?.content
        }.getOrNull()
        return message?.takeIf {
            it in listOf("ConfigurationScopeDoesNotExist", "ProjectDoesNotExist")
        }
    }

    // Names of the query parameters a config URL carries (no values).
    private fun queryParamNames(urlString: String): String {
        // Example: base?project=p&configuration_scopes=a&configuration_scopes=b gives
        // project,configuration_scopes; a URL without ? gives an empty string.
        val query = urlString.substringAfter('?', missingDelimiterValue = "")
        return query.split('&')
            .mapNotNull { it.substringBefore('=').takeIf(String::isNotEmpty) }
            .distinct()
            .joinToString(",")
    }

    /**
     * Fetches the config from the network and returns it from the memory cache.
     * Throws when the response has no config for its scope.
     */
    override suspend fun <T> fetchConfig(classInfo: Class<T>): T {
        // Always hits the network first and lets every fetch error propagate, with no default
        // fallback.
        val configsToCache = listOf(classInfo)

        fetchFromNetwork(configsToCache)

        // Retrieve the fresh config from memory cache
        val scopeName = getScopeName(classInfo)
        // If the server omits the scope, an older value already cached is returned instead of the
        // error below.
        cacheLock.read {
            cache[scopeName]?.let { cachedConfig ->
                @Suppress("UNCHECKED_CAST")
                return cachedConfig as T
            }
        }

        // If server didn't return config for this scope, throw
        throw ConfigError.ApiResponseError("Config not found in response for scope: $scopeName")
    }

    /**
     * Returns the config instantly using memory or disk cache.
     * Returns null if no config is available.
     */
    override suspend fun <T> getCachedConfig(classInfo: Class<T>): T? {
        // Reloads the scope file on every call, overwriting the memory entry; without a file,
        // whatever memory holds, including a default stored by getConfig, is returned.
        val scopeName = getScopeName(classInfo)

        // Tries to load cache from disk to memory, so cached configuration is immediately accessible
        loadFromDisk(listOf(classInfo))

        // Returns the cache immediately or null if there is no cached data
        val cachedConfig = cacheLock.read { cache[scopeName] }
        if (cachedConfig != null) {
            WildLogger.log("[Config] using the disk-cache fallback scope=$scopeName", LogLevel.INFO)
            @Suppress("UNCHECKED_CAST")
            return cachedConfig as T
        }

        return null
    }

    /**
     * The scope name keys the memory cache, names the disk file and is sent as
     * configuration_scopes; other classes map to their lowercased simple name, e.g. FooConfig to
     * fooconfig.
     */
    private fun getScopeName(classInfo: Class<*>): String {
        return when (classInfo.simpleName) {
            "WildAdsConfig" -> "ads-sdk"
            "WildMediationConfig" -> "wild-mediation"
            else -> classInfo.simpleName.lowercase()
        }
    }

    private fun fileURL(scopeName: String): File {
        return File(cacheDirectory, "$scopeName.json")
    }

    /**
     * Writes <name>.json.tmp first and renames it over the target; if the rename fails, the target
     * is written directly and the temporary file removed.
     */
    private fun writeAtomically(file: File, content: String) {
        val tempFile = File(file.parentFile, "${file.name}.tmp")
        tempFile.writeText(content)

        // atomic rename
        if (!tempFile.renameTo(file)) {
            // fall back to writing the file directly if rename fails
            file.writeText(content)
            tempFile.delete()
        }
    }

    /**
     * Scopes load independently: a missing file is skipped silently, and an unreadable or
     * undecodable file is logged and left on disk while the rest still load.
     */
    private fun loadFromDisk(configsToCache: List<Class<*>>) {
        configsToCache.forEach { classInfo ->
            val scopeName = getScopeName(classInfo)
            val file = fileURL(scopeName)

            if (file.exists()) {
                try {
                    val jsonString = file.readText()
                    val configObj = deserializeConfig(classInfo, jsonString)
                    cacheLock.write {
                        cache[scopeName] = configObj as Any
                    }
                } catch (e: Exception) {
                    WildLogger.log(
                        "[Config] could not load from disk scope=$scopeName reason=${e.message}",
                        LogLevel.WARNING
                    )
                }
            }
        }
    }

    private fun getAppBuildNumber(): String {
        return try {
            // Uses longVersionCode from API level 28 on and the int versionCode before it; any
            // lookup failure returns the string 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName, 0)
                    .longVersionCode
                    .toString()
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
                    .versionCode
                    .toString()
            }
        } catch (_: Exception) {
            "1"
        }
    }

    companion object {
        /** The configuration API that new managers ask; a setting, so a run can point them at another server. */
        @JvmField
        var productionURL = "https://configuration-api.example/v1/configurations"
    }
}
