package adsmanager.core.internal

/** The app's own memory in MB: Java heap used and its maximum, and native heap allocated. */
data class AppHeapMemoryMB(val javaHeapUsed: Long, val javaHeapMax: Long, val nativeHeapAllocated: Long)
