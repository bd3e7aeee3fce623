/*
 * Shows one person. createContentView requires a uri; it creates the handler, inflates the layout,
 * looks up the views and keeps the inflater. doPreload loads the person named by the uri id, then
 * fills in name, position, company, HTML info, picture and session rows, and queries the person's
 * companies. Every view change in doPreload is posted through the handler, so it runs on the
 * thread that created it. doPreload needs the handler and views from createContentView, and
 * loadData needs the person and company list from doPreload. loadData then sets the favourite
 * button, the phone, fax, web and mail link buttons, and the company rows, and onClick maps each
 * of these buttons to an action or intent.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.DetailViewItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PersonDetailsFragment extends DetailFragment implements OnClickListener {

	/**
	 * Null until doPreload succeeds; onCreateMenu checks for that before using it.
	 */
	private Person person;

	private Button phoneButton;
	private Button mobileButton;
	private Button faxButton;
	private Button webButton;
	private Button mailButton;
	private TextView nameView;
	private TextView positionView;
	private TextView companyView;
	private ImageView imageView;
	private LinearLayout sessionsContainer;
	private List<Lecture> sessions;
	private List<Company2> companies;
	/**
	 * Created in createContentView, so posted runnables run on that thread's looper.
	 */
	private Handler handler;

	@Override
	protected void doPreload() throws Exception {

		String id = UriFragmentRouter.getId(uri);

		// A missing id or an unknown person throws before any view is changed.
		if (TextUtils.isEmpty(id)) {
			throw new Exception("ID is missing");
		}

		person = EntityLoader.getPerson(id);

		if (person == null) {
			throw new Exception("Person not found");
		}

		// Tracker failures are logged and swallowed so they don't abort the preload.
		try {
			AnalyticsTracker.getInstance().trackItemView(person);
		} catch (Exception e) {
			AppLog.logError(e);
		}

		setTextOrHide(handler, nameView, person.getDisplayName());
		setTextOrHide(handler, positionView, person.getPosition());
		setTextOrHide(handler, companyView, person.getCompany());

		// Held in a final local so the posted runnable can capture it.
		final String info = person.getInfo();

		if (!TextUtils.isEmpty(info)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadHtmlContent(info, R.id.person_details_info_container);
				}
			});
		}

		final String imageName = person.getImage();
		final File picFile = StorageManager.INSTANCE.getPersonFile(imageName);

		if (picFile != null) {

			// The picture is decoded here, before posting. Only a successful decode, meaning a
			// non-null bitmap, is posted to the image view; a failed decode leaves the view
			// unchanged.
			final BitmapDrawable drawable = new BitmapDrawable(getResources(), picFile.getAbsolutePath());

			if (drawable.getBitmap() != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageDrawable(drawable);
					}
				});
			}
		}

		// Sessions are fetched only when the app has talks. Otherwise the field stays null and the
		// container is hidden below.
		if (EyeGuideCFApp.getInstance().hasTalks()) {
			sessions = EntityLoader.getPersonLectures(person.getId());
		}

		if ((sessions != null) && (!sessions.isEmpty())) {

			final List<View> itemViews = new ArrayList<View>();
			LayoutInflater inflater = LayoutInflater.from(getContext());

			// Rows are built only while the container has exactly one child. Once rows have been
			// added, a repeated preload leaves them as they are instead of adding duplicates.
			if (sessionsContainer.getChildCount() == 1) {
				for (int i = 0; i < sessions.size(); i++) {
					
					final Lecture lecture = sessions.get(i);
					// Inflated with attachToRoot false because the row is attached later, from a
					// posted runnable.
					View itemView = inflater.inflate(R.layout.person_details_session_item, sessionsContainer, false);

						ImageView imgView = (ImageView) itemView.findViewById(R.id.session_item_fav);
						imgView.setImageResource(AppUtils.getFavIconRes(lecture, lecture.getFlags()));
						Button titleButton = (Button) itemView.findViewById(R.id.session_item_title);

						// setAllCaps exists only from API 14, so older devices keep the button's
						// default caps.
						if (Build.VERSION.SDK_INT >= 14) {
							titleButton.setAllCaps(false);
						}

						Button timeButton = (Button) itemView.findViewById(R.id.session_item_time);

						View dividerView = itemView.findViewById(R.id.session_item_divider);
						// Every row but the last gets a divider. With 3 sessions, rows 0 and 1
						// show one and row 2 does not.
						if (i < (sessions.size() - 1)) {
							dividerView.setVisibility(View.VISIBLE);
						}

						titleButton.setText(lecture.getName());
						titleButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Uri uri = GuideUriBuilder.talkUri(lecture.getId());
								callbacks.handleUri(uri);
							}
						});

						// Tapping the icon toggles the favourite and redraws the icon from the new
						// flags returned by toggleFavourite.
						imgView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								((ImageView) v).setImageResource(AppUtils.getFavIconRes(lecture, lecture.toggleFavourite()));
								callbacks.onFavouritesChanged();
							}
						});

						// Copies i into a final so the posted runnable below adds the matching
						// entry from itemViews.
						final int index = i;
						timeButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								IntentFactory.addEventToCalendar(getActivity(), lecture);
							}
						});

						timeButton.setText(AppUtils.formatDateRange(lecture.getStart(), lecture.getEnd()));
						itemViews.add(itemView);

						// Each row gets its own post. Handler messages run in post order, so rows
						// appear in session order.
						handler.post(new Runnable() {

							@Override
							public void run() {
								sessionsContainer.addView(itemViews.get(index));
							}
						});

				}

			}
		} else {
			handler.post(new Runnable() {

				@Override
				public void run() {
					sessionsContainer.setVisibility(View.GONE);
				}
			});
		}

		// person is non-null here after the check above, so the company list is always queried.
		if (person instanceof Person) {
			companies = DatabaseManager.INSTANCE.findFirmsByPerson(person.getId());
		}
	}

	/**
	 * Rebuilds the company rows below the container's first child. With an empty list it returns
	 * at once, leaving the container as it was.
	 */
	private void addCompanies(LayoutInflater inflater, View rootView) {

		if (companies.isEmpty()) {
			return;
		}

		LinearLayout companiesContainer = (LinearLayout) rootView.findViewById(R.id.person_details_companies_container);
		int childCount = companiesContainer.getChildCount();

		// Clears rows from an earlier call so they aren't doubled. For example, 4 children become
		// 1 through removeViews(1, 3).
		if (childCount > 1) {
			companiesContainer.removeViews(1, childCount - 1);
		}

		companiesContainer.setVisibility(View.VISIBLE);

		TextView companiesLabel = (TextView) rootView.findViewById(R.id.person_details_companies_text);

		// The singular label is used only for exactly one company.
		companiesLabel.setText(getString(companies.size() == 1 ? R.string.company_text : R.string.companies_text));

		for (int i = 0; i < companies.size(); i++) {
			final Company2 company = companies.get(i);
			DetailViewItem item = new DetailViewItem(inflater, companiesContainer, getResources());
			item.setTexts(new String[] { company.getTitle() });
			item.setImageFile(StorageManager.INSTANCE.getLogoFile(company.getLogo()));

			View itemView = item.getView();

			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Navigation uses the company's guide id, not its title.
					Uri uri = GuideUriBuilder.companyUri(company.getGuideId());
					callbacks.handleUri(uri);
				}
			});

			companiesContainer.addView(itemView);
		}
	}

	@Override
	public void onClick(View clickedView) {

		// After toggling, the button text is recomputed from the new flags through
		// getFavoriteTextRes.
		if (clickedView.equals(favoriteButton)) {
			updateFavoriteStatus(person, person.toggleFavourite());
			favoriteButton.setText(getFavoriteTextRes());
			callbacks.onFavouritesChanged();
		} else if (clickedView.equals(webButton)) {
			openUri(person.getWeb());
		} else {

			// The other buttons each map to an intent. A view that matches none of them leaves
			// intent null, and that null is passed to launchIntent as is.
			Intent intent = null;

			if (clickedView.equals(phoneButton)) {
				intent = phoneIntent(person.getPhone());
			} else if (clickedView.equals(mobileButton)) {
				intent = phoneIntent(person.getMobile());
			} else if (clickedView.equals(faxButton)) {
				intent = faxIntent(person.getFax());
			} else if (clickedView.equals(mailButton)) {
				intent = mailIntent(person.getEmail());
			}

			launchIntent(intent);
		}
	}

	/**
	 * Compares the whole flag value. 4 gives the complete text, 8 the delete text, and any other
	 * value, such as 0 or 12, the add text.
	 */
	@StringRes
	private int getFavoriteTextRes() {

		switch (person.getFlags()) {
			case 4:
				return R.string.fav_complete_text;
			case 8:
				return R.string.fav_delete_text;
			default:
				return R.string.fav_add_text;
		}
	}

	@Override
	protected void loadData() {

		// The favourite button appears only when person favourites are enabled in the settings and
		// this person can be a favourite; otherwise it is hidden.
		if (AppSettings.isPersonFavoritesEnabled() && person.isFavouritable()) {
			setFavoriteButton(getString(getFavoriteTextRes()), person, this);
		} else {
			favoriteButton.setVisibility(View.GONE);
		}

		phoneButton = setLinkButton(person.getPhone(), R.id.person_details_phone, this);
		mobileButton = setLinkButton(person.getMobile(), R.id.person_details_mobile, this);
		faxButton = setLinkButton(person.getFax(), R.id.person_details_fax, this);
		webButton = setLinkButton(person.getWeb(), R.id.person_details_web, this);
		mailButton = setLinkButton(person.getEmail(), R.id.person_details_mail, this);

		// Uses the inflater stored by createContentView.
		addCompanies(inflater, rootView);
	}

	@Override
	public void onCreateMenu(Menu menu) {
		if ((menu != null) && (person != null)) {

			updatePagingMenu(menu);

			MenuItem edit = menu.findItem(R.id.fragment_person_details_add_contact_menu);
			// The add-contact item is visible only when the person has both a name and contact
			// data.
			edit.setVisible(person.hasNameAndContact());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if ((item != null) && (item.getItemId() == R.id.fragment_person_details_add_contact_menu)) {

			// Tracking happens only when an intent was created, but launchIntent is called either
			// way.
			Intent intent = IntentFactory.createGuideContactIntent(person);

			if (intent != null) {
				try {
					AnalyticsTracker.getInstance().trackContactAdded(person);
				} catch (Exception e) {
					AppLog.logError(e);
				}
			}

			launchIntent(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected String getShareFileName() {
		// For a person with code P7 this gives "dbr_P7_" followed by the current timestamp and
		// ".jpg".
		return "dbr_" + person.getCode() + "_" + AppUtils.currentTimestamp() + ".jpg";
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {

		// Without a uri there is no id to load, so this fails before anything is inflated.
		if (uri == null) {
			throw new Exception("Invalid uri");
		}

		// Creating the handler here binds it to the thread building the view, which the posts in
		// doPreload rely on.
		handler = new Handler();
		rootView = inflater.inflate(R.layout.fragment_person_details, container, false);
		// The inflater is kept because loadData needs it later to build company rows.
		this.inflater = inflater;

		nameView = (TextView) rootView.findViewById(R.id.person_details_name);
		summaryView = nameView;
		positionView = (TextView) rootView.findViewById(R.id.person_details_position);
		companyView = (TextView) rootView.findViewById(R.id.person_details_company);
		imageView = (ImageView) rootView.findViewById(R.id.person_details_image);
		favoriteButton = (Button) rootView.findViewById(R.id.person_details_fav_button);

		webView = (WebView) rootView.findViewById(R.id.person_details_info);
		sessionsContainer = (LinearLayout) rootView.findViewById(R.id.person_details_sessions_container);

		return rootView;
	}

	@Override
	protected boolean shouldPreload() {
		return true;
	}

	@Override
	protected boolean shouldShowProgress() {
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.menu_person_fragment;
	}
}
