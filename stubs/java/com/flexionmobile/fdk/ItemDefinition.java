// Stand-in for the Flexion FDK (not served by any registry): an item the game registers with the store.
package com.flexionmobile.fdk;

public final class ItemDefinition {
    private final ItemType type;
    private final String itemId;

    private ItemDefinition(ItemType type, String itemId) {
        this.type = type;
        this.itemId = itemId;
    }

    public static ItemDefinition of(ItemType type, String itemId) {
        return new ItemDefinition(type, itemId);
    }

    public String getItemId() {
        return itemId;
    }
}
