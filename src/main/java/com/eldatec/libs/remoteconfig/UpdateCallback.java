/*
 * Default hooks for a config update: accept every config and add no extra URL parameters.
 * Subclasses override either hook.
 */
package com.eldatec.libs.remoteconfig;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateCallback
{
    public boolean shouldAcceptConfig(@NotNull JSONObject remoteConfig) throws JSONException
    {
        return true;
    }

    @Nullable
    public Map<String, String> retrieveAdditionalParams()
    {
        return null;
    }
}
