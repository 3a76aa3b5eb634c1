/*
 * Turns a batch of child changes into the events that one query view should emit, and keeps the
 * view's snapshot, viewSnapshot, in step with them. generateEvents builds filters from the
 * QuerySpec's start, end and limit bounds and applies each change only if the child passes them.
 * It then walks the new snapshot to add or drop children around the limit boundary. Removals go
 * straight into the result, while added, moved and changed events are held back and rebuilt once
 * the view is final. computeViewStates replays changes through generateEvents to classify
 * children, then restores viewSnapshot.
 */
package app.view2;

import app.view.ChangeType;
import app.view.Path2;
import app.view.QueryOptions;
import keys.NodeKey;
import nodes.ChildrenNode;
import nodes.EmptyNode;
import nodes.IndexedNode;
import nodes.Node;
import nodes.Priority;
import tree.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EventGenerator extends EventBase {
    /**
     * Test applied to a child's key and the priority read from its node; a child belongs in the
     * view only if every filter passes.
     */
    private interface NodeFilter {
        public boolean matches(Node key, Priority priority);
    }

    /**
     * Two flags for the limit-boundary walk in generateEvents: started once the view's edge key
     * has been passed, ended once the boundary key has been passed.
     */
    private static class RangeState {
        private boolean started = false;
        private boolean ended = false;

        public boolean isStarted() {
            return started;
        }

        public boolean isEnded() {
            return ended;
        }

        public void setStarted(boolean started) {
            this.started = started;
        }

        public void setEnded(boolean ended) {
            this.ended = ended;
        }
    }

    /**
     * Countdown for findBoundary: how many more matching children remain to be seen, and the key
     * of the last match seen.
     */
    private static class LimitCounter {
        private int count;
        private Node node;

        private LimitCounter(int count, Node node) {
            this.count = count;
            this.node = node;
        }

        /**
         * Pre-decrements, so a count of 2 returns true on the second call; a count starting at 0
         * or below goes negative and never returns true.
         */
        public boolean decrementAndCheck() {
            --count;
            return count == 0;
        }

        public Node getNode() {
            return node;
        }

        public void setNode(Node node) {
            this.node = node;
        }
    }

    /**
     * Walks the children in the given direction, recording each key that passes all filters and
     * stopping after limit matches, so limit 2 over matching a, b, c walked forward returns b.
     * With fewer matches than limit it returns the last match, with no matches it returns null,
     * and a leaf snapshot also gives null.
     */
    private IndexedNode findBoundary(IndexedNode snap, final List<NodeFilter> filters, final int limit, boolean isReverse) {
        if (snap.isLeafNode()) {
            return null;
        }
        final LimitCounter counter = new LimitCounter(limit, null);
        ((ChildrenNode) snap).forEachChildWhile(new ChildrenNode.ChildVisitor() {
            @Override
            public boolean visit(Node key, IndexedNode node) {
                if (matchesAll(node, key, filters)) {
                    counter.setNode(key);
                    return !counter.decrementAndCheck();
                }
                return true;
            }
        }, isReverse);
        return counter.getNode();
    }

    /**
     * Reads the node's priority once and checks it, with the key, against each filter in order,
     * returning false on the first failure; an empty filter list accepts every child.
     */
    private boolean matchesAll(IndexedNode node, Node key, List<NodeFilter> filters) {
        Iterator<NodeFilter> it = filters.iterator();
        Priority priority = node.getPriority();
        while(it.hasNext()) {
            if (!it.next().matches(key, priority)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null, not an empty list, when there are no changes. Otherwise it mutates
     * viewSnapshot and returns removals first, then added, moved and changed events, then at most
     * one VALUE event.
     */
    @Override
    protected List<Change> generateEvents(final IndexedNode newViewSnapshot, List<Change> changes) {
        if (changes == null || changes.isEmpty()) {
            return null;
        }
        List<Change> events = new ArrayList<Change>();
        List<NodeFilter> filters = new ArrayList<NodeFilter>();
        final QuerySpec querySpec = query.getSpec();
        // A start name adds a filter that passes a child when the (name, start priority) key is at
        // most the child's (key, priority). Every start bound also adds a filter requiring start
        // priority at most the child's priority; it passes everything when the start priority is
        // null.
        if (querySpec.hasStart()) {
            if (querySpec.getStartName() != null) {
                final NodeKey key = new NodeKey(Node.fromString(querySpec.getStartName()),querySpec.getStartNode());
                filters.add(new NodeFilter() {
                   @Override
                   public boolean matches(Node node, Priority priority) {
                       NodeKey nodeKey = new NodeKey(node, priority);
                       return key.compareTo(nodeKey) < 1;
                   }
               });
            }
            filters.add(new NodeFilter() {
                public boolean matches(Node node, Priority priority) {
                    return querySpec.getStartNode() == null || querySpec.getStartNode().compareTo(priority) < 1;
                }
            });
        }
        // End bounds mirror the start. A named end keeps children whose (key, priority) is at most
        // the end key; otherwise only the end priority, if present, caps the child's priority.
        if (querySpec.hasEnd()) {
            if (querySpec.getEndName() != null) {
                final NodeKey key = new NodeKey(Node.fromString(querySpec.getEndName()),querySpec.getEndNode());
                filters.add(new NodeFilter() {
                    public boolean matches(Node node, Priority priority) {
                        NodeKey nodeKey = new NodeKey(node, priority);
                        return key.compareTo(nodeKey) > -1;
                    }
                });
            } else {
                if (querySpec.getEndNode() != null) {
                    filters.add(new NodeFilter() {
                        public boolean matches(Node node, Priority priority) {
                            return querySpec.getEndNode().compareTo(priority) > -1;
                        }
                    });
                }
            }
        }

        final Node startPost;
        final Node endPost;
        // A limit anchors at the start when one is given, else at the end. findBoundary finds the
        // limit-th matching child counted from that side, and an extra filter keeps only children
        // on that side of it. Without a limit, both boundaries are null and the later walk is
        // skipped.
        if (querySpec.hasLimit()) {
            boolean isViewFromLeft = querySpec.hasStart();
            int limit = querySpec.getLimit();
            if (!isViewFromLeft) {
                startPost = null;
                // Limit has been reached going from the right to left
                endPost = findBoundary(newViewSnapshot, filters, limit, true);
                // The added filter passes children at or after the boundary, which are the last
                // limit matches counted from the right; if nothing matched, no filter is added.
                if (endPost != null) {
                    Priority priority = newViewSnapshot.getChild(endPost).getPriority();
                    final NodeKey key = new NodeKey(endPost, priority);
                    filters.add(new NodeFilter() {
                        public boolean matches(Node node, Priority priority) {
                            return key.compareTo(new NodeKey(node, priority)) < 1;
                        }
                    });
                }
            } else {
                endPost = null;
                // Limit has been reached going from left to right
                startPost = findBoundary(newViewSnapshot, filters, limit, false);
                // Mirror case: children at or before the boundary pass, which are the first limit
                // matches from the left.
                if (startPost != null) {
                    Priority priority = newViewSnapshot.getChild(startPost).getPriority();
                    final NodeKey key = new NodeKey(startPost, priority);
                    filters.add(new NodeFilter() {
                        public boolean matches(Node node, Priority priority) {
                            return key.compareTo(new NodeKey(node, priority)) > -1;
                        }
                    });
                }
            }
        } else {
            startPost = null;
            endPost = null;
        }

        // First pass: apply each incoming change to viewSnapshot, taking the child key from
        // getPrevNode. Removals are emitted at once; adds, moves and changes are only collected,
        // because their preceding key must be read from the final view.
        Iterator<Change> itRemoved = changes.iterator();
        final List<Change> addedEvents = new ArrayList<Change>();
        final List<Change> movedEvents = new ArrayList<Change>();
        final List<Change> changedEvents = new ArrayList<Change>();
        while (itRemoved.hasNext()) {
            Change change = itRemoved.next();
            ChangeType type = change.getType();
            Node childKey = change.getPrevNode();
            IndexedNode snapshotNode = change.getNode();
            switch (type) {
                // An added child enters the view only if it passes every filter.
                case CHILD_ADDED:
                    if (matchesAll(snapshotNode, childKey, filters)) {
                        viewSnapshot = viewSnapshot.updateChild(childKey, snapshotNode);
                        addedEvents.add(change);
                    }
                    break;
                // A removal is emitted only if the child is currently in the view; removing a
                // child the view never held produces nothing.
                case CHILD_REMOVED:
                    if (!viewSnapshot.getChild(childKey).isEmpty()) {
                        viewSnapshot = viewSnapshot.updateChild(childKey, EmptyNode.getInstance());
                        events.add(change);
                    }
                    break;
                // The child must already be in the view and still pass the filters; otherwise this
                // change yields no event.
                case CHILD_CHANGED:
                    if (!viewSnapshot.getChild(childKey).isEmpty() && matchesAll(snapshotNode, childKey, filters)) {
                        viewSnapshot = viewSnapshot.updateChild(childKey, snapshotNode);
                        changedEvents.add(change);
                    }
                    break;
                // A move is classified by whether the child was in the view and whether it now
                // matches. In and matching stays a move; in and not matching becomes a removal;
                // out and matching becomes an add; out and not matching is dropped.
                case CHILD_MOVED:
                    boolean oldWasIn = !viewSnapshot.getChild(childKey).isEmpty();
                    boolean newMatches = matchesAll(snapshotNode, childKey, filters);
                    if (oldWasIn) {
                        if (newMatches) {
                            viewSnapshot = viewSnapshot.updateChild(childKey, snapshotNode);
                            movedEvents.add(change);
                        } else {
                            // The removal is built before the view is updated, so it carries the
                            // node the view held.
                            events.add(new Change(ChangeType.CHILD_REMOVED, viewSnapshot.getChild(childKey), childKey));
                            viewSnapshot = viewSnapshot.updateChild(childKey, EmptyNode.getInstance());
                        }
                    } else {
                        if (newMatches) {
                            viewSnapshot = viewSnapshot.updateChild(childKey, snapshotNode);
                            addedEvents.add(change);
                        }
                    }
                    break;
                // VALUE and any other types in the input are ignored.
                default:
                    break;
            }
        }

        // Second pass, only when a limit boundary exists. The walk runs in reverse when the end
        // side is anchored, and firstToFind is the view's first key in that case, or its last key
        // when walking forward.
        Node findFirst = startPost != null ? startPost : endPost;
        if (findFirst != null) {
            ChildrenNode allChildren = (ChildrenNode) viewSnapshot;
            ChildrenNode childrenNode = (ChildrenNode) newViewSnapshot;
            boolean isReverse = endPost != null;
            Node firstRemoved = isReverse ? allChildren.getFirstChildKey() : allChildren.getLastChildKey();
            final Node firstToFind = firstRemoved;
            final RangeState rangeState = new RangeState();
            // Walk from the view's edge up to the limit boundary, adding children inside it and removing those past it
            childrenNode.forEachChildWhile(new ChildrenNode.ChildVisitor() {
                // Forward example, view a,b,c,d with boundary b: a emits nothing, b sets ended, c
                // and d are removed, d also sets started, and the next child stops the walk. With
                // view a,b and boundary c over a,b,c,d: b sets started, c is added and sets ended,
                // and d stops the walk.
                @Override
                public boolean visit(Node key, IndexedNode node) {
                    // An empty view has no edge key, so adding starts with the first visited
                    // child.
                    if (!rangeState.isStarted() && firstToFind == null) {
                        rangeState.setStarted(true);
                    }
                    if (rangeState.isStarted() && rangeState.isEnded()) {
                        return false;
                    }
                    if (rangeState.isEnded()) {
                        events.add(new Change(ChangeType.CHILD_REMOVED, node, key));
                        viewSnapshot = viewSnapshot.updateChild(key, EmptyNode.getInstance());
                    } else {
                        if (rangeState.isStarted()) {
                            addedEvents.add(new Change(ChangeType.CHILD_ADDED, node, key));
                            viewSnapshot = viewSnapshot.updateChild(key, node);
                        }
                    }
                    if (firstToFind != null && firstToFind.equals(key)) {
                        rangeState.setStarted(true);
                    }
                    // This is checked after the add, so the boundary child itself is added when
                    // adding had already started.
                    if (findFirst.equals(key)) {
                        rangeState.setEnded(true);
                    }
                    return true;
                }
            }, isReverse);
        }

        // Final pass: rebuild each deferred event with the key that precedes the child in the
        // finished viewSnapshot, so preceding keys reflect every add, removal and limit
        // adjustment.
        for(Change change: addedEvents) {
            Node prevChildKey = viewSnapshot.getPrecedingKey(change.getPrevNode(), change.getNode());
            events.add(new Change(ChangeType.CHILD_ADDED, change.getNode(), change.getPrevNode(), prevChildKey));
        }
        for(Change change: movedEvents) {
            Node prevChildKey = viewSnapshot.getPrecedingKey(change.getPrevNode(), change.getNode());
            events.add(new Change(ChangeType.CHILD_MOVED, change.getNode(), change.getPrevNode(), prevChildKey));
        }
        for(Change change: changedEvents) {
            Node prevChildKey = viewSnapshot.getPrecedingKey(change.getPrevNode(), change.getNode());
            events.add(new Change(ChangeType.CHILD_CHANGED, change.getNode(), change.getPrevNode(), prevChildKey));
        }
        // The VALUE event carries the whole view and is appended last, only when emitValueEvent is
        // set and at least one child event was produced.
        if (emitValueEvent && events.size() > 0) {
            events.add(new Change(ChangeType.VALUE, viewSnapshot));
        }
        return events;
    }

    /**
     * Per-key result values written by computeViewStates.
     */
    public static enum ViewStatus {
        // A node now appears in the view
        ENTERING_VIEW,

        // A node no longer appears in the view
        LEAVING_VIEW,

        // A node appears in the view
        IN_VIEW,

        // A node does not appear in the view
        OUT_OF_VIEW
    }

    /**
     * Dry run: marks the current view children IN_VIEW, replays the change set through
     * generateEvents to move viewSnapshot forward, then classifies keys by comparing before and
     * after. The produced events are discarded, and viewSnapshot is put back before returning.
     */
    public Map<Node, ViewStatus> computeViewStates(final Path2 path, IndexedNode oldViewSnapshot, QueryOptions queryOptions) {
        final Map<Node, ViewStatus> states = new HashMap<Node, ViewStatus>();
        if (!viewSnapshot.isLeafNode()) {
            ((ChildrenNode) viewSnapshot).forEachChild(new ChildrenNode.ChildConsumer() {
                @Override
                public void accept(Node key, IndexedNode node) {
                    states.put(key, ViewStatus.IN_VIEW);
                }
            });
        }
        // Apply the relevant updates to the view snapshot to see which children enter or leave it,
        // then restore the snapshot.
        IndexedNode oldViewSnapShot = viewSnapshot;
        IndexedNode additionalSnapshot = queryOptions.getSnapshot();
        // Marks only the query's path in the options tree passed to ChangeCalculator; the listener
        // also ignores null change lists and any path other than the query's.
        Tree options = new Tree();
        options.subTree(query.getPath()).setValue(true);

        ChangeCalculator.calculate(additionalSnapshot,
                EmptyNode.getInstance().updateChildAt(path, oldViewSnapshot),
                path,
                options,
                new ChangeCalculator.Listener() {
                    @Override
                    public void onChanges(Path2 affectedPath, IndexedNode affectedNode, List<Change> changes) {
                        if (changes != null && affectedPath.equals(query.getPath())) {
                            // Called only for its effect on viewSnapshot; the returned events are
                            // not used.
                            generateEvents(affectedNode, changes);
                        }
                    }
                });
        if (!viewSnapshot.isLeafNode()) {
            ((ChildrenNode) viewSnapshot).forEachChild(new ChildrenNode.ChildConsumer() {
                @Override
                public void accept(Node key, IndexedNode node) {
                    // Keys that appear only after the replay are entering; keys already present
                    // keep IN_VIEW unless the next loop finds them gone.
                    if (!states.containsKey(key)) {
                        states.put(key, ViewStatus.ENTERING_VIEW);
                    }
                }
            });
            // Any recorded key whose child is now empty is leaving; entering keys have non-empty
            // children, so they are unaffected.
            for(Map.Entry<Node, ViewStatus> entry: states.entrySet()) {
               if (viewSnapshot.getChild(entry.getKey()).isEmpty()) {
                   entry.setValue(ViewStatus.LEAVING_VIEW);
               }
            }
        } else {
            // A view that became a leaf has no children, so every previously present key is
            // leaving.
            for(Map.Entry<Node, ViewStatus> entry: states.entrySet()) {
               entry.setValue(ViewStatus.LEAVING_VIEW);
            }
        }
        // Restores the view so the dry run leaves no trace; without this, the view would keep the
        // replayed changes.
        viewSnapshot = oldViewSnapShot;
        return states;
    }

    /**
     * True when the view currently holds a non-empty child under this key.
     */
    public boolean hasChild(String key) {
        return !viewSnapshot.getChild(Node.fromString(key)).isEmpty();
    }
}
