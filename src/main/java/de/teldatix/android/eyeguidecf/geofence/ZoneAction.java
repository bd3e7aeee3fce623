/*
 * Describes one notification rule for a zone, parsed from a config map. It defines a text and an
 * optional URL, which transition triggers it, an optional validity window and delay, a once flag
 * and interest tags. GeofenceIntentService uses matchesTrigger, the window, isOnce and
 * isInterested to filter actions. It uses buildKey to name the per-action preference state.
 */
package de.teldatix.android.eyeguidecf.geofence;

import android.net.Uri;

import com.google.android.gms.location.Geofence;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.util.Date;
import java.util.Map;

public class ZoneAction {



    public enum TriggerType {
        ActionTriggerEnter,
        ActionTriggerExit,
        ActionTriggerBoth
    }

    private String text;
    private String id;
    private Uri url;
    private boolean once;
    private Date start;
    private Date end;
    private int triggerDelay;
    TriggerType triggerType;
    private final String [] interests;

    /**
     * Missing keys leave the defaults: not once, zero delay, enter trigger, and no window bounds.
     * Present keys must hold the expected types, or the casts throw.
     */
    public ZoneAction(Map<String, Object> action) {
        this.text = (String) action.get("text");
        if (action.containsKey("once"))
            this.once = (Boolean) action.get("once");

        if (action.containsKey("triggerDelay"))
            this.triggerDelay = (Integer) action.get("triggerDelay");

        this.triggerType = TriggerType.ActionTriggerEnter;

        if (action.containsKey("triggerType")) {
            String tT = (String) action.get("triggerType");

            switch (tT) {
                case "exit":
                    this.triggerType = TriggerType.ActionTriggerExit;
                    break;

                case "both":
                    this.triggerType = TriggerType.ActionTriggerBoth;
                    break;

                // Any unrecognised trigger value keeps the enter default.
                default:
                    // enter
                    break;
            }

        }

        // A null start or end leaves that side of the window open in the intent service.
        if (action.containsKey("start"))
            this.start = (Date) action.get("start");
        if (action.containsKey("end"))
            this.end = (Date) action.get("end");
        if (action.containsKey("url"))
            this.url = Uri.parse((String) action.get("url"));
        this.id = (String) action.get("id");
        this.interests = (String[]) action.get("interests");
    }

    public String getText() {
        return text;
    }

    public Uri getUrl() {
        return url;
    }

    public boolean isOnce() {
        return once;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public int getTriggerDelay() { return triggerDelay; }

    /**
     * Start and end are part of the key, so changing an action's window starts fresh state. For
     * example, spec "48.1 11.5 200" with no dates gives "48.1_11.5_200_*_*".
     */
    public String buildKey(String splitter) {
        return splitter.replace(' ', '_') + "_" + formatDate(start) + "_" + formatDate(end);
    }

    private String formatDate(Date date) {
        // An asterisk stands for an open bound, so keys stay stable when there is no date.
        return date != null ? AppUtils.formatUtcIsoDateTime(date) : "*";
    }

    public String getId() { return this.id; }

    public boolean matchesTrigger(int geoTransition) {

        if (geoTransition == Geofence.GEOFENCE_TRANSITION_ENTER)
            return (triggerType == TriggerType.ActionTriggerEnter) || (triggerType == TriggerType.ActionTriggerBoth);

        if (geoTransition == Geofence.GEOFENCE_TRANSITION_EXIT)
            return (triggerType == TriggerType.ActionTriggerExit) || (triggerType == TriggerType.ActionTriggerBoth);

        // Transitions other than enter or exit, such as dwell, never match.
        return false;
    }

    public boolean isInterested() {
        // Delegates to the user's interest settings, so actions outside those interests are
        // filtered out before notification.
        return AppSettings.hasAnyInterest(interests);
    }
}
