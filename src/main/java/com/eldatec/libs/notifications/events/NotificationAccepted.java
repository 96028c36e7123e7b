/*
 * An analytics event recording that a notification was accepted, with its id, title, body, source,
 * acceptance time and campaign id. getParameters flattens these into the string map that
 * AnalyticsEvent asks for, giving the time in whole seconds. Every field has a setter, so the map
 * shows the values held when it is built.
 */
package com.eldatec.libs.notifications.events;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class NotificationAccepted implements AnalyticsEvent {

  @NotNull
  private String id;
  @NotNull
  private String title;
  @NotNull
  private String body;
  @NotNull
  private NotificationSource source;
  @NotNull
  private Date acceptedDate;
  @NotNull
  private String campaignID;

  public NotificationAccepted(@NotNull String id, @NotNull String title, @NotNull String body, @NotNull NotificationSource source, @NotNull Date acceptedDate, @NotNull String campaignID) {
    this.id = id;
    this.title = title;
    this.body = body;
    this.source = source;
    this.acceptedDate = acceptedDate;
    this.campaignID = campaignID;
  }

  @NotNull
  public final String getId() {
    return id;
  }
  @NotNull
  public final Date getAcceptedDate() {
    return acceptedDate;
  }

  @NotNull
  public final String getBody() {
    return body;
  }
  @NotNull
  public final String getCampaignID() {
    return campaignID;
  }

  @Override()
  @NotNull
  public Map<String, String> getParameters() {

    // Every value becomes a string. Integer division drops the milliseconds: an acceptedDate of
    // 1,700,000,000,999 ms yields "1700000000".
    Pair[] params = new Pair[]{new Pair("id", id), 
    new Pair("title", title), 
    new Pair("body", body), 
    new Pair("source", source.toString()), 
    new Pair("accept_time_seconds_since_epoch", String.valueOf(acceptedDate.getTime() / 1000)),
    new Pair("campaign_id", campaignID)};

    // mapOf builds a read-only map that iterates in the order of the six distinct pairs.
    return MapsKt.mapOf(params);
  }

  @NotNull
  public final NotificationSource getSource() {
    return source;
  }

  @NotNull
  public final String getTitle() {
    return title;
  }

  public final void setAcceptedDate(@NotNull Date acceptedDate) {
    this.acceptedDate = acceptedDate;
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

  public final void setSource(@NotNull NotificationSource source) {
    this.source = source;
  }

  public final void setTitle(@NotNull String title) {
    this.title = title;
  }
}
