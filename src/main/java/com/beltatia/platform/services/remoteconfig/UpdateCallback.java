/*
 * Default update hooks that add no extra URL parameters and accept every received config; a
 * subclass overrides either method to change that.
 */
package com.beltatia.platform.services.remoteconfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCallback {
    @Nullable
    public Map<String, String> retrieveAdditionalParams() {
        return null;
    }

    public boolean shouldAcceptConfig(@NotNull JSONObject config) throws JSONException {
        config.getClass();
        return true;
    }
}
