/*
 * Immutable wrapper of an int alignment code whose equality and hash depend on the code alone.
 */
package tennis.core;

public final class TextAlignment {

    public final int value;

    public final boolean equals(Object obj) {
        return (obj instanceof TextAlignment) && this.value == ((TextAlignment) obj).value;
    }

    public final int hashCode() {
        return Integer.hashCode(this.value);
    }

    public final String toString() {
        int i = this.value;
        // Codes 1 to 6 have names; any other code, such as 0 or 7, prints Invalid.
        return i == 1 ? "Left" : i == 2 ? "Right" : i == 3 ? "Center" : i == 4 ? "Justify" : i == 5 ? "Start" : i == 6 ? "End" : "Invalid";
    }

    public TextAlignment(int i) {
        this.value = i;
    }
}
