/*
 * An analytics event reporting a permission status together with the permission types it covers.
 * getParameters turns both into strings: the status through its toString and the list through
 * List.toString.
 */
package com.eldatec.libs.notifications.events;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NotificationPermissionStatus implements AnalyticsEvent {

  @NotNull
  private PermissionStatus.Status status;
  @NotNull
  private List<? extends PermissionStatus.Type> permissions;

  public NotificationPermissionStatus(@NotNull PermissionStatus.Status status, @NotNull List<? extends PermissionStatus.Type> permissions) {
    this.status = status;
    this.permissions = permissions;
  }

  @Override()
  @NotNull
  public Map<String, String> getParameters() {

    // List.toString writes the types as one bracketed, comma-separated value: two types A and B
    // become "[A, B]".
    Pair[] params = new Pair[]{new Pair("status", status.toString()),
    new Pair("permissions", permissions.toString())};

    return MapsKt.mapOf(params);
  }

  @NotNull
  public final List<PermissionStatus.Type> getPermissions() {
    // The unchecked cast returns the same list object without copying it; reading it still yields
    // Type elements.
    return (List<PermissionStatus.Type>) permissions;
  }

  @NotNull
  public final PermissionStatus.Status getStatus() {
    return status;
  }

  public final void setPermissions(@NotNull List<? extends PermissionStatus.Type> permissions) {
    this.permissions = permissions;
  }

  public final void setStatus(@NotNull PermissionStatus.Status status) {
    this.status = status;
  }
}
