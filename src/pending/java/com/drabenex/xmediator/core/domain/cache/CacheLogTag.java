/*
 * Holds the log category tag for instance-cache logging, built once when the class loads.
 */
package com.drabenex.xmediator.core.domain.cache;

import com.drabenex.xmediator.core.utils.logging.Category;

public final class CacheLogTag {

    public static final String TAG = Category.constructor_impl("INSTANCE-CACHE");

}
