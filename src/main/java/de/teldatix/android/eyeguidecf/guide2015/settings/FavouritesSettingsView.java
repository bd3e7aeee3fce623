/*
 * Builds the favourites settings page. For each favourite type that has synced entries, it binds a
 * radio group whose buttons carry numeric tags mapped to SortOrder values, and it hides the blocks
 * of types without entries. Checking a button writes that type's sort order to SyncManager, with
 * the group's tag carrying the type class. When lectures exist, it also shows a reminder switch
 * and a delay button whose click is forwarded to the PageActionListener. While attached to a
 * window, the view listens for sync completion so it can refresh the delay text.
 */
package de.teldatix.android.eyeguidecf.guide2015.settings;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.guide2015.favourite.ReminderType;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.sorting.SortOrder;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncCallback;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;

final class FavouritesSettingsView extends ScrollView implements RadioGroup.OnCheckedChangeListener, SyncCallback, SettingsPage {

    /**
     * Each row pairs a favourite class with the id of the container holding its sort radio group.
     * setupViews walks the rows in this order.
     */
    private static final Object[][] favouriteContainers = new Object[][]{
            {Exhibitor.class, R.id.page_settings_favourites_exhibitors_container},
            {Lecture.class, R.id.page_settings_favourites_talks_container},
            {Product.class, R.id.page_settings_favourites_products_container},
            {Vehicle.class, R.id.page_settings_favourites_vehicles_container},
            {Brand.class, R.id.page_settings_favourites_brands_container},
            {PressInfo.class, R.id.page_settings_favourites_infos_container},
            {Theme.class, R.id.page_settings_favourites_themes_container},
            {Person.class, R.id.page_settings_favourites_persons_container}};
    PageActionListener listener;
    private CompoundButton remindersToggle;
    private Button reminderDelayButton;

    public FavouritesSettingsView(Context context) {
        super(context);
        setupViews();
    }

    /**
     * Looks only at the container's direct children and returns the first RadioGroup, or null when
     * there is none. In that case setupViews leaves the block visible but unbound.
     */
    private RadioGroup findRadioGroup(int containerId) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof RadioGroup) {
                return (RadioGroup) child;
            }
        }
        return null;
    }

    /**
     * Tags set in layout XML arrive as strings, so non-Integer tags are parsed with
     * Integer.valueOf. Every radio button therefore needs a numeric tag: a null tag or non-numeric
     * text throws. For example, a string tag equal to the sort_manual integer resource parses to
     * that value and maps to MANUAL.
     */
    private SortOrder toSortMode(Object tag) {
        Integer tagValue;
        if (tag instanceof Integer) {
            tagValue = (Integer) tag;
        } else {
            tagValue = Integer.valueOf(tag.toString());
        }
        if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_alpha).equals(tagValue)) {
            // The alphabetical button does not stand for a fixed constant. It maps to whatever the
            // global AppSettings.sortOrder currently holds.
            return AppSettings.sortOrder;
        } else if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_manual).equals(tagValue)) {
            return SortOrder.MANUAL;
        } else if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_location).equals(tagValue)) {
            return SortOrder.HALL_AND_BOOTH;
        } else if (EyeGuideCFApp.getInstance().getIntegerResource(R.integer.static_ui_tag_sort_date).equals(tagValue)) {
            return SortOrder.CUSTOM;
        }
        // No matching tag value
        return SortOrder.NONE;
    }

    /**
     * Checks the first button whose tag maps to the stored order for this class. If no button
     * matches, the group's checked state is left as it is.
     */
    private void checkSortMode(Class clazz, RadioGroup radioGroup) {
        SortOrder sortOrder = SyncManager.getInstance().getSortOrder(clazz);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (sortOrder == toSortMode(child.getTag())) {
                radioGroup.check(child.getId());
                break;
            }
        }
    }

    private void setupViews() {
        inflate(getContext(), R.layout.page_settings_favourites, this);
        RadioGroup radioGroup;
        for (Object[] containerCols : favouriteContainers) {
            Class containerClass = (Class) containerCols[0];
            Integer containerViewId = (Integer) containerCols[1];
            if (SyncManager.getInstance().hasEntries(containerClass)) {
                radioGroup = findRadioGroup(containerViewId);
                if (radioGroup != null) {
                    // The class tag and the initial check are set before the listener is attached.
                    // This keeps the initial check from writing a sort order back, and it lets
                    // onCheckedChanged read the class from the tag later.
                    radioGroup.setTag(containerClass);
                    checkSortMode(containerClass, radioGroup);
                    radioGroup.setOnCheckedChangeListener(this);
                }
            } else {
                findViewById(containerViewId).setVisibility(GONE);
            }
        }

        if (!SyncManager.getInstance().hasEntries(Lecture.class)) {
            findViewById(R.id.page_settings_favourites_reminders_container).setVisibility(GONE);
        } else {
            // Setup reminder toggle button
            remindersToggle = (CompoundButton) findViewById(R.id.page_settings_favourites_reminders_toggle);
            // The picker container's visibility follows the switch, both here at setup and in the
            // change listener below.
            remindersToggle.setChecked(SyncManager.getInstance().isTalkRemindersEnabled());
            findViewById(R.id.page_settings_favourites_reminders_pickercontainer).setVisibility(remindersToggle.isChecked() ? VISIBLE : GONE);
            remindersToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    findViewById(R.id.page_settings_favourites_reminders_pickercontainer).setVisibility(remindersToggle.isChecked() ? VISIBLE : GONE);
                    SyncManager.getInstance().setTalkRemindersEnabled(isChecked);
                }
            });
            // Setup delay button
            reminderDelayButton = (Button) findViewById(R.id.page_settings_favourites_reminders_delay_button);
            if (Build.VERSION.SDK_INT >= 21) {
                // Removes the platform's default state list animator from this button on API 21
                // and later.
                reminderDelayButton.setStateListAnimator(null);
            }
            updateReminderDelayText();
            reminderDelayButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Action id 1 is forwarded to the page listener. setListener must have been
                    // called before the first click, because listener is dereferenced here.
                    listener.onPageAction(FavouritesSettingsView.this, 1);
                }
            });
        }
    }

    /**
     * Builds the button text from the stored reminder type and amount. Amounts above 1 use the
     * plural label array, while 0 and 1 use the singular one. The label is picked by the type's
     * ordinal, so both arrays must follow ReminderType declaration order. Every type except
     * AT_START gets the amount prefixed, so an amount of 15 gives "15 " followed by the plural
     * label.
     */
    private void updateReminderDelayText() {
        ReminderType type = SyncManager.getInstance().getReminderType();
        int delay = SyncManager.getInstance().getReminderAmount();
        String delayName;
        String[] delays;

        if (delay > 1) {
            delays = getResources().getStringArray(R.array.reminder_delays_plural);
        } else {
            delays = getResources().getStringArray(R.array.reminder_delays_singular);
        }

        if (type != ReminderType.AT_START) {
            delayName = delays[type.ordinal()];
            reminderDelayButton.setText(delay + " " + delayName);
        } else {
            delayName = delays[type.ordinal()];
            reminderDelayButton.setText(delayName);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedViewId) {
        // The class comes from the tag set in setupViews. The checked button's own tag is then
        // mapped to the new order for that class.
        Class clazz = (Class) radioGroup.getTag();

        Object tag = radioGroup.findViewById(checkedViewId).getTag();
        SortOrder sortOrder = toSortMode(tag);

        SyncManager.getInstance().setSortOrder(clazz, sortOrder);
    }

    @Override
    public void setListener(PageActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This registration is paired with removal on detach, so sync callbacks reach the view
        // only while it is attached.
        SyncManager.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SyncManager.getInstance().removeListener(this);
    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {
        // Reminder settings may change through sync, so the button text is refreshed here. It is
        // skipped when the lecture block was not set up and reminderDelayButton is null.
        if (reminderDelayButton != null) {
            updateReminderDelayText();
        }
    }

    @Override
    public void onObjectChanged(String id, Class clazz, Integer place) {

    }
}
