/*
 * Keeps one shared navigation state for the map: a current position cursor, a target cursor and
 * the list of route stops between them, plus sorted groups of stands for favourites, a theme or a
 * single stand, each built only when first needed. Callers set the start with loadRoute and the
 * destination with setTarget, then call startNavigation. That runs a background task that asks
 * RouteFinder for stops; on the main thread the result is stored through setRoutes and listeners
 * are notified. moveForward and moveBackward then step the current cursor along the stop list,
 * treating adjacent stops that isSameStop matches as one stop. Exhibitor changes reported by the
 * sync manager update an already built favourites group in place and notify listeners.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import android.graphics.PointF;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.data.model.Company2;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.model2.RepositoryFinder;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.booth.Booth;
import de.teldatix.android.eyeguidecf.guide2015.booth.BoothQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.ElementQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElement;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElementQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Stand;
import de.teldatix.android.eyeguidecf.guide2015.booth.StandElementsQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.StandRelationQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.StandThemeElementsQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.booth.StaendeQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RouteFinder;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RouteStop;
import de.teldatix.android.eyeguidecf.guide2015.data.poitype.PoiType;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GeoUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton registered as a sync listener the first time getInstance runs; all state lives in
 * instance fields, so every caller shares one route.
 */
public final class NavigationManager implements SyncCallback {

    /**
     * Keyed by PoiType id, so adding an entry whose id is already present replaces the earlier
     * one.
     */
    HashMap<String, PoiType> entries = new HashMap<>();

    /**
     * Compares the node type of stop i with 99; requires a loaded route and a valid index.
     */
    public boolean isBlocked(int i) {
        return routes.get(i).getNode().getType() == 99;
    }

    /**
     * Returns the distance stored on stop 0; requires routes to be loaded and non-empty.
     */
    public double getDistance() {
        return routes.get(0).getDistance();
    }

    public enum Mode {
        NONE, STAND, FAVOURITES, THEME
    }

    private Cursor2 lastRoute;

    /**
     * A map position together with the map node it lies on, that node's ancestor chain and
     * optionally the stand it refers to; index is its position in routes, -1 until set.
     */
    public final class Cursor2 {
        final Booth node;
        final Location location;
        final Staende stop;
        final Stand segment;
        final MapElement source;
        final List<Booth> chain;
        int index;
        private String name;

        /**
         * Walks parent ids upward until getBooth returns null, collecting the node first and then
         * its ancestors; a null start node gives an empty chain.
         */
        private List<Booth> createChain(Booth node) {
            List<Booth> chain = new ArrayList<>();
            while (node != null) {
                chain.add(node);
                node = EntityLoader.getBooth(node.getParentId());
            }
            return chain;
        }

        /**
         * Built from a map element with no stand lookup, so getStop returns null and getName falls
         * back to the element's node name.
         */
        private Cursor2(MapElement element) {
            location = element.toLocation();
            node = EntityLoader.getBooth(element.getMapId());
            chain = createChain(node);
            index = -1;
            stop = null;
            segment = null;
            source = element;
        }


        /**
         * With an empty standId, stop and segment stay null; otherwise both are looked up by that
         * id. Both fields are final, so each branch must assign them.
         */
        private Cursor2(Location location, String standId, String nodeId) {
            this.location = location;
            this.node = EntityLoader.getBooth(nodeId);
            this.chain = createChain(node);
            this.index = -1;
            if (!TextUtils.isEmpty(standId)) {
                stop = (Staende) new StaendeQuery().find(LoadMode.LIST, standId);
                segment = (Stand) RepositoryFinder.findFirst(new StandElementsQuery(standId), LoadMode.LIST);
            } else {
                segment = null;
                stop = null;
            }
            source = null;
        }

        public Staende getStop() {
            return stop;
        }

        /**
         * Priority order: a name from setName, then the stop's name, then the source element's
         * node name, else an empty string; a target set for an Exhibitor shows the exhibitor name
         * even when the stop has its own name.
         */
        public String getName() {
            if (!TextUtils.isEmpty(name)) {
                return name;
            } else if (stop != null) {
                return stop.getName();
            } else if (source != null) {
                return source.getNodeName();
            } else {
                return "";
            }
        }

        public Location getLocation() {
            return location;
        }

        public Booth getNode() {
            return node;
        }

        public int getIndex() {
            return index;
        }

        protected void setIndex(int index) {
            this.index = index;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Compares by id rather than identity against the node and each ancestor; the chain starts
         * with the node itself, so a cursor always contains its own node.
         */
        public boolean containsNode(Booth node) {
            for (Booth i : chain) {
                if (i.getId().equals(node.getId())) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Callbacks are made by iterating a HashSet, so listeners cannot rely on the order in which
     * they are called.
     */
    public static interface Listener {
        public void onModeChanged(Mode mode);

        public void onRouteChanged(Cursor2 cursor);

        public void onRouteReset();

        public void onRouteLoaded();

        public void onModeCleared(Mode mode);
    }

    private static NavigationManager instance;
    public void addEntry(PoiType entry) {
        entries.put(entry.getId(), entry);
    }

    public void removeEntry(PoiType entry) {
        entries.remove(entry.getId());
    }

    public Collection<PoiType> getEntries() {
        return entries.values();
    }

    /**
     * Counts the adjacent stop pairs up to the current index that isSameStop does not merge; with
     * index 3 and stops 1 and 2 merged, the pairs (0,1), (1,2) and (2,3) give 2. Requires
     * currentRoute and routes, and an index inside routes.
     */
    public int countVisibleSegments() {
        int i = getCurrentRoute().getIndex();
        int count = 0;
        for (int j = 0; j < i; j++) {
            if (!isSameStop(routes.get(j), routes.get(j + 1))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same count over the whole list; a list with one stop gives 0.
     */
    public int countAllSegments() {
        int i = 0;
        for (int j = 0; j < routes.size() - 1; j++) {
            if (!isSameStop(routes.get(j), routes.get(j + 1))) {
                i++;
            }
        }
        return i;
    }

    /**
     * Below 50 it rounds to the nearest unit; from 50 up it rounds to the nearest multiple of 5:
     * 52.4 gives round(10.48)=10, so 50, and 62.5 gives round(12.5)=13, so 65.
     */
    public static int roundDistance(double distance) {
        if (distance < 50) {
            return (int) Math.round(distance);
        } else {
            return (int) (Math.round(distance / 5) * 5);
        }
    }

    /**
     * A HashSet, so registering the same listener twice keeps it only once.
     */
    private HashSet<Listener> listeners = new HashSet<>();

    /**
     * setSavedRoutes also passes this same list to applyRoutes, so savedRoutes and routes refer to
     * one list.
     */
    private ArrayList<RouteStop> savedRoutes;
    /**
     * Creates the instance on first use and registers it with SyncManager only at that point, so
     * the registration happens once.
     */
    public static NavigationManager getInstance() {
        if (instance == null) {
            instance = new NavigationManager();
            SyncManager.getInstance().addListener(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Null means no route is loaded; hasRoutes, getRouteAt and moveTo test for that.
     */
    private ArrayList<RouteStop> routes;

    private Cursor2 currentRoute;
    private Cursor2 targetRoute;


    /**
     * Each group is built on first request and cached; the theme and stand groups are rebuilt when
     * a different non-empty id is requested.
     */
    private SortedIndex favouritesGroup = null;
    private SortedIndex standGroup = null;
    private SortedIndex themeGroup = null;
    /**
     * Set by markStopped and finishOrReroute; applyRoutes and resetNavigation clear both this flag
     * and rerouting.
     */
    private boolean stopped = false;
    private boolean rerouting = false;

    private NavigationManager() {

    }

    /**
     * For each ancestor below the root, adds the element that links it to its parent, keyed by the
     * parent id, walking up until the parent is the root. The root itself adds nothing. When the
     * root has no bounds, the topmost link is also added in pinned form.
     */
    private void addChainToGroup(SortedIndex group, Booth node) {
        if (node.getId().equals(rootNode.getId())) {
            return;
        }
        while (!node.getParentId().equals(rootNode.getId())) {
            group.add(node.getParentId(), (Stand) pointProvider.find(LoadMode.LIST, node.getParentElementKey()), false);
            node = (Booth) linkProvider.find(LoadMode.LIST, node.getParentId());
        }
        Stand point = (Stand) pointProvider.find(LoadMode.LIST, node.getParentElementKey());
        group.add(node.getParentId(), point, false);
        if (!rootNode.hasBounds()) {
            group.add(node.getParentId(), point.asPinned(), false);
        }
    }

    /**
     * Undoes addChainToGroup: removes link elements while walking upward, stopping at the first
     * node whose id is still a key in the group, or at the root.
     */
    private void addChainItems(SortedIndex group, Booth node) {
        while (!group.hasKey(node.getId()) && !node.isRoot()) {
            group.remove((Stand) pointProvider.find(LoadMode.LIST, node.getParentElementKey()));
            node = (Booth) linkProvider.find(LoadMode.LIST, node.getParentId());
        }
    }

    /**
     * Returns a query only for FAVOURITES and THEME; STAND and NONE give null, so loadGroup may
     * only be used with those two modes.
     */
    private Repository createItem(Mode mode, SortedIndex group, Booth item) {
        switch (mode) {
            case FAVOURITES:
                return new BoothQuery(item.getId());
            case THEME:
                return new StandThemeElementsQuery(group.getTag().toString(), item.getId());
            case STAND:
            case NONE:
            default:
        }
        return null;
    }

    /**
     * Seeds the root key with an empty list, then runs the mode's query for every booth. Booths
     * with no results are removed from the list in place, and i-- keeps the loop on the element
     * that shifted into the freed slot. The others add their results under their own id. Each
     * remaining booth then adds its ancestor chain.
     */
    private void loadGroup(Mode mode, SortedIndex group) {
        group.addAll(rootNode.getId(), new ArrayList<Stand>(), true);
        ArrayList<Entity> stands = linkProvider.findAll(LoadMode.LIST);
        for (int i = 0; i < stands.size(); i++) {
            Booth item = (Booth) stands.get(i);
            Repository booth = createItem(mode, group, item);
            ArrayList items = booth.findAll(LoadMode.LIST);
            if (items == null || items.isEmpty()) {
                stands.remove(i);
                i--;
                continue;
            }
            group.addAll(item.getId(), items, rootNode.hasBounds());
        }
        for (Booth item : (ArrayList<Booth>) (ArrayList) stands) {
            addChainToGroup(group, item);
        }
    }

    private ElementQuery pointProvider = new ElementQuery();
    private de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader linkProvider = new de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader();

    private SortedIndex getFavourites() {
        if (favouritesGroup == null) {
            favouritesGroup = new SortedIndex(Mode.FAVOURITES);
            loadGroup(Mode.FAVOURITES, favouritesGroup);
        }
        return favouritesGroup;
    }

    /**
     * Rebuilds when no group exists yet or when a non-empty id differs from the cached tag; a null
     * or empty id returns the cached group, which getGroup relies on.
     */
    private SortedIndex getThemeGroup(String standID) {
        if (themeGroup == null || (!themeGroup.getTag().equals(standID) && !TextUtils.isEmpty(standID))) {
            themeGroup = new SortedIndex(Mode.THEME, standID);
            loadGroup(Mode.THEME, themeGroup);
        }
        return themeGroup;
    }

    /**
     * Same rebuild rule as getThemeGroup, but only the stand's first element is added. If the
     * stand has no elements, the group is set to null and null is returned, so the next call tries
     * again.
     */
    private SortedIndex getStandGroup(String standID) {
        if (standGroup == null || (!standGroup.getTag().equals(standID) && !TextUtils.isEmpty(standID))) {
            standGroup = new SortedIndex(Mode.STAND, standID);
            standGroup.addAll(rootNode.getId(), new ArrayList<Stand>(), true);
            ArrayList<Entity> items = new StandElementsQuery(standID).findAll(LoadMode.LIST);
            if (items == null || items.isEmpty()) {
                standGroup = null;
            } else {
                standGroup.add(((Stand) items.get(0)).getMapId(), (Stand) items.get(0), rootNode.hasBounds());
                addChainToGroup(standGroup, (Booth) linkProvider.find(LoadMode.LIST, ((Stand) items.get(0)).getMapId()));
            }
        }
        return standGroup;
    }

    /**
     * THEME and STAND call toString on object, so they need a non-null argument.
     */
    public void refresh(Mode mode, Object object) {
        switch (mode) {
            case FAVOURITES:
                getFavourites();
                break;
            case THEME:
                getThemeGroup(object.toString());
                break;
            case STAND:
                getStandGroup(object.toString());
                break;
            case NONE:
            default:
        }
    }

    /**
     * Passes null, so an existing theme or stand group is returned without being rebuilt.
     */
    public SortedIndex getGroup(Mode mode) {
        switch (mode) {
            case FAVOURITES:
                return getFavourites();
            case THEME:
                return getThemeGroup((String) null);
            case STAND:
                return getStandGroup(null);
            case NONE:
            default:
        }
        return null;
    }

    /**
     * The first entity from a loader built with "-1" and null; every group uses this node's id as
     * its top-level key.
     */
    private Booth rootNode = (Booth) new de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader("-1", null).findAll(LoadMode.LIST).get(0);

    public Booth getRoot() {
        return rootNode;
    }

    /**
     * Bit 2 or bit 8 removes the exhibitor's stands from favourites and prunes their chains;
     * otherwise bit 4 adds them with their chains. With flags 6, bit 2 wins and bit 4 is ignored.
     * Returns whether the group changed. Flags must be non-null for unboxing, and favouritesGroup
     * must already exist.
     */
    private boolean applyFlags(String standId, Integer flags) {
        if ((flags & 2) != 0 || (flags & 8) != 0) {
            List<Stand> points = (ArrayList<Stand>) (ArrayList) new StandRelationQuery(standId, Exhibitor.class).findAll(LoadMode.LIST);
            for (Stand point : points) {
                favouritesGroup.remove(point);
                addChainItems(favouritesGroup, (Booth) linkProvider.find(LoadMode.LIST, point.getMapId()));
            }
            return true;
        } else if ((flags & 4) != 0) {
            // Append exhibitor
            List<Stand> points = (ArrayList<Stand>) (ArrayList) new StandRelationQuery(standId, Exhibitor.class).findAll(LoadMode.LIST);
            for (Stand point : points) {
                favouritesGroup.add(point.getMapId(), point, rootNode.hasBounds());
                addChainToGroup(favouritesGroup, (Booth) linkProvider.find(LoadMode.LIST, point.getMapId()));
            }
            return true;
        }
        return false;
    }

    /**
     * Favourites are offered only while at least one exhibitor is checked; every other mode is
     * always available.
     */
    public boolean isAvailable(Mode mode) {
        if (mode == Mode.FAVOURITES) {
            return SyncManager.getInstance().getSummary(Exhibitor.class, null).getCheckedCount() > 0;
        }
        return true;
    }

    @Override
    public void onSyncStarted() {
        // nothing
    }

    @Override
    public void onSyncFinished() {
        // nothing
    }

    /**
     * Ignores changes to other classes. When the checked count drops to 0 or 1, listeners are told
     * to clear favourites mode. The group is updated only if it was already built; otherwise
     * getFavourites loads it fresh later.
     */
    @Override
    public void onObjectChanged(String id, Class clazz, Integer flags) {
        if (!Exhibitor.class.equals(clazz)) {
            return;
        }
        int count = SyncManager.getInstance().getSummary(Exhibitor.class, null).getCheckedCount();
        if (count == 1 || count == 0) {
            for (Listener listener : listeners) {
                listener.onModeCleared(Mode.FAVOURITES);
            }
        }
        if (favouritesGroup != null && applyFlags(id, flags)) {
            for (Listener listener : listeners) {
                listener.onModeChanged(Mode.FAVOURITES);
            }
        }
    }

    /**
     * Uses the first stand element and the first map element. The centre of the stand rectangle is
     * converted to latitude and longitude using the map's size and bounds; x=10 and width=4 give a
     * centre x of 12.
     */
    private Cursor2 createRoute(String stand) {
        java.util.List standRefs = new StandElementsQuery(stand).findAll(LoadMode.LIST);
        java.util.List nodes = new MapElementQuery(stand).findAll(LoadMode.LIST);

        // Returns null when the stand has no element or no map. setTarget then keeps that null
        // target without naming it.
        if (standRefs.isEmpty() || nodes.isEmpty()) {
            return null;
        }

        Location location = new Location("EGCFMapManager");
        double[] dest = new double[]{0, 0};
        Stand ref = (Stand) standRefs.get(0);
        Booth node = (Booth) nodes.get(0);
        {
            float southx = ref.getX() + 0.5f * ref.getWidth();
            float southy = ref.getY() + 0.5f * ref.getHeight();
            GeoUtils.toGeo(southx, southy, dest, node.getWidth().floatValue(), node.getHeight().floatValue(), node.getBounds());
        }

        location.setLatitude(dest[0]);
        location.setLongitude(dest[1]);

        return new Cursor2(location, stand, node.getId());
    }

    /**
     * Holds the routing task from startNavigation until its onPostExecute clears it.
     */
    private NavigationTask navigationTask = null;

    /**
     * Requests cancellation without interrupting, and always discards routes whatever state the
     * task is in.
     */
    private void cancelPending() {
        if (navigationTask != null) {
            navigationTask.cancel(false);
        }
        routes = null;
    }

    /**
     * Acts only while the task is running; a pending or finished task, and its routes, are left as
     * they are.
     */
    public void cancelTask() {
        if (navigationTask != null && navigationTask.getStatus() == AsyncTask.Status.RUNNING) {
            navigationTask.cancel(false);
            routes = null;
        }
    }

    /**
     * A stand with no element or map leaves currentRoute null, and tracking is then skipped.
     */
    public void loadRoute(String stand) {
        cancelTask();
        currentRoute = createRoute(stand);
        if (currentRoute != null) {
            AnalyticsTracker.getInstance().trackMapLocation(currentRoute);
        }
    }

    public Cursor2 getCurrentRoute() {
        return currentRoute;
    }

    public void clearCurrentRoute() {
        currentRoute = null;
    }

    public Cursor2 getLastRoute() {
        return lastRoute;
    }

    /**
     * The name comes from a company title or an exhibitor name; any other object leaves it unset,
     * so getName falls back to the stop name.
     */
    public void setTarget(String stand, Object object) {
        cancelPending();
        targetRoute = createRoute(stand);
        if (targetRoute == null) {
            return;
        }
        if (object instanceof Company2) {
            Company2 company = (Company2) object;
            targetRoute.setName(company.getTitle());
        } else if (object instanceof Exhibitor) {
            Exhibitor exhibitor = (Exhibitor) object;
            targetRoute.setName(exhibitor.getName());
        }
    }

    public Cursor2 getTargetRoute() {
        return targetRoute;
    }

    /**
     * Scans the stops after the current index for the first one that has a label; returns null
     * when none does. Requires currentRoute and routes.
     */
    public String getNextStopName() {
        int i = currentRoute.getIndex();
        while (++i < routes.size()) {
            if (routes.get(i).getLabel() != null) {
                return routes.get(i).getLabel();
            }
        }
        return null;
    }

    public void markStopped() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * With no current stop, navigation is marked stopped; otherwise it is marked for rerouting.
     */
    public void finishOrReroute() {
        if (getCurrentRoute() == null || getCurrentRoute().getStop() == null) {
            stopped = true;
        } else {
            rerouting = true;
        }
    }

    public boolean isRerouting() {
        return rerouting;
    }

    /**
     * Acts only when stopped or rerouting: it clears both flags and drops the target; otherwise
     * nothing changes.
     */
    public void resetNavigation() {
        if (stopped || rerouting) {
            stopped = false;
            rerouting = false;
            targetRoute = null;
        }
    }

    /**
     * Requires both cursors and throws otherwise. Any earlier task is cancelled and routes are
     * discarded first, so hasRoutes stays false until the new result arrives.
     */
    public void startNavigation() {
        if (currentRoute != null && targetRoute != null) {
            cancelPending();
            navigationTask = new NavigationTask();
            navigationTask.execute((Object) null);
        } else {
            throw new RuntimeException("Insufficient data for navigation.");
        }
    }

    public void setRoutes(ArrayList<RouteStop> routes) {
        applyRoutes(routes, false);
    }

    /**
     * Stores the list and clears both flags. With reset, all three cursors are rebuilt at stop 0's
     * node, so a saved route restarts from its beginning; without reset the existing currentRoute
     * only gets index 0, so it must be non-null.
     */
    protected void applyRoutes(ArrayList<RouteStop> routes, boolean reset) {
        this.routes = routes;
        rerouting = false;
        stopped = false;
        if (reset) {
            lastRoute = new Cursor2(routes.get(0).getNode());
            currentRoute = new Cursor2(routes.get(0).getNode());
            targetRoute = new Cursor2(routes.get(0).getNode());
        }
        currentRoute.setIndex(0);
    }

    public void setSavedRoutes(ArrayList<RouteStop> routes) {
        savedRoutes = routes;
        applyRoutes(savedRoutes, true);
    }

    public ArrayList<RouteStop> getSavedRoutes() {
        return savedRoutes;
    }

    public boolean hasRoutes() {
        return routes != null;
    }

    /**
     * Returns the live list when one is loaded, so changes to the result change routes; otherwise
     * it returns a new empty list.
     */
    public List<RouteStop> getRoutes() {
        ArrayList<RouteStop> moving = new ArrayList<>();
        if (hasRoutes()) {
            return routes;
        }
        return moving;
    }

    /**
     * Returns null when no route is loaded or the index is out of range.
     */
    public RouteStop getRouteAt(int index) {
        if (routes != null && index >= 0 && index < routes.size()) {
            return routes.get(index);
        }
        return null;
    }

    /**
     * Uses x/y when id equals the root's id and origin x/y otherwise, the same rule moveTo
     * applies.
     */
    public PointF getPoint(RouteStop route, String id) {
        if (id.equals(rootNode.getId())) {
            return new PointF(route.getNode().getX().floatValue(), route.getNode().getY().floatValue());
        } else {
            return new PointF(route.getNode().getOriginX().floatValue(), route.getNode().getOriginY().floatValue());
        }
    }

    /**
     * Loads the map of the stop's node and converts the chosen point to latitude and longitude
     * with that map's size and bounds. currentRoute is then replaced by a cursor with no stand,
     * carrying the index so later steps continue from here. An out-of-range index returns false
     * and notifies no listener.
     */
    private boolean moveTo(int index) {
        if (routes != null && currentRoute != null && index >= 0 && index < routes.size()) {
            RouteStop route = routes.get(index);
            double[] dest = new double[]{0, 0};
            de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader query = new de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader();
            Booth element = (Booth) query.find(LoadMode.LIST, route.getNode().getMapId());
            // Stops whose parent is the root map take their map coordinates from x/y; stops
            // on any other map take them from the origin x/y. getPoint follows the same rule, so the
            // two must change together.
            if (element.getId().equals(rootNode.getId())) {
                GeoUtils.toGeo(route.getNode().getX().floatValue(), route.getNode().getY().floatValue(), dest, element.getWidth().floatValue(), element.getHeight().floatValue(), element.getBounds());
            } else {
                GeoUtils.toGeo(route.getNode().getOriginX().floatValue(), route.getNode().getOriginY().floatValue(), dest, element.getWidth().floatValue(), element.getHeight().floatValue(), element.getBounds());
            }
            Location location = new Location("EGCFMapManager");
            location.setLatitude(dest[0]);
            location.setLongitude(dest[1]);
            currentRoute = new Cursor2(location, null, element.getId());
            currentRoute.setIndex(index);

            for (Listener listener : listeners) {
                listener.onRouteChanged(currentRoute);
            }
            return true;
        }
        return false;
    }

    /**
     * When the next two stops count as one, the first is skipped: at index 2 with stops 3 and 4
     * merged, it moves to 4. At the end, moveTo rejects the index and false is returned.
     */
    public boolean moveForward() {
        if (routes != null && currentRoute != null) {
            int i = currentRoute.getIndex();
            if (i + 2 < routes.size() && isSameStop(routes.get(i + 1), routes.get(i + 2))) {
                return moveTo(currentRoute.getIndex() + 2);
            } else {
                return moveTo(currentRoute.getIndex() + 1);
            }
        }
        return false;
    }

    /**
     * True when both nodes have type 98, both have type 99, or both are restricted types, and the
     * first distance minus the second is below 10. The difference is signed, so any pair whose
     * second distance is not smaller passes the distance test.
     */
    private boolean isSameStop(RouteStop stop1, RouteStop stop2) {
        final double delta = stop1.getDistance() - stop2.getDistance();
        return ((stop1.getNode().getType() == 98 && stop2.getNode().getType() == 98)
                || (stop1.getNode().getType() == 99 && stop2.getNode().getType() == 99)
                || (Stand.StandTypes.isRestrictedType(stop1.getNode().getType())
                && Stand.StandTypes.isRestrictedType(stop2.getNode().getType())))
                && delta < 10;
    }

    /**
     * When the previous and current stops count as one, it steps back two: at index 4 with stops 3
     * and 4 merged, it moves to 2. The i > 1 check keeps the target at 0 or above; at index 0,
     * moveTo(-1) returns false.
     */
    public boolean moveBackward() {
        if (routes != null && currentRoute != null) {
            int i = currentRoute.getIndex();
            if (i > 1 && isSameStop(routes.get(i - 1), routes.get(i))) {
                return moveTo(currentRoute.getIndex() - 2);
            } else {
                return moveTo(currentRoute.getIndex() - 1);
            }
        }
        return false;
    }

    /**
     * Adds the new leg's first distance to every existing stop, then appends all of more except
     * its first stop. Current distances 0 and 30 with more starting at 20 become 20 and 50. more
     * must be non-empty.
     */
    public static void appendRoute(ArrayList<RouteStop> current, ArrayList<RouteStop> more) {
        double delta = more.get(0).getDistance();
        for (int i = 0, len = current.size(); i < len; i++) {
            RouteStop stop = current.get(i);
            stop.setDistance(stop.getDistance() + delta);
        }
        current.addAll(more.subList(1, more.size()));
    }

    /**
     * Drops the stop list and makes the target cursor the current one before notifying listeners.
     */
    public void resetRoute() {
        routes = null;
        currentRoute = getTargetRoute();
        for (Listener listener : listeners) {
            listener.onRouteReset();
        }
    }

    /**
     * doInBackground runs off the main thread and reads the stops of currentRoute and targetRoute;
     * lastRoute records the starting cursor for tracking.
     */
    private final class NavigationTask extends AsyncTask<Object, Object, Object> {
        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... params) {
            lastRoute = currentRoute;
            return new RouteFinder(currentRoute.getStop(), targetRoute.getStop()).findRoute(LoadMode.DETAIL);
        }

        @Override
        protected void onPostExecute(Object result) {
            ArrayList<RouteStop> stops = null;
            if (result != null && result instanceof ArrayList) {
                stops = (ArrayList<RouteStop>) result;
            }
            AnalyticsTracker.getInstance().trackMapRouting(lastRoute, targetRoute);
            setRoutes(stops);
            for (Listener listener : listeners) {
                listener.onRouteLoaded();
            }
            navigationTask = null;
        }
    }
}
