/*
 * Stateless helpers that turn hex text into bytes and convert pixel values to density-independent
 * units.
 */
package tennis.ads;

import android.util.DisplayMetrics;

public abstract class ConversionUtils {
    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static byte[] hexToBytes(String string) {
        int length = string.length();
        // Each byte needs two digits, so odd lengths are rejected; "a3" gives (10 << 4) + 3 = 163,
        // which is stored as byte -93.
        if ((length & 1) == 0) {
            byte[] bytes = new byte[length >> 1];
            int start = 0;
            while (start < length) {
                int high = Character.digit(string.charAt(start), 16) << 4;
                bytes[start / 2] = (byte)(Character.digit(string.charAt(start + 1), 16) + high);
                start += 2;
            }
            return bytes;
        }
        throw new IllegalArgumentException("String must be of even-length");
    }

    public static long pxToDp(double value, DisplayMetrics displayMetrics) {
        // Divides by the screen density and then rounds, so 300 px at density 2.0 gives 150.
        return Math.round(value / (double)displayMetrics.density);
    }
}
