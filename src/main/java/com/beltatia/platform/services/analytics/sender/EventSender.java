package com.beltatia.platform.services.analytics.sender;

import com.beltatia.platform.services.analytics.topaz.AnalyticsRequestInfo;

/**
 * Uploads one batch of events, given as its JSON body, for an install.
 */
public interface EventSender {
   AnalyticsRequestInfo send(String installId, String body);
}
