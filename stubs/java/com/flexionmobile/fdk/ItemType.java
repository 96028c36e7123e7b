// Stand-in for the Flexion FDK (not served by any registry): the item kinds.
package com.flexionmobile.fdk;

public enum ItemType {
    IN_APP
}
