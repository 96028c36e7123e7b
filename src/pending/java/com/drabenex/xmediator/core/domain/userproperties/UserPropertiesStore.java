/*
 * Getter and setter pair for the user properties held by an implementation.
 */
package com.drabenex.xmediator.core.domain.userproperties;

import com.drabenex.xmediator.core.api.entities.UserProperties;

public interface UserPropertiesStore {
    UserProperties getUserProperties();
    void setUserProperties(UserProperties properties);
}
