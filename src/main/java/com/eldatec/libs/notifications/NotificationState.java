/*
 * Holds the notification library's mutable state: the push token, when Tfg registration happened,
 * user and opt-out data, stored schedules, pending events, the config, and class names for a
 * version identifier and a push customizer, which are created by reflection. Most mutators are
 * synchronized, and most return this so calls can be chained. Most getters are not synchronized.
 * Adding a pending event fires a NotificationEventAddedEvent through EventManager. Schedules are
 * stored as Gson copies and handed back as unmodifiable snapshots. isRegistered needs both a token
 * and a Tfg registration no older than seven days.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.google.gson.Gson;

public class NotificationState {
  /**
   * Empty marker fired by addPendingEvent; it carries no data, so listeners must read
   * getPendingEvents to see what was added.
   */
  public static class NotificationEventAddedEvent {
  }
  private String gcmToken;
  /**
   * Epoch milliseconds of the last Tfg registration; a value of zero or less makes
   * isRegisteredOnTfg return false.
   */
  private long tfgRegTimestamp;
  private String userId;
  /**
   * Boxed, so it stays null until setLastToggleStatus is first called.
   */
  private Boolean lastToggleStatus;
  private List<String> optOuts = new LinkedList<>();
  /**
   * Last id handed out by getNextId; it starts at 0, so the first id returned is 1.
   */
  private int nextId;
  private final List<NotificationInfo> schedules = new LinkedList<>();
  private NotificationConfig config;
  private boolean debug;
  /**
   * Only the class name is stored; getPushNotificationCustomizer builds a new instance from it on
   * each call.
   */
  private String pushCustomizerClassName;
  private final List<NotificationEvent> pendingEvents = new LinkedList<>();
  private String appVersionIdentifierClassName;

  public NotificationState() {
  }

  public synchronized NotificationState addPendingEvent(NotificationEvent event) {
    pendingEvents.add(event);
    // Announce that a pending event was added.
    EventManager.get().fire(new NotificationEventAddedEvent());
    return this;
  }

  public synchronized NotificationState addSchedule(NotificationInfo sched) {
    // Store a copy made by serializing and deserializing the schedule.
    Gson gson = new Gson();
    // The JSON round trip produces a separate object, so later changes the caller makes to its own
    // instance do not reach the stored schedule.
    sched = gson.fromJson(gson.toJson(sched), NotificationInfo.class);
    schedules.add(sched);
    return this;
  }

  public synchronized NotificationState clearPendingEvents() {
    pendingEvents.clear();
    return this;
  }

  /**
   * Builds a new instance on each call through the class's no-arg constructor. Returns null when
   * no name is set, or when loading, casting or constructing throws; the exception is logged.
   */
  public AppVersionIdentifier getAppVersionIdentifier() {
    if (appVersionIdentifierClassName == null || appVersionIdentifierClassName.isEmpty()) {
      return null;
    }
    try {
      return (AppVersionIdentifier) Class.forName(appVersionIdentifierClassName).newInstance();
    }catch (Exception e) {
      Logger.warn(NotificationState.class,e);
      return null;
    }
  }

  @Nullable
  public NotificationConfig getConfig() {
    return config;
  }

  public String getGcmToken() {
    return gcmToken;
  }

  public Boolean getLastToggleStatus() {
    return lastToggleStatus;
  }

  public synchronized int getNextId() {
    // Pre-increment gives ids 1, 2, 3 and so on. Synchronization stops two callers from getting
    // the same value.
    return ++nextId;
  }

  public List<String> getOptOuts() {
    return optOuts;
  }

  public List<NotificationEvent> getPendingEvents() {
    return pendingEvents;
  }

  /**
   * Unlike getAppVersionIdentifier, only the three reflective checked exceptions are caught and
   * logged; a ClassCastException or a runtime exception from the constructor reaches the caller.
   */
  public PushNotificationCustomizer getPushNotificationCustomizer() {
    if(pushCustomizerClassName == null || pushCustomizerClassName.isEmpty()){
      return null;
    }else {
      try {
        return (PushNotificationCustomizer) Class.forName(pushCustomizerClassName).newInstance();
      } catch (InstantiationException e) {
        Logger.warn(NotificationState.class, e);
      } catch (IllegalAccessException e) {
        Logger.warn(NotificationState.class, e);
      } catch (ClassNotFoundException e) {
        Logger.warn(NotificationState.class, e);
      }
    }
    return null;
  }

  public List<NotificationInfo> getSchedules() {
    // The list is copied before it is wrapped, so callers get a snapshot that neither follows
    // later add or remove calls nor accepts edits.
    return Collections.unmodifiableList(new ArrayList<>(schedules));
  }

  public String getUserId() {
    return userId;
  }

  public boolean isDebug() {
    return debug;
  }

  public boolean isRegistered() {
    return isRegisteredOnGoogle() && isRegisteredOnTfg();
  }

  public boolean isRegisteredOnGoogle() {
    return !TextUtils.isEmpty(gcmToken);
  }

  /**
   * The window is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int. A registration made 8
   * days ago gives a difference of 691,200,000, so this returns false.
   */
  public boolean isRegisteredOnTfg() {
    // Check that we're registered, and that our registration is not too old.
    return tfgRegTimestamp > 0 && System.currentTimeMillis() - tfgRegTimestamp <= 7 * 24 * 60 * 60 * 1000;
  }

  public synchronized NotificationState removeSchedule(NotificationInfo sched) {
    // Stored entries are Gson copies, not the instances passed in, so removal depends on
    // List.remove's equals match; only the first match is removed.
    schedules.remove(sched);
    return this;
  }

  public void setAppVersionIdentifier(Class<? extends AppVersionIdentifier> clazz) {
    // Only the name is kept; getAppVersionIdentifier can instantiate the class only if it has an
    // accessible no-arg constructor.
    appVersionIdentifierClassName = clazz.getName();
  }

  public synchronized NotificationState setConfig(NotificationConfig config) {
    this.config = config;
    return this;
  }

  /**
   * Stored as a name, like setAppVersionIdentifier; the same accessible no-arg constructor is
   * needed for getPushNotificationCustomizer.
   */
  public void setCustomRemoteNotificationBuilder(Class<? extends PushNotificationCustomizer> clazz) {
    this.pushCustomizerClassName = clazz.getName();
  }

  public synchronized void setDebug(boolean debug) {
    this.debug = debug;
  }

  public synchronized NotificationState setGcmToken(String gcmToken) {
    this.gcmToken = gcmToken;
    return this;
  }

  public synchronized NotificationState setLastToggleStatus(Boolean lastToggleStatus) {
    this.lastToggleStatus = lastToggleStatus;
    return this;
  }

  public synchronized void setOptOuts(List<String> optOuts) {
    // Keeps the caller's list object in place of the initial empty LinkedList, so changes made
    // through either reference are shared.
    this.optOuts = optOuts;
  }

  /**
   * Takes epoch milliseconds, because isRegisteredOnTfg compares this value with
   * System.currentTimeMillis; passing 0 marks the state as unregistered.
   */
  public synchronized NotificationState setRegisteredOnTfg(long timestamp) {
    this.tfgRegTimestamp = timestamp;
    return this;
  }

  public synchronized void setUserId(String userId) {
    this.userId = userId;
  }

}
