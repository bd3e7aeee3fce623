package de.teldatix.android.eyeguidecf.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.activities.InterstitialActivity;
import de.teldatix.android.eyeguidecf.activities.SplashActivity;
import de.teldatix.android.eyeguidecf.data.model.BrandItem;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.guide2015.contact.VCardContact;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;

import ezvcard.Ezvcard;

import java.io.File;
import java.util.Date;

/**
 * Builds and starts the intents that leave the guide: calendar, contacts, camera, PDF viewer,
 * and the splash and interstitial screens.
 */
public final class IntentFactory {

    /** EgcfFragmentActivity.onActivityResult waits for the splash under this code. */
    public static final int REQUEST_SPLASH = 5;
    /** The interstitial's result may carry the link it was closed with ("egcfLink"). */
    public static final int REQUEST_INTERSTITIAL = 6;
    /** DetailFragment.onActivityResult stores the captured picture as a note. */
    public static final int REQUEST_CAMERA = 99;

    private IntentFactory() {
    }

    public static void openPdf(Fragment fragment, File file) {
        // A missing file fails here, before any viewer is asked.
        if (!file.exists()) {
            throw new IllegalArgumentException("no PDF at " + file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileIntentHelper.setFileDataAndType(intent, fragment.getContext(), "application/pdf", file,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Throws ActivityNotFoundException when no installed app views PDFs.
        fragment.startActivity(intent);
    }

    public static void addEventToCalendar(Context context, Lecture talk) {
        // No description is passed. A null end leaves the length to the calendar app.
        context.startActivity(createCalendarEditIntent(talk.getTitle(), null, talk.getLocation(),
                talk.getStart(), talk.getEnd(), talk.isAllDay()));
    }

    /**
     * Opens the calendar's editor for a new event in the calendar with the given id; the times
     * are in milliseconds.
     */
    public static Intent createCalendarInsertIntent(String title, String description, String location,
                                                    long begin, long end, long calendarId) {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        // Begin and end are epoch milliseconds.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        intent.putExtra(CalendarContract.Events.CALENDAR_ID, calendarId);
        return intent;
    }

    /**
     * Opens the calendar's editor for a new event in the calendar the user picks. Without an end
     * the calendar app chooses the length.
     */
    public static Intent createCalendarEditIntent(String title, String description, String location,
                                                  Date begin, Date end, boolean allDay) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        // begin must be non-null; only end is optional.
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTime());
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTime());
        }
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay);
        return intent;
    }

    public static Intent createGuideContactIntent(Person person) {
        // Persons get no postal address; the job title is added afterwards.
        Intent intent = createContactIntent(person.getDisplayName(), person.getCompany(), person.getPhone(),
                person.getMobile(), person.getFax(), person.getEmail(), null);
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, person.getPosition());
        return intent;
    }

    public static Intent createContactIntent(BrandItem brand) {
        return createContactIntent(brand.getTitle(), null, brand.getPhone(), brand.getMobile(),
                brand.getFax(), brand.getEmail(), brand.getAddressLine());
    }

    /**
     * The exhibitor becomes a company contact: its name goes into the company field.
     */
    public static Intent createContactIntentWithCompany(Company2 exhibitor) {
        // No personal name: the title fills COMPANY and the display text fills POSTAL.
        return createContactIntent(null, exhibitor.getTitle(), exhibitor.getPhone(), exhibitor.getMobile(),
                exhibitor.getFax(), exhibitor.getEmail(), exhibitor.getDisplayText());
    }

    /**
     * Offers the first card of the vCard text to the contacts app.
     */
    public static Intent createVCardIntent(String data) {
        VCardContact contact = new VCardContact();
        // Only the first card is used; any further cards in the text are ignored.
        contact.fromVCard(Ezvcard.parse(data).first());
        // The card is handed on as a Person, so it fills the same fields as a guide contact.
        return createGuideContactIntent(contact);
    }

    private static Intent createContactIntent(String name, String company, String phone, String mobile,
                                              String fax, String email, String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        // The phone types are fixed: phone is work, mobile is mobile, fax is work fax, whatever
        // the values hold.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, mobile);
        intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, fax);
        intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        return intent;
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * A camera and an app that takes pictures for others.
     */
    public static boolean isCameraAvailable(Context context) {
        // The feature flag alone does not mean an app answers the capture intent, so both are
        // checked.
        return hasCamera(context)
                && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The camera app writes the picture into file; the result comes back to the fragment.
     */
    public static void startCameraCapture(Fragment fragment, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The write grant lets the camera app fill the file through the content URI.
        FileIntentHelper.attachFileExtra(intent, fragment.getContext(), MediaStore.EXTRA_OUTPUT, file,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The result arrives in the fragment's onActivityResult under REQUEST_CAMERA.
        fragment.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Shows the splash ad named part, one part of the banner spec that was picked.
     */
    public static void startSplashActivity(String spec, String part, Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        // Only part is sent, under the extra key "id".
        intent.putExtra("id", part);
        activity.startActivityForResult(intent, REQUEST_SPLASH);
    }

    public static void startInterstitialActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, InterstitialActivity.class), REQUEST_INTERSTITIAL);
    }

    /**
     * A kiosk shows no maps app.
     */
    public static boolean isMapsDialogDisabled() {
        return AppSettings.isKioskMode();
    }

    /**
     * A kiosk starts no other app.
     */
    public static boolean isKioskModeBlocked() {
        return AppSettings.isKioskMode();
    }
}
