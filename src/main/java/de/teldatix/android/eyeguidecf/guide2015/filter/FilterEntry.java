/*
 * A tree of theme filter nodes: each entry wraps a Theme, and create makes a root that holds the
 * selected ids as a flat pending list. buildChildren loads the sub-themes once and keeps those
 * with hits for the given entity type. It hands each child the pending ids through updateSelection
 * and then empties the parent's list, so from then on the selections live in the children. The
 * collect methods read selections back out of the tree, with collectMinimalSelection folding fully
 * selected subtrees into their parent. reduceSelection uses that to shrink an id list for one
 * theme.
 */
package de.teldatix.android.eyeguidecf.guide2015.filter;

import de.teldatix.android.eyeguidecf.guide2015.adapter.filter.FilterState;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Criterion;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Queryable;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.CombinedExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ThemeExhibitorQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobsByFilterQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FilterLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ThemeIntersectQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FilterEntry extends BaseEntity {

    /**
     * Pending selected ids below this node, read only while children is null; buildChildren
     * empties it once children exist.
     */
    private final ArrayList<String> selections = new ArrayList<>();

    /**
     * Null until buildChildren runs; an empty list means it ran and kept no child.
     */
    private ArrayList<FilterEntry> children;

    String summary;

    /**
     * Set when the selection passed to updateSelection contains this node's own id; only a null
     * selection resets it.
     */
    boolean selected = false;

    private Theme theme;

    private String name = "";

    private String info = "";

    /**
     * Stays -1 until a count query runs. buildChildren sets 0 when the count is to be hidden, and
     * CheckHolder leaves the count blank for 0 or below.
     */
    int hitCount = -1;

    private FilterEntry parent = null;

    public static FilterEntry create(final Entity e, final Collection<String> selections,
                                     final String summary) {
        if (e instanceof Theme) {
            final Theme theme = (Theme) e;
            final FilterEntry result = new FilterEntry();

            result.theme = theme;
            // The theme code becomes the id (getId, getCode), and getName9 becomes the display
            // name (getName).
            result.name = theme.getCode();
            result.info = theme.getName9();

            if (selections != null) {
                result.selections.addAll(selections);
            }

            result.summary = summary;
            return result;

        }
        throw new RuntimeException("entity is not theme");
    }

    public List<FilterEntry> buildChildren(final List<String> parentIds, final Theme filterTheme, final Class entityType) {
        return buildChildren(parentIds, filterTheme, entityType, false);
    }

    public List<FilterEntry> buildChildren(final List<String> parentIds, final Theme filterTheme, final Class entityType, final boolean full) {
        // Children are built only once; later calls return the cached list whatever their
        // arguments.
        if (children == null) {
            final List<Entity> themes = new ThemeQuery(getId()).findAll(LoadMode.LIST);
            // With children still null, this is a copy of this node's pending ids, which are
            // passed on to each child below.
            final ArrayList<String> selections = collectChildSelections();

            children = new ArrayList<>();

            for (final Entity e : themes) {
                if (e instanceof Theme) {
                    final Theme theme = (Theme) e;
                    final FilterEntry fe = new FilterEntry();

                    fe.theme = theme;
                    fe.name = theme.getCode();

                    Queryable query = null;
                    // Each branch picks a row-count query for the child theme that matches the
                    // requested entity type and the theme's flag for that type. A theme without
                    // the matching flag gets no query.
                    if ((entityType == Exhibitor.class) && theme.hasFirmenFlag()) {
                        // flag 64 on the filter theme: intersect with the exhibitors of that theme
                        if (filterTheme != null && filterTheme.hasFlag(64) && parentIds != null && !parentIds.isEmpty()) {
                            final List<List<String>> filters = Collections.singletonList(Collections.singletonList(fe.name));
                            final List<Criterion> sortList = new ArrayList<>();
                            final ExhibitorFilterQuery ef = new ExhibitorFilterQuery(filters, sortList);
                            final ThemeExhibitorQuery tq = new ThemeExhibitorQuery(filterTheme.getId());

                            query = new CombinedExhibitorQuery(ef, tq);
                        } else if (filterTheme != null) {
                            final List<List<String>> filters = new ArrayList<>();
                            filters.add(Collections.singletonList(filterTheme.getId()));
                            filters.add(Collections.singletonList(fe.name));
                            final List<Criterion> sortList = new ArrayList<>();
                            query = new ExhibitorFilterQuery(filters, sortList);
                        } else {
                            query = new ThemeExhibitorQuery(theme.getCode());
                        }
                    } else if ((entityType == Product.class) && theme.hasProduktFlag()) {
                        final List<List<String>> filters = new ArrayList<>();
                        filters.add(Collections.singletonList(fe.name));
                        // When a filter theme is given, its id is added as a second single-id
                        // group after the child's code; jobs and lectures do the same.
                        if (filterTheme != null) filters.add(Collections.singletonList(filterTheme.getId()));
                        final List<Criterion> sortList = new ArrayList<>();
                        query = new ThemeIntersectQuery(filters, sortList);
                    } else if ((entityType == Job.class) && theme.hasJobsFlag()) {
                        final List<List<String>> filters = new ArrayList<>();
                        filters.add(Collections.singletonList(fe.name));
                        if (filterTheme != null) filters.add(Collections.singletonList(filterTheme.getId()));
                        final List<Criterion> sortList = new ArrayList<>();
                        query = new JobsByFilterQuery(filters, sortList);
                    } else if ((entityType == Lecture.class) && theme.hasVortraegeFlag()) {
                        final List<List<String>> filters = new ArrayList<>();
                        filters.add(Collections.singletonList(fe.name));
                        if (filterTheme != null) filters.add(Collections.singletonList(filterTheme.getId()));
                        final List<Criterion> sortList = Collections.emptyList();
                        query = new FilterLectureQuery(filters, sortList);
                    }

                    if (query != null) {
                        fe.hitCount = SqlHelper.countRows(query.toQuery());
                        // Children whose query counts no rows are dropped.
                        if (fe.hitCount <= 0) continue;
                        // flag 1024: hide the hit count
                        if (theme.hasFlag(1024)) {
                            fe.hitCount = 0;
                        }
                    } else if (entityType != Contact.class) {
                        continue;
                    }

                    fe.info = theme.getName9();
                    fe.parent = this;

                    // Passes the parent's pending ids, so the child picks up its own selected
                    // state and the ids below it.
                    fe.updateSelection(selections);

                    if (full) {
                        // With full set, the whole subtree is built recursively with the same
                        // arguments, as collectMinimalSelection needs.
                        fe.buildChildren(parentIds, filterTheme, entityType, full);
                    }

                    children.add(fe);

                    // Once a child exists, getHitSummary builds its text from the children, so the
                    // stored summary is dropped.
                    summary = null;
                } else {
                    throw new RuntimeException("entity is not theme");
                }
            }

            this.selections.clear();
        }

        return children;
    }

    /**
     * Non-null input only adds: ids from this theme's flattened tree that are in the input, except
     * this node's own id, are appended to the pending list, and selected turns true if the input
     * holds the own id. Null clears both. Either way the call recurses into built children.
     * Example: input [A, B] on node A whose tree holds A, B and C adds B to selections and sets
     * selected.
     */
    protected void updateSelection(final Collection<String> selections) {
        if (selections != null) {
            final List<String> flattened = FilterState.flattenTree(theme);
            final ArrayList<String> matching = new ArrayList<>();

            for (final String id : flattened) {
                if (selections.contains(id) && !id.equals(getId())) {
                    matching.add(id);
                }
            }

            this.selections.addAll(matching);

            if (selections.contains(getId())) {
                this.selected = true;
            }
        } else {
            this.selected = false;
            this.selections.clear();
        }

        if (children != null) {
            for (final FilterEntry entry : children) {
                entry.updateSelection(selections);
            }
        }
    }

    public boolean isRoot() {
        return parent == null;
    }

    @Override
    public String getName() {
        return info;
    }

    @Override
    public String getId() {
        return name;
    }

    public Theme getTheme() {
        return theme;
    }

    @Override
    public Entity copy() {
        return null;
    }

    @Override
    public String getCode() {
        return name;
    }

    /**
     * With built children, the text lists the names of all selected themes in the subtree, loaded
     * by one ThemeQuery and joined by ", ", and is empty when none is selected. Without children,
     * it returns the summary given to create, or null after clearSelection.
     */
    public String getHitSummary() {
        if (children != null && children.size() > 0) {
            final ArrayList<String> selected = collectSelected();
            final StringBuilder summary = new StringBuilder();

            if (selected.size() > 0) {
                for (final Theme theme : (ArrayList<Theme>) (ArrayList) new ThemeQuery(selected).findAll(LoadMode.LIST)) {
                    summary.append(theme.getName());
                    summary.append(", ");
                }
            }

            if (summary.length() > 0) {
                summary.delete(summary.length() - 2, summary.length() - 1);
            }

            return summary.toString();
        } else {
            return summary;
        }
    }

    public void clearSelection() {
        updateSelection(null);
        summary = null;
    }

    /**
     * Adds the own code if selected, then the children's results depth first. A node without built
     * children adds its pending ids instead.
     */
    public ArrayList<String> collectSelected() {
        final ArrayList<String> result = new ArrayList<>();

        if (selected) {
            result.add(getCode());
        }

        if (children != null) {
            for (final FilterEntry e : children) {
                result.addAll(e.collectSelected());
            }
        } else if (selections != null) {
            result.addAll(selections);
        }

        return result;
    }

    /**
     * Requires a built subtree, as from buildChildren with full set, and throws otherwise. A leaf
     * gives its own id if selected. An inner node joins its children's results and, if every child
     * gave exactly one id and the node itself is selected, replaces them all with its own id.
     * Example: selected P with selected leaves A and B gives [A, B], then [P]. If B is unselected,
     * it gives [] and the result stays [A].
     */
    public ArrayList<String> collectMinimalSelection() {
        final ArrayList<String> result = new ArrayList<>();

        if (children == null) {
            throw new RuntimeException("this function should only be called on a fully populated filter entry tree");
        } else if (children.size() > 0) {
            boolean require_all = true;

            for (final FilterEntry fe : children) {
                List<String> cs = fe.collectMinimalSelection();

                if (cs.size() != 1) {
                    require_all = false;
                }

                result.addAll(cs);
            }

            if (require_all && this.selected) {
                result.clear();
                result.add(this.getId());
            }
        } else if (selected) {
            result.add(getId());
        }

        return result;
    }

    /**
     * Same as collectSelected, but without this node's own id.
     */
    public ArrayList<String> collectChildSelections() {
        final ArrayList<String> result = new ArrayList<>();

        if (children != null) {
            for (final FilterEntry e : children) {
                result.addAll(e.collectSelected());
            }
        } else if (selections != null) {
            result.addAll(selections);
        }

        return result;
    }

    /**
     * Null or single-id lists are returned as they are. Otherwise it builds the full tree of theme
     * tid with Contact as entity type, so no sub-theme is dropped for hit counts, marks the given
     * ids and returns the minimal selection.
     */
    public static List<String> reduceSelection(final String tid, final List<String> selection) {
        if (selection != null && selection.size() > 1) {
            final FilterEntry tree = FilterEntry.create(EntityLoader.getTheme(tid),
                                                        selection, null);
            tree.buildChildren(null, null, Contact.class, true);
            return tree.collectMinimalSelection();
        } else {
            return selection;
        }
    }
}
