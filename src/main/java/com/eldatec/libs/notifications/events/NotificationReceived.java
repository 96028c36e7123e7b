/*
 * An analytics event recording that a notification was received, with its id, title, body, source,
 * receive time and campaign id. getParameters turns these into a string map, with the receive time
 * expressed in seconds since the epoch. The setters can change any field after construction, and
 * the map is rebuilt from the current values on every call.
 */
package com.eldatec.libs.notifications.events;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NotificationReceived implements AnalyticsEvent {

  @NotNull
  private String id;
  @NotNull
  private String title;
  @NotNull
  private String body;
  @NotNull
  private NotificationSource source;
  @NotNull
  private Date receivedDate;
  @NotNull
  private String campaignID;

  public NotificationReceived(@NotNull String id, @NotNull String title, @NotNull String body, @NotNull NotificationSource source, @NotNull Date receivedDate, @NotNull String campaignID) {
    this.id = id;
    this.title = title;
    this.body = body;
    this.source = source;
    this.receivedDate = receivedDate;
    this.campaignID = campaignID;
  }

  @NotNull
  public final String getBody() {
    return body;
  }
  @NotNull
  public final String getCampaignID() {
    return campaignID;
  }

  @NotNull
  public final String getId() {
    return id;
  }

  @Override()
  @NotNull
  public Map<String, String> getParameters() {

    // Integer division by 1000 truncates: a receivedDate of 1,700,000,000,999 ms becomes
    // "1700000000". The source uses its toString.
    Pair[] params = new Pair[]{new Pair("id", id), 
    new Pair("title", title), 
    new Pair("body", body), 
    new Pair("source", source.toString()), 
    new Pair("receive_time_seconds_since_epoch", String.valueOf(receivedDate.getTime() / 1000)),
    new Pair("campaign_id", campaignID)};

    // The result is a read-only map whose entries iterate in the order of the pairs above.
    return MapsKt.mapOf(params);
  }

  @NotNull
  public final Date getReceivedDate() {
    return receivedDate;
  }

  @NotNull
  public final NotificationSource getSource() {
    return source;
  }

  @NotNull
  public final String getTitle() {
    return title;
  }

  public final void setBody(@NotNull String body) {
    this.body = body;
  }

  public final void setCampaignID(@NotNull String campaignID) {
    this.campaignID = campaignID;
  }

  public final void setId(@NotNull String id) {
    this.id = id;
  }

  public final void setReceivedDate(@NotNull Date receivedDate) {
    this.receivedDate = receivedDate;
  }

  public final void setSource(@NotNull NotificationSource source) {
    this.source = source;
  }

  public final void setTitle(@NotNull String title) {
    this.title = title;
  }
}
