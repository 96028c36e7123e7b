/*
 * Carries a user id and optional custom properties between the Unity side and the core
 * UserProperties type. Converting back uses the id-only constructor when there are no custom
 * properties.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.UserProperties

class UserPropertiesDto(val userId: String?, val customProperties: CustomPropertiesDto?) {

    companion object {
        fun from(userProperties: UserProperties) = UserPropertiesDto(
            userProperties.userId,
            CustomPropertiesDto.from(userProperties.customProperties)
        )
    }

    internal fun toUserProperties(): UserProperties = customProperties?.let {
        UserProperties(userId, it.toCustomProperties())
    } ?: UserProperties(userId)
}
