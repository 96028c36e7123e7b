/*
 * Holds only a shared singleton instance; it declares no other members.
 */
package com.drabenex.xmediator.core.domain.buffer.utils;

public final class BufferUtilsHolder {
    public static final BufferUtilsHolder INSTANCE = new BufferUtilsHolder();


}
