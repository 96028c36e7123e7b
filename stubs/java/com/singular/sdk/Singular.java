// Stand-in for the Singular SDK (on no registry): keeps each ad revenue record that the code reports.
package com.singular.sdk;

import java.util.ArrayList;
import java.util.List;

public final class Singular {
    /** Every ad revenue record reported so far, oldest first. */
    public static final List<SingularAdData> adRevenues = new ArrayList<>();

    private Singular() {
    }

    public static void adRevenue(SingularAdData data) {
        synchronized (adRevenues) {
            adRevenues.add(data);
        }
        System.out.println("[Singular] adRevenue " + data);
    }
}
