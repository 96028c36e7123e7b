package com.eldatec.libs.notifications.events;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import tennis.core.wg2;
import tennis.core.y23;

public final class NotificationDismissed implements AnalyticsEvent {

  @NotNull
  private String id;
  @NotNull
  private String title;
  @NotNull
  private String body;
  @NotNull
  private NotificationSource source;
  @NotNull
  private Date dismissedDate;
  @NotNull
  private String campaignID;

  /**
   * Stores the given references as they are. Later changes to the Date change the reported time.
   */
  public NotificationDismissed(@NotNull String id, @NotNull String title, @NotNull String body, @NotNull NotificationSource source, @NotNull Date dismissedDate, @NotNull String campaignID) {
    this.id = id;
    this.title = title;
    this.body = body;
    this.source = source;
    this.dismissedDate = dismissedDate;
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
  public final Date getDismissedDate() {
    return dismissedDate;
  }

  @NotNull
  public final String getId() {
    return id;
  }

  @Override()
  @NotNull
  public Map<String, String> getParameters() {

    // A null source or dismissedDate throws NullPointerException here. The keys are the reported
    // parameter names, so renaming one changes what analytics receives.
    y23[] params = new y23[]{new y23("id", id), 
    new y23("title", title), 
    new y23("body", body), 
    new y23("source", source.toString()), 
    new y23("dismissed_time_seconds_since_epoch", String.valueOf(dismissedDate.getTime())),
    new y23("campaign_id", campaignID)};

    return wg2.O(params);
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

  public final void setDismissedDate(@NotNull Date dismissedDate) {
    this.dismissedDate = dismissedDate;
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
