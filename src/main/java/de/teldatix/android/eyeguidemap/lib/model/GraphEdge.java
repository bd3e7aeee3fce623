package de.teldatix.android.eyeguidemap.lib.model;

/**
 * an edge of the map graph between the items with the two ids
 */
public class GraphEdge {

    private final String sourceId;
    private final String targetId;

    /**
     * Only the ids are held; an edge does not check that either item exists.
     */
    public GraphEdge(String sourceId, String targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getTargetId() {
        return targetId;
    }
}
