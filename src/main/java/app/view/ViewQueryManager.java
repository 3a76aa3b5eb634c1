/*
 * Keeps a tree of ViewRegistry objects keyed by path, turns incoming data into lists of ViewChange
 * entries, and forwards change events to the registered views. getDiffs first asks the ancestors
 * of a path whether they show it, then descends through buildResults and resolveChildren.
 * refreshFromState removes query specs from a registry, starts listens for newly exposed groups
 * and drops the old listen. raiseEvents diffs the stored lastState against a fresh default node
 * and routes each diff to the views at its path. All methods share queryTree, and lastState is
 * shared between raiseEvents and setState.
 */
package app.view;

import app.view2.Change;
import app.view2.EventBase;
import app.view2.EventDispatch;
import app.view2.QuerySpec;
import app.view2.QueryView;
import app.view2.QueryView.ViewStatus;
import app.view2.ViewRegistry;
import change.ViewChange;
import database.DatabaseError;
import database.ListenRequest;
import database.Snapshot;
import logging.Logger;
import node.ChildrenNode;
import node.EmptyNode;
import node.IndexedNode;
import node.Node;
import tree.ImmutableTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ViewQueryManager {

    /**
     * Only used to obtain the logger in the constructor.
     */
    private TriggerType environment;
    private Logger logger;
    private ListenProvider listener;
    private QueryOptions factory;
    /**
     * Registries indexed by path; a node's value is null when no registry lives there.
     */
    private ImmutableTree<ViewRegistry> queryTree;
    /**
     * Old state for the next raiseEvents; raiseEvents replaces it with factory.getDefaultNode()
     * each time, and setState can overwrite it.
     */
    private IndexedNode lastState;

    ViewQueryManager(ListenProvider listener, QueryOptions factory, TriggerType environment) {
        this.environment = environment;
        this.logger = environment.getLogger("ViewManager");
        this.listener = listener;
        this.factory = factory;
        this.queryTree = new ImmutableTree<>();
        this.lastState = factory.getDefaultNode();
    }

    /**
     * Gives each registry in the subtree that lacks a callback a new listener handle, then
     * collects the paths to report. A registry with a default spec contributes only its own path
     * and stops the descent. Otherwise each distinct child key across its views adds one child
     * path: views holding a,b and a,c give p/a, p/b, p/c. The walk then recurses into every child,
     * including below nodes without a registry.
     */
    private List<Path2> collectChangedGroups ( final ImmutableTree<ViewRegistry> tree ) {

        final List<Path2> groups = new ArrayList<>();
        ViewRegistry registry = tree.getValue();
        if( registry != null && !registry.hasCallback() ) {
            registry.setCallback( createListenerHandle( registry ) );
        }

        if( registry != null && registry.hasDefaultSpec() ) {
            groups.add( registry.getPath() );
        }
        else {
            if( registry != null ) {
                Set<String> seenKeys = new HashSet<>();
                for( EventBase view : registry.getViews() ) {
                    // Requires each view's node to be a ChildrenNode; the cast fails otherwise.
                    for( Map.Entry<Node, IndexedNode> entry : (ChildrenNode)view.getNode() ) {
                        String key = entry.getKey().getName();
                        if( !seenKeys.contains( key ) ) {
                            seenKeys.add( key );
                            groups.add( registry.getPath().child( key ) );
                        }
                    }
                }
            }

            tree.foreachChild( new ImmutableTree.Visitor<ViewRegistry>() {
                @Override public void visit( ImmutableTree<ViewRegistry> child ) {
                    groups.addAll( collectChangedGroups( child ) );
                }
            } );
        }
        return groups;
    }

    /**
     * A null or default spec matches every stored spec, and a specific spec matches only equal
     * ones. Each matching view receives the query. A spec is taken out through the specs iterator
     * and returned only if its view then reports not complete. For a specific spec the loop stops
     * after the first removal.
     */
    private List<QuerySpec> extractMatching( ViewRegistry registry, QuerySpec spec, Query query ) {

        List<QuerySpec> removed = new ArrayList<>();
        Iterator<QuerySpec> itr = registry.getSpecs().iterator();

        while( itr.hasNext() ) {

            QuerySpec s = itr.next();
            if( (spec == null) || spec.isDefault() || s.equals( spec ) ) {
                EventBase view = registry.getView( s );
                view.addQuery( query );
                if( !view.isComplete() ) {
                    itr.remove();
                    removed.add( s );
                    if( spec != null && !spec.isDefault() )
                        break;
                }
            }
        }
        return removed;
    }

    /**
     * Climbs from the node at path towards the root. At each ancestor with a registry, a default
     * spec or an IN_VIEW/ENTERING_VIEW state for the child just climbed from ends the walk with
     * one change carrying newData at path. A LEAVING_VIEW state adds an empty-node change and the
     * climb continues. An empty list means no ancestor decided.
     */
    private List<ViewChange> resolveGroup( Path2 path, IndexedNode newData, QueryOptions factory ) {
        ImmutableTree<ViewRegistry> tree = queryTree.getSubtreeFor( path );
        ImmutableTree<ViewRegistry> parentTree = tree.getParent();
        List<ViewChange> results = new ArrayList<>();

        // Walk up the ancestors; the first one that shows the child decides the result
        while( parentTree != null ) {
            ViewRegistry groupFor = parentTree.getValue();
            if( groupFor != null ) {
                if( groupFor.hasDefaultSpec() ) {
                    List<ViewChange> resolved = new ArrayList<>();
                    resolved.add( new ViewChange( newData, path ) );
                    return resolved;
                }

                Map<Node, ViewStatus> statuses = collectStates( path, groupFor, newData, factory );
                // The key is the name of the node one step below this ancestor, not necessarily
                // the last segment of path.
                Node key = Node.fromName( tree.getName() );
                if( statuses.containsKey( key ) ) {

                    ViewStatus status = statuses.get( key );
                    if( status == ViewStatus.IN_VIEW || status == ViewStatus.ENTERING_VIEW ) {

                        List<ViewChange> resolved = new ArrayList<>();
                        resolved.add( new ViewChange( newData, path ) );
                        return resolved;
                    }
                    else
                        if( status == ViewStatus.LEAVING_VIEW ) {

                        results.add( new ViewChange( EmptyNode.getInstance(), path ) );
                    }
                }

            }

            tree = parentTree;
            parentTree = tree.getParent();
        }
        return results;
    }

    /**
     * Merges the per-view states for each child key, and requires every view to be a QueryView.
     * IN_VIEW from any view wins. Two other states that differ also become IN_VIEW, for example
     * LEAVING_VIEW from one view and ENTERING_VIEW from another.
     */
    private Map<Node, ViewStatus> collectStates( Path2 path, ViewRegistry view, IndexedNode newData, QueryOptions factory ) {

        final Map<Node, ViewStatus> statuses = new HashMap<>();
        for( EventBase v : view.getViews() ) {
            Map<Node, ViewStatus> viewStates = ( (QueryView)v ).computeViewStates( path, newData, factory );
            for( Map.Entry<Node, ViewStatus> entry : viewStates.entrySet() ) {
                Node key = entry.getKey();
                ViewStatus s = entry.getValue();
                // Views that disagree about a child count it as in view
                if( s != ViewStatus.IN_VIEW ) {
                    if( !statuses.containsKey( key ) )
                        statuses.put( key, s );
                    else if( statuses.get( key ) != s )
                        s = ViewStatus.IN_VIEW;
                }

                statuses.put( key, s );
            }
        }

        // Children of newData that no view mentioned default to OUT_OF_VIEW; leaf data adds
        // nothing.
        if( !newData.isLeafNode() ) {
            ( (ChildrenNode)newData ).forEachChild( new ChildrenNode.Visitor() {
                @Override public void visit( Node key, IndexedNode child ) {
                    if( !statuses.containsKey( key ) )
                        statuses.put( key, ViewStatus.OUT_OF_VIEW );
                }
            } );
        }
        return statuses;
    }

    /**
     * True when anyDescendant finds a registry reporting isFullyLoaded.
     */
    private boolean hasPending( ImmutableTree<ViewRegistry> tree ) {
        return tree.anyDescendant( new ImmutableTree.Predicate<ViewRegistry>() {
            @Override public boolean matches( ImmutableTree<ViewRegistry> tree ) {
                ViewRegistry information = tree.getValue();
                return information != null && information.isFullyLoaded();
            }
        } );
    }

    /**
     * Calls closeAll on every registry under path. The complete argument is not read here and is
     * only passed on to foreachDescendant.
     */
    private void markComplete( final Path2 path, final boolean complete ) {
        if( logger.isLoggable() ) {
            logger.log( "Marking queries complete for " + path.toString() );
        }
        queryTree.getSubtreeFor( path ).foreachDescendant( new ImmutableTree.Visitor<ViewRegistry>() {

            @Override
            public void visit( ImmutableTree<ViewRegistry> tree ) {
                ViewRegistry q = tree.getValue();
                if( logger.isLoggable() ) {
                    logger.log( "Marking queryMap complete:" + q );
                }
                if( q != null ) {
                    q.closeAll();
                }
            }
        }, complete, true );
    }

    /**
     * Does nothing when changes is null or no registry sits at path.
     */
    private void dispatchChanges( Path2 path, IndexedNode node, List<Change> changes ) {
        if( changes == null ) {
            return;
        }
        ImmutableTree<ViewRegistry> tree = queryTree.getSubtreeFor( path );
        ViewRegistry groupFor = tree.getValue();
        if( groupFor == null ) {
            return;
        }

        for( EventBase view : groupFor.getViews() ) {
            view.generateEvents( node, changes );
        }
    }

    /**
     * Splits newData by the registry's child states. IN_VIEW and ENTERING_VIEW children are
     * collected into one node. A LEAVING_VIEW child gets an empty-node change and then falls
     * through, like OUT_OF_VIEW, to a recursive resolve. States {a: IN_VIEW, b: LEAVING_VIEW} give
     * the retained node holding a, then an empty change at path/b, then b's subtree results.
     */
    private List<ViewChange> buildResults( ViewRegistry groupFor, ImmutableTree<ViewRegistry> tree, IndexedNode newData, QueryOptions factory ) {

        Path2 path = groupFor.getPath();
        Map<Node, ViewStatus> states = collectStates( path, groupFor, newData, factory );
        IndexedNode dataRetained = EmptyNode.getInstance();
        Iterator<Map.Entry<Node, ViewStatus>> itr = states.entrySet().iterator();
        List<ViewChange> results = new ArrayList<>();
        while( itr.hasNext() ) {
            Map.Entry<Node, ViewStatus> entry = itr.next();
            Node key = entry.getKey();
            ViewStatus state = entry.getValue();

            // Relative one-segment path, used both for newData and for the subtree of tree.
            Path2 child = new Path2( key.getName() );

            if( state == ViewStatus.IN_VIEW || state == ViewStatus.ENTERING_VIEW ) {
                dataRetained = dataRetained.updateChild( child, newData.getImmediateChild( key ) );
                continue;
            }
            else if( state == ViewStatus.LEAVING_VIEW ) {
                results.add( new ViewChange( EmptyNode.getInstance(), path.child( key.getName() ) ) );
            }

            results.addAll( resolveChildren( newData.getChild( child ), tree.getSubtreeFor( child ), factory ) );
        }

        // Inserted at index 0 so the retained data comes before the per-child entries, whose order
        // follows HashMap iteration.
        results.add( 0, new ViewChange( dataRetained, path ) );
        return results;
    }

    /**
     * A registry at this node decides the result. Otherwise the matching slice of newData is
     * handed to each child node, with leaf data giving an empty node to every child. The
     * fixed-size list from Arrays.asList is safe because every caller only copies from the result.
     */
    private List<ViewChange> resolveChildren( IndexedNode newData, ImmutableTree<ViewRegistry> tree, QueryOptions factory ) {
        ViewRegistry groupFor = tree.getValue();
        if( groupFor != null ) {
            if( groupFor.hasDefaultSpec() ) {
                return Arrays.asList( new ViewChange( newData, tree.getPath() ) );
            }
            else {
                return buildResults( groupFor, tree, newData, factory );
            }
        }
        final List<ViewChange> results = new ArrayList<ViewChange>();

        tree.foreachChild( new ImmutableTree.Visitor<ViewRegistry>() {
            @Override public void visit( ImmutableTree<ViewRegistry> child ) {
                IndexedNode childNewData = ( newData.isLeafNode() ) ? EmptyNode.getInstance() : newData.getImmediateChild( Node.fromName( child.getName() ) );
                results.addAll( resolveChildren( childNewData, child, factory ) );
            }
        } );
        return results;
    }

    /**
     * Runs after a listen fails. Each view records the error, then every spec is offered for
     * removal with a null query.
     */
    private void registerListener( ViewRegistry openSpecQ, DatabaseError error ) {
        for( EventBase v : openSpecQ.getViews() ) {
            v.addRegistration( error );
        }
        refresh( openSpecQ );
    }

    private List<Path2> refresh( ViewRegistry registry ) {
        return refreshFiltered( registry, null, null );
    }

    /**
     * Removes the matching specs and clears the tree value if the registry becomes empty. Paths
     * are returned only when something was removed, hasPending is false and the registry is not
     * fully loaded. Null is returned when an ancestor view still has this child, because that
     * ancestor already covers it.
     */
    private List<Path2> refreshFiltered( final ViewRegistry openSpecQ, QuerySpec querySpec, Query query ) {
        Path2 path = openSpecQ.getPath();
        ImmutableTree<ViewRegistry> tree = queryTree.getSubtreeFor( path );

        List<QuerySpec> specs = extractMatching( openSpecQ, querySpec, query );
        if( openSpecQ.isEmpty() ) {
            tree.setValue( null );
        }

        List<Path2> groups = null;

        if( specs.size() > 0 && !hasPending( tree ) ) {
            ViewRegistry groupFor = null;
            boolean hasGroup = false;
            ImmutableTree<ViewRegistry> parentTree = tree.getParent();
            ImmutableTree<ViewRegistry> currentTree = tree;
            // Look for an ancestor view that still covers this child
            while( !hasGroup && parentTree != null ) {
                groupFor = parentTree.getValue();
                if( groupFor != null ) {
                    String childKey = currentTree.getName();
                    for( EventBase v : groupFor.getViews() ) {
                        // Stops at the first view of the ancestor that reports the child name.
                        if( hasGroup || ( hasGroup = ( (QueryView)v ).hasChild( childKey ) ) )
                            break;
                    }
                }
                currentTree = parentTree;
                parentTree = parentTree.getParent();
            }

            if( !openSpecQ.isFullyLoaded() ) {
                // collectChangedGroups runs before the old callback, so listens for the exposed
                // groups are issued before the previous one is dropped.
                ViewRegistry.Callback callback = openSpecQ.takeCallback();
                groups = collectChangedGroups( tree );
                if( callback != null ) {
                    callback.run();
                }
            }
            if( hasGroup ) {
                return null;
            }
            return groups;
        }
        return groups;
    }

    /**
     * A missing or null flag reads as false.
     */
    private static boolean getFlag( ImmutableTree<Boolean> flags, Path2 path ) {
        Boolean result = flags.getSubtree( path ).value;
        return ( result == null ) ? false : result;
    }

    /**
     * Without a ListenProvider the handle does nothing. Otherwise it starts a listen now and
     * returns a handle whose run marks it done and unlistens with the specs copied at creation.
     */
    private ViewRegistry.Callback createListenerHandle( final ViewRegistry openSpecQ ) {

        if( listener != null ) {
            final Path2 path = openSpecQ.getPath();
            final Set<QuerySpec> queries = new HashSet<>( openSpecQ.getSpecs() );
            // Captured once, so later changes to the registry's default spec do not affect the
            // completion callback.
            final Boolean complete = openSpecQ.hasDefaultSpec();

            class ListenerHandle implements ViewRegistry.Callback {
                public Boolean done = false;

                @Override public void run() {
                    done = true;
                    listener.unlisten( openSpecQ.getPath().toString(), queries );
                }
            }
            ListenerHandle handle = new ListenerHandle();
            listener.listen( openSpecQ, new Snapshot.Callback() {
                @Override public void onComplete( DatabaseError error, Snapshot snapshot ) {
                    if( error != null ) {
                        if( logger.isLoggable() ) {
                            logger.log( "Adding a listener failed for " + openSpecQ.getPath() );
                        }
                        registerListener( openSpecQ, error );
                    }
                    else if( !handle.done ) {
                        if( complete ) {
                            markComplete( path, true );
                        }
                        else {
                            for( QuerySpec spec : queries ) {
                                EventBase view = openSpecQ.getView( spec );
                                if( view != null ) {
                                    view.removeRegistration();
                                }
                            }
                        }
                    }

                }

            } );

            return handle;
        }

        return new ViewRegistry.Callback() {
            @Override public void run() {
            }
        };
    }

    /**
     * Ancestor results are returned alone when they are a single entry and either that entry's
     * node or newData is empty. Otherwise the entries for path itself and its descendants are
     * appended. For example, a default-spec ancestor with non-empty newData yields its entry
     * followed by the descendant entries.
     */
    public List<ViewChange> getDiffs( final Path2 path, IndexedNode newData, QueryOptions factory ) {
        List<ViewChange> results = resolveGroup( path, newData, factory );
        if( results.size() == 1 && ( results.get( 0 ).getNode().isEmpty() || newData.isEmpty() ) ) {
            return results;
        }

        ImmutableTree<ViewRegistry> tree = queryTree.getSubtreeFor( path );
        ViewRegistry groupFor = tree.getValue();

        if( groupFor != null ) {
            if( groupFor.hasDefaultSpec() ) {
                results.add( new ViewChange( newData, path ) );
                return results;
            }
            else {
                results.addAll( buildResults( groupFor, tree, newData, factory ) );
            }
        }
        else {
            results.addAll( resolveChildren( newData, tree, factory ) );
        }

        return results;
    }

    /**
     * Each changed group path is flagged in a Boolean tree. Within path, registries at a flagged
     * event path are closed via markComplete before and after their events are dispatched. Events
     * outside path are dispatched without that step.
     */
    public void raiseEvents( final Path2 path, List<Path2> changedGroups ) {
        if( logger.isLoggable() ) {
            logger.log( "Raising events for " + path.toString() );
        }
        final ImmutableTree<Boolean> flags = new ImmutableTree<>();
        for( Path2 group : changedGroups ) {
            flags.getSubtreeFor( group ).setValue( true );
        }

        final IndexedNode oldState = lastState;

        // Assigned before dispatch, so the next call diffs against this fresh default node unless
        // setState replaces it.
        final IndexedNode newState = lastState = factory.getDefaultNode();

        EventDispatch.dispatch( oldState, newState, path, queryTree, new EventDispatch.DiffCallback() {
            @Override
            public void onDiff( Path2 eventPath, IndexedNode eventNode, List<Change> changes ) {
                if( logger.isLoggable() )
                    logger.log( "Doing onDiff with changes: " + ( changes == null ? "null changes" : changes.toString() ) );
                if( path.contains( eventPath ) ) {
                    boolean flag = getFlag( flags, eventPath );
                    if( flag ) {
                        markComplete( eventPath, false );
                    }
                    dispatchChanges( eventPath, eventNode, changes );

                    if( flag ) {
                        markComplete( eventPath, true );
                    }

                }
                else {
                    dispatchChanges( eventPath, eventNode, changes );
                }
            }

        } );
        if( getFlag( flags, path ) ) {
            markComplete( path, true );
        }
    }

    /**
     * Returns null when no registry exists at the request path. A null query turns the spec into
     * null, so every spec at that path is matched.
     */
    public List<Path2> refreshFromState( ListenRequest request, Query query ) {
        Path2 path = request.getPath();
        ImmutableTree<ViewRegistry> tree = queryTree.getSubtreeFor( path );
        ViewRegistry tag = tree.getValue();
        if( tag != null ) {
            QuerySpec spec = ( query != null ) ? request.getSpec() : null;
            return refreshFiltered( tag, spec, query );
        }

        return null;
    }

    /**
     * Sets the old state used by the next raiseEvents.
     */
    void setState( IndexedNode state ) {
        this.lastState = state;
    }
}
