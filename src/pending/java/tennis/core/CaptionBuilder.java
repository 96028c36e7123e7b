/*
 * Mutable holder of caption settings: text or bitmap, two alignments, line and position placement,
 * text size, offset, shear and window color. Callers set the public fields they need and then call
 * build, which copies every field into one is6 in a single constructor call.
 */
package tennis.core;

import android.graphics.Bitmap;
import android.text.Layout;

public final class CaptionBuilder {
    public float shearDegrees;
    public CharSequence text = null;
    public Bitmap bitmap = null;
    public Layout.Alignment textAlignment = null;
    public Layout.Alignment multiRowAlignment = null;
    /**
     * Float fields start at -Float.MAX_VALUE and int fields at Integer.MIN_VALUE, and build passes
     * them through unchanged, so a field that is never set reaches the built object with that
     * value.
     */
    public float line = -3.4028235E38f;
    public int lineType = Integer.MIN_VALUE;
    public int lineAnchor = Integer.MIN_VALUE;
    public float position = -3.4028235E38f;
    public int positionAnchor = Integer.MIN_VALUE;
    public int textSizeType = Integer.MIN_VALUE;
    public float textSize = -3.4028235E38f;
    public float verticalOffset = -3.4028235E38f;
    /**
     * Final, so every built object receives -Float.MAX_VALUE for the bitmap height.
     */
    public final float bitmapHeight = -3.4028235E38f;
    public int windowColor = Integer.MIN_VALUE;

    public final is6 build() {
        CharSequence charSequence = this.text;
        Layout.Alignment alignment = this.textAlignment;
        Layout.Alignment alignment2 = this.multiRowAlignment;
        Bitmap bitmap = this.bitmap;
        float f = this.line;
        int i = this.lineType;
        int i2 = this.lineAnchor;
        float f2 = this.position;
        int i3 = this.positionAnchor;
        int i4 = this.textSizeType;
        float f3 = this.textSize;
        float f4 = this.verticalOffset;
        int i5 = this.windowColor;
        float f5 = this.shearDegrees;
        float f6 = this.bitmapHeight;
        // The argument order differs from the field order: bitmapHeight comes before windowColor,
        // shearDegrees follows it, and a constant 0 closes the list, so keep this order if the
        // constructor changes.
        return new is6(charSequence, alignment, alignment2, bitmap, f, i, i2, f2, i3, i4, f3, f4, f6, i5, f5, 0);
    }
}
