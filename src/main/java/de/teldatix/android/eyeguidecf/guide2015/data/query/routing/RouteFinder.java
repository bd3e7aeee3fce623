package de.teldatix.android.eyeguidecf.guide2015.data.query.routing;

import de.teldatix.android.eyeguidecf.guide2015.booth.Booth;
import de.teldatix.android.eyeguidecf.guide2015.booth.Edge;
import de.teldatix.android.eyeguidecf.guide2015.booth.EdgeLoader;
import de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElement;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElementQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.NodeByElementQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.SpecialNodesQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Stand;
import de.teldatix.android.eyeguidecf.guide2015.booth.StandElementsQuery;
import de.teldatix.android.eyeguidecf.guide2015.booth.Staende;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.model2.RepositoryFinder;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.util.GeoUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Computes a walking route between two booths over the special nodes and edges, adding a synthetic
 * node for each booth.
 */
public final class RouteFinder implements Repository {

    private final Staende start;
    private final Staende end;

    public RouteFinder(Staende startBooth, Staende endBooth) {
        this.start = startBooth;
        this.end = endBooth;
    }

    /**
     * Synthetic ids carry a fixed prefix so they cannot collide with loaded node ids. Edge ids
     * additionally carry the neighbour index.
     */
    static String nodeId(Staende booth) {
        return  "dijkstraManualId" + ".Node." + booth.getId();
    }

    static String edgeId(Staende booth, int index) {
        return  "dijkstraManualId" + ".Edge." + booth.getId() + "." + Integer.toString(index);
    }



    /**
     * Creates a node for the specified booth, placed at the geometric center of its stand
     * element, and an edge from that node to each node found for the stand element. The found
     * nodes are added to the passed list of nodes and the edges to the passed list of edges.
     *
     * @param booth the booth to create the node for.
     *
     * @param nodes the list of node elements to add the found nodes to.
     * @param edges the list of edges to add the node's edges to.
     *
     * @return the node created for the specified booth.
     */
    public static MapElement createNodeAndEdges(Staende booth, ArrayList<MapElement> nodes,
            ArrayList<Edge> edges) {
        // Throws if the booth has no stand element or no map element, since both results are
        // dereferenced without checks.
        Stand startBooth = (Stand) RepositoryFinder.findFirst(new StandElementsQuery(booth.getId()),
                LoadMode.LIST);

        ArrayList boothNeighbours = new NodeByElementQuery(startBooth.getId()).
                findAll(LoadMode.DETAIL);

        // The node sits at the centre of the stand rectangle, e.g. x 10 and width 4 give 12.
        MapElement n = new MapElement(nodeId(booth), startBooth.getX() +
                startBooth.getWidth() * 0.5f, startBooth.getY() +
                startBooth.getHeight() * 0.5f, 0,
                startBooth.getMapId(), startBooth.getId());

        Booth startMap = (Booth) RepositoryFinder.findFirst(new MapElementQuery(booth.getId()),
                LoadMode.LIST);
        Booth mainMap = NavigationManager.getInstance().getRoot();

        double[] mapCoords = new double[2];
        // Map-local origin coordinates are converted to geographic coordinates, then to the root
        // map's pixel location.
        GeoUtils.toGeo(n.getOriginX(), n.getOriginY(), mapCoords, startMap.getWidth(),
                startMap.getHeight(), startMap.getBounds());

        float[] locationCoords = new float[2];
        GeoUtils.toScreen(mapCoords[0], mapCoords[1], locationCoords,
                mainMap.getWidth(), mainMap.getHeight(), mainMap.getBounds(), false);
        n.setLocation(locationCoords[0], locationCoords[1]);

        /* update the node's initial location on the map to the actual geographic position */
        n.setPosition(mapCoords[0], mapCoords[1]);

        /* create an edge from the booth's node to each node found for its stand element */
        for (int i = 0; i < boothNeighbours.size(); ++i) {
            Edge e = new Edge(edgeId(booth, i), n.getId(),
                    ((MapElement) boothNeighbours.get(i)).getId(), 0.0);
            double[] originCoords = new double[2];
            GeoUtils.toGeo(((MapElement) boothNeighbours.get(i)).getOriginX(),
                    ((MapElement) boothNeighbours.get(i)).getOriginY(), mapCoords,
                    startMap.getWidth(), startMap.getHeight(), startMap.getBounds());

            // Distance is measured from the new node's latitude and longitude to the converted
            // neighbour position in mapCoords. The result is read back from originCoords[0].
            double[] distNormalCoords = new double[2];
            distNormalCoords[0] = n.getLatitude();
            distNormalCoords[1] = n.getLongitude();
            GeoUtils.inverseVincenty(distNormalCoords, mapCoords, originCoords);

            e.setLength((float)originCoords[0]);

            ((ArrayList) nodes).add(boothNeighbours.get(i));
            edges.add(e);
        }
        return n;
    }

    void addEndpoints(Staende startBooth, Staende endBooth, ArrayList<MapElement> nodes,
            ArrayList<Edge> edges) {
        // The start node goes to index 0 and the end node last. computeRoute relies on exactly
        // these positions.
        nodes.add(0, createNodeAndEdges(startBooth, nodes, edges));
        nodes.add(createNodeAndEdges(endBooth, nodes, edges));
    }

    /**
     * Calculates the turn angle between the line segment (segment1) leading from one node (from)
     * to the next node (node2), and the line segment (segment2) leading from that node (node2)
     * to another node (to).
     */
    static double turnAngle(RouteStop from, RouteStop node2,
            RouteStop to) {
        float segment1X = node2.getNode().getOriginX() - from.getNode().getOriginX();
        float segment1Y = node2.getNode().getOriginY() - from.getNode().getOriginY();
        float segment2X = to.getNode().getOriginX() - node2.getNode().getOriginX();
        float segment2Y = to.getNode().getOriginY() - node2.getNode().getOriginY();

        /* in this case we cannot reliably calculate the turn angle */
        if ((segment1X == 0.0 && segment1Y == 0.0) || (segment2X == 0.0 && segment2Y == 0.0)) {
            return 0.0;
        }

        return GeoUtils.angleBetween(segment1X, segment1Y, segment2X, segment2Y);
    }

    /**
     * Finds a shortest path between a start and goal node using Dijkstra's algorithm. The minimal
     * distance for all nodes along the shortest path is updated in the algorithm to reflect the
     * distance between each node and the start node (source). The path can be reconstructed
     * using backtracking over the parent links.
     *
     * @param start is the start node, where search is started (source).
     * @param goal  is the target node to search for shortest path to.
     *
     * @return the goal node if a shortest path was found, otherwise null.
     */
    static Node dijkstra(Node start, Node goal) {
        start.distance = 0.0;

        while (start != null && !start.equals(goal)) {
            RouteFinder.Node current = start;
            current.visited = true;

            /* remove current node from the queue */
            start = current.next;
            // Throws when the queue empties before the goal is reached, because start is null
            // there.
            start.prev = null;

            for (RouteFinder.Link e : current.edges) {
                if (!e.target.visited) {
                    double turnAngle = 0.0;
                    // The turn penalty uses the angle at current's parent, and only once two
                    // predecessors exist. Dividing by 1000 keeps it small next to edge weights, so
                    // it only breaks near-ties.
                    if (current.parent != null && current.parent.parent != null) {
                        turnAngle = turnAngle(current.parent.parent.element, current.parent.element,
                            current.element);
                    }

                    double distance = current.distance + turnAngle / 1000.0 + e.weight;

                    if (distance < e.target.distance) {
                        e.target.distance = distance;
                        e.target.parent = current;

                        /* find position of target node in queue based on distance */
                        RouteFinder.Node nextNode = start;
                        while(nextNode != null) {
                            // Moves the target before the first queued node that is farther away.
                            // If no queued node is farther, the target keeps its place.
                            if(nextNode.distance > distance && !e.target.equals(nextNode)) {
                                /* unlink target node and link before next node */
                                if (e.target.prev != null) {
                                    e.target.prev.next = e.target.next;
                                }
                                if (e.target.next != null) {
                                    e.target.next.prev = e.target.prev;
                                }
                                e.target.next = nextNode;
                                e.target.prev = nextNode.prev;
                                if (nextNode.prev != null) {
                                    nextNode.prev.next = e.target;
                                }
                                else {
                                    // The target becomes the new queue head when it is inserted
                                    // before the first element.
                                    start = e.target;
                                }
                                nextNode.prev = e.target;
                                break;
                            }
                            nextNode = nextNode.next;
                        }
                    }
                }
            }
        }

        if (start == null) {
            return null;
        }

        // A goal reached without a parent was never relaxed, which is treated as no path.
        return goal.parent != null ? goal : null;
    }

    /**
     * Constructs the shortest path between the start node and the goal node by backtracking
     * over the path from the goal node to the start node. The result is stored in
     * an array list that is returned to the algorithm's caller.
     *
     * @param goal is a Node object pointing to the target node of a path result calculated
     *             by the shortest path search algorithm.
     *
     * @return an array list containing an ordered list of path node elements forming a shortest
     *         path between the start node and the goal node. The first element in the result
     *         is the start node and the last element is the goal node.
     */
    public static ArrayList<RouteStop> buildPath(Node goal) {
        // Each stop's distance is set to its remaining distance to the goal. For a total of 30 and
        // a node at 12, the stop gets 18. The goal itself gets 0.
        ArrayList<RouteStop> path = new ArrayList<>();
        double distance = goal.distance;
        goal.element.distance = 0.0;
        while(goal.parent != null) {
            path.add(0, (RouteStop) goal.element.createCopy());
            goal = goal.parent;
            goal.element.distance = distance - goal.distance;
        }
        path.add(0, (RouteStop) goal.element.createCopy());
        return path;
    }

    public ArrayList<Entity> findRoute(LoadMode loadMode) {
        ArrayList nodes = new SpecialNodesQuery().findAll(LoadMode.LIST);
        ArrayList edges = new EdgeLoader().findAll(LoadMode.LIST);
        addEndpoints(this.start, this.end, nodes, edges);
        return computeRoute(loadMode, nodes, edges);
    }

    /**
     * nodes must hold the start first and the goal last, and must not be empty. Nodes that share
     * an id with either endpoint are skipped when linking the middle.
     */
    public static  ArrayList<Entity> computeRoute(LoadMode loadMode, ArrayList<MapElement> nodes, ArrayList<Edge> edges) {

        HashMap<String, Node> nodeLookup = new HashMap<>(nodes.size());

        ArrayList <Entity> result = null;

        /* link the start and goal node first; all other nodes are inserted between them */
        String firstId = nodes.get(0).getId();
        String lastId = nodes.get(nodes.size() - 1).getId();

        Node head = new Node(new RouteStop(nodes.get(0)));
        // The middle nodes are inserted after head and before tail. Since all start at MAX_VALUE,
        // this initial order does not matter.
        Node tail = head.linkAfter(new Node(new RouteStop(nodes.get(nodes.size() - 1))));
        nodeLookup.put(firstId, head);
        nodeLookup.put(lastId, head.next);

        Node last = head;
        for (MapElement e : nodes) {
            String id = e.getId();
            if (!id.equalsIgnoreCase(firstId) && !id.equalsIgnoreCase(lastId)) {
                Node n = new Node(new RouteStop(e));
                nodeLookup.put(e.getId(), n);
                last = last.linkAfter(n);
            }
        }

        // Edges with an unknown endpoint are dropped, and all others become links in both
        // directions. The one exception is a link from a restricted-type node into a type-94 node,
        // which is left out.
        for (Edge e : edges) {
            Node start = nodeLookup.get(e.getFromNodeId());
            Node end = nodeLookup.get(e.getToNodeId());

            if (start != null && end != null) {
                /* a node of a restricted type gets no link towards a node of type 94 */
                if (start.element.getNode() == null || end.element.getNode() == null ||
                        end.element.getNode().getType() != 94 ||
                        !Stand.StandTypes.isRestrictedType(
                                start.element.getNode().getType())) {
                    start.edges.add(new Link(end, e.getLength()));
                }
                if (!(end.element.getNode() != null && start.element.getNode() != null &&
                        start.element.getNode().getType() == 94 &&
                        Stand.StandTypes.isRestrictedType(end.element.getNode().getType()))) {
                    end.edges.add(new Link(start, e.getLength()));
                }
            }
        }

        // Clears the caller's edge list once links exist. Callers cannot reuse it afterwards.
        edges.clear();

        Node shortestPathResult = dijkstra(head, tail);

        if (shortestPathResult != null) {
            ArrayList path = buildPath(shortestPathResult);

            smoothPath(path);

            // Geographic positions are resolved only for DETAIL, because that needs every map
            // loaded.
            if (loadMode == LoadMode.DETAIL) {
                applyCoordinates(path);
            }

            result = path;
        }

        return result;
    }

    /**
     * Looks up each stop's map by booth id. Throws if no loaded map matches, since b stays null.
     */
    public static void applyCoordinates(ArrayList<RouteStop> path) {
        ArrayList<Entity> maps = new EntityLoader().findAll(LoadMode.DETAIL);

        for(int i = 0; i < path.size(); ++i) {
            MapElement e = path.get(i).getNode();
            if (e != null) {
                Booth b = null;
                for (int j = 0; j < maps.size(); ++j) {
                    if (e.getMapId().equals(((Booth)maps.get(j)).getId())) {
                        b = (Booth)maps.get(j);
                        break;
                    }
                }
                double[] originCoords = new double[2];
                GeoUtils.toGeo(e.getOriginX(),
                        e.getOriginY(),
                        originCoords, b.getWidth(),
                        b.getHeight(), b.getBounds());
                e.setPosition(originCoords[0], originCoords[1]);
            }
        }
    }

    /**
     * The threshold 0.0872664... rad is 5°. Removing a stop steps i back so the new triple is
     * checked again, but i never goes below 2.
     */
    private static void smoothPath(ArrayList<RouteStop> path) {
        /* smooth path by removing middle nodes on the same map that barely change the direction
           or lie less than 1.0 farther from the goal than the following node */
        for(int i = 2; i < path.size(); ++i) {
            RouteStop from = path.get(i-2);
            RouteStop node2 = path.get(i - 1);
            RouteStop to = path.get(i);
            if (from.getNode().getMapId().equalsIgnoreCase(node2.getNode().getMapId()) &&
                node2.getNode().getMapId().equalsIgnoreCase(to.getNode().getMapId())) {
                double turnAngle = turnAngle(from, node2, to);
                if ((turnAngle > -0.08726646259971647 && turnAngle < 0.08726646259971647) ||
                        node2.distance - to.distance < 1.0) {
                    path.remove(i - 1);
                    i--;
                    if (i > 2) {
                        --i;
                    }
                } else {
                    // Kept stops record their turn angle as bearing.
                    node2.setBearing((float) turnAngle);
                }
            }
        }
    }

    @Override
    public Entity find(LoadMode loadMode, String id) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ArrayList<Entity> findAll(LoadMode loadMode) {
        return findRoute(loadMode);
    }

    @Override
    public Class getEntityClass() {
        return RouteStop.class;
    }

    /**
     * A graph vertex that is also an entry of the doubly linked queue. distance starts at
     * MAX_VALUE to mean unreached.
     */
    private static final class Node {
        public RouteStop element;
        public Node next;
        public Node prev;
        public Node parent;
        public ArrayList<Link> edges;
        public double distance;
        public boolean visited;

        public Node(RouteStop e) {
            element = e;
            next = null;
            prev = null;
            parent = null;
            edges = new ArrayList();
            distance = Double.MAX_VALUE;
            visited = false;
        }

        /**
         * Inserts n directly after this node and fixes both neighbours' links. Returns n so calls
         * can be chained.
         */
        public Node linkAfter(Node n) {
            if (next != null) {
                next.prev = n;
            }
            n.next = next;
            n.prev = this;
            next = n;
            return n;
        }
    }

    private static final class Link {
        public Node target;
        public double weight;

        public Link(Node target, double weight) {
            this.target = target;
            this.weight = weight;
        }
    }
}
