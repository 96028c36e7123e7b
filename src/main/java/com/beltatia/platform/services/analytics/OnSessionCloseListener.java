package com.beltatia.platform.services.analytics;

import com.eldatec.libs.core.Logger;

/**
 * Told by the Topaz client when it closes a session, with the session's length in seconds.
 */
public interface OnSessionCloseListener {
   void OnUploadCloseEventWithSessionLength(double length);

   /**
    * The listener used when the Builder is given none: it only logs the length.
    */
   static OnSessionCloseListener createDefaultSessionCloseListener() {
      return length -> Logger.log(OnSessionCloseListener.class, "Session closed after %.1f s", length);
   }
}
