package com.eldatec.libs.notifications;

import androidx.annotation.Nullable;

/**
 * The app's hook that names its version: created by class name, and a notification whose version differs is not
 * displayed. Needs a public no-arg constructor.
 */
public interface AppVersionIdentifier {
    @Nullable
    String getAppVersion();
}
