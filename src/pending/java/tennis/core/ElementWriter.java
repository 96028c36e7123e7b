/*
 * Fans a multi-valued value out into single elements. Kind 0 treats it as an Iterable, and any
 * other kind treats it as an array read by reflection; each element then goes, in order, to the
 * wrapped handler with the same RequestParts. A null value writes nothing.
 */
package tennis.core;

import java.lang.reflect.Array;

public final class ElementWriter extends ValueHandler {
    public final int kind;
    public final ValueHandler elementWriter;

    public ElementWriter(ValueHandler handler, int kind) {
        super();
        this.kind = kind;
        this.elementWriter = handler;
    }

    @Override
    public final void writeElements(RequestParts parts, Object obj) {
        switch (this.kind) {
            case 0:
                Iterable<Object> iterable = (Iterable) obj;
                if (iterable != null) {
                    for (Object element : iterable) {
                        this.elementWriter.writeElements(parts, element);
                    }
                    return;
                }
                return;
            default:
                if (obj != null) {
                    // Array.getLength also accepts primitive arrays, with Array.get boxing each
                    // element; a non-array value throws IllegalArgumentException.
                    int length = Array.getLength(obj);
                    for (int i = 0; i < length; i++) {
                        this.elementWriter.writeElements(parts, Array.get(obj, i));
                    }
                    return;
                }
                return;
        }
    }
}
