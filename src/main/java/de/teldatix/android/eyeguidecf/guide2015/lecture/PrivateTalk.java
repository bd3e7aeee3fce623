/*
 * Represents a private calendar appointment as a Lecture; it gets a localized default title when
 * none is given and uses the appointment text as its category.
 */
package de.teldatix.android.eyeguidecf.guide2015.lecture;

import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

public class PrivateTalk extends Lecture {

    public PrivateTalk(String id, String title, String start, String end, String location) {
        this.id = id;
        this.title = title;
        if (TextUtils.isEmpty(this.title)) {
            this.title = EyeGuideCFApp.getInstance().getString(R.string.no_title_default_text);
        }
        this.startText = start;
        this.endText = end;
        this.location = location;
        this.category = EyeGuideCFApp.getInstance().getString(R.string.appointment_text);
    }

    /**
     * Leaves every field at its inherited default.
     */
    public PrivateTalk() {
    }

}
