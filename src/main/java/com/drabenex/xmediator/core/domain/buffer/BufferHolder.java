/*
 * Final class whose only member is a shared singleton instance.
 */
package com.drabenex.xmediator.core.domain.buffer;

public final class BufferHolder {
    public static final BufferHolder INSTANCE = new BufferHolder();


}
