/*
 * Collects per-sample decryption settings for a MediaCodec.CryptoInfo and keeps a helper object
 * built around that same info.
 */
package tennis.core;

import android.media.MediaCodec;

public final class CryptoSampleInfo {

    public final MediaCodec.CryptoInfo cryptoInfo;
    public final Object bufferHelper;
    public int subSampleCount;
    public byte[] key;
    public byte[] iv;
    public int mode;
    public int[] clearBytes;
    public int[] encryptedBytes;
    public int encryptedBlocks;
    public int clearBlocks;

    public CryptoSampleInfo(int variant) {
        // Variant 1 gets a CryptoInfoWrapper; any other value gets a CryptoPatternHolder, or null
        // below API 24.
        switch (variant) {
            case 1:
                {
                    cryptoInfo = new MediaCodec.CryptoInfo();
                    bufferHelper = new CryptoInfoWrapper(cryptoInfo);
                    return;
                }
            default:
                {
                    cryptoInfo = new MediaCodec.CryptoInfo();
                    // Pattern support needs API 24 or newer.
                    bufferHelper =
                            Util.SDK_INT >= 24 ? new CryptoPatternHolder(cryptoInfo) : null;
                    return;
                }
        }
    }

    public void addClearBytes(int clearBytes) {
        if (clearBytes == 0) {
            return;
        }
        // The array is created once and handed to cryptoInfo, so later additions update the
        // codec's clear-byte count in place.
        if (this.clearBytes == null) {
            this.clearBytes = new int[1];
            cryptoInfo.numBytesOfClearData = this.clearBytes;
        }
        // Example: adding 5 then 3 leaves clearBytes[0] at 8; a zero count returns early and never
        // allocates the array.
        this.clearBytes[0] += clearBytes;
    }
    

}
