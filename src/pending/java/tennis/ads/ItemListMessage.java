/*
 * A message holding a list of items, with a registered default instance, a builder, a dispatch on
 * integer ids, and a bulk add. The bulk add makes the list mutable, grows its storage once,
 * appends each element, and rolls back its own additions if an element is null.
 */
package tennis.ads;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ItemListMessage extends LiteMessage {
    private MessageList items = ObjectArrayList.EMPTY;
    /**
     * Declared before the static block, so the instance already exists when it is registered.
     */
    private static final ItemListMessage DEFAULT_INSTANCE = new ItemListMessage();

    static {
        LiteMessage.registerDefaultInstance(ItemListMessage.class, DEFAULT_INSTANCE);
    }

    public static void addAllItems(ItemListMessage listMessage, ArrayList list) {
        MessageList current = listMessage.items;
        // An immutable list is replaced by a copy that requests capacity size + size, so 4 items
        // ask for 8 and an empty list asks for 0.
        if (!((BaseMessageList) current).isMutable) {
            int size = current.size();
            listMessage.items = current.withCapacity(size + size);
        }
        List target = listMessage.items;
        Charset charset = MessageInternal.CHARSET;
        int addedCount = list.size();
        if (target instanceof ArrayList) {
            ((ArrayList) target).ensureCapacity(target.size() + addedCount);
        } else if (target instanceof ObjectArrayList) {
            ObjectArrayList arrayList = (ObjectArrayList) target;
            int required = arrayList.count + addedCount;
            int capacity = arrayList.elements.length;
            if (required > capacity) {
                // An empty backing array gets at least 10 slots, so needing 3 gives 10; a
                // non-empty one is grown repeatedly by CapacityMath.grow until it can hold every
                // required element.
                if (capacity != 0) {
                    while (capacity < required) {
                        capacity = CapacityMath.grow(capacity, 3, 2, 1, 10);
                    }
                    arrayList.elements = Arrays.copyOf(arrayList.elements, capacity);
                } else {
                    arrayList.elements = new Object[Math.max(required, 10)];
                }
            }
        }
        int startSize = target.size();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Object element = list.get(i);
            if (element == null) {
                // The reported index counts the elements this call has already added, which is the
                // null's position in the input list; a null third element reports index 2.
                String errorText = MessageFormatter.surroundNumber(target.size() - startSize, "Element at index ", " is null.");
                // Roll back the elements added by this call before failing.
                int index = target.size();
                while (--index >= startSize) {
                    target.remove(index);
                }
                ExceptionHelper.throwNullPointer(errorText);
                return;
            }
            target.add(element);
        }
    }

    public static ItemListBuilder newBuilder() {
        return (ItemListBuilder)DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int id) {
        // Ids map as follows: 1 returns byte 1, 3 the message info naming ItemMessage, 4 a new
        // message, 5 a new builder, and 6 the default instance; any other id, including 2, reaches
        // throw null and raises a NullPointerException.
        int index = id - 1;
        if (index != 0) {
            if (index != 2) {
                if (index != 3) {
                    if (index != 4) {
                        if (index == 5) {
                            return DEFAULT_INSTANCE;
                        }
                        throw null;
                    }
                    return new ItemListBuilder(DEFAULT_INSTANCE);
                }
                return new ItemListMessage();
            }
            Object[] objectArray = new Object[]{"", ItemMessage.class};
            return new RawMessageInfo(DEFAULT_INSTANCE, "", objectArray);
        }
        return (byte) 1;
    }
}
