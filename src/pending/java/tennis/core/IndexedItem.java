/*
 * Base for items tied to one slot of a container. The constructor caches container.d[offset] in
 * item, so offset must be a valid index into that array, or construction throws.
 */
package tennis.core;

public abstract class IndexedItem {
    public final int position;
    public final jh4 container;
    public final int offset;
    public final ri1 item;

    public IndexedItem(int position, jh4 container, int offset) {
        this.position = position;
        this.container = container;
        this.offset = offset;
        this.item = container.d[offset];
    }

    public abstract int getKind();

    public abstract boolean isCompatibleWith(IndexedItem other);
}
