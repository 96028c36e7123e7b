// Stand-in for the Flexion FDK (not served by any registry): the FDK's checked exception, thrown where a channel fact is missing.
package com.flexionmobile.fdk;

public class slho extends Exception {
    public slho(String message) {
        super(message);
    }
}
