/*
 * Shows the details of one lecture or company appointment, chosen by the id and host of the
 * fragment's uri. createContentView runs first: it resolves the talk, records a view event, binds
 * the views and builds the stand row. doPreload and loadData both read the talk field, which only
 * createContentView assigns. doPreload queries the database for the resource, speakers, hosts and
 * rating questions, and loadData fills the views from those fields. Star ratings and the comment
 * are stored as app preferences until the submit button queues them, and onClick sends taps on the
 * favorite, date, voting and info views to their actions.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.LinkExtractor;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.content.ReviewQueue;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.Person;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.FlagUtils;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.model.rating.Rating;
import de.teldatix.android.eyeguidecf.guide2015.data.model.rating.RatingProvider;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.DetailViewItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.ImageItemClickListener;
import de.teldatix.android.eyeguidecf.activities.dialogs.AlertDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The fragment to display talk details.
 */
public class TalkDetailFragment extends DetailFragment implements OnClickListener {

	// pojo
	private Lecture talk;

	// views
	private Button beginButton;
	/**
	 * Shown only when a URL can be extracted from the talk location and the talk has flag 128.
	 */
	private Button votingButton;
	private Button parentTalkButton;
	TextView subtitleView;
	/**
	 * Both info views start hidden in createContentView; setUpVotingAndInfoButtons shows one of
	 * them when a long info text exists.
	 */
	private Button infoMoreButton;
	private View infoClicker;
	TextView categoryView;

	// privates
	private List<Person> persons;
	/**
	 * Stays null when doPreload finds nothing to load; addHosts and addReviews return early on
	 * null.
	 */
	private List<Company2> hosts;
	private List<Rating> reviews;

	// review star views
	final int[] starIds = new int[]{
			R.id.detail_view_review_star1,
			R.id.detail_view_review_star2,
			R.id.detail_view_review_star3,
			R.id.detail_view_review_star4,
			R.id.detail_view_review_star5
	};
	/**
	 * Set only at the end of addReviews, so an early return there leaves it false and a later call
	 * checks the conditions again.
	 */
	private boolean reviewsBound = false;

	/**
	 * The add-note item builds a typed uri from the talk id and the host of this fragment's uri,
	 * so appointments and lectures keep their own type.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.default_menu_add_note) {
			callbacks.handleUri(GuideUriBuilder.typedUri(talk.getId(), uri.getHost()));
			return true;
		} else if (item.getItemId() == R.id.default_menu_share) {
			shareLecture(talk);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}
	/**
	 * For a talk with code "A12" this gives "dbv_A12_" followed by the current timestamp and
	 * ".jpg".
	 */
	@Override
	protected String getShareFileName() {
		return "dbv_" + talk.getCode() + "_" + AppUtils.currentTimestamp() + ".jpg";
	}

	/**
	 * Loads everything loadData needs, using the talk resolved in createContentView.
	 */
	@Override
	protected void doPreload() {

		this.resource = DatabaseManager.INSTANCE.findResource(talk);

		// When the app has no persons, this field stays null and addPersonList receives null.
		if (EyeGuideCFApp.getInstance().hasPersons()) {
			this.persons = DatabaseManager.INSTANCE.findPersonsByLecture(talk.getId());
		}

		// The local variable shadows the field. The host firm is looked up by getTalkId, not by
		// getId, and hosts stays null when no firm is found.
		if(talk instanceof CompanyAppointment){
			CompanyAppointment talk = (CompanyAppointment) this.talk;
			Company2 host = DatabaseManager.INSTANCE.findFirm(talk.getTalkId());
			if (host != null){
				this.hosts = new ArrayList<>();
				this.hosts.add(host);
			}
		} else {
			this.hosts = DatabaseManager.INSTANCE.findFirmsByLecture(talk.getId());
		}

		if (EyeGuideCFApp.getInstance().hasRatings()) {
			// The cast goes through a raw List because findAll's declared element type differs;
			// the cast is unchecked.
			this.reviews = (List<Rating>) (List) new RatingProvider(talk.getId()).findAll(LoadMode.LIST);
		}
	}

	@Override
	protected void loadData() {

		// sub talks
		LinearLayout subTalksLayout = (LinearLayout) rootView.findViewById(R.id.talk_details_sub_talks_container);
		// The lectures that getParentLectures returns for this talk's own id are added as session
		// rows.
		addSessionItems(subTalksLayout, EntityLoader.getParentLectures(talk.getId()));


		// parent talk
		if (TextUtils.isEmpty(talk.getParentId()) || "-1".equalsIgnoreCase(talk.getParentId())) {
			// An empty parent id and the value "-1" both mean there is no parent session.
			parentTalkButton.setVisibility(View.GONE);
		} else {
			// show button!
			final Lecture parentTalk = EntityLoader.getLecture(talk.getParentId());
			parentTalkButton.setText(getString(R.string.session_text) + " : " + parentTalk.getName());
			parentTalkButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The parent is routed by its code, not by its id.
					callbacks.handleUri(GuideUriBuilder.talkUri(parentTalk.getCode()));
				}
			});
			parentTalkButton.setVisibility(View.VISIBLE);
		}

		// favorite
		String label = talk.getName();
		// Passing this as the listener sends favorite taps to the favoriteButton branch of
		// onClick.
		setFavoriteButton(label, talk, this);

		// subtitle
		if (!TextUtils.isEmpty(talk.getLectureSubtitle())) {
			// The view is only made visible for a non-empty subtitle; otherwise it keeps its
			// layout visibility.
			subtitleView.setText(talk.getLectureSubtitle());
			subtitleView.setVisibility(View.VISIBLE);
		}

		// buttons
		setUpVotingAndInfoButtons();
		bindDownloadButton();

		// speakers
		addPersonList(inflater, rootView, R.id.talk_details_person_container, persons);

		// sponsors
		addSponsors(inflater, rootView);

		// hosts
		addHosts(inflater, rootView);

		// info
		if (!TextUtils.isEmpty(talk.getInfo())) {
			String html = talk.getInfo();
			loadHtmlContent(html, R.id.talk_details_info_container);

			// Warns when the search text appears only in the long info text. For example, with
			// search text "robot" missing from the short HTML but present in getInfoLang, the
			// toast tells the user the match lies behind the more button.
			if (!TextUtils.isEmpty(talk.getInfoLang()) && !TextUtils.isEmpty(searchText)
					&& !html.contains(searchText) && talk.getInfoLang().contains(searchText)) {
				Toast.makeText(getActivity(), getString(R.string.talk_search_result_in_long_text), Toast.LENGTH_SHORT).show();
			}
		}

		// start & end
		String dateRange = AppUtils.formatDateRange(talk.getStart(), talk.getEnd());
		// When the formatted range is empty, the date button is left as the layout defines it.
		if (!TextUtils.isEmpty(dateRange)) {
			beginButton.setText(dateRange);
			beginButton.setVisibility(View.VISIBLE);
		}

		// category
		if (!TextUtils.isEmpty(talk.getLectureCategory())) {
			categoryView.setVisibility(View.VISIBLE);
			categoryView.setText(talk.getLectureCategory());
		} else
			categoryView.setVisibility(View.GONE);

		// reviews
		addReviews(inflater, rootView);

		// pics note gallery
		gallery.setLongClickable(true);
		gallery.setOnItemClickListener(new ImageItemClickListener());
		// The gallery container is shown or hidden again on every data change, depending on
		// whether the adapter has any items.
		gallery.setOnDataChangedListener(new EyeGuideCFGallery.OnDataChangedListener() {
			@Override
			public void onDataChanged() {
				if (gallery.getAdapter().getCount() > 0)
					galleryContainer.setVisibility(View.VISIBLE);
				else
					galleryContainer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The talk is null before createContentView runs, so the talk's own splash id is only a
	 * fallback for an empty value from the superclass.
	 */
	@Override
	protected String getSplashId() {
		String title = super.getSplashId();
		if (talk != null && TextUtils.isEmpty(title))
			title = talk.getSplashId();
		return title;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent,
							  Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_talk_details, parent, false);
		this.rootView = v;
		this.inflater = inflater;

		// The id comes from the uri; the optional "q" parameter read below becomes the search text
		// used by loadData and openInfoPage.
		String myID = UriFragmentRouter.getId(uri);

		searchText = uri.getQueryParameter("q");
		// A host matching the company-appointment host (ignoring case) loads an appointment; any
		// other host loads a lecture.
		if (uri.getHost().equalsIgnoreCase(EyeGuideCFApp.getInstance().uriHostCompanyAppointment)) {
			talk = EntityLoader.getCompanyAppointment(myID);
		} else {
			this.talk = EntityLoader.getLecture(myID);
		}
		// The superclass field refers to the same object, so the inherited helpers see this talk.
		this.lecture = this.talk;

		applyTitleFromUri(uri);
		// A true "reminder" query parameter records a reminder view instead of an item view. Any
		// exception is logged, so a tracking failure does not stop the view from being built.
		if (!noTracking) {
			try {
				boolean isReminder = uri.getBooleanQueryParameter("reminder", false);
				if (isReminder)
					AnalyticsTracker.getInstance().trackReminderView(talk);
				else
					AnalyticsTracker.getInstance().trackItemView(talk);
			} catch (Exception e2) {AppLog.logException(e2);}
		}

		// The title button also serves as the favorite button and as the summary view.
		this.favoriteButton = (Button) rootView.findViewById(R.id.talk_details_title);
		this.summaryView = this.favoriteButton;
		this.subtitleView = (TextView) rootView
				.findViewById(R.id.talk_details_subtitle);
		this.parentTalkButton = (Button) rootView.findViewById(R.id.talk_details_parent_talk);
		this.downloadButton = (Button) rootView.findViewById(R.id.talk_details_extresbt);

		// stand number
		TableLayout standContainer = (TableLayout) rootView
				.findViewById(R.id.talk_details_stand_container);
		// When addStandRows adds nothing, a single fallback row is built from the location, or
		// from the display name when the location is empty.
		if(!addStandRows(standContainer, talk, inflater, talk.getLocation())) {
			String location;

			if (TextUtils.isEmpty(talk.getLocation())) {
				location = talk.getDisplayName();
			} else {
				location = talk.getLocation();
			}

			if (!TextUtils.isEmpty(location)) {
				// add row with stand button
				LinearLayout row = (LinearLayout) inflater.inflate(
						R.layout.row_detail_view_stand_link, null);
				Button standButton = (Button) row
						.findViewById(R.id.details_stand_location_bt);
				standButton.setVisibility(View.VISIBLE);
				standButton.setText(location);

				Button setLocationButton = ((Button) row.findViewById(R.id.details_set_location_bt));
				// Weights 1 and 0 let the stand button take the row's width while the hidden
				// set-location button takes none.
				standButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
				setLocationButton.setVisibility(View.GONE);

				final String finalLocation = location;
				standButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The toast appears on every tap.
						Toast.makeText(getActivity(), getString(R.string.no_map_view_for_booth), Toast.LENGTH_SHORT).show();

						// The maps dialog opens only when the location has more than two lines.
						// For example, "Hall 3\nRoom 2\nMain Street" splits into 3 parts and opens
						// the dialog.
						if (TextUtils.split(finalLocation, "\n").length > 2) {
							showMapsDialog(finalLocation);
						}
					}
				});
				standContainer.addView(row);
				standContainer.setVisibility(View.VISIBLE);
			}
		}

		this.beginButton = (Button) rootView.findViewById(R.id.talk_details_begin);
		this.votingButton = (Button) rootView.findViewById(R.id.talk_details_voting);
		this.votingButton.setOnClickListener(this);

		headerView = (TextView) rootView.findViewById(R.id.notes_view);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.notes_container);

		this.gallery = (EyeGuideCFGallery) rootView.findViewById(R.id.picture_notes_gallery);
		this.galleryContainer = (LinearLayout) rootView.findViewById(R.id.picture_notes_container);
		this.webView = (WebView) rootView.findViewById(R.id.talk_details_info);
		webView.setOnClickListener(this);
		this.infoMoreButton = (Button) rootView.findViewById(R.id.talk_details_info_more);
		// Hidden here; setUpVotingAndInfoButtons makes them visible when the talk has a long info
		// text.
		this.infoMoreButton.setVisibility(View.GONE);
		this.infoMoreButton.setOnClickListener(this);
		this.infoClicker = rootView.findViewById(R.id.talk_details_info_clicker);
		this.infoClicker.setVisibility(View.GONE);
		this.infoClicker.setOnClickListener(this);
		this.downloadButton.setOnClickListener(this);

		this.beginButton.setOnClickListener(this);

		// Posting the runnable runs it after the current message instead of during view creation.
		new Handler().post(hideKeyboardRunnable);

		this.categoryView = (TextView) rootView.findViewById(R.id.talk_details_category_name);

		return rootView;
	}

	/**
	 * Adds one clickable row per host. Each row shows the host's title and logo and opens the
	 * company uri built from its guide id.
	 */
	private void addHosts(LayoutInflater inf, View v){
		if (hosts == null || hosts.isEmpty())
			return;

		LinearLayout hostLayout = (LinearLayout) v.findViewById(R.id.talk_details_host_container);
		// Keeps the first child and removes the rest, so repeated calls do not duplicate rows.
		// With 4 children, the 3 from index 1 on are removed.
		int childs = hostLayout.getChildCount();
		if (childs > 1)
			hostLayout.removeViews(1, childs - 1);
		hostLayout.setVisibility(View.VISIBLE);

		((TextView)v.findViewById(R.id.talk_details_host_text)).setText(
				getString(hosts.size() == 1 ? R.string.talk_host_text : R.string.talk_hosts_text));

		// The heading above the rows uses the singular text for exactly one host and the plural
		// text otherwise.
		for (int i = 0; i < hosts.size(); i++){
			final Company2 host = hosts.get(i);

			DetailViewItem item = new DetailViewItem(inf, hostLayout, getResources());
			item.setTexts(new String[]{host.getTitle()});
			item.setImageFile(StorageManager.INSTANCE.getLogoFile(host.getLogo()));
			View itemView = item.getView();
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Uri uri = GuideUriBuilder.companyUri(host.getGuideId());
					callbacks.handleUri(uri);
				}
			});

			hostLayout.addView(itemView);
		}
	}

	/**
	 * Keys contain the app version name, so values saved under another version are not read. For
	 * version "1.2", talk 7 and rating 3 the key is "review_1.2_7_3".
	 */
	private String reviewKey(Lecture talk, Rating rating){
		return "review_" + AppUtils.getAppVersionName() + "_" + talk.getId() + "_" + rating.getId();
	}

	/**
	 * Once this flag is true, addReviews shows nothing and star touches are ignored.
	 */
	private String reviewDoneKey(Lecture talk){
		return "review_done_" + AppUtils.getAppVersionName() + "_" + talk.getId();
	}

	private String commentKey(Lecture talk){
		return "comment_" + AppUtils.getAppVersionName() + "_" + talk.getId();
	}

	/**
	 * Adds one row with five stars per rating question, the optional comment field and the submit
	 * handler.
	 */
	private void addReviews(final LayoutInflater inf, final View v){
		// Binding runs once per fragment instance; without this flag a repeated loadData
		// would insert the review rows a second time.
		if (reviewsBound)
			return;
		// After a submit, the whole review section stays hidden for this talk and app version.
		if (EyeGuideCFApp.getInstance().getBooleanPref(reviewDoneKey(talk), false))
			return;

		if (reviews == null || reviews.size() == 0)
			return;
		final LinearLayout reviewLayout = (LinearLayout) v.findViewById(R.id.talk_details_reviews_container);
		reviewLayout.setVisibility(View.VISIBLE);

		// Starting at 1 inserts the rows after the container's first child, in the order of the
		// list.
		int offset = 1;
		for (int i = 0; i < reviews.size(); i++)
		{
			final Rating rating = reviews.get(i);
			View reviewView = inf.inflate(R.layout.detail_view_review_item, reviewLayout, false);

			final View reviewItem = reviewView;
			reviewItem.setTag(rating);

			TextView title = (TextView) reviewItem.findViewById(R.id.detail_view_review_title);
			if (!TextUtils.isEmpty(rating.getTitleText()))
				title.setText(rating.getTitleText());
			else
				title.setVisibility(View.GONE);

			TextView description = (TextView) reviewItem.findViewById(R.id.detail_view_review_desc);
			if (!TextUtils.isEmpty(rating.getDescription()))
				description.setText(rating.getDescription());
			else
				description.setVisibility(View.GONE);

			{
				// The saved star count fills the first count stars when the row is built.
				long count = EyeGuideCFApp.getInstance().getLongPref(reviewKey(talk, rating), 0L);

				// Sets the stars from the touch's screen x. The first star switches at its centre
				// and the others at their left edge, and the count is the highest filled star's
				// index plus one. A touch between the left edges of stars 3 and 4 gives 3, and a
				// touch left of star 1's centre gives 0.
				View.OnTouchListener starTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touches after a submit change neither the stars nor the stored count.
						if (EyeGuideCFApp.getInstance().getBooleanPref(reviewDoneKey(talk), false))
							return false;

						int x = (int) event.getRawX();
						long oldCount = EyeGuideCFApp.getInstance().getLongPref(reviewKey(talk, rating), 0L);
						long newCount = 0;
						for (int i = 0; i < starIds.length; i++){
							ImageButton button = ((ImageButton)reviewItem.findViewById(starIds[i]));

							Rect r = new Rect();
							int[] location = new int[2];
							button.getDrawingRect(r);
							button.getLocationOnScreen(location);
							r.offset(location[0], location[1]);

							int limit = i == 0 ? r.centerX() : r.left;

							boolean state = x > limit;

							button.setImageResource(state ? R.drawable.star_filled : R.drawable.star_empty);

							if (state) {
								newCount = i + 1;
							}
						}
						// The preference is written only when the count changes. Returning false
						// leaves the touch event unconsumed.
						if (newCount != oldCount)
							EyeGuideCFApp.getInstance().putLongPref(reviewKey(talk, rating), newCount);
						return false;
					}
				};

				for (int starIndex = 0; starIndex < starIds.length; starIndex++){
					ImageButton star = ((ImageButton)reviewItem.findViewById(starIds[starIndex]));
					star.setOnTouchListener(starTouchListener);
					boolean state = count > starIndex;
					star.setImageResource(state ? R.drawable.star_filled : R.drawable.star_empty);
				}
			}

			reviewLayout.addView(reviewItem, offset++);
		}

		final TextView commentTitle = (TextView) v.findViewById(R.id.talk_details_reviews_comment_title);
		final EditText commentEdit =(EditText)  v.findViewById(R.id.talk_details_reviews_comment_edit_text);

		// flag 32: comment allowed
		if (talk.hasFlag(32)){
			commentTitle.setVisibility(View.VISIBLE);
			commentEdit.setVisibility(View.VISIBLE);

			// A comment saved earlier is restored into the field.
			String comment = EyeGuideCFApp.getInstance().getRawString(commentKey(talk));
			if (comment != null && comment.length() > 0)
				commentEdit.setText(comment);
			// The comment is saved when the field loses focus, and only when it is non-empty.
			commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						Editable editable = commentEdit.getText();
						if (editable != null && editable.length() > 0)
							EyeGuideCFApp.getInstance().putStringPref(commentKey(talk), editable.toString());
					}
				}
			});
		}

		// submit button
		final Button submitButton = (Button)reviewLayout.findViewById(R.id.talk_details_reviews_button);

		// Submitting checks the time, then completeness, then locks the button, records analytics,
		// queues the review and sets the done flag.
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar gcal = GregorianCalendar.getInstance();
				gcal.setTime(new Date());

				// voting opens half-way through the talk, at most 30 minutes after its start
				try {
					Date startTime = talk.getStart();
					// The earliest vote time is the start plus half the duration, capped at 30
					// minutes. A 10:00–11:30 talk gives 45, capped to 30, so 10:30; a 40-minute
					// talk gives 10:20.
					long timeLeft = (talk.getEnd().getTime() - startTime.getTime()) / 2;
					if (timeLeft > DateUtils.MINUTE_IN_MILLIS * 30)
						timeLeft = DateUtils.MINUTE_IN_MILLIS * 30;
					Date earliestVoteTime = new Date(startTime.getTime() + timeLeft);
					// A submit exactly at the earliest time is rejected as well. Any exception in
					// this check, such as from a missing start or end date, skips the check.
					if (!(new Date()).after(earliestVoteTime)) {
						new AlertDialog.Builder(getContext())
								.setTitle(getString(R.string.talk_reviews_error_dialog_title))
								.setMessage(getString(R.string.talk_reviews_error_dialog_text))
								.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								})
								.show();
						return;
					}
				} catch (Exception e) {}

				// every review must have been rated before submitting
				boolean nothingSelected = false;
				// nothingSelected becomes true once any rating is non-zero, and allReviews becomes
				// false when any rating is zero. Submitting needs both, so every rating must be
				// non-zero.
				boolean allReviews = true;
				for (int i = 0; i < reviews.size(); i++) {
					Rating rating = reviews.get(i);
					long count = EyeGuideCFApp.getInstance().getLongPref(reviewKey(talk, rating), 0L);

					if (count == 0) {
						allReviews = false;
					} else {
						nothingSelected = true;
					}
				}


				if (!nothingSelected || !allReviews) {
					new AlertDialog.Builder(getContext())
							.setTitle(getString(R.string.talk_reviews_error_dialog_title))
							.setMessage(getString(R.string.talk_reviews_error_dialog2_text))
							.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							})
							.show();
					return;
				}

				// The button turns into a disabled confirmation that no longer accepts taps.
				submitButton.setText(getString(R.string.talk_reviews_submitted_text));
				submitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_color));
				submitButton.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
				submitButton.setEnabled(false);

				// The counts are in the same order as the reviews list; only non-zero counts are
				// sent to analytics.
				long counts[] = new long[reviews.size()];
				for (int i = 0; i < reviews.size(); i++){
					Rating rating = reviews.get(i);
					long count = EyeGuideCFApp.getInstance().getLongPref(reviewKey(talk, rating), 0L);
					counts[i] = count;
					if (count != 0)
						AnalyticsTracker.getInstance().trackReview(rating, talk, count);
				}


				String comment = null;
				// A comment is sent only for talks with flag 32. The field is disabled either way,
				// and an empty field sends null.
				if (talk.hasFlag(32))
				{
					Editable editable = commentEdit.getText();
					commentEdit.setEnabled(false);
					if (editable.length() > 0){
						comment = editable.toString();
						AnalyticsTracker.getInstance().trackComment(talk, comment);
					}
				}

				// add review to queue
				ReviewQueue.getInstance().addReview(talk.getId(), counts, comment);

				// This is set last; the next addReviews call returns early because of it.
				EyeGuideCFApp.getInstance().putBooleanPref(reviewDoneKey(talk), true);
			}
		});


		reviewsBound = true;
	}

	/**
	 * Sets up the voting and info buttons depending on the talk info.
	 */
	private void setUpVotingAndInfoButtons() {

		// add behaviour to voting button (flag 128: voting)
		String votingUrl = LinkExtractor.extractUrl(talk.getLocation());
		// Flag 128 enables voting, and the voting URL is extracted from the location text.
		boolean hasVotingFlag = talk.hasFlag(128);
		votingButton.setVisibility((votingUrl != null && hasVotingFlag) ? View.VISIBLE
				: View.GONE);

		// behaviour for info button
		if (talk.getInfoLang() != null && !TextUtils.isEmpty(talk.getInfoLang())) {
			infoMoreButton.setVisibility(View.VISIBLE);
			// On API 21 and above, a touch listener on the WebView opens the info page. Older
			// versions bring the clicker overlay to the front so it receives the taps.
			if(Build.VERSION.SDK_INT >= 21){
				webView.setOnTouchListener(new InfoTouchListener());
			} else {
				// older versions use a separate clicker view above the webview
				infoClicker.setVisibility(View.VISIBLE);
				infoClicker.bringToFront();
			}
		}

		loadGuideText(talk);

		loadGuideGallery(talk);
	}

	/**
	 * Controls behaviour of different buttons.
	 *
	 * @param v the clicked view
	 */
	@Override
	public void onClick(View v) {
		// The tapped view decides the action: favorite toggle, calendar entry, voting, or info
		// page.
		if (v.equals(favoriteButton)) {
			updateFavoriteStatus(talk, talk.toggleFavourite());
			callbacks.onFavouritesChanged();
			// The reminder hint appears once, for talks with flag 8, when talk reminders are
			// enabled and the hint has not been shown; screen 25 is built by onCreateDialog.
			if (FlagUtils.hasFlag(talk.getFlags(), 8)
					&& SyncManager.getInstance().isTalkRemindersEnabled()
					&& !EyeGuideCFApp.getInstance().getBooleanPref("reminderHintShown", false)) {
				showScreen(25);
			}

		} else if (v.equals(beginButton)) {
			IntentFactory.addEventToCalendar(getActivity(), talk);

		} else if (v.equals(votingButton)) {
			// voting is only possible on the day of the session
			Calendar myCal = Calendar.getInstance();
			myCal.setTime(new Date());

			Calendar startCal = Calendar.getInstance();
			startCal.setTime(talk.getStart());

			// Compares year and day of year of now and the start in the default calendar, so
			// voting is only allowed on the talk's day.
			if (myCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)
					|| myCal.get(Calendar.DAY_OF_YEAR) != startCal.get(Calendar.DAY_OF_YEAR)) {
				new AlertDialog.Builder(getContext())
				.setMessage(R.string.voting_msg_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			} else {
				// Uses the same URL extraction that decided whether the button is visible.
				String browserURL = LinkExtractor.extractUrl(talk.getLocation());
				callbacks.handleUri(GuideUriBuilder.votingUri(browserURL));
			}
		} else if (v.equals(infoMoreButton) || v.equals(infoClicker)) {
			if (talk.getInfoLang() != null && !TextUtils.isEmpty(talk.getInfoLang())) {
				openInfoPage();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(int dialogCode) {
		// Code 25 matches the showScreen(25) call in onClick.
		if (dialogCode == 25) {
			// reminder dialog
			return AlertDialogs.showResDialog(getContext(),
					R.string.reminder_hint_text,
					R.string.reminder_text,
					R.string.yes_text,
					R.string.no_text,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes opens the favorites settings; both answers dismiss the dialog.
							callbacks.handleUri(GuideUriBuilder.settingsUri("fav"));
							requestDismiss();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestDismiss();
						}
					}, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Set on any dismissal, so the hint is not offered again whichever way
							// it closes.
							EyeGuideCFApp.getInstance().putBooleanPref("reminderHintShown", true);
						}
					});
		} else
			return super.onCreateDialog(dialogCode);
	}

	/**
	 * Builds an HTML search uri from the long info text, the talk name and the current search
	 * text.
	 */
	void openInfoPage() {
		Uri guideUri = GuideUriBuilder.htmlSearchUri(talk.getInfoLang(), talk.getName(), searchText);
		callbacks.handleUri(guideUri);
	}

	/**
	 * Adds the list of sponsors of the talk.
	 */
	protected void addSponsors(LayoutInflater inflater, View v) {
		// Each info line becomes one sponsor row; the logo is taken from the same index of
		// getLogos.
		String[] sponsors = talk.getInfoLines();
		if (sponsors == null || sponsors.length == 0)
			return;

		String[] directLogos = talk.getLogos();

		LinearLayout itemContainer = ViewUtils.findLinearLayout(v,
				R.id.talk_details_sponsor_container);
		itemContainer.setVisibility(View.VISIBLE);
		// container may contain a single original layout without items.

		if (itemContainer.getChildCount() == 1) {
			// Rows are added only while the container holds just its single template child, so a
			// second call adds nothing.
			for (int i = 0; i < sponsors.length; i++) {
				DetailViewItem item = new DetailViewItem(
						R.layout.detail_sponsor_list_item, inflater,
						itemContainer, getResources(), ((i+1) < sponsors.length));
				item.setTexts(new String[]{sponsors[i]});
				android.graphics.drawable.BitmapDrawable logo = null;
				File file = null;
				Bitmap bitmap = null;
				// The logo file is decoded scaled and set as the left drawable; when no bitmap
				// results, the image file is cleared instead.
				if (!TextUtils.isEmpty(directLogos[i])) {
					file = StorageManager.INSTANCE
							.getEventFile(directLogos[i]);
					if (file != null){
						bitmap = decodeScaledBitmap(file);
						if (bitmap != null){
							logo = new BitmapDrawable(this.getResources(), bitmap);
							item.setLeftDrawable(logo);
						}
					}
				}
				item.setRightDrawable((Drawable)null);
				if (bitmap == null)
					item.setImageFile((File) null);
				itemContainer.addView(item.getView());
			}
		}
	}

	/**
	 * Returning true turns on preloading, which this fragment implements in doPreload.
	 */
	@Override
	protected boolean shouldPreload() {
		return true;
	}

	@Override
	protected boolean shouldShowProgress(){
		return true;
	}

	/**
	 * Any ACTION_UP on the WebView, including the end of a scroll, opens the info page. Returning
	 * false lets the WebView still handle the touch.
	 */
	private class InfoTouchListener implements View.OnTouchListener{
		long downTime;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN :
					downTime = event.getEventTime();
					break;
				case MotionEvent.ACTION_UP :
					openInfoPage();
					break;
				default:
					break;
			}

			return false;
		}
	}
}
