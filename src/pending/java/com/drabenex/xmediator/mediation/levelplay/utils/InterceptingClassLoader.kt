/*
 * Wraps a parent class loader and throws ClassNotFoundException for any class name that starts
 * with blockedClass. Every other name goes to the parent.
 */
package com.drabenex.xmediator.mediation.levelplay.utils

import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.getDebugCategory

// Class loader that refuses to load classes whose name starts with blockedClass
internal class InterceptingClassLoader(
    parent: ClassLoader,
    private val blockedClass: String,
) : ClassLoader(parent) {

    @Throws(ClassNotFoundException::class)
    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        XMediatorLogger.debug(getDebugCategory()) { "InterceptingClassLoader class: $name" }
        // Adds an extra debug line for names inside the adapter package.
        if (name.contains("com.ironsource.adapters")) {
            XMediatorLogger.debug(getDebugCategory()) { "CL loading class: $name" }
        }
        // This is a prefix match, so "X" also blocks "X$Inner" and "XSuffix".
        if (name.startsWith(blockedClass)) {
            XMediatorLogger.debug(getDebugCategory()) { "CL throwing CNF : $name" }
            throw ClassNotFoundException(name)
        }

        // Any name that isn't blocked follows ClassLoader's normal loading through the parent.
        return super.loadClass(name, resolve)
    }
}
