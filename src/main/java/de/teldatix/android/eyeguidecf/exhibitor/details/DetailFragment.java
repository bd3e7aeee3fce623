/*
 * Base class for the detail screens. It turns the shown item into views: stand rows with map and
 * navigation buttons, social link buttons, session rows, category and theme sections, person
 * lists, HTML content in a WebView, logos and images, and a download button for an attached media
 * file. Subclasses set the view fields and either lecture or company, then call these builders.
 * The paging menu items step through the list adapter and position that callbacks keeps pending.
 * Scroll position, expanded groups, the themes toggle and the pending camera file survive
 * recreation through onSaveInstanceState and onCreateView. Restoring the scroll waits for
 * refreshAll when preloading, or for onPageFinished while HTML loads.
 */
package de.teldatix.android.eyeguidecf.exhibitor.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.activities.tasks.GalleryLoadTask;
import de.teldatix.android.eyeguidecf.activities.tasks.GuideGalleryLoadTask;
import de.teldatix.android.eyeguidecf.activities.tasks.GuideTextLoadTask;
import de.teldatix.android.eyeguidecf.activities.tasks.TextLoadTask;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.BaseItem;
import de.teldatix.android.eyeguidecf.data.model.BrandItem;
import de.teldatix.android.eyeguidecf.data.model.Category;
import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.data.model.Exhibitor;
import de.teldatix.android.eyeguidecf.data.model.FavouritableItem;
import de.teldatix.android.eyeguidecf.data.model.FloorPlan;
import de.teldatix.android.eyeguidecf.data.model.HasAttachments;
import de.teldatix.android.eyeguidecf.data.model.HasPlaces;
import de.teldatix.android.eyeguidecf.data.model.MediaFile;
import de.teldatix.android.eyeguidecf.data.model.Person;
import de.teldatix.android.eyeguidecf.data.model.PressInfo;
import de.teldatix.android.eyeguidecf.data.model.Product;
import de.teldatix.android.eyeguidecf.data.model.SocialLink;
import de.teldatix.android.eyeguidecf.data.model.Stand;
import de.teldatix.android.eyeguidecf.data.model.Vehicle;
import de.teldatix.android.eyeguidecf.fragment.BaseFragment;
import de.teldatix.android.eyeguidecf.guide2015.sorting.NaturalOrderComparator;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.MultiValueEntity;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.manager.DownloadDatabase;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.AppUtils;
import de.teldatix.android.eyeguidecf.util.DetailViewItem;
import de.teldatix.android.eyeguidecf.util.DisplayHelper;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.HttpHelper;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.Permissions;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;
import de.teldatix.android.eyeguidecf.views.AutoCollapseLinearLayout;
import de.teldatix.android.eyeguidecf.views.EyeGuideCFGallery;
import de.teldatix.android.eyeguidecf.views.handlers.LinkInterceptWebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement getShareFileName and may override getLogoVersion. The helpers below
 * read the protected view fields and company or lecture, so those must be set before the matching
 * helper runs.
 */
public abstract class DetailFragment extends BaseFragment {

    /**
     * Handed with contentLayout to the text load tasks, which fill both.
     */
    protected TextView headerView;
    protected TextView summaryView;
    /**
     * Shared by loadHtmlContent, the page-text read in shareLectureWithNote and the search
     * highlight, and paused and resumed along with the fragment.
     */
    protected WebView webView;
    /**
     * The gallery load tasks read this and galleryContainer through overridden getters, so the
     * values they get are the ones set when the task runs.
     */
    protected EyeGuideCFGallery gallery;
    protected LinearLayout galleryContainer;
    protected LayoutInflater inflater;
    protected LinearLayout contentLayout;
    protected Button downloadButton;
    protected View rootView;
    /**
     * True while the title is empty, meaning the summary view's bottom edge has not been scrolled
     * past. The scroll listener in onCreateView only calls setTitle when this changes.
     */
    protected boolean summaryCollapsed;

    /**
     * Bundle key for expandedGroups, which is stored as a serializable HashMap.
     */
    protected final String merchgroupKey = "merchgroupExpanded";
    protected final String themesKey = "themesExpanded";
    /**
     * Bundle key for lastFile, so a camera capture started before the fragment was recreated can
     * still be stored in onActivityResult.
     */
    protected final String lastFileKey = "lastFile";
    protected final String scrollKey = "scrollY";
    /**
     * A value of -1 means there is nothing to restore; only positive values cause a scroll. It is
     * reset to -1 after a restore unless HTML is still loading, so onPageFinished can apply it
     * once more.
     */
    protected int scrollPosition = -1;
    /**
     * True from loadDataWithBaseURL until the WebView reports onPageFinished.
     */
    protected boolean webLoading;
    /**
     * Passed to AppUtils.scrollWhenLaidOut on every restore.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Absolute path of the file a camera capture writes to. It is set in startPhotoCapture and
     * cleared once onActivityResult has stored the picture.
     */
    protected String lastFile;
    /**
     * A single expanded state shared by every category section built by addCategories and
     * addCategoriesInLayout.
     */
    private boolean themesExpanded;
    
    /**
     * Used when lecture is null: in onActivityResult for the picture note and in the download task
     * for the download record.
     */
    protected Exhibitor company;
    /**
     * Takes precedence over company wherever both are consulted.
     */
    protected Favouritable lecture;
    /**
     * Expanded state per theme group id. A missing entry counts as collapsed in addThemeSection.
     */
    private HashMap<String,Boolean> expandedGroups = new HashMap<>();
    /**
     * When non-empty, applySearchHighlight marks its occurrences in the loaded HTML.
     */
    protected String searchText;
    
    /**
     * Its clickable flag records whether the current item can be favoured; updateFavoriteStatus
     * checks it before changing the icon.
     */
    protected Button favoriteButton;
    
    @Override
    public int getLayoutId() {
        return R.layout.menu_detail_fragment;
    }
    /**
     * Attached media file; when null, bindDownloadButton hides the button.
     */
    protected MediaFile resource;

    protected abstract String getShareFileName();
    
    @Override
    public boolean isSplashEnabled() {
        return false;
    }
    
    /**
     * Label is the file name followed by the formatted size in brackets, with the downloaded
     * string added inside the brackets once the file is cached, for example "Name (size -
     * downloaded)". Requires resource to be non-null, and the task calls it again after a download
     * to refresh the state.
     */
    protected void updateDownloadButton() {
        boolean retrieved = resource.isCached();
        String buttonText = resource.getName() +  " (" + AppUtils.formatBytes(resource.getSize());
        if (retrieved) {
            buttonText += " - " + getString(R.string.downloaded);
        }
        buttonText += ")";
        downloadButton.setText(buttonText);        
    }

    /**
     * Click flow: a cached file goes straight to the storage permission request. An uncached file
     * does too when the downloadResource raw string is non-empty; otherwise dialog 26 asks for
     * confirmation first. The dialog's checkbox writes that same key, so later clicks skip the
     * question.
     */
    protected void bindDownloadButton() {
        if (resource == null) {
            downloadButton.setVisibility(View.GONE);            
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Checked again at click time because resource is a field that can change
                    // after the listener is bound.
                    if (resource != null) {
                        if (resource.isCached()) {
                            requestDownloadPermission();
                        } else {
                            if (TextUtils.isEmpty(EyeGuideCFApp.getInstance().getRawString("downloadResource"))) {
                                showScreen(26);
                            } else {
                                requestDownloadPermission();
                            }
                        }
                    }
                }
            });
            updateDownloadButton();
            // The resource icon goes on the left. The decoded thumbnail, if there is a file, goes
            // on the right; with no file the right drawable is null.
            File thumbFile = StorageManager.INSTANCE.getThumbnailFile(resource.getThumbnail());
            Drawable dd = getResources().getDrawable(R.drawable.icon_resource);
            BitmapDrawable bd = null;
            if (thumbFile != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inInputShareable = true;
                options.inPurgeable = true;
                options.inDither = false;
                options.inTargetDensity = DisplayHelper.getTargetDensity();
                options.inScaled = true;
                // With inScaled set, the bitmap is scaled by target density divided by 120. For
                // example, a target density of 240 doubles width and height.
                options.inDensity = 120;
                Bitmap thumb =  BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
                bd = new BitmapDrawable(thumb);
            }
            downloadButton.setCompoundDrawablesWithIntrinsicBounds(dd, null, bd, null);
        }
    }

    /**
     * Shared by both click branches and the dialog's yes button, so the download always goes
     * through the storage permission flow.
     */
    private void requestDownloadPermission() {
        Permissions.requestWriteStoragePermission(DetailFragment.this, R.string.permission_desc_download);
    }

    /**
     * Only id 26 yields a dialog; any other id returns null. The message shows resource's URL, so
     * resource must be non-null when the dialog is created.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {

            case 26:

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View checkboxLayout = inflater.inflate(R.layout.dialog_save_settings, null);
                final CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.save_settings_checkbox);
                // Starts unchecked each time, so remembering the choice requires ticking it in
                // that dialog.
                checkbox.setChecked(false);
                TextView textView = (TextView) checkboxLayout.findViewById(R.id.save_settings_message);
                textView.setText(getString(R.string.confirm_download_file) + "\n" + resource.getUrl());
                AlertDialog.Builder confirmDownloadDialog = new AlertDialog.Builder(getActivity());
                confirmDownloadDialog.setView(checkboxLayout)
                    .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves "true" under the downloadResource key that the button's click
                            // handler checks, so future clicks skip this dialog.
                            if (checkbox.isChecked()) {
                                EyeGuideCFApp.getInstance().putStringPref("downloadResource", "true");
                            }
                            dialog.dismiss();
                            // The dialog is released first, then the permission request continues
                            // the download.
                            requestDismiss();
                            requestDownloadPermission();
                        }
                    })
                    .setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel() rather than dismiss() so the cancel listener below runs
                            // requestDismiss, the same path taken when the dialog is backed out
                            // of.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestDismiss();

                        }
                    });
                return confirmDownloadDialog.create();

            default:
                return null;
        }
    }

    /**
     * Opens the entity at pos of the given adapter via the URI that entityUri builds. If that URI
     * is null nothing happens. The adapter and position are passed on so paging can continue from
     * the next screen.
     */
    private void openListItem(ListAdapter listAdapter, int pos) {
        Entity nextItem = (Entity) listAdapter.getItem(pos);
        Uri link = entityUri(nextItem);
        if (link != null) {
            // pass the current query parameter on to the next link
            String categoryId = uri.getQueryParameter("q");
            // When present, the query is also reported as the category in which the item was
            // found.
            if (categoryId != null) {
                AnalyticsTracker.getInstance().trackItemFound(nextItem, categoryId);
                Uri.Builder builder = link.buildUpon();
                builder.appendQueryParameter("q", categoryId);
                link = builder.build();
            }
            callbacks.openWithAdapter(link, listAdapter, pos);
        }
    }

    /**
     * Only changes the paging items in tablet layout; on phones they are left as the menu defines
     * them. Both items show if at least one enabled entry exists on either side of the pending
     * position, and each icon gets a flag for its own direction. Example: 5 entries, current 0,
     * entries 1 to 4 enabled: up gets false, down gets true, and both stay visible.
     */
    protected void updatePagingMenu(Menu menu) {
        ListAdapter listAdapter = callbacks.getPendingAdapter();
        MenuItem searchup = menu.findItem(R.id.default_menu_paging_up);
        MenuItem searchdown = menu.findItem(R.id.default_menu_paging_down);
        if (AppSettings.isTabletLayout()) {
            if (listAdapter != null) {
                int currentPosition = callbacks.getPendingPosition();
                int cnt = listAdapter.getCount();

                boolean noEnabledEntriesUp = true;
                boolean noEnabledEntriesDown = true;

                // Scans all entries before the current one; the position itself is never counted.
                for (int i = 0; i < currentPosition; i++) {
                    if (listAdapter.isEnabled(i)) noEnabledEntriesUp = false;
                }

                for (int i = (currentPosition + 1); i < cnt; i++) {
                    if (listAdapter.isEnabled(i)) noEnabledEntriesDown = false;
                }

                if (!noEnabledEntriesUp || !noEnabledEntriesDown) {
                    searchup.setVisible(true);
                    searchdown.setVisible(true);

                    AppUtils.setMenuIcon(getContext(), !noEnabledEntriesUp, searchup, R.drawable.navbarup);
                    AppUtils.setMenuIcon(getContext(), !noEnabledEntriesDown, searchdown, R.drawable.navbardown);
                } else {
                    searchup.setVisible(false);
                    searchdown.setVisible(false);
                }

            } else {
                searchup.setVisible(false);
                searchdown.setVisible(false);
            }
        }
    }

    /**
     * In restricted mode the share, add-note and picture-note items are hidden. The picture note
     * additionally needs photos enabled and a camera present.
     */
    @Override
    public void onCreateMenu(Menu menu) {
        updatePagingMenu(menu);
        MenuItem shareMenuItem = menu.findItem(R.id.default_menu_share);
        shareMenuItem.setVisible(!AppSettings.isRestrictedMode());
        MenuItem pictureNoteMenuItem = menu.findItem(R.id.default_menu_picture_note);
        pictureNoteMenuItem.setVisible(EyeGuideCFApp.getInstance().getPhotoEnabled() && IntentFactory.isCameraAvailable(EyeGuideCFApp.getInstance()) && !AppSettings.isRestrictedMode());
        MenuItem addNoteMenuItem = menu.findItem(R.id.default_menu_add_note);
        addNoteMenuItem.setVisible(!AppSettings.isRestrictedMode());
        // On tablets the three items may move into the action bar when there is room.
        if (AppSettings.isTabletLayout()) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            pictureNoteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            addNoteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Paging up steps back from the pending position until an enabled entry is found or
        // position 0 is reached. Example: pending 3, entry 2 disabled, entry 1 enabled, so entry 1
        // opens.
        if (item.getItemId() == R.id.default_menu_paging_up) {
            int pos = callbacks.getPendingPosition();
            while (--pos > 0 && !callbacks.getPendingAdapter().isEnabled(pos));
            openListItem(callbacks.getPendingAdapter(), pos);
            return true;
        } else if (item.getItemId() == R.id.default_menu_paging_down) {
            // Paging down steps forward until an enabled entry is found or the adapter count is
            // reached.
            int pos = callbacks.getPendingPosition();
            while (++pos < callbacks.getPendingAdapter().getCount() && !callbacks.getPendingAdapter().isEnabled(pos));
            openListItem(callbacks.getPendingAdapter(), pos);
            return true;
        } else if (item.getItemId() == R.id.default_menu_picture_note) {
        	// The capture itself starts in startPhotoCapture, through onPermissionGranted once the
        	// permission flow calls back.
        	Permissions.requestCameraPermission(DetailFragment.this, -1);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    public static String getBaseUrl() {
        final String url = StorageManager.INSTANCE.getWebDir(true).getAbsolutePath() + '/';
        return "file://" + url;
    }

    /**
     * The scroll offset is saved only when the fragment's root is a NestedScrollView, and lastFile
     * only when non-empty. The expanded groups and the themes flag are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() instanceof NestedScrollView) {
            outState.putInt(scrollKey, ((NestedScrollView) this.getView()).getScrollY());
        }
        if (!TextUtils.isEmpty(lastFile)){
            outState.putString(lastFileKey, lastFile);
        }
        outState.putSerializable(merchgroupKey, expandedGroups);
        outState.putBoolean(themesKey, themesExpanded);
    }

    /**
     * Restored values are only stored here. scrollPosition is applied later by
     * scrollToSavedPosition, and the expanded states are applied when the sections are built.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(scrollKey) && rootView instanceof NestedScrollView) {
                scrollPosition = savedInstanceState.getInt(scrollKey);
            }
            if (savedInstanceState.containsKey(merchgroupKey)) {
                Serializable ser = savedInstanceState.getSerializable(merchgroupKey);
                // The type check guards the cast. The map's entries are taken as strings mapped to
                // booleans without further checking.
                if (ser!=null && ser instanceof HashMap<?,?>){
                    expandedGroups = (HashMap<String, Boolean>) ser;
                }
            }
            if (savedInstanceState.containsKey(themesKey)) {
                themesExpanded = savedInstanceState.getBoolean(themesKey);
            }
            // Absent in the bundle yields null, which leaves no capture pending.
            lastFile = savedInstanceState.getString(lastFileKey);
        }

        // The first child is hidden while the data preloads. refreshAll makes it visible again.
        if (shouldPreload()) ((ViewGroup) this.rootView).getChildAt(0).setVisibility(View.GONE);

        // The title tracking is only installed when a summary view exists, stateCache is null and
        // the root scrolls.
        if (summaryView != null && stateCache == null && rootView instanceof NestedScrollView) {

            final NestedScrollView scrollView = (NestedScrollView) rootView;

            // Starts collapsed, meaning the header is visible and no summary is set. The listener
            // flips the state only when crossing the header's bottom edge, so setTitle is
            // not called on every scroll event.
            summaryCollapsed = true;

            // show the header text in the title once it has been scrolled out of view
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (summaryCollapsed) {
                        // The threshold is the summary's bottom edge in scroll content
                        // coordinates. Example: a bottom of 300 sets the title at scrollY 301, and
                        // scrolling back to 300 clears it.
                        if (scrollY > getBottomOffset(summaryView)) {
                            summaryCollapsed = false;
                            setTitle(summaryView.getText().toString());
                        }
                    } else {
                        if (scrollY <= getBottomOffset(summaryView)) {
                            summaryCollapsed = true;
                            setTitle("");
                        }
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * Adds each view's top to its parents' tops until it reaches a direct child of rootView.
     * Example: a view at top 20 inside a container at top 100 that sits in rootView gives 120. A
     * null view gives 0.
     */
    private int getTopOffset(View view) {
        if (view == null) return 0;
        if (view.getParent() == rootView) return view.getTop();
        return view.getTop() + getTopOffset((View) view.getParent());
    }

    /**
     * The view's own bottom plus the summed tops of its ancestors. Example: bottom 60 inside a
     * container at top 100 gives 160.
     */
    private int getBottomOffset(View view) {
        if (view == null) return 0;
        if (view.getParent() == rootView) return view.getBottom();
        return view.getBottom() + getTopOffset((View) view.getParent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause resume and pause the page's work along with the fragment;
        // the calls are limited to API 11 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            webView.onResume();
        }
        // With a preload, refreshAll restores the saved position once the content is in.
        if (!shouldPreload()) {
            scrollToSavedPosition();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && webView != null) {
            webView.onPause();
        }
    }


    /**
     * Called once preloaded content is in. It shows the first child that onCreateView hid and then
     * applies the saved scroll.
     */
    @Override
    protected void refreshAll() {
        super.refreshAll();
        
        ((ViewGroup) this.rootView).getChildAt(0).setVisibility(View.VISIBLE);
        scrollToSavedPosition();
    }

    /**
     * Does nothing unless a positive position is pending and the root view exists. The scroll is
     * posted to a Handler on the current thread so it runs after the current callback, and
     * scrollWhenLaidOut receives the value that scrollPosition holds at that time.
     */
    protected void scrollToSavedPosition() {
        if (scrollPosition > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Assumes the fragment's root is a NestedScrollView.
            final NestedScrollView scrollView = (NestedScrollView) this.getView();

            if (scrollView != null) {
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                     @Override
                     public void run() {
                         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                             AppUtils.scrollWhenLaidOut(scrollView, layoutListener, 0, scrollPosition);
                             // Kept while HTML is loading so onPageFinished can restore the same
                             // position after the page has changed the content height.
                             if (!webLoading) scrollPosition = -1;
                         }
                     }
                 };
                handler.post(runnable);
            }
        }
    }


    /**
     * Builds one row per stand of a legacy HasPlaces item. With no places it hides the table and
     * returns false. The place list is sorted in place, first by hall, then by
     * NaturalOrderComparator on each stand's text.
     */
    @Deprecated
    protected boolean addStandRowsWithHint(TableLayout stands, final HasPlaces hasPlaces, LayoutInflater inflater, String hintText) {
        final List<Stand> standList = hasPlaces.getPlaces();
        if (standList == null || standList.size() <= 0) {
            stands.setVisibility(View.GONE);
            return false;
        }
        final NaturalOrderComparator naturalComparator = new NaturalOrderComparator();
        Collections.sort(standList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStands((Stand) o1, (Stand) o2);
            }

            public int compareStands(Stand stand1, Stand stand2) {
                // Stand text is compared only when the halls compare equal.
                int dateCompare = stand1.getHall().compareTo(stand2.getHall());
                return dateCompare == 0 ? naturalComparator.compare(stand1.toString(), stand2.toString()) : dateCompare;
            }
        });

        final AppConfig.MapLanguage currentLang = EyeGuideCFApp.getInstance().getMapLocalization();
        for (final Stand stand : standList) {
            // The floor plan is looked up once per stand, and both click handlers capture it.
            final FloorPlan plan = DatabaseManager.INSTANCE.findMap(stand.getId());
            final boolean useNavigation = AppSettings.isNavigationEnabled();
            final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.row_detail_view_stand_link, null);
            final Button standButton = (Button) view.findViewById(R.id.details_stand_location_bt);
            standButton.setVisibility(View.VISIBLE);
            // The hint replaces the stand text only when there is exactly one stand.
            String standText = (standList.size() == 1 && !TextUtils.isEmpty(hintText)) ? hintText : stand.toString();
            String[] parts = standText.split("\u00a0");
            // put a plain space between the two halves so the label can wrap there
            if (parts != null && parts.length % 2 == 0) {
                // A text with an odd number of parts, for example three, is left unchanged.
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<parts.length; ++i) {
                    sb.append(parts[i]);
                    if (i + 1 == parts.length / 2) {
                        sb.append(" ");
                    } else {
                        if (i < parts.length) {
                            sb.append("\u00a0");
                        }
                    }
                }
                standText =  sb.toString();
            }
            standButton.setText(standText);
            // The tag carries the stand to the click handler, which reads it back from the clicked
            // view.
            standButton.setTag(stand);
            standButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Stand stand = (Stand) view.getTag();
                    // The stand URI opens only when the floor plan has a non-empty id; otherwise a
                    // toast says no stands are available.
                    if (!TextUtils.isEmpty(plan.getId())) {
                        callbacks.handleUri(GuideUriBuilder.standIdUri(stand.getId()));
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                    }
                }
            });
            Button setLocationButton = (Button) view.findViewById(R.id.details_set_location_bt);
            // With BOOTH or NONE map localization the second button is removed and the stand
            // button takes the full weight of the row.
            if (currentLang == AppConfig.MapLanguage.BOOTH || currentLang == AppConfig.MapLanguage.NONE) {
                standButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                setLocationButton.setVisibility(View.GONE);
            } else {
                // The label and icon depend on whether navigation is enabled, and the click
                // handler branches on the same captured value.
                setLocationButton.setText(useNavigation ? R.string.start_navigation_text : R.string.i_am_here_text);
                AppUtils.setButtonDrawables(setLocationButton, useNavigation ? R.drawable.icon_routing : R.drawable.icon_youarehere, 0, 0, 0);
                setLocationButton.setVisibility(View.VISIBLE);
            }
            setLocationButton.setTag(stand);
            setLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Stand stand = (Stand) view.getTag();
                    if (!TextUtils.isEmpty(plan.getId())) {
                        // With navigation, any running navigation is stopped before the new target
                        // is set together with the owning item. Without it, only a route to the
                        // stand is loaded. Either way the map opens on the navigation root's theme
                        // with this plan.
                        if (useNavigation) {
                            NavigationManager.getInstance().markStopped();
                            NavigationManager.getInstance().setTarget(stand.getId(), hasPlaces);
                        } else {
                            NavigationManager.getInstance().loadRoute(stand.getId());
                        }
                        callbacks.handleUri(GuideUriBuilder.themeUri(NavigationManager.getInstance().getRoot().getId(), plan.getId()));
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                    }
                }
            });
            stands.addView(view);
        }
        return true;
    }

    @Deprecated
    protected boolean addStandRowsLegacy(TableLayout stands, HasPlaces hasPlaces, LayoutInflater inflater) {
        // Same as addStandRowsWithHint with no hint, so each row shows its stand's own text.
        return addStandRowsWithHint(stands, hasPlaces, inflater, null);
    }

    /**
     * Rows for stands that are loaded as children of a MultiValueEntity. The flow matches
     * addStandRowsWithHint, except that sorting uses only NaturalOrderComparator on the stand
     * text, with no hall step.
     */
    protected boolean addStandRows(TableLayout stands, final MultiValueEntity hasPlaces, LayoutInflater inflater, String hintText) {
        final List<Staende> standList = hasPlaces.loadChildren();
        if (standList == null || standList.size() <= 0) {
            stands.setVisibility(View.GONE);
            return false;
        }
        final NaturalOrderComparator naturalComparator = new NaturalOrderComparator();

        Collections.sort(standList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStands((Staende) o1, (Staende) o2);
            }

            public int compareStands(Staende stand1, Staende stand2) {
                return naturalComparator.compare(stand1.toString(), stand2.toString());
            }
        });

        final AppConfig.MapLanguage currentLang = EyeGuideCFApp.getInstance().getMapLocalization();
        for (final Staende stand : standList) {
            // Looked up per stand and captured by both click handlers below.
            final FloorPlan plan = DatabaseManager.INSTANCE.findMap(stand.getId());
            final boolean useNavigation = AppSettings.isNavigationEnabled();
            final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.row_detail_view_stand_link, null);
            final Button standButton = (Button) view.findViewById(R.id.details_stand_location_bt);
            standButton.setVisibility(View.VISIBLE);
            String standText;
            // The hint replaces the stand text only when there is exactly one stand.
            if (standList.size() == 1 && !TextUtils.isEmpty(hintText)) {
                standText = hintText;
            } else {
                standText = stand.toString();
            }
            String[] parts = standText.split("\u00a0");
            // put a plain space between the two halves so the label can wrap there
            if (parts != null && parts.length % 2 == 0) {
                StringBuilder sb = new StringBuilder();
                for (int i=0; i<parts.length; ++i) {
                    sb.append(parts[i]);
                    if (i + 1 == parts.length / 2) {
                        sb.append(" ");
                    } else {
                        if (i < parts.length) {
                            sb.append("\u00a0");
                        }
                    }
                }
                standText =  sb.toString();
            }
            standButton.setText(standText);
            standButton.setTag(stand);
            standButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Staende stand = (Staende) view.getTag();
                    if (!TextUtils.isEmpty(plan.getId())) {
                        callbacks.handleUri(GuideUriBuilder.standIdUri(stand.getId()));
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                    }
                }
            });
            Button setLocationButton = (Button) view.findViewById(R.id.details_set_location_bt);
            // With BOOTH or NONE the set-location button is removed and the stand button fills the
            // row.
            if (currentLang == AppConfig.MapLanguage.BOOTH || currentLang == AppConfig.MapLanguage.NONE) {
                standButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                setLocationButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
                setLocationButton.setVisibility(View.GONE);
            } else {
                setLocationButton.setText(useNavigation ? R.string.start_navigation_text : R.string.i_am_here_text);
                AppUtils.setButtonDrawables(setLocationButton, useNavigation ? R.drawable.icon_routing : R.drawable.icon_youarehere, 0, 0, 0);
                setLocationButton.setVisibility(View.VISIBLE);
            }
            setLocationButton.setTag(stand);
            setLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Staende stand = (Staende) view.getTag();
                    // The same navigation flow as the legacy rows, with the entity passed as the
                    // target's owner.
                    if (!TextUtils.isEmpty(plan.getId())) {
                        if (useNavigation) {
                            NavigationManager.getInstance().markStopped();
                            NavigationManager.getInstance().setTarget(stand.getId(), hasPlaces);
                        } else {
                            NavigationManager.getInstance().loadRoute(stand.getId());
                        }
                        callbacks.handleUri(GuideUriBuilder.themeUri(NavigationManager.getInstance().getRoot().getId(), plan.getId()));
                    } else {
                        Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                    }
                }
            });
            stands.addView(view);
        }
        return true;
    }


    /**
     * Adds an image button per attachment. linearId greater than 0 places the buttons in that
     * child group, while visibility is always set on buttonLayout. With no attachments the whole
     * layout is hidden.
     */
    protected void addSocialButtons(ViewGroup buttonLayout, int linearId, HasAttachments hasAttachments, LayoutInflater inflater) {
        if (hasAttachments.getAttachments() == null || hasAttachments.getAttachments().isEmpty()) {
            buttonLayout.setVisibility(View.GONE);
            return;
        }
        ViewGroup group = buttonLayout;
        if (linearId > 0) group = (ViewGroup) buttonLayout.findViewById(linearId);
        for (SocialLink link : hasAttachments.getAttachments()) {
            SocialLink.SocialType type = link.getType();
            // INVALID links get no button.
            if (type == SocialLink.SocialType.INVALID) continue;
            ImageButton button = (ImageButton) inflater.inflate(R.layout.button_detail_social_entry, null);
            button.setVisibility(View.VISIBLE);
            button.setTag(link);
            int resId = -1;
            // The icon is chosen by social type.
            switch (type) {
                case BLOG: resId = R.drawable.asocial_icon_b; break;
                case FACEBOOK: resId = R.drawable.asocial_icon_f; break;
                case TWITTER: resId = R.drawable.asocial_icon_t; break;
                case GOOGLEPLUS: resId = R.drawable.asocial_icon_g; break;
                case YOUTUBE: resId = R.drawable.asocial_icon_y; break;
                case XING: resId = R.drawable.asocial_icon_x; break;
                case INSTAGRAM: resId = R.drawable.asocial_icon_i; break;
                case LINKEDIN: resId = R.drawable.asocial_icon_l; break;
                case PINTEREST: resId = R.drawable.asocial_icon_p; break;
                case KUNUNU: resId = R.drawable.asocial_icon_k; break;
                case VIMEO: resId = R.drawable.asocial_icon_v; break;
            }
            button.setImageResource(resId);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final SocialLink link = (SocialLink) view.getTag();
                    // The internal handler gets the link only when the internal browser is enabled
                    // and isValid returns false; every other case starts an external ACTION_VIEW
                    // on the link value.
                    if (EyeGuideCFApp.getInstance().isInternalBrowserEnabled() && !link.isValid()) {
                        callbacks.handleUri(Uri.parse(link.getValue()));
                    } else {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getValue())));
                    }
                }
            });
            group.addView(button);
        }
        buttonLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Fills the session list only while the layout has exactly one child, so a repeated call does
     * not add the rows twice. The layout is shown whenever the list is non-empty and hidden when
     * it is null or empty.
     */
    protected void addSessionItems(LinearLayout sessionLayout, List<Lecture> sessionList) {
        if (sessionList != null && !sessionList.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            final List<View> itemList = new ArrayList<>();
            if (sessionLayout.getChildCount() == 1) {
                for (int i = 0; i < sessionList.size(); ++i) {
                    final Lecture session = sessionList.get(i);
                    View item = inflater.inflate(R.layout.person_details_session_item, sessionLayout, false);

                    ImageView fav = (ImageView) item.findViewById(R.id.session_item_fav);
                    fav.setTag(session);
                    // The favourite icon comes from the session's flags. A click toggles the
                    // favourite and redraws the icon from the value that toggleFavourite returns.
                    fav.setImageResource(AppUtils.getFavIconRes(session, session.getFlags()));
                    fav.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int drawableId = AppUtils.getFavIconRes(session, session.toggleFavourite());
                            (((ImageView) v)).setImageResource(drawableId);
                        }
                    });

                    Button title = (Button) item.findViewById(R.id.session_item_title);
                    // Sessions with flag 16 get the highlight colour as the title background.
                    if (session.hasFlag(16))
                        title.setBackgroundColor(AppSettings.getHighlightColor());

                    Button time = (Button) item.findViewById(R.id.session_item_time);
                    title.setText(session.getTitle());
                    time.setText(AppUtils.formatDateRange(session.getStart(), session.getEnd()));

                    // The title opens the session's detail URI, and the time button adds the
                    // session to the calendar.
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = GuideUriBuilder.talkUri(session.getId());
                            callbacks.handleUri(uri);
                        }
                    });
                    time.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntentFactory.addEventToCalendar(getActivity(), session);
                        }
                    });

                    itemList.add(item);
                    sessionLayout.addView(itemList.get(i));
                    // Every row except the last shows its divider.
                    if (i != (sessionList.size() - 1)) {
                        item.findViewById(R.id.session_item_divider).setVisibility(View.VISIBLE);
                    }
                }
            }
            sessionLayout.setVisibility(View.VISIBLE);
        } else {
            sessionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up both views by the given ids. Items are added only while the layout is not yet
     * visible, so the list fills once. The shared themesExpanded state is re-applied on every
     * call, and the toggle listener keeps it current for onSaveInstanceState.
     */
    protected void addCategories(int layout, int textView, List<Category> categoryList) {
        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(layout);

        AutoCollapseLinearLayout collapseLayout = (AutoCollapseLinearLayout) this.rootView.findViewById(textView);
        collapseLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggled(boolean expanded) {
                themesExpanded = expanded;
            }
        });
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<View> itemList = new ArrayList<>();
        if (linearLayout.getVisibility() != View.VISIBLE) {
            for (int i = 0; i < categoryList.size(); i++) {
                Category category = categoryList.get(i);
                View item = inflater.inflate(R.layout.category_list_item, linearLayout, false);
                TextView categoryTitle = (TextView) item.findViewById(R.id.text_view_text);
                categoryTitle.setText(category.getTitle());
                categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                itemList.add(item);
                collapseLayout.addToContent(itemList.get(i));
            }
            linearLayout.setVisibility(View.VISIBLE);
        }

        collapseLayout.setState(themesExpanded);
    }

    /**
     * Like addCategories, but the collapse layout is the categories view inside the given parent.
     * The parent's visibility decides whether the items are added.
     */
    protected void addCategoriesInLayout(int parent, List<Category> categoryList) {
        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(parent);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        List<View> itemList = new ArrayList<>();
        AutoCollapseLinearLayout collapseLayout = (AutoCollapseLinearLayout) linearLayout.findViewById(R.id.categories);
        collapseLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
            @Override
            public void onToggled(boolean expanded) {
                themesExpanded = expanded;
            }
        });
        if (linearLayout.getVisibility() != View.VISIBLE) {
            for (int i = 0; i < categoryList.size(); i++) {
                Category category = categoryList.get(i);
                View item = inflater.inflate(R.layout.category_list_item, linearLayout, false);
                TextView title = (TextView) item.findViewById(R.id.text_view_text);
                title.setText(category.getTitle());
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                itemList.add(item);
                collapseLayout.addToContent(itemList.get(i));
            }
            linearLayout.setVisibility(View.VISIBLE);
        }

        collapseLayout.setState(themesExpanded);
    }

    /**
     * Walks up the parent chain from the category with id key and joins the ancestors' titles,
     * outermost first. It stops before the top ancestor with no parent and before stopId. Example:
     * theme T under P1 under P2 under root R gives "P2", separator, "P1". It returns null if no
     * title was collected. Each id is assumed to resolve to a category.
     */
    private String buildBreadcrumb(String key, String stopId) {
        StringBuilder sb = new StringBuilder();
        Category category = DatabaseManager.INSTANCE.getCategory(key);

        while (category.hasParent()) {
            category = DatabaseManager.INSTANCE.getCategory(category.getParentId());
            if (!category.hasParent()) break;
            if (category.getId().equals(stopId)) break;
            if (sb.length() > 0) {
                // The separator goes in front of the text gathered so far, because titles are
                // prepended while walking outward.
                sb.insert(0, " \u226b ");
            }
            sb.insert(0, category.getTitle());
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    protected TextView createHintView(Context context, String text) {
        return createTextView(context, text, Color.GRAY);
    }
    
    /**
     * Horizontal padding is 16 dp converted with the display density; at density 2 that is 32
     * pixels on each side.
     */
    protected TextView createTextView(Context context, String text, @ColorInt int color) {
        int padding = (int)(EyeGuideCFApp.getInstance().getDisplayMetrics().density * 16);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setPadding(padding, 0, padding, 0);
        return tv;
    }
    
    /**
     * Inserts one collapsible section for a theme group at index in parent; an empty theme list
     * adds nothing. Each theme becomes a DetailViewItem, and a pinned hint view is added whenever
     * its breadcrumb differs from the previous one. The section opens in the state stored for the
     * group id in expandedGroups, or collapsed if none is stored.
     */
    protected void addThemeSection(final List<Category> themeList, int resLayout,
        final LinearLayout parent, int index, final Category group, final BaseItem baseItem,
        final boolean defaultSelect) {

        final String title = group.getTitle();
        if (!themeList.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());

            //noinspection ConstantConditions
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(resLayout, parent, false);

            AutoCollapseLinearLayout collapseLinearLayout = (AutoCollapseLinearLayout) linearLayout.findViewById(R.id.detail_view_theme_item_auto_collapse_linear_layout);
            collapseLinearLayout.setToggleListener(new AutoCollapseLinearLayout.ToggleListener() {
                @Override
                public void onToggled(boolean expanded) {
                    // Records the toggle so the state survives onSaveInstanceState and later
                    // rebuilds.
                    expandedGroups.put(group.getId(), expanded);
                }
            });
            linearLayout.setVisibility(View.VISIBLE);

            ((TextView) linearLayout.getChildAt(0)).setText(title, TextView.BufferType.NORMAL);

            int count = 0;

            String lastHint = null;
            View view = null;
            for (final Category theme : themeList) {
                count++;
                String hint = buildBreadcrumb(theme.getId(), group.getId());
                // For consecutive themes with the same breadcrumb, the earlier row's separator is
                // hidden instead of repeating the hint. Example: hints X, X, Y give a pinned X,
                // two rows with no separator between them, then a pinned Y before the third row.
                if (hint != null) {
                    if (!hint.equals(lastHint)) {
                        collapseLinearLayout.addPinnedView(createHintView(collapseLinearLayout.getContext(), hint));
                    } else {
                        if (view != null) view.findViewById(R.id.detail_view_item_separator).setVisibility(View.GONE);
                    }
                }
                lastHint = hint;

                // The last flag is count < size, so it is true for every theme but the last.
                final DetailViewItem item = new DetailViewItem(inflater, collapseLinearLayout, getResources(), count < themeList.size());
                item.setTexts(new String[]{theme.getTitle()});

                // A row is clickable if the theme has flag 128, or if defaultSelect is set and the
                // item is a Company2. Other rows also lose their right drawable, and so does every
                // row when baseItem is null.
                boolean showCallToAction = theme.hasFlag(128)
                        || (defaultSelect && (baseItem instanceof Company2));
                if (baseItem == null || !showCallToAction) item.setRightDrawable((Drawable) null);
                view = item.getView();

                if (showCallToAction) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri link = null;
                            // The flag-128 branch picks the URI by item type: a company
                            // presentation id resolves to the company's persistent id, other
                            // Company2 themes open a titled id, a Vehicle opens a collection and a
                            // Product opens a list.
                            if (theme.hasFlag(128)) {
                                if (baseItem instanceof Company2) {
                                    if (theme.getId().startsWith("COMPANYPRESENTATION")) {
                                        String id = ((Company2) baseItem).getId();
                                        link = GuideUriBuilder.companyUri(DatabaseManager.INSTANCE.findPersistentId(id, theme.getId()));
                                    } else {
                                        link = GuideUriBuilder.titledIdUri(theme.getId(), theme.getTitle());
                                    }
                                } else if (baseItem instanceof Vehicle) {
                                    link = GuideUriBuilder.collectionUri(theme.getId(), theme.getTitle());
                                } else if (baseItem instanceof Product) {
                                    link = GuideUriBuilder.listUri(theme.getId(), theme.getTitle());
                                }
                            } else if (defaultSelect && baseItem instanceof Company2) {
                                String id = baseItem.getId();
                                link = GuideUriBuilder.companyUri(DatabaseManager.INSTANCE.findPersistentId(id, theme.getId()));
                            }
                            callbacks.handleUri(link);
                        }
                    });
                }
                collapseLinearLayout.addToContent(view);
            }
            Boolean expanded = expandedGroups.get(group.getId());
            collapseLinearLayout.setState(expanded != null ? expanded.booleanValue() : false);
            parent.addView(linearLayout, index);
        }
    }

    /**
     * Groups themes by root id and skips any theme without one. It then inserts one section per
     * group found by findThemesByIds, in that result's order, starting at the position of
     * defaultLayout. Example: defaultLayout at index 3 with two groups puts sections at 3 and 4
     * and moves defaultLayout to 5.
     */
    protected void addThemeSections(List<Category> themeList, int defaultLayout, BaseItem baseItem, final Map<String, Company2> groupMap) {
        if (!themeList.isEmpty()) {
            final Map<String, List<Category>> themeMap = new HashMap<>();
            for (Category theme : themeList) {
                String groupId = theme.getRootId();
                if (groupId == null) {
                    continue;
                }
                List<Category> list = themeMap.get(groupId);
                if (list == null) {
                    list = new ArrayList<>();
                    themeMap.put(groupId, list);
                }
                list.add(theme);
            }
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(defaultLayout);
            LinearLayout parent = (LinearLayout) linearLayout.getParent();
            int index = parent.indexOfChild(linearLayout);
            ArrayList<String> keys = new ArrayList<>(themeMap.keySet());
            List<Category> groups = DatabaseManager.INSTANCE.findThemesByIds(keys);
            for (Category group : groups) {
                List<Category> list = themeMap.get(group.getId());
                // defaultSelect is true when groupMap has a non-null entry for the group id.
                addThemeSection(list, R.layout.detail_view_theme_item, parent, index++, group, baseItem, groupMap != null && groupMap.get(group.getId()) != null);
            }
        }
    }
    
    /**
     * Action 3 starts the camera capture and action 5 downloads resource; any other action goes to
     * the base class.
     */
    @Override
    public void onPermissionGranted(int action) {
        if (action == 3) {
            startPhotoCapture();
        } else if (action == 5) {
            new  ResourceDownloadTask().execute(resource);
        } else {
            super.onPermissionGranted(action);
        }
    }
    
    /**
     * lastFile is set before the camera starts so onActivityResult knows where the picture went.
     * If the media file cannot be created, the IOException is logged and no capture starts.
     */
    private void startPhotoCapture() {
        try {
            File shareFile = StorageManager.INSTANCE.getMediaFile(getShareFileName(), false);
            lastFile = shareFile.getAbsolutePath();
            IntentFactory.startCameraCapture(this, shareFile);
        } catch (IOException e) {
            AppLog.logException(e);
        }
    }

    protected void shareLecture(final Favouritable lecture) {
        shareLectureWithNote(lecture, null);
    }

    /**
     * Builds share text for a Lecture from the lecture template or for a Job from its fields, then
     * offers it through an ACTION_SEND chooser. Any other type leaves the text empty, and nothing
     * is shared.
     */
    protected void shareLectureWithNote(final Favouritable lecture, String pageText) {
        if (lecture != null) {
            String template = EyeGuideCFApp.getInstance().getConfig().getStringOrDefault("defaultLectureTemplate", "");
            String mainTemplate = EyeGuideCFApp.getInstance().getConfig().getStringOrDefault("defaultCompanyTemplate", "");
            String text = "";

            String note = SyncManager.getInstance().getNoteText(lecture.getId(), lecture.getClass());

            if (lecture instanceof Lecture) {
                Lecture vortrag = (Lecture)lecture;
                // Placeholders are replaced in turn: title, location, date and time, then note. A
                // missing location falls back to the display name.
                text = template.replace("$(TITLE)", vortrag.getTitle());

                String location = vortrag.getLocation();

                if (TextUtils.isEmpty(location)) {
                    location = vortrag.getDisplayName();
                }
                text = text.replace("$(LOCATION)", location);

                // If the start date cannot be formatted, the exception is swallowed and any
                // remaining date and time placeholders stay in the text.
                try {
                    Date date = vortrag.getStart();
                    text = text.replace("$(DATE)", AppUtils.formatDate(date));
                    text = text.replace("$(TIME)", AppUtils.formatTime(date));
                } catch (Exception ignored) {
                }

                if (!TextUtils.isEmpty(note)) {
                    text = text.replace("$(NOTE)", note);
                } else {
                    text = text.replace("$(NOTE)", "");
                }
            } else if (lecture instanceof Job) {
                Job job = (Job)lecture;
                // A job's text is its title, the company name, the page text, the URL and the
                // note, each set apart by a blank line when present.
                text = job.getJobTitle();
                de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor org = job.getCompany();
                if (org != null) {
                    text += "\n\n" + org.getName();
                }
                // read the page text from the web view first, then share again with it
                if (pageText == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Two passes: this call returns right away, and the callback calls
                    // shareLectureWithNote again with a non-null page text, an empty string if
                    // nothing came back, so the second pass does not evaluate again.
                    webView.evaluateJavascript(
                            "(function() { return (document.getElementsByTagName('BODY')[0].innerText); })();",
                            new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object value) {
                                    onTextReceived((String) value);
                                }

                                public void onTextReceived(String text) {
                                    if (text != null) {
                                        // evaluateJavascript passes the result as a JSON string.
                                        // The surrounding quotes are stripped and each escaped \n
                                        // becomes a newline, so a value of "Line1\nLine2" in
                                        // quotes becomes two lines.
                                        if (text.startsWith("\"") && text.endsWith("\"")) {
                                            text = text.substring(1, text.length() - 1);
                                        }
                                        text = text.replaceAll("\\\\n", "\n");
                                    }
                                    shareLectureWithNote(lecture, text == null ? "" : text);
                                }
                            }
                    );
                    return;
                }
                if (!TextUtils.isEmpty(pageText)) text += "\n\n" + pageText;
                if (job.getUrl() != null) {
                    text += "\n\n" + job.getUrl();
                }
                if (!TextUtils.isEmpty(note)) {
                    text += "\n\n" + note;
                }
            }
            if (!TextUtils.isEmpty(text)) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                sharingIntent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(sharingIntent, "Teilen..."));
            }
        }
    }

    /**
     * Builds share text by item type: a Company2 fills the company template, a Product or
     * BrandItem shares its title, and a PressInfo shares its title and info on two lines. Other
     * types leave the text empty, so nothing is shared.
     */
    protected void shareCompany(final Exhibitor company) {
        if (company != null) {
            String mainTemplate = EyeGuideCFApp.getInstance().getConfig().getStringOrDefault("defaultCompanyTemplate", "");
            String text = "";

            // The note is looked up by the item's key and its category's entity class.
            String note = SyncManager.getInstance().getNoteText(company.getKey(), company.getCategory().getEntityClass());

            if (company instanceof Company2) {
                Company2 exhibitor = (Company2)company;
                if (!TextUtils.isEmpty(note)) {
                    text = mainTemplate.replace("$(NOTE)", note);
                } else {
                    text = mainTemplate.replace("$(NOTE)", "");
                }
    
                // A missing website becomes an empty string so $(WEB) disappears from the text.
                String web = exhibitor.getWeb() != null ? exhibitor.getWeb() : "";
    
                text = text.replace("$(TITLE)", exhibitor.getTitle());
                // $(LOCATION) is filled from the halls and the stands, separated by a space.
                text = text.replace("$(LOCATION)", exhibitor.getHalls() + " " + exhibitor.getStands());
                text = text.replace("$(WEB)", web);
            } else if (company instanceof Product) {
            	text = ((Product) company).getTitle();
            } else if (company instanceof BrandItem) {
            	text = ((BrandItem) company).getTitle();
            } else if (company instanceof PressInfo) {
            	PressInfo pressInfo = (PressInfo) company;
            	text = pressInfo.getTitle() + "\n" + pressInfo.getInfo();
            }
            if (!TextUtils.isEmpty(text)) {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                sharingIntent.setType("text/plain");
                getActivity().startActivity(Intent.createChooser(sharingIntent, "Teilen..."));
            }
        }
    }

    /**
     * Returns null if the id is not in the view. With empty text the button is returned unchanged:
     * its text, listener and visibility are left as they were.
     */
    protected Button setLinkButton(String text, int layoutId, View.OnClickListener linkListener) {
        Button button = (Button)getView().findViewById(layoutId);
        if (button == null) return null;
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
            button.setOnClickListener(linkListener);
            button.setVisibility(View.VISIBLE);
        }
        return button;
    }

    /**
     * The task fills headerView and contentLayout for the newer model.
     */
    protected void loadGuideText(Favouritable lecture) {
        GuideTextLoadTask task = new GuideTextLoadTask(headerView,contentLayout);
        task.execute(lecture);
    }

    @Deprecated
    protected void loadCompany(Exhibitor lecture) {
        TextLoadTask task = new TextLoadTask(headerView,contentLayout);
        task.execute(lecture);
    }

    /**
     * The anonymous subclass hands the task this fragment's gallery and container.
     */
    protected void loadGuideGallery(Favouritable lecture) {
        GuideGalleryLoadTask task = new GuideGalleryLoadTask() {
            @Override
            public EyeGuideCFGallery getGallery() {
                return gallery;
            }
    
            @Override
            public ViewGroup getContainer() {
                return galleryContainer;
            }
        };
        // Starting the task again after a capture lets a newly stored picture appear.
        task.execute(lecture);
    }
    
    @Deprecated
    protected void loadCompanyGallery(Exhibitor lecture) {
        GalleryLoadTask task = new GalleryLoadTask() {

            @Override
            public EyeGuideCFGallery getGallery() {
                return gallery;
            }
    
            @Override
            public ViewGroup getContainer() {
                return galleryContainer;
            }
        };
        task.execute(lecture);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(getClass().getSimpleName() + " onActivityResult");
        // Request 99 is the camera capture started in startPhotoCapture. The picture is stored only if
        // the capture succeeded and the file exists. It is attached to lecture when set, else to
        // company, and lastFile is cleared so it is not added twice.
        if (requestCode == IntentFactory.REQUEST_CAMERA) {
            Activity activity = getActivity();
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(lastFile) && new File(lastFile).exists()) {
                if (lecture != null) {
                    SyncManager.getInstance().updatePicNote(lecture.getId(), lecture.getEntityClass(), lecture.getName(), lastFile);
                    lastFile = null;
                    if (lecture.isFavouritable()) {
                            int collectionId = lecture.getFlags();
                            // Bits 4 or 8 in the state mean saveState is skipped. Example: flags 4
                            // give retain true, while flags 1 give false and trigger saveState.
                            boolean retain = (collectionId & 4) != 0 || (collectionId & 8) != 0;
                            if (!retain) SyncManager.getInstance().saveState(lecture.getId(), lecture.getEntityClass(), lecture.getName());
                    }
                    loadGuideGallery(lecture);
                } else {
                    SyncManager.getInstance().updatePicNote(company.getId(), company.getCategory().getEntityClass(), company.getTitle(), lastFile);
                    lastFile = null;

                    if (company.isVisibleInGuide()) {
                        // For a company the state comes from SyncManager by key instead of from
                        // the item's own flags.
                        int collectionId = SyncManager.getInstance().getState(company.getKey(), company.getCategory().getEntityClass());
                        boolean retain = (collectionId & 4) != 0 || (collectionId & 8) != 0;
                        if (!retain) SyncManager.getInstance().saveState(company.getId(), company.getCategory().getEntityClass(), company.getTitle());
                    }
                    loadCompanyGallery(company);
                }
            }
        }
    }

    /**
     * Decodes the file once without scaling. When that image is under 200 pixels high, it decodes
     * again with an input density of 240 and the display's target density, so a target of 480
     * doubles the size. It returns null when decoding fails or an IOException occurs, which is
     * logged.
     */
    protected Bitmap decodeScaledBitmap(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;
        options.inDither = false;
        try {
            Bitmap image = BitmapFactory.decodeStream(imageFile.toURI().toURL().openStream(), null, options);
            if (image != null && image.getHeight() < 200 && image.getHeight() < 300) {
                options.inTargetDensity = DisplayHelper.getTargetDensity();
                options.inScaled = true;
                options.inDensity = 240;
                image = BitmapFactory.decodeStream(imageFile.toURI().toURL().openStream(), null, options);
            }
            return image;
        } catch (IOException io) {
            AppLog.logTaggedException(this.getClass().getName(), io);
        }
        return  null;
    }

    /**
     * The view becomes visible even when the file is null, in which case its current image is
     * kept.
     */
    protected void showImage(ImageView imageView, File imageFile) {
        imageView.setVisibility(View.VISIBLE);
        if (imageFile != null) {
            setImageFile(imageView, imageFile);
        }
    }

    /**
     * A non-empty logo version is used as the base URL for a Glide download of the file's name,
     * and the file is decoded locally only when that download fails. Without a version, the local
     * file is decoded at once. getLogoVersion returns null here, so only subclasses that override
     * it use Glide.
     */
    protected void loadLogo(final View rootView, final ImageView logoView, final File imageFile, final String timestamp) {
        logoView.setVisibility(View.VISIBLE);
        if (imageFile != null) {
            String logoVersion = getLogoVersion();
            if (logoVersion != null && logoVersion.length() > 0) {
                loadLogoGlide(rootView, logoView, logoVersion, imageFile, timestamp);
            } else {
                setImageFile(logoView, imageFile);
            }
        }
    }

    protected void loadLogoGlide(final View rootView, final ImageView logoView, String baseUrl, final File imageFile, final String timestamp) {
        // Glide downloads to a file in its own cache. The callbacks expect a
        // details_logo_progressbar view under rootView.
        Glide.with(this).downloadOnly().load(buildImageUrl(imageFile.getName(), baseUrl, timestamp)).into(new com.bumptech.glide.request.target.SimpleTarget<File>() {

            @Override
            public void onResourceReady(@NonNull File resource, @Nullable com.bumptech.glide.request.transition.Transition<? super File> transition) {
                // On success the downloaded file is shown and the progress is hidden. On failure
                // the progress is hidden too and the local file is shown instead.
                setImageFile(logoView, resource);
                rootView.findViewById(R.id.details_logo_progressbar).setVisibility(View.GONE);
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                rootView.findViewById(R.id.details_logo_progressbar).setVisibility(View.GONE);
            }

            @Override
            public void onLoadFailed(@Nullable Drawable placeholder) {
                rootView.findViewById(R.id.details_logo_progressbar).setVisibility(View.GONE);
                setImageFile(logoView, imageFile);
            }
        });
    }

    protected String getLogoVersion() {
        return null;
    }

    /**
     * Treats version as a base URL, adds a slash if missing, and appends a ts query when the
     * timestamp is non-empty. Example: "v2", "a.png", "17" gives "v2/a.png?ts=17"; an empty
     * timestamp gives "v2/a.png".
     */
    protected String buildImageUrl(String fileName, String version, String timestamp) {
        String baseUrl = version;
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        return baseUrl + fileName + (!TextUtils.isEmpty(timestamp) ? ("?ts=" + timestamp) : "");
    }

    void setImageFile(ImageView imageView, File imageFile) {
        Bitmap image = decodeScaledBitmap(imageFile);
        setImageBitmapWithMargins(imageView, image);
    }

    /**
     * A null bitmap leaves the current image in place, but the layout params are still replaced.
     * The margins are 15 raw pixels, not dp.
     */
    void setImageBitmapWithMargins(ImageView imageView, Bitmap image) {
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 0, 15, 0);
        imageView.setLayoutParams(params);
    }

    /**
     * For a favouritable item, the icon reflects its flags and the listener is attached. Otherwise
     * the icon and listener are removed, and clickable is cleared last, because setting a click
     * listener makes a view clickable. updateFavoriteStatus later relies on that flag.
     */
    protected void setFavoriteButton(String title, Favouritable lecture, View.OnClickListener clickListener) {
        favoriteButton.setText(title);
        if (lecture.isFavouritable()) {
            AppUtils.setButtonDrawables(favoriteButton, AppUtils.getFavIconRes(lecture, lecture.getFlags()), 0, 0, 0);
            favoriteButton.setOnClickListener(clickListener);
        } else {
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favoriteButton.setOnClickListener(null);
            favoriteButton.setClickable(false);
        }
    }

    @Deprecated
    protected void setFavoriteButtonLegacy(String title, FavouritableItem lecture, View.OnClickListener clickListener) {
        favoriteButton.setText(title);
        if (lecture.isFavouritable()) {
            AppUtils.setButtonDrawables(favoriteButton, AppUtils.getFavIconResLegacy(lecture, lecture.getFavouriteState()), 0, 0, 0);
            favoriteButton.setOnClickListener(clickListener);
        } else {
            favoriteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            favoriteButton.setOnClickListener(null);
            favoriteButton.setClickable(false);
        }
    }

    /**
     * Redraws the icon for newValue only when the button is clickable, which setFavoriteButton
     * allows only for favouritable items. Otherwise it just logs a warning.
     */
    protected void updateFavoriteStatus(Favouritable lecture, Integer newValue) {
        if (favoriteButton.isClickable()) {
            AppUtils.setButtonDrawables(favoriteButton, AppUtils.getFavIconRes(lecture, newValue.intValue()), 0, 0, 0);
        } else {
            AppLog.warn("setting fav status on non-favorable entity");
        }
    }

    @Deprecated
    protected void updateFavoriteStatusLegacy(FavouritableItem lecture, Integer newValue) {
        if (favoriteButton.isClickable()) {
            AppUtils.setButtonDrawables(favoriteButton, AppUtils.getFavIconResLegacy(lecture, newValue.intValue()), 0, 0, 0);
        } else {
            AppLog.warn("setting fav status on non-favorable entity");
        }
    }

    /**
     * Empty text changes nothing. Otherwise the target layout is shown, the text is wrapped in a
     * body with the app's font style unless it already contains "<body", and it is loaded with
     * getBaseUrl as the base. webLoading stays true until onPageFinished.
     */
    protected void loadHtmlContent(String text, @IdRes int layoutId) {
        if (!TextUtils.isEmpty(text)) {
            //noinspection ConstantConditions
            getView().findViewById(layoutId).setVisibility(View.VISIBLE);
            String style = "<body style=\"margin: 0; padding: 0;\">" + TypefaceHelper.getFontStyle();
            if (text.contains("\"ytplayer\"")) {
            	// Inside embed-container, the padding-bottom percentage sets the player's aspect
            	// ratio: 56.25 percent is 9/16, a 16:9 frame, and the ratio4x3 variant's 75
            	// percent is 3/4.
            	style += "<style>.embed-container { position: relative; padding-bottom: 56.25%; height: 0; overflow: hidden; width: 100%; height: auto; } .embed-container iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%;} .embed-container.ratio4x3 { padding-bottom: 75%; }</style>";
            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            	webView.getSettings().setJavaScriptEnabled(true);
                // Below KitKat the embedded player also gets automatic window opening, plugins and
                // a WebChromeClient.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	                webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	                webView.setWebChromeClient(new WebChromeClient());
                }
            }
            if (!text.contains("<body")) text = style + text + "</body>";
            webLoading = true;
            webView.loadDataWithBaseURL(getBaseUrl(), text, "text/html", "UTF-8", null);
            // Queued right after the content so the highlight script runs on the loaded page.
            applySearchHighlight(webView);

            final NestedScrollView scrollView = ((NestedScrollView) DetailFragment.this.getView());
            // Scroll offset taken before the page loads, used in onPageFinished below.
            final int initialScroll = scrollView.getScrollY();

            webView.setWebViewClient(new LinkInterceptWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    webLoading = false;
                    // A pending saved position, a non-zero starting offset, or a page still at the
                    // top leads to scrollToSavedPosition, which only scrolls for a positive saved
                    // position. Otherwise, meaning a start at 0 that the load has moved down, the
                    // view is scrolled back to initialScroll, which is 0, the top.
                    if (scrollPosition > 0 || initialScroll != 0 || scrollView.getScrollY() <= 0) {
                        scrollToSavedPosition();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        AppUtils.scrollWhenLaidOut(scrollView, layoutListener, 0, initialScroll);
                    }
                }

                @Override
                public void onUrlSelected(WebView view, String href) {
                    Uri uri = Uri.parse(href);
                    // mailto links become an ACTION_SEND chooser with the recipient, subject, cc
                    // and body taken from the link, after which the page is reloaded.
                    if (href.startsWith("mailto")) {
                        MailTo mailTo = MailTo.parse(href);
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
                        i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                        startActivity(Intent.createChooser(i, getString(R.string.send_email)));
                        view.reload();
                    } else if (href.startsWith("tel") || href.startsWith("market")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        // A relative link becomes an app URI with the path as a query. Example:
                        // "img/a.html" gives "<uriScheme>://<uriHostAbstracts>?path=/img/a.html".
                        if (uri.isRelative()) {
                            Uri mapUri = Uri.parse(EyeGuideCFApp.getInstance().uriScheme + "://" + EyeGuideCFApp.getInstance().uriHostAbstracts + "?path=/" + uri.getPath());
                            callbacks.handleUri(mapUri);
                        } else {
                            // file links go through trackedUri with an empty second argument, and
                            // every other absolute link is handed over unchanged.
                            if (uri.getScheme().equals("file")) {
                                callbacks.handleUri(GuideUriBuilder.trackedUri(href, ""));
                            } else {
                                callbacks.handleUri(uri);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Example: a search for O'Neil becomes searchhi.process('O\'Neil'). The highlight script
     * string resource plus that call is run as a javascript: URL, with JavaScript enabled first.
     */
    protected void applySearchHighlight(WebView view) {
        if (!TextUtils.isEmpty(searchText)) {
            // escape the search text so it stays inside the JavaScript string literal
            String escapedSearch = searchText.replace("\\", "\\\\").replace("'", "\\'");
            String text = getString(R.string.search_hightlight_script) + " searchhi.process('" + escapedSearch + "');";
            final String js = "javascript: " + text;
            view.getSettings().setJavaScriptEnabled(true);
            view.loadUrl(js);
        }
    }

    protected Intent mailIntent(String mailAddress) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+mailAddress));
    }

    protected Intent phoneIntent(String phoneNumber) {
        // Any "(0)" is removed before dialing; for example "+12 (0)345 678" becomes "+12 345 678".
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber.replaceAll("\\(0\\)","")));
    }

    protected Intent faxIntent(String faxNumber) {
        // Any "(0)" is removed the same way, under the fax scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("fax:" + faxNumber.replaceAll("\\(0\\)","") ));
    }

    /**
     * Returns without a dialog when IntentFactory reports the maps dialog as disabled. Yes starts
     * a geo query for the address; if no app handles it, a short toast is shown.
     */
    protected void showMapsDialog(final String address) {

        if (IntentFactory.isMapsDialogDisabled()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.open_google_maps))
            .setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address ));
                    try {
                        builder.getContext().startActivity(geoIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(),R.string.google_maps_unavailable, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            })
            .setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        builder.create().show();
    }

    /**
     * With the internal browser the URI gets an http prefix via withHttpPrefix and is handed to
     * callbacks; otherwise the website-open dialog is requested with the URI under the "uri" key.
     */
    protected void openUri(String uri) {
        if (EyeGuideCFApp.getInstance().isInternalBrowserEnabled()) {
            callbacks.handleUri(Uri.parse(GuideUriBuilder.withHttpPrefix(uri)));
        } else {
            Bundle args = new Bundle();
            args.putString("uri", uri);
            requestShow(BaseActivity.DIALOG_WEBSITE_OPEN, args);
        }
    }

    /**
     * A null or empty list leaves the container untouched. Otherwise the container is cleared and
     * one row is added per person, with a bold heading before the first person of each distinct
     * note.
     */
    protected void addPersonList(LayoutInflater inflater, View view, int resId, List<Person> list) {
        if (list == null || list.isEmpty()) return;
        final LinearLayout container = (LinearLayout) view.findViewById(resId);
        container.removeAllViews();
        container.setVisibility(View.VISIBLE);

        List<String> titleEntries = new ArrayList<>();
        for (int i=0; i<list.size(); ++i) {
            final Person person = list.get(i);
            if (titleEntries.isEmpty() || !titleEntries.contains(person.getNote())) {
                titleEntries.add(person.getNote());

                int dividerThickness = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, EyeGuideCFApp.getInstance().getDisplayMetrics()));
                View divider1 = new View(view.getContext());
                View divider2 = new View(view.getContext());
                TextView title = new TextView(view.getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The heading is indented by 16 dp, converted with the resources' display density.
                layoutParams.setMargins((int) (16 * getResources().getDisplayMetrics().density), 0, 0, 0);
                title.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dividerThickness);
                divider1.setLayoutParams(dividerLayoutParams);
                divider2.setLayoutParams(dividerLayoutParams);
                divider1.setBackgroundColor(getResources().getColor(R.color.primary_color));
                divider2.setBackgroundColor(getResources().getColor(R.color.primary_color));
                title.setTextColor(getResources().getColor(R.color.primary_color));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                title.setTypeface(null, Typeface.BOLD);

                // The heading shows the person's tag when the next person has the same note, and
                // the note itself otherwise. Example: notes A, A, B give a heading with the first
                // person's tag, no heading for the second, and heading "B" for the third.
                if (list.size() > i + 1 && list.get(i + 1).getNote().equals(person.getNote())) {
                    title.setText(person.getTag());
                } else {
                    title.setText(person.getNote());
                }
                container.addView(title);

            }
            DetailViewItem item = new DetailViewItem(inflater, container, getResources());
            item.setTexts(person.getDisplayName(), person.getPosition(), person.getCompany());
            String imageFileName = person.getImage();
            // Shows the person's stored image if there is a file, else the default person icon. A
            // click opens the person's detail URI.
            final File imageFile = StorageManager.INSTANCE.getPersonFile(imageFileName);
            if (imageFile != null) {
                item.setImageFile(imageFile);
            } else {
                item.setLeftImageResource(R.drawable.person);
            }
            View personItem = item.getView();
            personItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri personURI = GuideUriBuilder.personUri(person.getId());
                    callbacks.handleUri(personURI);
                }
            });
            container.addView(personItem);
        }
    }

    /**
     * Downloads a media file to its local path on a background thread, shows progress before
     * starting, and on the main thread refreshes the button, records the download and opens the
     * file.
     */
    protected class ResourceDownloadTask extends AsyncTask<MediaFile, Void, Integer> {
        
        private MediaFile downloadResource;
        private File downloadedFile;

        protected Integer doInBackground(MediaFile... file) {
            downloadResource = file[0];
            // Stays -1 when there is no local path, when the file already exists so nothing is
            // fetched, or when the fetch throws.
            int status = -1;
            String filename = downloadResource.getLocalPath();
            if (filename != null) {
                downloadedFile = new File(filename);
                if (!downloadedFile.exists()) {
                    // Creates missing parent directories before the output stream is opened.
                    if (!downloadedFile.getParentFile().exists()) {
                        downloadedFile.getParentFile().mkdirs();
                    }
                    try {
                        FileOutputStream target = new FileOutputStream(downloadedFile);
                        status = HttpHelper.fetchToStream(downloadResource.getUrl(), target).getStatusCode();
                        target.flush();
                        target.close();
                        // Any status other than 200 deletes the partly written file, as does an
                        // exception, so a failed download leaves no file behind.
                        if (status == 200) {
                            AppLog.debug("resource download successful");
                        } else {
                            AppLog.debug("resource download failed: code " + status);
                            downloadedFile.delete();
                        }
                    } catch (Exception ex) {
                        AppLog.logClassException(ResourceDownloadTask.class, ex);
                        downloadedFile.delete();
                    }
                }
            } else {
                AppLog.debug("Error downloading resource: empty filename");
            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected void onPostExecute(Integer returnCode) {
            onDownloadFinished(returnCode);
        }
        
        /**
         * Failure means there is no local path, or the file is missing and the code is not 200. An
         * existing file therefore counts as success even with status -1 and is opened without
         * downloading. On success the download is recorded against lecture, or company when
         * lecture is null.
         */
        protected void onDownloadFinished(Integer returnCode) {
            updateDownloadButton();
            requestDismiss();
            if (downloadedFile == null || (!downloadedFile.exists() && returnCode != 200)) {
                Toast.makeText(getContext(), getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
            } else {
                if (lecture != null) {
                    DownloadDatabase.getInstance().insert(downloadResource.getId(), lecture);
                } else {
                    DownloadDatabase.getInstance().insert(downloadResource.getId(), company);
                }
                IntentFactory.openPdf(DetailFragment.this, downloadedFile);
            }
        }
    }

    /**
     * Both the activity and rootView are checked because the runnable may run after the fragment
     * has lost its view or activity.
     */
    protected final Runnable hideKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && rootView != null) {
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
            }
        }
    };
}
