/*
 * Merges device property maps from a shared, mutable list of providers and keeps custom properties
 * supplied by callers, grouped by info level. A caller first assigns providers (for example
 * defaultProviders), then asks collectProperties for a subset chosen by provider class. Closing
 * any collector instance closes every provider in that shared list.
 */
package com.drabenex.android.xmediator.device_properties

import com.drabenex.android.xmediator.device_properties.device.custom.CustomPropertiesHolder
import com.drabenex.android.xmediator.device_properties.device.hardware.HardwareInfoProvider
import com.drabenex.android.xmediator.device_properties.device.lifecycle.LifecycleInfoProvider
import com.drabenex.android.xmediator.device_properties.device.memory.MemoryInfoProvider
import com.drabenex.android.xmediator.device_properties.device.network.ConnectionInfoProvider
import com.drabenex.android.xmediator.device_properties.device.network.NetworkInfoProvider
import com.drabenex.android.xmediator.device_properties.device.software.AppInfoProvider
import com.drabenex.android.xmediator.device_properties.device.software.OsInfoProvider
import com.drabenex.android.xmediator.device_properties.domain.DeviceInfoProvider
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import kotlin.reflect.KClass

class DevicePropertiesCollector : AutoCloseable {

    companion object {
        @JvmField
        val customProperties = CustomPropertiesHolder(0)

        // Providers taking part in collection; empty until assigned from outside.
        @JvmField
        var providers: List<DeviceInfoProvider> = emptyList()

        /**
         * Built once with the companion; collection only sees these if they are assigned to
         * providers.
         */
        @JvmField
        val defaultProviders: List<DeviceInfoProvider> = listOf(
            NetworkInfoProvider(),
            MemoryInfoProvider(0),
            HardwareInfoProvider(0),
            OsInfoProvider(0),
            ConnectionInfoProvider(),
            LifecycleInfoProvider(),
            AppInfoProvider()
        )

        /**
         * Keeps providers whose exact runtime class is listed, then merges their maps in list
         * order, so on a duplicate key the later provider's value wins; while providers is still
         * empty the result is an empty map.
         */
        @JvmStatic
        fun collectProperties(providers: List<KClass<*>>, infoLevel: InfoLevel) =
            this.providers
                .filter { providers.contains(it::class) }
                .fold(mutableMapOf<String, Any>()) { acc, deviceInfoProvider ->
                    acc.putAll(deviceInfoProvider.collect(infoLevel))
                    acc
                }

        @JvmStatic
        fun addCustomProperty(property: Pair<String, Any>, infoLevel: InfoLevel) {
            // BASIC and STANDARD share the standard bucket, and a repeated key replaces the
            // earlier value.
            when (infoLevel) {
                InfoLevel.BASIC -> customProperties.standardProperties[property.first] = property.second
                InfoLevel.STANDARD -> customProperties.standardProperties[property.first] = property.second
                InfoLevel.EXTENDED -> customProperties.extendedProperties[property.first] = property.second
                InfoLevel.FULL -> customProperties.fullProperties[property.first] = property.second
            }
        }
    }

    /**
     * Acts on the companion's shared list, not on anything owned by this instance.
     */
    override fun close() {
        providers.forEach { it.close() }
    }

}
