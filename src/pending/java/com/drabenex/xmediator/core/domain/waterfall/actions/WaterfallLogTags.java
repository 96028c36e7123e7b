/*
 * Two log category tags for waterfall logging, built once when the class loads: a general tag and
 * an AR variant.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions;

import com.drabenex.xmediator.core.utils.logging.Category;

public final class WaterfallLogTags {

    public static final String WATERFALL_TAG = Category.constructor_impl("WATERFALL");
    public static final String WATERFALL_AR_TAG = Category.constructor_impl("WATERFALL-AR");

}
