package de.teldatix.android.eyeguidecf.guide2015.data.query.routing;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.exhibitor.dialog.RoundTripDialogFragment;
import de.teldatix.android.eyeguidecf.guide2015.booth.Edge;
import de.teldatix.android.eyeguidecf.guide2015.booth.EdgeLoader;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElement;
import de.teldatix.android.eyeguidecf.guide2015.booth.SpecialNodesQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Stand;
import de.teldatix.android.eyeguidecf.guide2015.booth.StandRelationQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorCursorQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;

import java.util.ArrayList;
import java.util.List;

/**
 * Round trip planning by permuting all possible orders of the points
 * and selecting the route with the lowest distance. The route starts
 * and ends with the start location (e.g. A.route(B,C) = A-B-C-A).
 * <p>
 * Starting from 11 stops, the nearest neighbor method is used to
 * approximate a solution.
 */
public class RoundTripPlanner implements Repository {

    /**
     * Each entry is expanded into a node plus its own extra stops and edges; index k here matches
     * stops, segmentStops and segmentRoutes at index k, and order values are k+1.
     */
    private final List<Staende> points;
    private final MapElement start;
    private List<MapElement> stops;
    private List<ArrayList<MapElement>> segmentStops;
    private List<ArrayList<Edge>> segmentRoutes;
    private ArrayList<MapElement> fixedStops;
    private ArrayList<Edge> fixedRoutes;
    private int[] bestOrder;
    private double bestCost;
    private int permutationCount;
    private int evaluatedCount;
    private int lastPercent;
    private double[] costCache;
    /**
     * With exactLimit 10, up to ten points are searched exhaustively (10! = 3,628,800 orders);
     * eleven or more fall back to the nearest-neighbor approximation.
     */
    public final int exactLimit = 10;

    public RoundTripPlanner(List<Staende> points, MapElement start) {
        this.points = points;
        this.start = start;
    }

    public MapElement getStart() {
        return start;
    }

    public List<Staende> getPoints() {
        return points;
    }

    /**
     * Strictly greater than exactLimit, so exactly ten points still take the exact search.
     */
    public boolean needsApproximation() {
        return points.size() > exactLimit;
    }

    public ArrayList<RouteStop> calculate(Context context, RoundTripDialogFragment.CalculationTask task) {

        task.publishUpdate(context.getString(R.string.round_trip_preparing));

        // prepare static data
        fixedStops = (ArrayList<MapElement>) (ArrayList) new SpecialNodesQuery().findAll(LoadMode.LIST);
        // The special nodes and edges are loaded once per calculation and are reused by every
        // buildRoute() call, which only appends the per-point segments around them.
        fixedRoutes = (ArrayList<Edge>) (ArrayList) new EdgeLoader().findAll(LoadMode.LIST);

        // create nodes and edges for each point
        stops = new ArrayList<>();
        segmentStops = new ArrayList<>();
        segmentRoutes = new ArrayList<>();
        // The three lists are filled in the same iteration so the index of a point is the same in
        // all of them.
        for (Staende p : points) {
            ArrayList<MapElement> segStops = new ArrayList<>();
            ArrayList<Edge> segRoutes = new ArrayList<>();
            MapElement m = RouteFinder.createNodeAndEdges(p, segStops, segRoutes);
            stops.add(m);
            segmentStops.add(segStops);
            segmentRoutes.add(segRoutes);
            // Cancellation is checked after each point, so a cancelled task returns null before
            // any search starts.
            if (task.isCancelled()) {
                return null;
            }
        }

        // calculate multi-point route
        ArrayList<RouteStop> route = needsApproximation() ?
                approximateSearch(context, task) : exactSearch(context, task);

        // Null means the task was cancelled or some pair of stops has no route; the caller gets
        // null with no coordinates or names applied.
        if (route != null) {
            // apply coordinates and add names to stop description
            RouteFinder.applyCoordinates(route);
            addStopNames(route);
        }

        return route;
    }

    private void addStopNames(ArrayList<RouteStop> route) {
        // Every exhibitor is scanned, and each one passing the flag test loads its booth list and
        // walks the whole route, so the cost grows with exhibitors times booths times stops.
        ArrayList<Exhibitor> exhibitors = (ArrayList<Exhibitor>) (ArrayList) new ExhibitorCursorQuery().findAll( LoadMode.LIST);
        for (Exhibitor exhibitor : exhibitors) {
            int flag = SyncManager.getInstance().getState(exhibitor);
            // only exhibitors with flag bit 4 set
            if ((flag & 4) != 0) {
                // get exhibitor's booths
                ArrayList<Stand> standList = (ArrayList<Stand>) (ArrayList) new StandRelationQuery(exhibitor.getId(), Exhibitor.class).findAll(LoadMode.LIST);
                for (Stand stand : standList) {
                    // find corresponding stops and add exhibitor name
                    for (int s = 0; s < route.size(); s++) {
                        RouteStop stop = route.get(s);
                        if (stop == null) {
                            continue;
                        }
                        MapElement p = stop.getNode();
                        // One stop can match booths of several exhibitors; each name is then
                        // appended, separated by ", ".
                        if (p != null && p.getElementId() != null && p.getElementId().equals(stand.getId())) {
                            String desc = stop.getLabel();
                            desc = TextUtils.isEmpty(desc) ? exhibitor.getName() : desc + ", " + exhibitor.getName();
                            stop.setLabel(desc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Build the route from source node to target node for a part of a
     * multiple point route. If start is 0, the route starts at this.start,
     * if start equals end, the route ends at this.start.
     * @param start index of the segment (0 = starts at this.start)
     * @param source source node (1-based index of the stops)
     * @param target target node (1-based index of the stops)
     * @param end index of the last segment (start == end ends at this.start)
     * @return the route
     */
    private ArrayList<RouteStop> buildRoute(int start, int source, int target, int end) {
        // get the source and target nodes and their segment data
        ArrayList<MapElement> targetSegmentStops = null;
        MapElement sourceNode;
        ArrayList<MapElement> sourceSegmentStops;
        ArrayList<Edge> sourceSegmentRoutes;
        // The value of start, not of source, decides whether the segment begins at this.start;
        // source is not read in that case, so 0 is passed.
        if (start == 0) {
            // start at this.start
            sourceNode = this.start;
            sourceSegmentStops = null;
            sourceSegmentRoutes = null;
        } else {
            sourceNode = stops.get(source - 1);
            sourceSegmentStops = segmentStops.get(source - 1);
            sourceSegmentRoutes = segmentRoutes.get(source - 1);
        }
        MapElement targetNode;
        ArrayList<Edge> targetSegmentRoutes;
        // Likewise start == end, not target, decides the return to this.start; approximateSearch
        // passes count for all three so that this branch is taken.
        if (start == end) {
            // end at this.start
            targetNode = this.start;
            targetSegmentRoutes = null;
        } else {
            targetNode = stops.get(target - 1);
            targetSegmentStops = segmentStops.get(target - 1);
            targetSegmentRoutes = segmentRoutes.get(target - 1);
        }
        // set up segment stops
        ArrayList<MapElement> elements = new ArrayList<>(1 + (sourceSegmentStops == null ? 0 : sourceSegmentStops.size()) +
                fixedStops.size() + (targetSegmentStops == null ? 0 : targetSegmentStops.size()) + 1);
        elements.add(sourceNode);
        // add stops from source segment, if any
        if (sourceSegmentStops != null) {
            elements.addAll(sourceSegmentStops);
        }
        // if source or target is of type 96, leave them out of the static stops
        if (sourceNode.getType() == 96 || targetNode.getType() == 96) {
            for (MapElement element : fixedStops) {
                if(! element.getId().equals(sourceNode.getId()) && ! element.getId().equals(targetNode.getId())) {
                    elements.add(element);
                }
            }
        } else {
            elements.addAll(fixedStops);
        }
        // add stops from target segment, if any
        if (targetSegmentStops != null) {
            elements.addAll(targetSegmentStops);
        }
        elements.add(targetNode);
        // set up segment routes
        ArrayList<Edge> routes = new ArrayList<>(((sourceSegmentRoutes == null ? 0 : sourceSegmentRoutes.size()) +
                (targetSegmentRoutes == null ? 0 : targetSegmentRoutes.size()) +
                fixedRoutes.size()));
        // add routes from source segment, if any
        if (sourceSegmentRoutes != null) {
            routes.addAll(sourceSegmentRoutes);
        }
        // Edges are ordered source segment, fixed edges, target segment, matching the order of the
        // element list.
        routes.addAll(fixedRoutes);
        // add routes from target segment, if any
        if (targetSegmentRoutes != null) {
            routes.addAll(targetSegmentRoutes);
        }
        // compute the route over the segment's stops and routes
        return (ArrayList<RouteStop>) (ArrayList) RouteFinder.computeRoute(LoadMode.LIST, elements, routes);
   }

    /**
     * Build a route following a order array. Calls buildRoute() for
     * subsequent stops. For e.g. five stops, and an order array
     * { 2, 4, 5, 3, 1 }, this method will compute the route this.start - stop[2] -
     * stop[4] - stop[5] - stop[3] - stop[1] - this.start.
     * @param order Order of stops
     * @return The stop route
     */
    protected ArrayList<RouteStop> buildRouteForOrder(int[] order) {
        // join the segment routes, starting at this.start. If any of
        // these segments return null, stop immediately.
        int count = points.size() + 1;
        // For n stops there are n+1 legs: start to order[0], order[k-1] to order[k], and
        // order[n-1] back to start. With n = 2 and order {2,1}: start-2, 2-1, 1-start.
        int stops = points.size();
        ArrayList<RouteStop> routes = null;
        for (int i = 0; i < count; i++) {
            ArrayList<RouteStop> route = buildRoute(i,
                    i > 0 ? order[i - 1] : 0,
                    i < stops ? order[i] : 0,
                    stops);
            // A single unreachable leg makes the whole round trip null.
            if (route == null) {
                return null;
            }
            if (routes == null) {
                routes = route;
            } else {
                NavigationManager.appendRoute(routes, route);
            }
        }
        return routes;
    }

    /**
     * Compute the cost for a possible route, following an order array
     * @param order Order of the stops
     * @return The cost of the route, or -1 if no route was found
     */
    protected double computeCost(int[] order) {
        // compute the cost of consecutive one point routes, starting at this.start
        int count = points.size() + 1;
        int stops = points.size();
        double cost = 0;
        for (int i = 0; i < count; i++) {
            int source = i > 0 ? order[i - 1] : 0;
            int target = i < stops ? order[i] : 0;
            // The cache is a square (n+1) by (n+1) matrix in a flat array; row and column 0 stand
            // for this.start and k for stops[k-1]. With n = 3, the leg 2 to 1 sits at index 2*4+1
            // = 9.
            double segCost = costCache[source * count + target];
            // 0 marks an empty slot, so a true zero distance is rebuilt on every call. The reverse
            // slot is tried because a leg is assumed to cost the same in both directions.
            if (segCost == 0) {
                // try the cached cost of the reverse direction
                segCost = costCache[target * count + source];
            }
            if (segCost == 0) {
                // this is a new one point route. Build it and store the value
                // in the cost array. If buildRoute() returns null, there
                // is no route possible, and we return -1
                ArrayList<RouteStop> route = buildRoute(i, source, target, stops);
                if (route == null) {
                    return -1;
                }
                // The distance of the first RouteStop is used as the cost of the whole leg.
                segCost = route.get(0).distance;
                // Only the forward slot is written; the reverse direction is found through the
                // second lookup.
                costCache[source * count + target] = segCost;
            }
            // add up the cost of segments
            cost += segCost;
        }
        return cost;
    }

    /**
     * Recursively build route possibilities along this.stops
     * @param iteration The recursion depth
     * @param stop Current stop
     * @param count Number of all stops (length of bitfield and count array)
     * @param bitfield Bitfield of stops in the current route, to detect
     *  which one is not included
     * @param order order of stops
     */
    protected void searchOrders(Context context, RoundTripDialogFragment.CalculationTask task, int iteration, int stop, int count, boolean[] bitfield, int[] order) {
        // add the stop to the order array and bitfield for a possible route
        order[iteration] = stop + 1;
        // The stop itself is never marked in the bitfield at the last depth; at that point every
        // other stop is already marked.
        if (iteration == count - 1) {
            // all stops have been placed, so we have built a possible route
            evaluatedCount++;
            double cost = computeCost(order);
            if (cost < 0) {
                // if there is no possible route, drop the result and cancel
                // processing all other possible permutations
                task.setCancelRequested(true);
                bestOrder = null;
                return;
            }
            if (cost < bestCost) {
                // found a better solution
                bestCost = cost;
                // order is overwritten as the search goes on, so the best order is kept as a copy.
                bestOrder = order.clone();
                int distance = NavigationManager.roundDistance(cost);
                Resources r = context.getResources();
                // permutationCount is n!+1, so this stays below 100 during the search; exactSearch
                // sends 100 at the end.
                lastPercent = evaluatedCount * 100 / permutationCount;
                task.publishUpdate(true, r.getString(R.string.round_trip_found) + " " +
                        r.getQuantityString(R.plurals.meter, distance, distance), lastPercent);
            } else {
                // report only progress
                int percent = evaluatedCount * 100 / permutationCount;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    task.publishUpdate(percent);
                }
            }
        } else {
            // depth search by setting that last visited stop to true
            bitfield[stop] = true;
            // go through all possible paths and look for a solution
            for (int s = 0; s < count && (! task.isCancelled() && ! task.isCancelRequested()); s++) {
                // go through all possible paths
                if(! bitfield[s]) {
                    // depth search, increment iteration
                    searchOrders(context, task, iteration + 1, s, count, bitfield, order);
                }
            }
            // The stop is unmarked on the way back so that later branches can use it again.
            bitfield[stop] = false;
        }
    }

    /**
     * Start the search with all possible starting stops
     *
     * @param count Number of all stops (length of bitfield and count array)
     */
    protected void startSearch(Context context, RoundTripDialogFragment.CalculationTask task, int count) {
        boolean[] bitfield = new boolean[count];
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            bitfield[i] = false;
        }
        for (int i = 0; i < count && (! task.isCancelled() && ! task.isCancelRequested()); i++) {
            // kick off the search with every possible starting stop
            searchOrders(context, task, 0, i, count, bitfield, order);
        }
    }

    protected ArrayList<RouteStop> exactSearch(Context context, RoundTripDialogFragment.CalculationTask task) {
        // initialize values
        bestCost = Double.MAX_VALUE;
        evaluatedCount = 0;
        // the permutation count is the factorial of the number of stops, plus one
        permutationCount = 1;
        for (int i = 0; i < points.size(); i++) {
            permutationCount *= points.size() - i;
        }
        permutationCount++;

        // initialize cost cache
        int count = points.size() + 1;
        // Cost caching makes each of the (n+1)^2 distinct legs cost one buildRoute() call instead
        // of one per permutation.
        costCache = new double[count * count];
        for(int i = 0; i < count; i++) {
            for(int j = 0; j < count; j++) {
                costCache[i * count + j] = 0.0;
            }
        }

        // start route permutation
        startSearch(context, task, points.size());

        // compute the multi-point route, using the permutation with lowest distance
        if (task.isCancelled() || bestOrder == null) {
            return null;
        }
        ArrayList<RouteStop> route = buildRouteForOrder(bestOrder);
        task.publishUpdate(100);
        return route;
    }

    /**
     * Approximate a multi-point route using the nearest neighbor method.
     * Starts at this.start, follows the edge to the nearest adjacent node,
     * and continues with that node, until all adjacent nodes have been
     * visited, concluding with this.start. If the route between two nodes
     * return null, we stop the search, and therefore return null.
     * @param task task conducting the calculation
     */
    protected ArrayList<RouteStop> approximateSearch(Context context, RoundTripDialogFragment.CalculationTask task) {
        // initialize
        int count = points.size() + 1;
        boolean[] visited = new boolean[points.size()];
        // This sums 1+2+...+n = n(n+1)/2 candidate legs; with the closing leg added, evaluated can
        // reach one above this, so the percentage may briefly go past 100.
        int evaluatedAll = 0;
        for (int i = 0; i < points.size(); i++) {
            evaluatedAll += i + 1;
            visited[i] = false;
        }
        task.publishUpdate(context.getString(R.string.round_trip_calculating_approximation));

        ArrayList<RouteStop> path = null;
        int evaluated = 0;
        // start at this.start
        int source = 0;
        // This keeps the last chosen target between iterations; after the closing leg it is still
        // set from the previous step, and marking it visited again is harmless.
        int nearestTarget = -1;

        for (int i = 0; i < count; i++) {
            if (task.isCancelled()) {
                // calculation has been canceled
                return null;
            }
            ArrayList<RouteStop> shortestPath;
            if (i == count - 1) {
                // route from nearest target back to this.start
                shortestPath = buildRoute(count, source, count, count);
                // remember number of evaluated stops
                evaluated++;
                // update progress bar
                task.publishUpdate(evaluated * 100 / evaluatedAll);
            } else {
                shortestPath = null;
                for (int target = 1; target < count; target++) {
                    if (!visited[target - 1]) {
                        ArrayList<RouteStop> route = buildRoute(i, source, target, count);
                        // Any unreachable candidate ends the whole approximation with null, even
                        // when other candidates are reachable.
                        if (route == null) {
                            return null;
                        }
                        // Ties keep the first candidate found, which is the lowest stop index.
                        if (shortestPath == null ||
                                route.get(0).getDistance() < shortestPath.get(0).getDistance()) {
                            // remember values for shortest path
                            nearestTarget = target;
                            shortestPath = route;
                        }
                        // remember number of evaluated stops
                        evaluated++;
                        // update progress bar
                        task.publishUpdate(evaluated * 100 / evaluatedAll);
                    }
                }
            }
            // set nearest neighbor visited
            visited[nearestTarget - 1] = true;
            // add nearest path to route
            if (path == null) {
                path = shortestPath;
            } else {
                NavigationManager.appendRoute(path, shortestPath);
            }
            // continue from the nearest neighbor
            source = nearestTarget;
        }
        return path;
    }

    @Override
    public Entity find(LoadMode mode, String id) {
        // The Repository lookups are not used by the planner and always return null.
        return null;
    }

    @Override
    public ArrayList<Entity> findAll(LoadMode mode) {
        return null;
    }

    @Override
    public Class getEntityClass() {
        return null;
    }
}
