/*
 * Callback invoked with two long values, an ri1 and a MediaFormat for each frame.
 */
package tennis.core;

import android.media.MediaFormat;

public interface MediaFrameListener {
    void onFrame(long j, long j2, ri1 ri1Var, MediaFormat mediaFormat);
}
