package com.eldatec.libs.notifications;

/**
 * What a custom notification's property sets on its view.
 */
public enum PropertyType {
    SET_TEXT_SIZE, SET_TEXT, SET_TEXT_COLOR, IMAGE_VIEW_RESOURCE, IMAGE_VIEW_URL
}
