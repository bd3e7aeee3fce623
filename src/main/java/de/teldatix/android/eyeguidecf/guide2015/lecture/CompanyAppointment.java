/*
 * Turns a company appointment into a Lecture so it can be listed next to talks. The constructor
 * takes the given title, or the exhibitor name when the title is empty, and prefixes it with the
 * status text. It copies names and keys from the exhibitor and uses the start time as the end when
 * no end is given. AppointmentStatus supplies the prefix text.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;

public class CompanyAppointment extends Lecture {

    /**
     * Holds the exhibitor's ID, not a talk ID; it stays null when no exhibitor is given.
     */
    private String talkId;
    private AppointmentStatus status;

    public CompanyAppointment(String id,
                              Exhibitor info, String title,
                              String start, String end, AppointmentStatus status, String location) {

        this.id = id;
        if (info != null) {
            this.talkId = info.getId();
        }

        String statusText = status.getText();
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        } else {
            // When the title is empty, the exhibitor name is used if info is present, else an
            // empty title.
            this.title = info != null ? info.getName() : "";
        }

        // Only requested and cancelled appointments get a prefix, giving for example "<requested
        // text> Meeting"; confirmed ones have null text and keep the bare title.
        if (!TextUtils.isEmpty(statusText)) {
            this.title = statusText + " " + this.title;
        }
        this.status = status;

        this.startText = start;
        if (!TextUtils.isEmpty(end)) {
            this.endText = end;
        } else {
            // A missing end makes the appointment zero-length, ending at its start.
            this.endText = start;
        }

        if (info != null) {
            this.names = info.getNames();
            this.keys = info.getKeys();
        }
        this.category = EyeGuideCFApp.getInstance().getString(R.string.appointment_text);

        this.info = location;
        // The location is stored in info, not location. The flags value 256 is passed through as
        // given.
        this.flags = 256;
    }

    public String getTalkId() {
        return talkId;
    }

    public AppointmentStatus getStatus() {
        return status;
    }

    public static enum AppointmentStatus {
        CAStatusRequested,
        CAStatusConfirmed,
        CAStatusCancelled;

        /**
         * CAStatusConfirmed falls to the default branch and yields null, so confirmed titles carry
         * no prefix.
         */
        public String getText() {
            switch (this) {
                case CAStatusRequested:
                    return EyeGuideCFApp.getInstance().getString(R.string.ca_status_requested_text);
                case CAStatusCancelled:
                    return EyeGuideCFApp.getInstance().getString(R.string.ca_status_cancelled_text);
                default:
                    return null;
            }
        }
    }

}
