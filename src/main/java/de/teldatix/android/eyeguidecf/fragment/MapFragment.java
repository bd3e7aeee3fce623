/*
 * Shows one hall, or the root site map, as a tiled map view and draws on it stand highlights,
 * point-of-interest pins, a floor list, the user's location and a route with step instructions.
 * The incoming URI names a hall id or a stand id. createContentView loads the hall and builds the
 * lists. doPreload turns the URI into a filter mode for the shared NavigationManager and prepares
 * the tile definition. loadData then draws everything and sets mapReady. Taps on map markers are
 * resolved to stands, talks or exhibitors and lead to cards, lists or the start-location dialog.
 * The fragment is also a NavigationManager listener, so route, mode and favourites changes redraw
 * markers, the route path and the instruction text.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppConfig;
import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.adapters.HallLevelAdapter;
import de.teldatix.android.eyeguidecf.adapters.PoiAdapter;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.FloorPlan;
import de.teldatix.android.eyeguidecf.data.model.ItemKey;
import de.teldatix.android.eyeguidecf.data.model.MenuItem2;
import de.teldatix.android.eyeguidecf.exhibitor.dialog.LocationSelectionDialog;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.LectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Booth;
import de.teldatix.android.eyeguidecf.guide2015.booth.ElementQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElementQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Stand;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.booth.StaendeByElementsQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RouteStop;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.data.poitype.PoiType;
import de.teldatix.android.eyeguidecf.guide2015.data.poitype.PoiTypeLoader;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.manager.SortedIndex;
import de.teldatix.android.eyeguidecf.guide2015.view.ViewUtils;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.BaseViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.CompanyViewHolder;
import de.teldatix.android.eyeguidecf.guide2015.view.holders.TalkViewHolder;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.DisplayHelper;
import de.teldatix.android.eyeguidecf.util.GeoUtils;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.TypefaceHelper;
import de.teldatix.android.eyeguidemap.lib.map.GeoBounds;
import de.teldatix.android.eyeguidemap.lib.map.GeoPolygon;
import de.teldatix.android.eyeguidemap.lib.map.RotationMode;
import de.teldatix.android.eyeguidemap.lib.graphic.MapDefinition;
import de.teldatix.android.eyeguidemap.lib.graphic.MapListener;
import de.teldatix.android.eyeguidemap.lib.graphic.PinPivot;
import de.teldatix.android.eyeguidemap.lib.graphic.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The NavigationManager.Listener registration is made in createContentView and removed in
 * onDestroyView. The listener callbacks near the end of the class drive the redraws while the view
 * exists.
 */
public class MapFragment extends BaseFragment implements NavigationManager.Listener {
    private TouchImageView mapView;
    private Uri currentUri;
    private ListView poiList;
    /**
     * Non-null only while a banner auto-hide is pending; both cancelPendingHide and the handler's
     * own runnable reset it to null.
     */
    private AutoHideHandler autoHideHandler;
    private Booth hall;
    /**
     * Set from the URI in applyUriState and null until then. It picks which NavigationManager
     * group is highlighted, and which pin icon and pivot are used.
     */
    private NavigationManager.Mode filterMode;
    private FrameLayout entityPanel;
    private View companyCard;
    private View talkCard;
    private View themeCard;
    /**
     * Built once in onResume and reused on later resumes; onPause detaches it so the map delivers
     * no taps while paused.
     */
    private MapListener mapListener;
    private View navigationView;
    private TextView navigationTitle;
    private View navigationHeader;
    /**
     * Holds the open start-location dialog; its dismiss listener, onRouteLoaded and onDestroy all
     * set it back to null.
     */
    private LocationSelectionDialog destinationDialog;
    private ImageButton fab;
    private ListView layerList;
    /**
     * Negative horizontal shift used to slide the POI list and the floating button in: minus the
     * list width minus its left margin, as set in createContentView.
     */
    private int poiListOffset;
    /**
     * Slide time in milliseconds for the POI list and the button, used for opening and closing
     * alike.
     */
    private final int animationDuration = 700;

    @Override
    public boolean isSplashEnabled() {
        // While NavigationManager reports rerouting no splash is shown; refreshAll then restarts
        // navigation in that same state.
        return !NavigationManager.getInstance().isRerouting();
    }

    //region lifecycle
    @Override
    public void onCreateMenu(Menu menu) {
        // Every item here depends on the loaded hall; before createContentView has set it, all
        // items keep their default state.
        if (hall == null) {
            return;
        }

        // The location entry needs both stands in the app data and a map localization other than
        // NONE.
        menu.findItem(R.id.default_menu_location).setVisible(EyeGuideCFApp.getInstance().hasStands() && EyeGuideCFApp.getInstance().getMapLocalization() != AppConfig.MapLanguage.NONE);
        MenuItem legendItem = menu.findItem(R.id.default_menu_map_show_legend);
        File legendFile = StorageManager.INSTANCE.getWebFile("legende.html");

        // The legend is offered only on the root map, and only when the legende.html web file
        // exists in local storage.
        legendItem.setVisible(hall.isRoot() && legendFile.exists());

        MenuItem rotationItem = menu.findItem(R.id.default_menu_rotate_enable);
        // The config value defaults to true and also requires the hall to have geographic bounds,
        // the same condition createContentView applies to the stored rotation preference.
        Boolean map3DEnabled = (Boolean) EyeGuideCFApp.getInstance().getConfig().getBoolean("map3DEnabled", true);
        map3DEnabled = map3DEnabled && hall.hasBounds();

        // Icon and title mirror rotationEnabled, so a menu rebuild agrees with the toggle done in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && map3DEnabled) {
            rotationItem.setIcon(rotationEnabled ? R.drawable.navbarcompass_active : R.drawable.navbarcompass);
            rotationItem.setTitle(rotationEnabled ? R.string.menu_rotate_disable : R.string.menu_rotate_enable);
            rotationItem.setVisible(true);
        } else {
            rotationItem.setVisible(false);
        }

        MenuItem favItem = menu.findItem(R.id.default_menu_map_show_favourites);
        // The active star shows that favourites are the current filter; tapping it in that state
        // switches back to the plain hall in onOptionsItemSelected.
        favItem.setVisible(NavigationManager.getInstance().isAvailable(NavigationManager.Mode.FAVOURITES));
        favItem.setIcon(filterMode == NavigationManager.Mode.FAVOURITES ? R.drawable.navbarstar_active : R.drawable.navbarstar);

    }

    @Override
    public void onPause() {
        // Undoes what onResume set up: the pending banner hide, the map listener, the
        // field-of-view display and rotation. Rotation is forced to NOTHING whatever
        // rotationEnabled says, and onResume reapplies it.
        cancelPendingHide();
        mapView.setMapListener(null);
        mapView.setShowFOV(false);

        try {
            mapView.setRotationMode(RotationMode.NOTHING);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected String getSplashId() {
        // A splash id from the base class wins; the hall's own splash id is used only when that
        // one is empty and a hall is loaded.
        String title = super.getSplashId();

        if (hall != null && TextUtils.isEmpty(title)) {
            title = hall.getSplashId();
        }

        return title;
    }

    /**
     * Cancelling also unregisters the banner item and clears banner through
     * AutoHideHandler.cancel.
     */
    private void cancelPendingHide() {
        if (autoHideHandler != null) {
            autoHideHandler.cancel();
        }
        // The field is cleared even when no handler existed, so callers can invoke this any number
        // of times.
        autoHideHandler = null;
    }

    @Override
    public void onResume() {
        // The listener is built lazily and kept across pause and resume. Its route handler reads
        // hall, so it always uses the hall loaded in createContentView.
        if (mapListener == null) {
            mapListener = new MapListener() {
                @Override
                public void onMarkersTapped(List<GeoPolygon> polygons) {
                    // Any marker tap first drops the banner and its auto-hide timer.
                    cancelPendingHide();
                    MapFragment.this.onMarkersTapped(polygons);
                }

                @Override
                public void onRouteRequested() {
                    super.onRouteRequested();

                    cancelPendingHide();
                    // Loads every element of this hall with full detail, keeps only stands that
                    // are not extended, and flashes them in the primary colour. onMarkersTapped
                    // comes here when a tap hits only extended types and finds no stand records.
                    ArrayList<Entity> standList = new ElementQuery(hall.getId()).findAll(LoadMode.DETAIL);
                    ArrayList<Stand> nonExtendedTypeStands = new ArrayList<Stand>();

                    // The raw-type cast reinterprets the entity list as stands; an element that is
                    // not a Stand throws ClassCastException in this loop.
                    for (Stand s : (ArrayList<Stand>) (ArrayList) standList) {
                        if (!s.isExtended()) {
                            nonExtendedTypeStands.add(s);
                        }
                    }

                    mapView.setFlashAreas(buildMarkers(nonExtendedTypeStands, null, false, false), ContextCompat.getColor(getContext(), R.color.primary_color));
                }
            };
        }

        mapView.setMapListener(mapListener);
        mapView.setShowFOV(true);
        // hall is dereferenced without a null check, so it must have been loaded by
        // createContentView.
        String bannerId = hall.getBannerId();

        if (callbacks != null) {
            // No banner is shown when the hall has no banner id, when the id is the string -1, or
            // while a route is active; the pending item is then cleared.
            if (TextUtils.isEmpty(bannerId) || bannerId.equals("-1") || NavigationManager.getInstance().hasRoutes()) {
                cancelPendingHide();
                banner = null;
                callbacks.clearPendingItem(null);
            } else {
                // An existing banner key is reused across resumes, so the same item is registered
                // again rather than rebuilt.
                if (banner == null) {
                    String bannerUrl = hall.getBannerUrl();
                    cancelPendingHide();
                    banner = new ItemKey(bannerId, bannerUrl, instanceId, null);
                }

                callbacks.setPendingItem(banner);

                // The auto-hide timer starts only when no splash will be shown; AutoHideHandler
                // then clears the banner after 5000 ms.
                if (noSplash || TextUtils.isEmpty(getSplashId())) {
                    autoHideHandler = new AutoHideHandler(banner, this);
                }
            }
        }

        super.onResume();

        // Rotation is reapplied after super.onResume because onPause forced it to NOTHING.
        if (rotationEnabled) {
            applyRotationMode();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelPendingHide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every branch falls through to return false, so the selection is always reported as not
        // consumed.
        if (id == R.id.default_menu_location) {
            showDestinationDialog();
        } else if (id == R.id.default_menu_rotate_enable) {
            // The toggle takes effect on the map at once and is stored under mapRotateEnabled,
            // which createContentView reads on the next load.
            rotationEnabled = !rotationEnabled;

            if (rotationEnabled) {
                Toast.makeText(getActivity(), R.string.map_compass_enabled, Toast.LENGTH_SHORT).show();
            }

            item.setIcon(rotationEnabled ? R.drawable.navbarcompass_active : R.drawable.navbarcompass);
            applyRotationMode();

            EyeGuideCFApp.getInstance().getPreferences().edit().putBoolean("mapRotateEnabled", rotationEnabled).commit();
        } else if (id == R.id.default_menu_map_show_legend) {
            callbacks.handleUri(GuideUriBuilder.zoomUri("legende.html"));
        } else if (id == R.id.default_menu_map_show_favourites) {
            final Uri uri;
            // Tapping the star while favourites are shown returns to the plain hall view, titled
            // with stateCache.
            if (filterMode == NavigationManager.Mode.FAVOURITES) {
                uri = GuideUriBuilder.themeUri(hall.getId(), stateCache);
            } else {
                SortedIndex esi = NavigationManager.getInstance().getGroup(NavigationManager.Mode.FAVOURITES);

                // Favourites stay on this hall only when the favourites group has exactly two keys
                // and one of them is this hall. With any other key count, or without this hall
                // among the keys, they open on the root map with the map menu title.
                if (esi != null && esi.keyCount() == 2 && esi.hasKey(hall.getId())) {
                    uri = GuideUriBuilder.highFavsUri(hall.getId(), hall.getName());
                } else {
                    uri = GuideUriBuilder.highFavsUri(NavigationManager.getInstance().getRoot().getId(), callbacks.getControllerTitle(MenuItem2.MenuType.MAP));
                }
            }
            callbacks.handleUri(uri);
        }

        return false;
    }


    /**
     * Maps rotationEnabled onto the view: ALL when on, NOTHING when off. Does nothing while
     * mapView is still null.
     */
    private void applyRotationMode() {
        if (mapView != null) {
            try {
                if (rotationEnabled) {
                    mapView.setRotationMode(RotationMode.ALL);
                } else {
                    AppLog.log("rotation disabled");
                    mapView.setRotationMode(RotationMode.NOTHING);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region init
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) throws Exception {
        // Builds the view and loads the hall. An exception raised here, such as for a URI with
        // neither id nor stand id, goes to the caller.
        View v = inflater.inflate(R.layout.fragment_hall_plan, container, false);
        mapView = (TouchImageView) v.findViewById(R.id.touch_view);
        mapView.setLogger(AppLog.getLogger());

        // Hands back the map state that onSaveInstanceState merged into the saved bundle.
        mapView.setRestoreBundle(savedInstanceState);

        mapView.setAreaRectColor(ContextCompat.getColor(getContext(), R.color.primary_color));
        mapView.setLocationCircleColor(Color.argb(127, 204, 255, 255));
        mapView.setLocationCircleStrokeColor(Color.argb(255, 0, 204, 204));
        mapView.setShowOffMapLocation(true);
        mapView.setFOVColor(Color.argb(127, 0, 168, 222));
        mapView.setFOVStrokeColor(Color.argb(255, 0, 168, 222));

        entityPanel = (FrameLayout) v.findViewById(R.id.fragment_hall_plan_entity_slide);

        // The three cards are inflated once without a parent and reused by showEntityCard, which
        // swaps one of them into entityPanel.
        companyCard = inflater.inflate(R.layout.list_item_company, null);
        talkCard = inflater.inflate(R.layout.list_item_talk, null);
        themeCard = inflater.inflate(R.layout.list_item_theme, null);

        navigationView = v.findViewById(R.id.fragment_hall_plan_navigation_view);
        navigationTitle = (TextView) v.findViewById(R.id.fragment_hall_plan_navigation_title);
        navigationHeader = v.findViewById(R.id.fragment_hall_plan_navigation_header);

        View navPrev = v.findViewById(R.id.fragment_hall_plan_navigation_button_prev);
        navPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prev and next only move the cursor inside NavigationManager; no view is changed
                // in these handlers.
                NavigationManager.getInstance().moveBackward();
            }
        });

        View navNext = v.findViewById(R.id.fragment_hall_plan_navigation_button_next);
        navNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getInstance().moveForward();
            }
        });

        View navCancel = v.findViewById(R.id.fragment_hall_plan_navigation_button_cancel);
        navCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel resets the route and brings back the POI button and the floor list.
                clearDestinationSelection();
            }
        });

        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the map closes the entity card; returning false lets the map view
                // still handle the gesture.
                hideSlidePanel();
                return false;
            }
        });

        // uri is the fragment's incoming URI. An id parameter selects the hall directly; otherwise
        // the hall that the stand id maps to is used.
        currentUri = uri;
        String hallId = currentUri.getQueryParameter("id");
        String standId = getStandIdFromUri();

        if (!TextUtils.isEmpty(hallId)) {
            hall = (Booth) new EntityLoader().find(LoadMode.LIST, hallId);
        } else if (!TextUtils.isEmpty(standId)) {
            // Only the first result is taken, so the stand query has to return at least one hall.
            hall = (Booth) new MapElementQuery(standId).findAll(LoadMode.LIST).get(0);
        } else {
            throw new Exception("HallID/StandID not found. Unable to load map.");
        }

        AnalyticsTracker.getInstance().trackMapView(hall.getBoothName());
        // Rotation starts on only if the user enabled it earlier and this hall has bounds.
        rotationEnabled = EyeGuideCFApp.getInstance().getPreferences().getBoolean("mapRotateEnabled", false) && hall.hasBounds();

        // stateCache keeps the title across recreation. When it is empty, the root map uses the
        // map menu title and any other hall uses its own name.
        if (TextUtils.isEmpty(stateCache)) {
            if (hall.isRoot()) {
                stateCache = callbacks.getControllerTitle(MenuItem2.MenuType.MAP);
            } else {
                stateCache = hall.getName();
            }

            setTitle(stateCache);
        }

        poiList = (ListView) v.findViewById(R.id.poi_list);

        ArrayList<Entity> pois = new PoiTypeLoader().findAll(LoadMode.LIST);
        List<PoiType> poiTypes = new ArrayList<PoiType>();

        // A POI type is kept only if this map has elements of that type: counted over the whole
        // site on the root map, and within this hall otherwise. The count becomes the type's sort
        // index; for example, 12 matching elements give index 12.
        for (int i = 0; i < pois.size(); i++) {
            ElementQuery elementQuery;

            if (hall.isRoot()) {
                elementQuery = new ElementQuery(((PoiType) pois.get(i)).getType());
            } else {
                elementQuery = new ElementQuery(hall.getId(), ((PoiType) pois.get(i)).getType());
            }

            if (elementQuery.count() > 0) {
                PoiType pt = ((PoiType) pois.get(i));
                pt.setSortIndex(elementQuery.count());
                poiTypes.add(pt);
            }
        }

        final PoiType[] poiArray = poiTypes.toArray(new PoiType[poiTypes.size()]);
        PoiAdapter poiAdapter = new PoiAdapter(getContext(), poiArray);

        // Checking a type adds it to NavigationManager's entries and unchecking removes it.
        // refreshMap then redraws the filter highlights plus one pin per element of every checked
        // type.
        poiAdapter.setListener(new PoiAdapter.OnPoiCheckListener() {
            @Override
            public void onCheckChanged(PoiType poiType, boolean checked) {
                if (checked) {
                    NavigationManager.getInstance().addEntry(poiType);
                } else {
                    NavigationManager.getInstance().removeEntry(poiType);
                }

                refreshMap();
            }
        });

        poiList.setAdapter(poiAdapter);

        // The list width is the smaller of 240 dp and 80 % of the screen width. Example: a screen
        // 1080 px wide at density 3 gives min(720, 864) = 720 px.
        float maxPoiListWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int poiListWidth = (int) Math.min(maxPoiListWidthPx, 0.8f * displayMetrics.widthPixels);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) poiList.getLayoutParams();
        layoutParams.width = poiListWidth;
        // The offset is read after the new width is set on the same params object, so it uses that
        // width. With 720 px and a 16 px left margin it is -736.
        poiListOffset = - poiList.getLayoutParams().width - ((RelativeLayout.LayoutParams) poiList.getLayoutParams()).leftMargin;
        poiList.setLayoutParams(layoutParams);

        // Re-checks the types already held in NavigationManager's entries, so the checkboxes match
        // the selection when the view is rebuilt.
        for (PoiType poi : NavigationManager.getInstance().getEntries()) {
            poiAdapter.selectById(poi.getType());
        }

        poiAdapter.notifyDataSetChanged();


        fab = (ImageButton) v.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button toggles by the list's visibility; both directions ignore taps while a
                // slide is running.
                if (poiList.getVisibility() == View.VISIBLE) {
                    hidePoiList();
                } else {
                    showPoiList();
                }
            }
        });

        // Needs the loaded hall. It leaves layerList null when the parent has one floor or none.
        setupLayerList(v, hall);

        // The POI button is hidden during an active route and when this map has no POI type at
        // all.
        if (NavigationManager.getInstance().hasRoutes() || poiTypes.isEmpty()) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }


        // Registered for the view's lifetime; onDestroyView removes it again.
        NavigationManager.getInstance().addListener(this);

        showRotationHint(v);

        return v;
    }

    private String getStandIdFromUri() {
        return getStandIdFromUri(currentUri);
    }

    /**
     * stand_id wins. Without it, stand_list is split on the Unicode line separator U+2028 and only
     * its first id is returned; with neither parameter the stand_id value is returned as it is,
     * possibly null.
     */
    private String getStandIdFromUri(Uri uri) {
        String standId = uri.getQueryParameter("stand_id");

        if (TextUtils.isEmpty(standId)) {
            String standIdSet = uri.getQueryParameter("stand_list");
            if (standIdSet != null) {
                String[] ids = standIdSet.split("\u2028");
                standId = ids[0];
            }
        }

        return standId;
    }

    /**
     * Closing the card brings the floor list back unless a route is shown. The alpha is reset
     * because showEntityCard may have faded the list to 0.
     */
    private void hideSlidePanel() {
        entityPanel.setVisibility(View.GONE);
        if (layerList != null && !NavigationManager.getInstance().hasRoutes()) {
            layerList.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                layerList.setAlpha(1.0f);
            }
        }
    }

    /**
     * Loads the floors that share the current hall's parent and sorts them with
     * HallNameComparator. The current hall's index is recorded, and the hall is taken out so the
     * adapter gets the other floors plus that index. Example: sorted C, B, A with current B gives
     * index 1 and the array [C, A].
     */
    private void setupLayerList(View root, Booth currentHall) {
        int currentHallIndex = -1;
        List<Booth> floors = (List<Booth>) (List) new EntityLoader(null, currentHall.getParentElementId()).findAll(LoadMode.LIST);

        Collections.sort(floors, new HallNameComparator());
        // With a single floor or none, layerList stays null, and every later use checks for that.
        if (floors.size() > 1) {
            layerList = (ListView) root.findViewById(R.id.layer_list);

            for (int i = 0; i < floors.size(); i++) {
                Booth hall2 = floors.get(i);
                if (hall2.getId().equals(currentHall.getId())) {
                    currentHallIndex = i;
                    // The loop breaks right after the removal, so iteration never continues over
                    // the shortened list.
                    floors.remove(hall2);
                    break;
                }
            }

            Booth[] floorArray = floors.toArray(new Booth[floors.size()]);
            layerList.setAdapter(new HallLevelAdapter(getContext(), currentHallIndex, floorArray, callbacks));

            // The width is the smaller of 100 dp and 80 % of the screen width.
            float maxFloorListWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int floorListWidth = (int) Math.min(maxFloorListWidthPx, 0.8f * displayMetrics.widthPixels);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layerList.getLayoutParams();
            layoutParams.width = floorListWidth;
            layerList.setLayoutParams(layoutParams);

            layerList.setVisibility(NavigationManager.getInstance().hasRoutes() ? View.GONE : View.VISIBLE);
        }
    }

    private void showRotationHint(View v) {
        // Runs at most once: the preference is cleared before the animation starts. It is skipped
        // on large screens and when rotation maps are off in the settings.
        if (AppSettings.isRotationMapEnabled() && EyeGuideCFApp.getInstance().getBooleanPref("showRotationHint", true) && !DisplayHelper.isLargeScreen()) {
            EyeGuideCFApp.getInstance().putBooleanPref("showRotationHint", false);

            final View hintView = v.findViewById(R.id.rotation_hint);
            // Alpha goes to 0 before the view becomes visible, so the fade starts from fully
            // transparent.
            hintView.setAlpha(0.0f);
            hintView.setVisibility(View.VISIBLE);
            fadeInHint(hintView);
        }
    }

    /**
     * The full sequence is a 500 ms fade in, a 1000 ms pause, a 90 degree turn over 2000 ms and a
     * 500 ms fade out, then GONE, about four seconds in all.
     */
    private void fadeInHint(final View hintView) {
        hintView.animate().alpha(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the final alpha at 1 even when the animation ended before reaching it.
                hintView.setAlpha(1.0f);

                // delay rotation
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateHint(hintView);
                    }
                }, 1000);
            }
        });
    }

    private void rotateHint(final View hintView) {
        // rotationBy is relative, so the turn adds 90 degrees to whatever rotation the view
        // already has.
        hintView.animate().setDuration(2000).rotationBy(90).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOutHint(hintView);
            }
        }).start();
    }

    private void fadeOutHint(final View hintView) {
        hintView.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE also frees the hint's layout space once it is transparent.
                hintView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The reverse of prepareRouting. It resets the route, shows the POI button only when the POI
     * adapter has entries, and shows the floor list when one exists.
     */
    private void clearDestinationSelection() {
        NavigationManager.getInstance().resetRoute();

        if (poiList.getAdapter().getCount() > 0) {
            fab.setVisibility(View.VISIBLE);
        }

        if (layerList != null) {
            layerList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The route display takes the place of the POI button and the level list, which
     * clearDestinationSelection brings back.
     */
    private void prepareRouting() {
        fab.setVisibility(View.GONE);

        if (layerList != null) {
            layerList.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the stand markings of the last selection once a route is shown instead.
     */
    private void resetSelection() {
        mapView.clearMarkedAreas();
    }

    /**
     * Adds pins for every POI type currently checked in NavigationManager, as marked areas on top
     * of existing ones. The whole step is skipped while a route is shown.
     */
    private void refreshClickableAreas() {
        if (!NavigationManager.getInstance().hasRoutes()) {
            Collection<PoiType> list = NavigationManager.getInstance().getEntries();
            List<GeoPolygon> markers = new ArrayList<GeoPolygon>();

            for (PoiType type : list) {
                markers.addAll(buildPoiPolygons(type));
            }

            mapView.addMarkedAreas(markers);
        }
    }

    /**
     * Places the list off the right edge at the button's height with a zero-length animation, then
     * slides list and button left by poiListOffset together. poiListAnimating blocks re-entry
     * until the button's slide ends, when its icon turns into a right arrow.
     */
    private void showPoiList() {

        if (poiListAnimating) {
            return;
        }

        poiListAnimating = true;
        poiList.setVisibility(View.VISIBLE);

        // place off screen, then slide in
        poiList.animate().setDuration(0).translationX(getView().getWidth()).translationY(fab.getTop()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // setListener(null) drops the positioning listener from the shared animator, so
                // the end of this slide does not start another slide.
                poiList.animate().setDuration(animationDuration).setInterpolator(new DecelerateInterpolator()).setListener(null).translationXBy(poiListOffset);
                fab.animate().setDuration(animationDuration).setInterpolator(new DecelerateInterpolator()).translationXBy(poiListOffset).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        fab.setImageResource(R.drawable.arrow_right);
                        poiListAnimating = false;
                    }
                });
            }
        });
    }

    /**
     * Slides list and button back by the opposite offset. Only when the button's animation ends
     * does the list become GONE, the icon a left arrow, and the guard clear.
     */
    private void hidePoiList() {
        if (poiListAnimating) {
            return;
        }

        poiListAnimating = true;

        poiList.animate().setDuration(animationDuration).setListener(null).setInterpolator(new DecelerateInterpolator()).translationXBy(-poiListOffset);
        fab.animate().setDuration(animationDuration).translationXBy(-poiListOffset).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                poiList.setVisibility(View.GONE);
                fab.setImageResource(R.drawable.arrow_left);
                poiListAnimating = false;
            }
        });
    }

    /**
     * Selects all elements of the type on the whole site for the root map, or within this hall
     * otherwise. It builds blinking, initially hidden pin markers from them, using the type's
     * cached icon.
     */
    private List<GeoPolygon> buildPoiPolygons(PoiType type) {
        ElementQuery elementQuery;

        if (hall.isRoot()) {
            elementQuery = new ElementQuery(type.getType());
        } else {
            elementQuery = new ElementQuery(hall.getId(), type.getType());
        }

        Bitmap image = EyeGuideCFApp.getInstance().getImageCache().getBitmapFromPath(type.getIcon());

        return buildMarkers((Iterable<Stand>) (Iterable) elementQuery.findAll(LoadMode.LIST), image, true, true);
    }

    /**
     * Checks stand_id, stand_list, theme_id, toiletType and highFavs in that order and returns the
     * first non-empty one's name. For toiletType the parameter's value is returned instead of its
     * name. Returns null when none is set.
     */
    public static String getLocationKey(Uri uri) {
        if (!TextUtils.isEmpty(uri.getQueryParameter("stand_id"))) {
            return "stand_id";
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("stand_list"))) {
            return "stand_list";
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("theme_id"))) {
            return "theme_id";
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("toiletType"))) {
            return uri.getQueryParameter("toiletType");
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("highFavs"))) {
            return "highFavs";
        }

        return null;
    }

    public boolean matchesCurrentHall(Uri uri) {
        // Answers only after loadData has finished, with a hall loaded, and for URIs whose host is
        // the app's hall host.
        if (!mapReady || hall == null || !EyeGuideCFApp.getInstance().uriHostHall.equals(uri.getHost())) {
            return false;
        }

        String uriHallId = uri.getQueryParameter("id");
        // The stand id comes from the uri argument.
        String uriStandId = getStandIdFromUri(uri);

        // A hall id decides on its own. A stand id matches when any hall the stand maps to is this
        // hall.
        if (!TextUtils.isEmpty(uriHallId)) {
            return hall.getId().equals(uriHallId);
        } else if (!TextUtils.isEmpty(uriStandId)) {
            ArrayList<Booth> halls = (ArrayList<Booth>) (ArrayList) new MapElementQuery(uriStandId).findAll(LoadMode.LIST);

            for (Booth h : halls) {
                if (hall.getId().equals(h.getId())) {
                    return true;
                }
            }
        }

        return false;
    }
    //endregion

    private void applyUriState(Uri uri) {
        // The filter mode is chosen by priority: stand, then theme, then favourites, then none.
        // The tag passed to NavigationManager.refresh is the stand id in stand mode, the theme id
        // in theme mode and null otherwise; a URI with both stand_id and theme_id gives STAND.
        String standId = getStandIdFromUri(uri);
        String tagId = uri.getQueryParameter("theme_id");
        boolean highFavs = !TextUtils.isEmpty(uri.getQueryParameter("highFavs"));

        if (!TextUtils.isEmpty(standId)) {
            filterMode = NavigationManager.Mode.STAND;
            tagId = standId;
        } else if (!TextUtils.isEmpty(tagId)) {
            filterMode = NavigationManager.Mode.THEME;
        } else if (highFavs) {
            filterMode = NavigationManager.Mode.FAVOURITES;
            tagId = null;
        } else {
            filterMode = NavigationManager.Mode.NONE;
            tagId = null;
        }

        NavigationManager.getInstance().refresh(filterMode, tagId);
    }

    /**
     * Entry point used by doPreload; it only delegates to applyUriState.
     */
    private void applyUri(Uri uri) {
        applyUriState(uri);
    }

    /**
     * Applies a new URI to the map already loaded: filter, markers, location, pending start
     * dialog, route and menu. currentUri changes only after every step has succeeded; on any
     * exception the error is logged and the old URI is kept.
     */
    public void updateFromUri(Uri uri) {
        try {
            applyUriState(uri);

            mapView.clearMarkedAreas();
            refreshMap();
            updateLocationOnMap();
            startNavigationIfNeeded();
            updateRouteDisplay();
            mapView.invalidate();
            refreshMenu();

            currentUri = uri;
        } catch (Exception e) {
            AppLog.logError(MapFragment.class, e);
        }
    }

    /**
     * Carries the current filter over to another hall's URI. FAVOURITES adds highFavs=1, STAND and
     * THEME add the group's tag, and NONE leaves the URI unchanged; these are the parameters
     * applyUriState reads.
     */
    private Uri appendSelectionToUri(Uri uri) {
        SortedIndex esi = NavigationManager.getInstance().getGroup(filterMode);

        switch (filterMode) {
            case FAVOURITES:
                uri = uri.buildUpon().appendQueryParameter("highFavs", "1").build();
                break;
            case STAND:
                uri = uri.buildUpon().appendQueryParameter("stand_id", esi.getTag().toString()).build();
                break;
            case THEME:
                uri = uri.buildUpon().appendQueryParameter("theme_id", esi.getTag().toString()).build();
                break;
        }

        return uri;
    }

    /**
     * Falls back to the uri argument when currentUri is unset, applies its filter, then builds the
     * MapDefinition from the hall's tile grid, geographic bounds and rotation. Needs hall already
     * loaded; loadData later hands mapOverlay to the view.
     */
    @Override
    protected void doPreload() {
        Bundle args = getArguments();

        if (currentUri == null) {
            AppLog.log("preLoadData uri is null");
            currentUri = Uri.parse(args.getString("uri"));
        }

        if (currentUri != null) {
            AppLog.log("preLoadData uri " + currentUri);
            applyUri(currentUri);
        } else {
            AppLog.log("preLoadData uri is still null");
        }

        File[][] tileFiles = StorageManager.INSTANCE.getTileGrid(hall.getId(), hall.getWidth(), hall.getHeight());
        mapOverlay = new MapDefinition(hall.getId(), tileFiles, new GeoBounds(hall.getWest(), hall.getNorth(), hall.getEast(), hall.getSouth()), hall.getRotation());
    }

    /**
     * Turns stands into map polygons. blink adds the blink animation. setForEdit makes hidden pins
     * with a centre pivot, scaled 0.5 on the root map and 1.0 elsewhere. Stands that yield no
     * polygon are skipped.
     */
    List<GeoPolygon> buildMarkers(Iterable<Stand> stands, Bitmap bitmap, boolean blink, boolean setForEdit) {
        ArrayList<GeoPolygon> markers = new ArrayList<GeoPolygon>();

        for (Stand stand : stands) {
            GeoPolygon marker;

            // On the root map, stands with a mapId other than 0 get geo-referenced polygons.
            // Stands with mapId 0, and any stand on a sub-hall, get plain polygons.
            if (!stand.getMapId().equals("0") && hall.isRoot()) {
                marker = stand.createGeoPolygon();
            } else {
                marker = stand.createPolygon();
            }

            if (marker == null) {
                continue;
            }

            // On the root map, mapId 0 stands of type 3 are drawn but cannot be tapped.
            if (stand.getMapId().equals("0") && stand.getType() == 3 && hall.isRoot()) {
                marker.setClickable(false);
            }

            if (setForEdit) {
                if (hall.isRoot()) {
                    marker.setBaseScale(0.5f);
                    marker.setScale(0.5f);
                } else {
                    marker.setBaseScale(1.0f);
                    marker.setScale(1.0f);
                }
                marker.setVisible(false);
                marker.setRenderer(PinPivot.CENTER);

                // A stand whose mapId equals this hall's id gets the bundled marker image, a
                // bottom pivot and a bounce animation instead of blinking.
                if (stand.getMapId().equals(hall.getId())) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_poi_marker);
                    marker.setRenderer(PinPivot.BOTTOM);
                    marker.setAnimationType(GeoPolygon.AnimationType.ANIMATION_TYPE_BOUNCE);
                    blink = false;
                }
            }

            if (blink) {
                marker.setAnimationType(GeoPolygon.AnimationType.ANIMATION_TYPE_BLINK);
            }

            marker.setImage(bitmap);

            markers.add(marker);
        }

        return markers;
    }


    //region clean up
    @Override
    public void onDestroy() {
        // Dismisses an open start-location dialog before the fragment goes away.
        if (destinationDialog != null) {
            destinationDialog.dismiss();
            destinationDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.log("MapFragment.onDestroyView");
        // Unregisters the listener added in createContentView; after super, the drawable is
        // cleared so the view releases the tile drawable it held.
        NavigationManager.getInstance().removeListener(this);
        super.onDestroyView();
        mapView.setImageDrawable(null);
    }

    //region notifications

    private int getPinIcon() {
        // FAVOURITES uses the favourites drawable; every other mode, including null, goes to the
        // default pin.
        switch (filterMode) {
            case FAVOURITES:
                return R.drawable.map_fav;

            default:
                return R.drawable.map_pin;
        }
    }

    private PinPivot getPinPivot() {
        // Paired with getPinIcon: the favourites icon is centred on its point, and the default pin
        // is anchored at its bottom.
        switch (filterMode) {
            case FAVOURITES:
                return PinPivot.CENTER;

            default:
                return PinPivot.BOTTOM;
        }
    }

    /**
     * Clearing first removes stale marks before filter highlights and POI pins are added again, so
     * repeated calls don't pile up markers.
     */
    private void refreshMap() {
        mapView.clearMarkedAreas();
        applyHighlight();
        refreshClickableAreas();
    }
    //endregion

    private void applyHighlight() {
        // Highlights the stands of the current filter group that lie in this hall. With no group,
        // or no items for this hall, nothing is marked and the pin settings stay as they were.
        SortedIndex esi = NavigationManager.getInstance().getGroup(filterMode);

        if (esi != null) {
            Iterable<Stand> stands = esi.getItems(hall.getId());

            if (stands != null) {
                mapView.addMarkedAreas(buildMarkers(stands, null, false, false));
                AppLog.log("applyHighLight: " + (mapView.getTileBitmapDrawable() != null ? "set" : "not set!!!"));
                // getCurrentMapId may throw; any exception from this log line is ignored.
                try {
                    AppLog.log("currentMapId: " + mapView.getCurrentMapId());
                } catch (Exception ex) {
                }
                mapView.setPinBitmap(getPinIcon());
                mapView.setPinPivot(getPinPivot());
            }
        }
    }

    //region map and location
    private final class AutoHideHandler extends Handler {
        /**
         * active lets cancel stop a runnable that is already queued: run returns early once it is
         * false.
         */
        boolean active = true;
        final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                if (!active) {
                    return;
                }

                hideHall();
                owner.autoHideHandler = null;
            }
        };


        final MapFragment owner;

        /**
         * The timer starts on construction. 5000 ms later the banner is cleared from callbacks and
         * owner.banner, and the owner's handler field is set to null. The no-argument Handler
         * constructor needs a thread with a Looper.
         */
        AutoHideHandler(ItemKey key, MapFragment owner) {
            this.owner = owner;
            postDelayed(hideRunnable, 5000);
        }

        void hideHall() {
            owner.callbacks.clearPendingItem(owner.banner);
            owner.banner = null;
        }

        /**
         * Hides immediately as well as stopping the timer, so cancelling never leaves the banner
         * showing.
         */
        public void cancel() {
            active = false;
            removeCallbacks(null);
            hideHall();
        }
    }

    void updateLocationOnMap() {
        // With no current route the location dot is hidden. With one, it shows only if the route
        // passes through this hall. In a filter mode the dot becomes a red arrow toward the
        // nearest filtered stand; otherwise it is the plain position pin at size 15.
        if (NavigationManager.getInstance().getCurrentRoute() != null) {
            Location location = NavigationManager.getInstance().getCurrentRoute().getLocation();
            mapView.setShowLocationOnMap(NavigationManager.getInstance().getCurrentRoute().containsNode(hall));
            mapView.setLocationManually(location);

            if (filterMode != null && filterMode != NavigationManager.Mode.NONE) {
                SortedIndex esi = NavigationManager.getInstance().getGroup(filterMode);

                if (esi != null) {
                    // Candidates are the group's items for the root map id. Stands whose mapId is
                    // the root itself are skipped, and so are stands whose hall cannot be loaded.
                    Iterable<Stand> stands = esi.getItems(NavigationManager.getInstance().getRoot().getId());

                    if (stands != null) {
                        Stand next = null;
                        double distance = Double.MAX_VALUE;

                        for (Stand stand : stands) {
                            if (!stand.getMapId().equals(NavigationManager.getInstance().getRoot().getId())) {
                                double[] latLon = new double[2];
                                Booth h = (Booth) new EntityLoader().find(LoadMode.LIST, stand.getMapId());

                                if (h == null) {
                                    continue;
                                }

                                // Each centroid is converted from hall pixels to latitude and
                                // longitude using that hall's size and bounds, then measured
                                // against the location. The first output slot is compared as a
                                // distance and the smallest one wins.
                                GeoUtils.toGeo(stand.createPolygon().getCentroid().x, stand.createPolygon().getCentroid().y, latLon, h.getWidth(), h.getHeight(), h.getBounds());
                                double[] loc = new double[2];
                                GeoUtils.inverseVincenty(latLon, new double[]{location.getLatitude(), location.getLongitude()}, loc);

                                if (loc[0] < distance) {
                                    distance = loc[0];
                                    next = stand;
                                }
                            }
                        }

                        if (next != null) {
                            Booth h = (Booth) new EntityLoader().find(LoadMode.LIST, next.getMapId());

                            if (h != null) {
                                double[] latLon = new double[2];
                                GeoUtils.toGeo(next.createPolygon().getCentroid().x, next.createPolygon().getCentroid().y, latLon, h.getWidth(), h.getHeight(), h.getBounds());
                                double[] loc = new double[2];
                                // A second pass measures from the location to the winner, and the
                                // second output slot is used as the bearing. Adding the hall
                                // rotation gives the arrow angle on the rotated map; for example,
                                // bearing 30 on a hall rotated by 15 gives 45.
                                GeoUtils.inverseVincenty(new double[]{location.getLatitude(), location.getLongitude()}, latLon, loc);
                                mapView.setLocationBitmapSize(20);
                                mapView.setLocationBitmap(R.drawable.ic_navigation_red_500_48dp);
                                mapView.setArrowDirection((float) (loc[1] + hall.getRotation()));
                            }
                        }
                    }
                }
            } else {
                mapView.setLocationBitmapSize(15);
                mapView.setLocationBitmap(R.drawable.position_pin);
            }
        } else {
            mapView.setShowLocationOnMap(false);
            mapView.invalidate();
        }
    }

    void startNavigationIfNeeded() {
        // While NavigationManager reports stopped, the start-location dialog opens.
        // handleEntityClick and the company card call markStopped before setting a target.
        if (NavigationManager.getInstance().isStopped()) {
            showDestinationDialog();
        }
    }

    void updateRouteDisplay() {
        if (NavigationManager.getInstance().hasRoutes()) {
            if (layerList != null) {
                layerList.setVisibility(View.GONE);
            }

            List<RouteStop> stops = NavigationManager.getInstance().getRoutes();

            // path gets a 10-unit circle per visible stop and segment gets the lines between them.
            // On the root map every stop counts as visible; in a hall only stops on it do. A stop
            // after an invisible one starts a new subpath, so stops A in, B out, C in, D in give
            // moveTo A, moveTo C, lineTo D and circles at A, C and D.
            if (!stops.isEmpty()) {
                Path path = new Path();
                Path segment = new Path();
                RouteStop prevStop = stops.get(0);
                boolean drawing = false;

                if (hall.isRoot() || prevStop.getNode().getMapId().equals(hall.getId())) {
                    PointF point = NavigationManager.getInstance().getPoint(prevStop, hall.getId());
                    segment.moveTo(point.x, point.y);
                    path.addCircle(point.x, point.y, 10.0f, Path.Direction.CCW);
                    drawing = true;
                }

                for (int i = 1; i < stops.size(); i++) {
                    RouteStop stop = stops.get(i);
                    boolean onMap = false;

                    if (hall.isRoot() || stop.getNode().getMapId().equals(hall.getId())) {
                        onMap = true;
                    }

                    if (onMap) {
                        PointF point = NavigationManager.getInstance().getPoint(stop, hall.getId());

                        if (drawing) {
                            segment.lineTo(point.x, point.y);
                        } else {
                            segment.moveTo(point.x, point.y);
                        }

                        // The last stop gets no circle when its node type is 98 or 99; every
                        // earlier visible stop gets one.
                        if (i < stops.size() - 1 || (stop.getNode().getType() != 98 && stop.getNode().getType() != 99)) {
                            path.addCircle(point.x, point.y, 10.0f, Path.Direction.CCW);
                        }
                    }

                    drawing = onMap;
                }

                mapView.setNavigationPaths(path, segment);
                navigationHeader.setVisibility(View.VISIBLE);
                navigationView.setVisibility(View.VISIBLE);
                // With a drawn route the view follows the location, and the instruction panel is
                // filled from the current cursor.
                mapView.setFollowLocation(true);
                refreshNavigationInstructions();
            } else {
                mapView.setNavigationPaths(null, null);
                navigationHeader.setVisibility(View.GONE);
                navigationView.setVisibility(View.GONE);
                mapView.setFollowLocation(false);
            }

        } else {
            // No route, or an empty stop list, clears the paths and hides the navigation panel.
            mapView.setNavigationPaths(null, null);
            navigationHeader.setVisibility(View.GONE);
            navigationView.setVisibility(View.GONE);
            mapView.setFollowLocation(false);
        }
    }

    @Override
    protected void loadData() {
        // Every element of this hall becomes a tappable area; the raw list is passed on as stands.
        ArrayList pois = new ElementQuery(hall.getId()).findAll(LoadMode.LIST);
        mapView.setClickableAreas(buildMarkers(pois, null, false, false));
        // The single map definition from doPreload; zoom is capped at 4x.
        mapView.setMaps(Collections.singletonList(mapOverlay));
        mapView.setMaxScale(4.0f);

        AppLog.log("map id: " + hall.getId());
        mapView.selectMapById(hall.getId());
        AppLog.log("drawable: " + (mapView.getTileBitmapDrawable() != null ? "set" : "not set!!!"));

        try {
            AppLog.log("currentMapId: " + mapView.getCurrentMapId());
        } catch (Exception ex) {
        }

        // Drawing runs in order: markers, location, rotation, pending start dialog, route.
        // mapReady is set last, so matchesCurrentHall answers false until all of this has run.
        refreshMap();
        updateLocationOnMap();
        applyRotationMode();
        startNavigationIfNeeded();
        updateRouteDisplay();
        mapReady = true;
    }
    //endregion

    @Override
    protected void refreshAll() {
        super.refreshAll();

        // While rerouting, the POI button and floor list are hidden before navigation is
        // restarted.
        if (NavigationManager.getInstance().isRerouting()) {
            prepareRouting();
            NavigationManager.getInstance().startNavigation();
        }
    }

    public void onMarkersTapped(List<GeoPolygon> markers) {
        // Marker names are used as element ids. A marker labelled 3 stops the loop and opens the
        // hall chooser for its name. standHasExtendedType stays true only if every label parses
        // and is an extended type; a label that is not a number clears it.
        final List<String> ids = new ArrayList<String>();
        boolean standHasExtendedType = true;

        for (GeoPolygon m : markers) {
            ids.add(m.getName());

            if (Integer.toString(3).equals((m.getLabel()))) {
                showHallChooser(m.getName());
                return;
            }

            try {
                if (!Stand.isExtendedType(Integer.parseInt(m.getLabel()))) {
                    standHasExtendedType = false;
                }
            } catch (Exception ex) {
                standHasExtendedType = false;
            }
        }

        // When stand records exist, the talks and exhibitors of all these stands decide what
        // opens. Both present gives a companies-or-talks choice, neither gives the stands
        // themselves, otherwise the non-empty one.
        final List<Staende> stands = (List<Staende>) (List) new StaendeByElementsQuery(ids).findAll(LoadMode.LIST);

        if (!stands.isEmpty()) {
            final String[] standIds = new String[stands.size()];
            for (int i = 0; i < stands.size(); i++) {
                standIds[i] = stands.get(i).getId();
            }

            final List<Entity> talks = new LectureQuery(standIds, null).findAll(LoadMode.LIST);
            final List<Entity> exhibitors = new ExhibitorBaseQuery(null, standIds, null).findAll(LoadMode.LIST);

            if (!talks.isEmpty() && !exhibitors.isEmpty()) {
                // show chooser
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Item 0 is companies and item 1 talks, matching the order of the string array.
                builder.setItems(new String[]{getString(R.string.companies_text), getString(R.string.talks_text)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleSearchResults(stands, which == 0 ? exhibitors : talks);
                    }
                }).setCancelable(true).create().show();

            } else if (talks.isEmpty() && exhibitors.isEmpty()) {
                // show all stands
                handleSearchResults(stands, (List<Entity>) (List) stands);
            } else {
                handleSearchResults(stands, exhibitors.isEmpty() ? talks : exhibitors);
            }
        } else {
            // With no stand records, an info toast appears, unless every marker had an extended
            // type; then the route request flashes the hall's non-extended stands.
            if (!standHasExtendedType) {
                Toast.makeText(getActivity(), R.string.no_info_text, Toast.LENGTH_SHORT).show();
            } else {
                mapListener.onRouteRequested();
            }
        }
    }

    /**
     * Every caller passes a non-empty items list. A single item opens directly in dual pane,
     * otherwise as a card keyed by the first stand id. Several items open a list titled with the
     * stand's name when exactly one stand was hit, else with the generic talks or companies title.
     */
    private void handleSearchResults(List<Staende> stands, List<Entity> items) {
        String[] standIds = new String[stands.size()];

        for (int i = 0; i < stands.size(); i++) {
            standIds[i] = stands.get(i).getId();
        }

        Entity first = items.get(0);

        if (items.size() == 1) {
            if (callbacks.isDualPane()) {
                handleEntityClick(first);
            } else {
                showEntityCard(first, standIds[0]);
            }
        } else {
            String title = null;

            if (standIds.length == 1) {
                title = stands.get(0).getName();
            }

            if (first instanceof Lecture) {

                if (title == null) {
                    title = getString(R.string.talks_text);
                }

                callbacks.handleUri(GuideUriBuilder.standTitleUri(standIds, title));
            } else if (first instanceof Exhibitor) {

                if (title == null) {
                    title = getString(R.string.companies_text);
                }

                callbacks.handleUri(GuideUriBuilder.hallTitleUri(standIds, title));
            }
        }
    }

    /**
     * Returns false only for a stand without info that has a location code, which lets the card's
     * click handler close the panel; true keeps it. Talks and exhibitors open their detail URIs,
     * and a stand with info opens that info as a URI.
     */
    private boolean handleEntityClick(Entity entity) {
        if (entity instanceof Lecture) {
            callbacks.handleUri(GuideUriBuilder.talkUri(entity.getId()));
            return true;
        } else if (entity instanceof Exhibitor) {
            callbacks.handleUri(GuideUriBuilder.companyUri(entity.getId()));
            return true;
        } else if (entity instanceof Staende) {
            final Staende stand = ((Staende) entity);

            if (TextUtils.isEmpty(stand.getInfo())) {
                if (TextUtils.isEmpty(DatabaseManager.INSTANCE.findMap(stand.getId()).getLocationCode())) {
                    Toast.makeText(getActivity(), R.string.no_stands_text, Toast.LENGTH_LONG).show();
                    return true;
                }

                // With routing enabled the stand becomes the target: dual pane asks first, single
                // pane goes straight to the start-location dialog. markStopped comes before
                // setTarget, the same stopped state startNavigationIfNeeded checks.
                if (AppSettings.isMapRoutingEnabled()) {
                    if (callbacks.isDualPane()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(stand.getName()).setPositiveButton(R.string.start_navigation_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NavigationManager.getInstance().markStopped();
                                NavigationManager.getInstance().setTarget(stand.getId(), null);
                                showDestinationDialog();
                            }
                        }).setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog ad = builder.create();
                        ad.show();
                    } else {
                        NavigationManager.getInstance().markStopped();
                        NavigationManager.getInstance().setTarget(stand.getId(), null);

                        showDestinationDialog();
                    }
                }

                return false;
            } else {
                callbacks.handleUri(Uri.parse(stand.getInfo()));
                return true;
            }
        }

        return true;
    }

    //region stand handling
    private final class ThemeItemHolder extends BaseViewHolder {
        /**
         * Card holder for plain stands; load does nothing and bind sets everything. The icon is
         * the right arrow when the stand has info, the routing target when it has none and routing
         * is on, and resource 0 otherwise, matching the branches of handleEntityClick.
         */
        final TextView label;
        final ImageView icon;

        public ThemeItemHolder(View itemView) {
            super(itemView, -1);
            label = ViewUtils.findTextView(itemView, R.id.list_item_theme_text);
            icon = ViewUtils.findImageView(itemView, R.id.static_ui_element_list_item_mode_image);
        }

        @Override
        protected void load(Entity entity) {

        }

        @Override
        public void bind(Entity entity) {
            label.setText(((Staende) entity).getName());
            icon.setImageResource(TextUtils.isEmpty(((Staende) entity).getInfo()) ? (AppSettings.isMapRoutingEnabled() ? R.drawable.routing_destination : 0) : R.drawable.arrow_right);
        }
    }

    private void showEntityCard(final Entity entity, final String title) {
        // title holds a stand id here, since handleSearchResults passes standIds[0]. The company
        // card's buttons use it as route target and floor-plan lookup key.
        final BaseViewHolder h;

        if (entity instanceof Lecture) {
            h = new TalkViewHolder(talkCard, R.drawable.arrow_right);
        } else if (entity instanceof Exhibitor) {

            if (AppSettings.isMapRoutingEnabled()) {
                h = new CompanyViewHolder(companyCard, R.drawable.routing_destination, R.drawable.routing_start);

                ((CompanyViewHolder) h).getBadgeIcon().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSlidePanel();

                        // With a route that already has a stop, the stand becomes the destination
                        // and navigation starts at once. Otherwise navigation is marked stopped
                        // and the user is asked for a start point first.
                        if (NavigationManager.getInstance().getCurrentRoute() != null && NavigationManager.getInstance().getCurrentRoute().getStop() != null) {
                            prepareRouting();
                            NavigationManager.getInstance().setTarget(title, entity);
                            NavigationManager.getInstance().startNavigation();
                        } else {
                            NavigationManager.getInstance().markStopped();
                            NavigationManager.getInstance().setTarget(title, entity);
                            showDestinationDialog();
                        }
                    }
                });

                ((CompanyViewHolder) h).getNavImage().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSlidePanel();

                        // Uses the stand as the current location: loads a route from it and, when
                        // its floor plan is another hall, switches to that hall's map.
                        FloorPlan floorPlan = DatabaseManager.INSTANCE.findMap(title);

                        String targetHallId = floorPlan.getId();
                        String targetHallName = floorPlan.getName();
                        NavigationManager.getInstance().loadRoute(title);
                        updateLocationOnMap();

                        if (!hall.getId().equals(targetHallId)) {
                            callbacks.handleUri(GuideUriBuilder.themeUri(targetHallId, targetHallName));
                        }
                    }
                });

            } else {
                h = new CompanyViewHolder(companyCard, R.drawable.arrow_right);
            }
        } else if (entity instanceof Staende) {
            h = new ThemeItemHolder(themeCard);
        } else {
            h = null;
        }

        // The card replaces any previous one. Its tag holds the entity, so the shared click
        // handler can resolve it.
        if (h != null) {
            entityPanel.removeAllViews();
            h.getItemView().setTag(entity);

            h.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handleEntityClick((Entity) v.getTag())) {
                        hideSlidePanel();
                    }
                }
            });

            TypefaceHelper.applyTypeface(h.getItemView());
            entityPanel.addView(h.getItemView());

            h.bind(entity);

            // On HONEYCOMB_MR1 and later the card fades in and the floor list fades out over 300
            // ms, staying VISIBLE at alpha 0 until hideSlidePanel restores it. Older versions
            // simply hide the floor list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                entityPanel.setVisibility(View.VISIBLE);
                h.getItemView().setAlpha(0.0f);
                h.getItemView().animate().setDuration(300).alpha(1.0f);

                if (layerList != null) {
                    layerList.animate().setDuration(300).alpha(0.0f);
                }
            } else {
                entityPanel.setVisibility(View.VISIBLE);

                if (layerList != null) {
                    layerList.setVisibility(View.GONE);
                }
            }
        } else {
            // Other entity types close the panel instead of showing an empty card.
            hideSlidePanel();
        }

    }

    private void showDestinationDialog() {
        // The bridge decides how the start-location dialog behaves. With MANUAL localization it
        // drives routing; in every other mode an entered code just opens that stand's URI.
        LocationSelectionDialog.DialogBridge bridge = null;

        switch (EyeGuideCFApp.getInstance().getMapLocalization()) {
            case MANUAL:
                bridge = new LocationSelectionDialog.DialogBridge() {
                    @Override
                    public LocationSelectionDialog.BridgeResult resolveStand(String code, String mapId, String mapName) {
                        // The entered code becomes the current location. If navigation was waiting
                        // for a start point it starts now and the dialog enters wait mode.
                        // Otherwise the location is shown here, or the map switches to the code's
                        // hall.
                        NavigationManager.getInstance().loadRoute(code);
                        updateLocationOnMap();

                        if (NavigationManager.getInstance().isStopped()) {
                            NavigationManager.getInstance().startNavigation();
                            return LocationSelectionDialog.BridgeResult.ENTER_WAIT_MODE;
                        } else {
                            if (hall.getId().equals(mapId)) {
                                updateLocationOnMap();
                            } else {
                                callbacks.handleUri(GuideUriBuilder.themeUri(mapId, mapName));
                            }

                            return LocationSelectionDialog.BridgeResult.DISMISS;
                        }
                    }

                    @Override
                    public void onCancelled() {
                        // Cancelling while a target waits discards the half-set navigation.
                        if (NavigationManager.getInstance().isStopped()) {
                            NavigationManager.getInstance().resetNavigation();
                        }
                    }

                    @Override
                    public LocationSelectionDialog.BridgeResult getAction() {
                        // The action button is ignored while a target waits. Otherwise it resets
                        // the location by clearing the selection, the current route and the drawn
                        // position.
                        if (NavigationManager.getInstance().isStopped() && NavigationManager.getInstance().getTargetRoute() != null) {
                            return LocationSelectionDialog.BridgeResult.IGNORE;
                        } else {
                            clearDestinationSelection();
                            NavigationManager.getInstance().clearCurrentRoute();
                            updateLocationOnMap();
                            return LocationSelectionDialog.BridgeResult.DISMISS;
                        }
                    }

                    @Override
                    public String getTitle() {
                        if (NavigationManager.getInstance().isStopped() && NavigationManager.getInstance().getTargetRoute() != null) {
                            return getString(R.string.select_destination_text);
                        } else {
                            return null;
                        }
                    }

                    @Override
                    public boolean hasLocationButton() {
                        // The location button appears whenever a target or a current route exists.
                        // Its text names the destination while a target waits and offers a
                        // location reset otherwise.
                        return (NavigationManager.getInstance().getTargetRoute() != null || NavigationManager.getInstance().getCurrentRoute() != null);
                    }

                    @Override
                    public String getLocationButtonText() {
                        if (NavigationManager.getInstance().isStopped() && NavigationManager.getInstance().getTargetRoute() != null) {
                            String standName = NavigationManager.getInstance().getTargetRoute().getName();
                            return getString(R.string.destination_text) + " : " + standName;
                        } else {
                            return getString(R.string.reset_location_text);
                        }
                    }

                    @Override
                    public boolean hasQrButton() {
                        // QR entry is offered only when a location_url_prefix is configured.
                        return !TextUtils.isEmpty(EyeGuideCFApp.getInstance().getUrlConfig().getString("location_url_prefix"));
                    }

                    @Override
                    public void onQrCodeClicked() {
                        // Leaving for the QR scan resets a running navigation and leaves a stopped
                        // one with its target untouched.
                        if (!NavigationManager.getInstance().isStopped()) {
                            NavigationManager.getInstance().resetNavigation();
                        }

                        callbacks.handleUri(GuideUriBuilder.guideHomeUri());
                    }
                };
                break;
            default:
                bridge = new LocationSelectionDialog.DialogBridge() {
                    @Override
                    public LocationSelectionDialog.BridgeResult resolveStand(String code, String mapId, String mapName) {
                        callbacks.handleUri(GuideUriBuilder.standIdUri(code));
                        return LocationSelectionDialog.BridgeResult.DISMISS;

                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public LocationSelectionDialog.BridgeResult getAction() {
                        // Outside MANUAL mode the action only clears the current route and hides
                        // the location.
                        NavigationManager.getInstance().clearCurrentRoute();
                        updateLocationOnMap();
                        return LocationSelectionDialog.BridgeResult.DISMISS;
                    }

                    @Override
                    public String getTitle() {
                        return null;
                    }

                    @Override
                    public boolean hasLocationButton() {
                        return false;
                    }

                    @Override
                    public String getLocationButtonText() {
                        return "";
                    }

                    @Override
                    public boolean hasQrButton() {
                        return false;
                    }

                    @Override
                    public void onQrCodeClicked() {
                    }
                };
                break;
        }

        // The dismiss listener clears the field and cancels NavigationManager's pending task,
        // however the dialog was closed.
        destinationDialog = new LocationSelectionDialog(getContext(),
                hall.getBoothName(),
                bridge,
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        destinationDialog = null;
                        NavigationManager.getInstance().cancelTask();
                    }
                }).buildDialog();

        destinationDialog.show();
    }

    private void showHallChooser(String mapId) {
        // Loads the child maps of mapId in reverse alphabetical order. More than one opens a
        // chooser, exactly one is opened directly, and none does nothing. In both cases the
        // current filter parameters are appended to the target URI.
        final List<Booth> halls = (List<Booth>) (List) new EntityLoader(null, mapId).findAll(LoadMode.LIST);

        Collections.sort(halls, new HallNameComparator());

        if (halls.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getActivity().getString(R.string.choose_hall));

            final String[] hallNames = new String[halls.size()];
            SortedIndex esi = NavigationManager.getInstance().getGroup(filterMode);
            NavigationManager.Cursor2 cursor = NavigationManager.getInstance().getCurrentRoute();

            for (int i = 0; i < hallNames.length; i++) {
                final Booth h = halls.get(i);
                String name = h.getName();

                // Halls that hold items of the current filter group, or lie on the current route,
                // get the suffix <-- in the list.
                if ((esi != null && esi.hasKey(h.getId())) || (cursor != null && cursor.containsNode(h))) {
                    name += " <--";
                }

                hallNames[i] = name;
            }

            builder.setItems(hallNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    final Uri newUri = GuideUriBuilder.themeUri(halls.get(which).getId(), halls.get(which).getName());

                    if (newUri != null) {
                        callbacks.handleUri(appendSelectionToUri(newUri));
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        } else if (halls.size() == 1) {
            final Uri newUri = GuideUriBuilder.themeUri(halls.get(0).getId(), halls.get(0).getName());

            if (newUri != null) {
                callbacks.handleUri(appendSelectionToUri(newUri));
            }
        }
    }
    //endregion

    public class HallNameComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            Booth hall1 = (Booth) first;
            Booth hall2 = (Booth) second;

            return compareHalls(hall1, hall2);
        }

        public int compareHalls(Booth h1, Booth h2) {
            // Compares second to first, so sorting is reverse alphabetical: A, C, B sorts to C, B,
            // A. String.compareTo is case-sensitive, so upper-case names sort after lower-case
            // ones here.
            return h2.getName().compareTo(h1.getName());
        }
    }

    @Override
    public void onModeChanged(NavigationManager.Mode mode) {
        // Only a change to the mode this map filters by triggers a redraw.
        if (mode == filterMode) {
            refreshMap();
        }
    }

    @Override
    public void onModeCleared(NavigationManager.Mode mode) {
        // Clearing favourites changes the star item's visibility, so the menu is rebuilt.
        if (mode == NavigationManager.Mode.FAVOURITES) {
            refreshMenu();
        }
    }

    @Override
    public void onRouteReset() {
        // With the route gone, path and panel are cleared first, then the location marker is
        // updated.
        updateRouteDisplay();
        updateLocationOnMap();
    }

    @Override
    public void onRouteLoaded() {
        // A loaded route closes the start dialog and removes stand marks. If the cursor is on this
        // hall, the route and its instruction are shown here. Otherwise filterMode is recomputed
        // from the target hall's URI before the selection is appended and the map switches halls.
        if (destinationDialog != null) {
            destinationDialog.dismiss();
            destinationDialog = null;
        }

        resetSelection();

        if (!NavigationManager.getInstance().hasRoutes()) {
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.route_not_calculated, Toast.LENGTH_LONG).show();
        } else {
            final NavigationManager.Cursor2 cursor = NavigationManager.getInstance().getCurrentRoute();

            if (hall.getId().equals(cursor.getNode().getId())) {
                updateRouteDisplay();
                showRouteStep(NavigationManager.getInstance().getCurrentRoute(), NavigationManager.getInstance().getCurrentRoute().getNode());
            } else {
                final Uri newUri = GuideUriBuilder.themeUri(cursor.getNode().getId(), cursor.getNode().getName());

                try {
                    applyUriState(newUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                callbacks.handleUri(appendSelectionToUri(newUri));
            }
        }
    }

    @Override
    public void onRouteChanged(NavigationManager.Cursor2 cursor) {
        // When the cursor moves to another hall the map switches there; otherwise location and
        // view are redrawn here. The instruction text updates in both cases whenever the cursor
        // has a node.
        final Booth h = cursor.getNode();

        if (h != null && !hall.getId().equals(h.getId())) {
            callbacks.handleUri(GuideUriBuilder.themeUri(h.getId(), h.getName()));
        } else {
            updateLocationOnMap();

            try {
                // getStop may be null; any exception from this log line is ignored.
                AppLog.log("onCurrentLocationChanged: " + cursor.getStop().getId());
            } catch (Exception ex) {
            }

            mapView.setLocationManually(cursor.getLocation());
            mapView.invalidate();
        }

        if (h != null) {
            showRouteStep(cursor, h);
        }
    }

    /**
     * Requires a current route; updateRouteDisplay calls it only when routes exist.
     */
    public void refreshNavigationInstructions() {
        showRouteStep(NavigationManager.getInstance().getCurrentRoute(), NavigationManager.getInstance().getCurrentRoute().getNode());
    }

    /**
     * Passes the cursor index plus the stops at index, index + 1 and index + 2. updateInstruction
     * treats a null next stop as the end of the route.
     */
    public void showRouteStep(NavigationManager.Cursor2 cursor, Booth h) {
        updateInstruction(cursor.getIndex(),
                NavigationManager.getInstance().getRouteAt(cursor.getIndex()),
                NavigationManager.getInstance().getRouteAt(cursor.getIndex() + 1),
                NavigationManager.getInstance().getRouteAt(cursor.getIndex() + 2),
                h);
    }

    /**
     * On the root map the node's X and Y are used, in halls its origin coordinates. Either pair
     * goes through the hall's pixel size and geographic bounds into latitude and longitude.
     */
    private Location toLocation(RouteStop stop, Booth hall) {
        final double[] latLon = new double[]{0, 0};

        if (hall.getId().equals(NavigationManager.getInstance().getRoot().getId())) {
            GeoUtils.toGeo(stop.getNode().getX(), stop.getNode().getY(), latLon, hall.getWidth(), hall.getHeight(), hall.getBounds());
        } else {
            GeoUtils.toGeo(stop.getNode().getOriginX(), stop.getNode().getOriginY(), latLon, hall.getWidth(), hall.getHeight(), hall.getBounds());
        }

        Location location = new Location("EGCFMapManager");
        location.setLatitude(latLon[0]);
        location.setLongitude(latLon[1]);

        return location;
    }

    public void updateInstruction(int index, RouteStop currentStop, RouteStop nextStop, RouteStop stopAfterNext, Booth hall) {
        // The base line names the next intermediate stop or else the final target. With no next
        // stop only that line is shown. With a next stop but none after it, the goal-reached line
        // is appended. With both, the step comes from the two bearings.
        if (currentStop != null) {
            // i and n form the step counter shown as i + 1 of n; for example, 2 visible of 7
            // segments prints 3/7.
            final int i = NavigationManager.getInstance().countVisibleSegments();
            final int n = NavigationManager.getInstance().countAllSegments();

            final Location currentLocation = toLocation(currentStop, hall);
            final Location nextLocation;
            String instructions = "";
            String nextStopName = NavigationManager.getInstance().getNextStopName();

            Resources res = getResources();

            if (!TextUtils.isEmpty(nextStopName)) {
                instructions = res.getString(R.string.goal_next, nextStopName);
            } else {
                instructions = res.getString(R.string.goal, NavigationManager.getInstance().getTargetRoute().getName());
            }

            if (nextStop != null) {
                nextLocation = toLocation(nextStop, (Booth) new EntityLoader().find(LoadMode.LIST, nextStop.getNode().getMapId()));

                double[] d = new double[]{0, 0};
                GeoUtils.inverseVincenty(new double[]{currentLocation.getLatitude(), currentLocation.getLongitude()}, new double[]{nextLocation.getLatitude(), nextLocation.getLongitude()}, d);

                int distanceM = NavigationManager.roundDistance(d[0]);

                mapView.setLocationBitmap(R.drawable.ic_navigation_red_500_48dp);
                // The arrow angle is the bearing to the next stop plus the hall rotation, as in
                // updateLocationOnMap.
                float direction = (float) (d[1] + hall.getRotation());
                mapView.setArrowDirection(direction);

                if (stopAfterNext != null) {
                    Location afterNextLocation = toLocation(stopAfterNext, (Booth) new EntityLoader().find(LoadMode.LIST, stopAfterNext.getNode().getMapId()));
                    double[] r = new double[]{0, 0};

                    GeoUtils.inverseVincenty(new double[]{nextLocation.getLatitude(), nextLocation.getLongitude()}, new double[]{afterNextLocation.getLatitude(), afterNextLocation.getLongitude()}, r);

                    // well, if it's the first stop show the overall stats
                    if (index == 0) {
                        // At the first stop the text is replaced by start name, total distance and
                        // a time estimate of one minute per 60 m, rounded up: 250 m gives
                        // ceil(4.17) = 5 minutes.
                        int totalDistanceM = NavigationManager.roundDistance(NavigationManager.getInstance().getDistance());
                        int minutes = (int) Math.ceil(totalDistanceM / (60.0f));
                        instructions = res.getString(R.string.start_point, NavigationManager.getInstance().getLastRoute().getName()) + "\n" +
                                res.getString(R.string.total_distance, "~" + res.getQuantityString(R.plurals.meter, totalDistanceM, totalDistanceM)) + "\n" +
                                res.getQuantityString(R.plurals.minute, minutes, minutes);
                    } else {
                        String step;

                        // Restricted node types get a stairs or escalator hint, where type 97
                        // selects the stairs string. A hall name ending in O or E selects the down
                        // or up phrasing; any other name gets the neutral one.
                        if (Stand.StandTypes.isRestrictedType(nextStop.getNode().getType())) {
                            int hintStringId = nextStop.getNode().getType() == 97 ? R.string.stairs_text : R.string.escalator_text;
                            String hint = res.getString(hintStringId);

                            if (hall.getName().endsWith("O")) {
                                step = res.getString(R.string.stairs_down,
                                        hint,
                                        res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                            } else if (hall.getName().endsWith("E")) {
                                step = res.getString(R.string.stairs_up,
                                        hint,
                                        res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                            } else {
                                step = res.getString(R.string.use_stairs,
                                        hint,
                                        res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                            }
                        } else {
                            // dr is the angle between the current leg and the next leg, folded
                            // into -180..180. Example: 350 minus 10 gives 340, which folds to -20,
                            // so the step says keep left.
                            double dr = r[1] - d[1];

                            while (dr > 180) dr -= 360;
                            while (dr < -180) dr += 360;

                            // A blocked next segment overrides any turn hint: on the same map it
                            // names an exit by the node label, across maps it says to enter by the
                            // stop name.
                            if (NavigationManager.getInstance().isBlocked(index + 1) && currentStop.getNode().getMapId().equals(nextStop.getNode().getMapId())) {
                                step = getString(R.string.use_exit, nextStop.getNode().getLabel());
                            } else if (NavigationManager.getInstance().isBlocked(index + 1) && (!currentStop.getNode().getMapId().equals(nextStop.getNode().getMapId()))) {
                                step = getString(R.string.enter_building, nextStop.getName());
                            } else if (dr > 15) {
                                if (dr > 45) {
                                    step = res.getString(R.string.turn_right, res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                                } else {
                                    step = res.getString(R.string.keep_right, res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                                }
                            } else if (dr < -15) {
                                if (dr < -45) {
                                    step = res.getString(R.string.turn_left, res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                                } else {
                                    step = res.getString(R.string.keep_left, res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                                }
                            } else {
                                step = res.getString(R.string.go_straight, res.getQuantityString(R.plurals.meter, distanceM, distanceM));
                            }
                        }

                        instructions = instructions + "\n" + (i + 1) + "/" + n + ": " + step;
                    }
                } else {
                    instructions = instructions + "\n" + (i + 1) + "/" + n + ": " +
                            res.getString(R.string.goal_reached, res.getQuantityString(R.plurals.in_x_meter, distanceM, distanceM));
                }
            }

            navigationTitle.setText(instructions);
        }
    }
    //endregion

    //region vars
    MapDefinition mapOverlay;
    /**
     * Read from preferences in createContentView and toggled by the menu; applied in onResume and
     * loadData.
     */
    private boolean rotationEnabled = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map zoom and position go into the fragment state; createContentView passes this bundle
        // back through setRestoreBundle.
        final Bundle mapState = mapView.getDrawableStateBundle();
        outState.putAll(mapState);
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
    public int getLayoutId() {
        return R.layout.menu_map_fragment;
    }

    /**
     * Set at the end of loadData; matchesCurrentHall answers false until then.
     */
    private boolean mapReady = false;
    /**
     * Guard shared by showPoiList and hidePoiList; cleared when the button's slide ends.
     */
    private boolean poiListAnimating = false;

    //endregion
}
