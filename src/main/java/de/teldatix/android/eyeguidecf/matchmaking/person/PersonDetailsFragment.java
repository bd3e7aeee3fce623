/*
 * Shows one matchmaking person's profile, with contact links, photo, theme sections and a form for
 * sending a contact request. createContentView inflates the layout, binds the view fields and
 * hides the root view. doPreload reads the id from the uri, looks the person up in the stored
 * profile and narrows multi-value theme selections. loadData then fills the views from that person
 * and makes the root view visible, so it must run after both steps. The person field is shared
 * state: the menu, the link buttons and the request dialog all read it.
 */
package de.teldatix.android.eyeguidecf.matchmaking.person;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.exhibitor.details.DetailFragment;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.contact.MatchmakingApi;
import de.teldatix.android.eyeguidecf.guide2015.contact.ThemeValues;
import de.teldatix.android.eyeguidecf.guide2015.contact.VCardContact;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;
import de.teldatix.android.eyeguidecf.guide2015.filter.FilterEntry;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detail screen for one matchmaking person, loaded by the id in the fragment uri. The view stays
 * hidden until loadData fills it, and it closes itself if the person cannot be found.
 */
public class PersonDetailsFragment extends DetailFragment implements View.OnClickListener {

    private ImageView personImage;
    private TextView nameView;
    private TextView positionView;
    private TextView companyView;

    /**
     * Assigned in loadData from setLinkButton; onClick tells which contact action was tapped by
     * comparing the clicked view against these five.
     */
    private Button phoneButton;
    private Button mobileButton;
    private Button faxButton;
    private Button webButton;
    private Button mailButton;

    /**
     * Theme sections are appended into these; their visibility also records whether sections were
     * already built.
     */
    private ViewGroup genericContainer;
    private ViewGroup searchContainer;
    private ViewGroup offerContainer;

    /**
     * Views of the contact request form; loadData picks which of them are shown from the person's
     * hidden and favorite flags.
     */
    private ViewGroup contactRequestContainer;
    private EditText contactRequestInput;
    private Button contactRequestButton;
    private TextView contactRequestText;

    /**
     * Set only by doPreload; it stays null when the id matches no member, and loadData then goes
     * back.
     */
    private Contact person;

    /**
     * Used only to turn a theme key into the display name for a section heading; the listed items
     * are resolved through a fresh ThemeQuery.
     */
    ThemeQuery attributeFormatter = new ThemeQuery();

    @Override
    public void onCreateMenu(Menu menu) {
        // Does nothing while person is null, so the menu is only adjusted once doPreload has found
        // someone.
        if (menu != null && person != null) {
            updatePagingMenu(menu);

            // The add-contact item is shown only when hasNameAndContact returns true for this
            // person.
            MenuItem menuitem = menu.findItem(R.id.fragment_person_details_add_contact_menu);
            menuitem.setVisible(person.hasNameAndContact());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == R.id.fragment_person_details_add_contact_menu) {
            startActivity(IntentFactory.createGuideContactIntent(person));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void doPreload() throws Exception {
        // A missing id is thrown as an error, but an unknown id only logs and leaves person null,
        // so loadData goes back instead of failing.
        String id = UriFragmentRouter.getId(uri);
        // TextUtils.isEmpty treats both null and an empty string as a missing id.
        if (TextUtils.isEmpty(id)) {
            throw new Exception("ID is missing");
        }

        // The member is searched in the profile stored on the device, not fetched per screen.
        person = MatchmakingApi.loadProfile(getContext()).findMember(id);
        if (person == null) {
            AppLog.logMessage("Person not found: " + id);
            return;
        }

        // For every theme key and category, a list with two or more values is replaced by
        // FilterEntry.reduceSelection's result; null lists and lists with a single value stay as
        // they are.
        if (person.themes != null) {
            for (String key : person.themes.keySet()) {
                ThemeValues values = person.themes.get(key);
                for (String k : ThemeValues.categories()) {
                    List<String> themes = values.getValues(k);
                    if (themes != null && themes.size() > 1) {
                        values.setValues(k, FilterEntry.reduceSelection(key, themes));
                    }
                }
            }
        }
    }

    @Override
    protected void loadData() throws JSONException {
        super.loadData();

        // Reached when doPreload found no person. Every step below dereferences person, so it
        // must return here.
        if (person == null) {
            callbacks.handleBack();
            return;
        }

        // Each button is bound to its value with this fragment as listener, which routes taps to
        // onClick below.
        phoneButton = setLinkButton(person.getPhone(), R.id.person_details_phone, this);
        mobileButton = setLinkButton(person.getMobile(), R.id.person_details_mobile, this);
        faxButton = setLinkButton(person.getFax(), R.id.person_details_fax, this);
        webButton = setLinkButton(person.getWeb(), R.id.person_details_web, this);
        mailButton = setLinkButton(person.getEmail(), R.id.person_details_mail, this);
        // Glide shows the person_big drawable while the request is pending, then replaces it with
        // the loaded image.
        com.bumptech.glide.Glide.with(getContext()).load(person.getImage())
                .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.person_big))
                .into(personImage);
        nameView.setText(person.getName());
        positionView.setText(person.getPosition());
        companyView.setText(person.getCompany());

        // hidden is checked first, so a person who is both hidden and favorite gets no request
        // area at all; a favorite sees only the pending text; anyone else gets a working send
        // button.
        if (person.hidden) {
            contactRequestContainer.setVisibility(View.GONE);
        } else if (person.favorite) {
            contactRequestButton.setVisibility(View.GONE);
            contactRequestInput.setVisibility(View.GONE);
            contactRequestText.setText(R.string.mm_contact_request_pending);
        } else {
            // Tapping send opens a confirmation; only its positive button sends anything, and
            // cancel just closes the dialog.
            contactRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.mm_send_contact_request_confirmation, person.getName()))
                            .setTitle(R.string.mm_matchmaking)
                            .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The user's own stored profile supplies the first id passed
                                    // to sendContactMessage, the shown person's id the second, and
                                    // the typed text the message.
                                    final VCardContact profile = MatchmakingApi.loadProfile(getContext());

                                    MatchmakingApi.sendContactMessage(getContext(), new MatchmakingApi.ResponseCallback() {
                                                @Override
                                                public void onSuccess(String response) {
                                                    try {
                                                        // A reply with an error object shows its message and
                                                        // leaves the form usable; any other reply disables
                                                        // the button and input and relabels the button, so
                                                        // the request cannot be sent twice from this screen.
                                                        JSONObject jsonObject = new JSONObject(response);
                                                        if (jsonObject.has("error")) {
                                                            JSONObject error = jsonObject.getJSONObject("error");
                                                            MatchmakingUtils.showErrorDialog(getContext(), error.optString("message"));
                                                        } else {
                                                            contactRequestButton.setEnabled(false);
                                                            contactRequestInput.setEnabled(false);
                                                            contactRequestButton.setText(R.string.mm_contact_request_send);
                                                        }
                                                    } catch (JSONException e) {
                                                        AppLog.logException(e);
                                                    }
                                                }

                                                @Override
                                                public void onHttpError(int code, String message) {
                                                    // access denied: reset the stored profile state and leave the screen
                                                    if (code == 403) {
                                                        // The marked flag is cleared and saved before the
                                                        // toast and going back; HTTP codes other than 403
                                                        // leave the screen unchanged.
                                                        VCardContact contact = MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance().getApplicationContext());
                                                        contact.marked = false;
                                                        MatchmakingApi.saveProfile(contact);
                                                        MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
                                                        callbacks.handleBack();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(Exception e) {
                                                    // On a network failure the button stays enabled, so
                                                    // the user can try again.
                                                    MatchmakingUtils.showNetworkErrorDialog(getContext());
                                                }
                                            }, profile.getId(), person.getId(),
                                            contactRequestInput.getText().toString()
                                    );
                                }
                            })
                            .setCancelable(true)
                            .create();
                    // With setCancelable as well, both back and a touch outside close the dialog
                    // without sending.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            });
        }

        addPersonThemeSections();

        // This undoes the GONE set in createContentView, so the screen appears only once it is filled.
        getView().setVisibility(View.VISIBLE);
    }

    private void addAttributeSection(String key, ThemeValues values) {
        // Does nothing for null values or an empty default list; otherwise it adds a bold heading
        // and one bullet line per resolved theme to the generic container.
        if (values != null) {
            List<String> defaultValues = values.getDefaultValues();
            if (defaultValues.size() > 0) {
                genericContainer.setVisibility(View.VISIBLE);

                TextView textView = new TextView(getContext());
                // The view is added before its layout params are cast, because they are null until
                // addView gives it the container's default LinearLayout params.
                genericContainer.addView(textView);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setText(attributeFormatter.find(LoadMode.LIST, key).getName());
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                ((LinearLayout.LayoutParams) textView.getLayoutParams()).bottomMargin = 8;

                // Each default value is resolved to a Theme in DETAIL mode, and each result
                // becomes one bullet line.
                List<Theme> categories = (List) new ThemeQuery(defaultValues).findAll(LoadMode.DETAIL);

                for (Theme theme : categories) {
                    TextView themeView = new TextView(getContext());
                    themeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    themeView.setText("\u2022 " + theme.getName());
                    genericContainer.addView(themeView);
                }
            }
        }
    }

    private void addPersonThemeSections() {
        // Sections are added only while all three containers are still not visible. This keeps a
        // second loadData from appending duplicate sections.
        if ((person.themes != null) &&
                (genericContainer.getVisibility() != View.VISIBLE) &&
                (offerContainer.getVisibility() != View.VISIBLE) &&
                (searchContainer.getVisibility() != View.VISIBLE)) {
            for (String key : person.themes.keySet()) {
                ThemeValues values = person.themes.get(key);
                // A key with default values goes only to the generic section; otherwise its offer
                // and search lists each get a section headed by the same key name.
                if (values.hasDefaultValues()) {
                    addAttributeSection(key, values);
                } else {
                    addDetailSection(key, values.getValues("offer"), offerContainer);
                    addDetailSection(key, values.getValues("search"), searchContainer);
                }
            }
        }
    }

    private void addDetailSection(String key, List<String> values, ViewGroup container) {
        // Null or empty lists add nothing and leave the container's visibility as it was.
        if (values != null && values.size() > 0) {
            List<Theme> categories = (List) new ThemeQuery(values).findAll(LoadMode.DETAIL);
            // Making the container visible is what later makes addPersonThemeSections skip a
            // second build.
            container.setVisibility(View.VISIBLE);
            TextView textView = new TextView(getContext());
            // Added first so that getLayoutParams returns the LinearLayout params changed on the
            // next two lines.
            container.addView(textView);
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).topMargin = 16;
            ((LinearLayout.LayoutParams) textView.getLayoutParams()).bottomMargin = 8;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            textView.setText(attributeFormatter.find(LoadMode.LIST, key).getName());
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            // long lists are shown as a single comma-separated line
            if (categories.size() >= 10) {
                TextView themeView = new TextView(getContext());
                themeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                // The threshold counts resolved themes, not raw values. With ten themes the loop
                // appends ten names and nine separators; the index check skips the comma after the
                // last name.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < categories.size(); i++) {
                    sb.append(categories.get(i).getName());
                    if (i < categories.size() - 1) {
                        sb.append(", ");
                    }
                }
                themeView.setText(sb.toString());
                container.addView(themeView);
            } else {
                // Shorter lists get one bullet line per theme, at 14sp against the 15sp of the
                // joined line.
                for (Theme theme : categories) {
                    TextView themeView = new TextView(getContext());
                    themeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    themeView.setText("\u2022 " + theme.getName());
                    container.addView(themeView);
                }
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // The uri is needed later by doPreload to find the id.
        if (uri == null) {
            throw new Exception("Invalid uri");
        }

        View view = inflater.inflate(R.layout.fragment_matchmaking_person_details, container, false);

        // Bound once here; loadData and the section builders write into these fields, so they all
        // depend on this step having run.
        personImage = (ImageView) view.findViewById(R.id.person_details_image);
        genericContainer = (ViewGroup) view.findViewById(R.id.person_details_generic_container);
        searchContainer = (ViewGroup) view.findViewById(R.id.person_details_search_container);
        offerContainer = (ViewGroup) view.findViewById(R.id.person_details_offer_container);
        nameView = (TextView) view.findViewById(R.id.person_details_name);
        positionView = (TextView) view.findViewById(R.id.person_details_position);
        companyView = (TextView) view.findViewById(R.id.person_details_company);

        contactRequestContainer = (ViewGroup) view.findViewById(R.id.contact_request_container);
        contactRequestInput = (EditText) view.findViewById(R.id.contact_request_text_input);
        contactRequestButton = (Button) view.findViewById(R.id.contact_request_button);
        contactRequestText = (TextView) view.findViewById(R.id.contact_request_text);

        // Kept GONE until loadData has data, so no empty form is ever shown.
        view.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Web opens through openUri; phone and mobile both use phoneIntent, fax and mail their own
        // builders.
        if (v.equals(webButton)) {
            openUri(person.getWeb());
        } else {
            Intent intent = null;
            if (v.equals(phoneButton)) {
                intent = phoneIntent(person.getPhone());
            } else if (v.equals(mobileButton)) {
                intent = phoneIntent(person.getMobile());
            } else if (v.equals(faxButton)) {
                intent = faxIntent(person.getFax());
            } else if (v.equals(mailButton)) {
                intent = mailIntent(person.getEmail());
            }
            startActivity(intent);
        }
    }

    @Override
    protected boolean shouldPreload() {
        return true;
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    protected String getShareFileName() {
        return null;
    }

    /**
     * Returns a menu resource, not the content layout, which createContentView inflates itself.
     */
    @Override
    public int getLayoutId() {
        return R.layout.menu_person_fragment;
    }
}
