/*
 * Walks a data buffer by returning one reference object and moving it to the next row on each
 * call, instead of fetching a new item per row; callers get the same instance every time, so a
 * held reference changes as iteration goes on.
 */
package tennis.ads;

import com.google.android.gms.common.data.DataHolder;

public final class DataBufferIterator extends BaseDataBufferIterator {
    public Object currentItem;

    public DataBufferIterator(AbstractDataBuffer dataBuffer) {
        super(dataBuffer);
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            int previousPosition = this.position;
            this.position = previousPosition + 1;
            // The first step fetches item 0, which must be non-null and a DataBufferRef so that it
            // can be repositioned later.
            if (this.position == 0) {
                Object item = ((AbstractDataBuffer) dataBuffer).get(0);
                Checks.checkNotNull(item);
                this.currentItem = item;
                if (!(item instanceof DataBufferRef)) {
                    ErrorHelper.throwIllegalState(StringConcat.concat("DataBuffer reference of type ", String.valueOf(item.getClass()), " is not movable"));
                    return null;
                }
            } else {
                Object current = this.currentItem;
                Checks.checkNotNull(current);
                DataBufferRef ref = (DataBufferRef) current;
                int row = this.position;
                DataHolder dataHolder = ref.dataHolder;
                // Later steps only move the shared reference: the row must be at least 0 and below
                // the holder's h value, and the window index is recomputed for that row.
                Checks.checkState(row >= 0 && row < dataHolder.h);
                ref.dataRow = row;
                ref.windowIndex = dataHolder.d(row);
            }
            return this.currentItem;
        }
        ExceptionHelper.throwNoSuchElement(MessageFormatter.appendNumber(this.position, "Cannot advance the iterator beyond "));
        return null;
    }
}
