package com.eldatec.libs.notifications.events;

public final class PermissionStatus {
    private PermissionStatus() {
    }

    public enum Status {
        GRANTED, NOT_GRANTED
    }

    /** The permissions a status event names. */
    public enum Type {
    }
}
