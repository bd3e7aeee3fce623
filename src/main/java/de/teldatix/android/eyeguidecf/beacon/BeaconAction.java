/*
 * Turns one action entry of the beacon configuration map into an immutable value: notification
 * text, optional link, validity window, once flag, delay, interests and id. The scanner reads
 * these fields to decide whether and when to notify. buildKey derives the string under which
 * showing the action is recorded.
 */
package de.teldatix.android.eyeguidecf.beacon;

import android.net.Uri;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.util.Date;
import java.util.Map;

public final class BeaconAction {
  public enum TriggerType {
    ActionTriggerEnter, ActionTriggerVoting
  }

  private final TriggerType triggerType;
  private final String      text;
  private final Uri         url;
  private final Date        start;
  private final Date        end;
  private final boolean     once;
  private final int         triggerDelay;
  private final String[]    interests;
  private final String      actionId;

  /**
   * Missing keys fall back to defaults: null text, URL, dates, id and interests, false for once
   * and 0 for the delay. A value of another type than the cast expects throws ClassCastException.
   */
  public BeaconAction(final Map<String, Object> map) {
    text = (String) map.get("text");
    final String urlString = (String) map.get("url");
    url = urlString != null ? Uri.parse(urlString) : null;
    start = (Date) map.get("start");
    end = (Date) map.get("end");
    final Boolean onceB = (Boolean) map.get("once");
    once = onceB != null ? onceB.booleanValue() : false;
    final Integer triggerDelayI = (Integer) map.get("triggerDelay");
    triggerDelay = (triggerDelayI != null ? triggerDelayI.intValue() : 0);
    if (map.containsKey("triggerType")) {
      String triggerTypeH = (String) map.get("triggerType");
      // Only the exact string "voting" selects the voting trigger; any other string, such as
      // "enter", gives the enter trigger, as does a missing key.
      switch (triggerTypeH) {
      case "voting":
        triggerType = TriggerType.ActionTriggerVoting;
        break;
      default:
        triggerType = TriggerType.ActionTriggerEnter;
        break;
      }
    }
    else {
      triggerType = TriggerType.ActionTriggerEnter;
    }

    actionId = (String) map.get("id");
    interests = (String[]) map.get("interests");
  }

  public String getText() {
    return text;
  }

  public Uri getUrl() {
    return url;
  }

  public Date getStart() {
    return start;
  }

  public Date getEnd() {
    return end;
  }

  public boolean isOnce() {
    return once;
  }

  public int getTriggerDelay() {
    return triggerDelay;
  }

  private String formatDate(final Date date) {
    return date != null ? AppUtils.formatUtcIsoDateTime(date) : "*";
  }

  /**
   * Joins the group path, start, end and delay with underscores. For example, path "abc_12" with
   * no dates and delay 30 gives "abc_12_*_*_30". Text, URL, once flag and id do not enter the key,
   * so two actions of one group with equal dates and delay share a key and with it their shown
   * time.
   */
  public String buildKey(final BeaconGroup group) {
    return group.getPath() + "_" + formatDate(getStart()) + "_"
        + formatDate(getEnd()) + "_" + triggerDelay;
  }

  public String getActionId() {
    return actionId;
  }

  public boolean hasInterests() {
    // Passes the array as parsed, which is null when the entry has no "interests" key.
    return AppSettings.hasAnyInterest(interests);
  }
}
