/*
 * Sends a named analytics event with string key-value parameters to whatever implementation is
 * supplied.
 */
package com.beltatia.ageassurance;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IAnalytics {
  void sendEvent(@NotNull java.lang.String eventName, @NotNull Map<java.lang.String, java.lang.String> params);
}
