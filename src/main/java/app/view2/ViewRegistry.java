/*
 * Keeps the views for one query path, keyed by QuerySpec, plus at most one pending callback.
 * setCallback stores the callback and takeCallback hands it out once and clears it. isFullyLoaded
 * needs both a view for the default spec and a pending callback.
 */
package app.view2;

import app.view.Path2;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ViewRegistry {
    public interface Callback {
        void run();
    }
    private Callback pendingCallback;
    private Path2 queryPath;
    /**
     * Keyed by QuerySpec, so lookups rely on its equals and hashCode over the flagged bounds.
     */
    private Map<QuerySpec, EventBase> viewsBySpec = new HashMap<>();

    public void setCallback(Callback callback) {
        this.pendingCallback = callback;
    }

    /**
     * Returns the map's live key set, not a copy.
     */
    public Set<QuerySpec> getSpecs() {
        return viewsBySpec.keySet();
    }

    public Path2 getPath() {
        return queryPath;
    }

    public EventBase getView(QuerySpec query) {
        return viewsBySpec.get(query);
    }

    public Collection<EventBase> getViews() {
        return viewsBySpec.values();
    }

    public boolean isFullyLoaded() {
        return hasDefaultSpec() && hasCallback();
    }

    public boolean hasDefaultSpec() {
        return viewsBySpec.containsKey(QuerySpec.DEFAULT);
    }

    public boolean hasCallback() {
        return pendingCallback != null;
    }

    public boolean isEmpty() {
        return viewsBySpec.isEmpty();
    }

    /**
     * Closes each view but leaves the entries in the map.
     */
    public void closeAll() {
        for(EventBase view: viewsBySpec.values()) {
            view.close();
        }
    }

    /**
     * One-shot: a second call returns null until setCallback is called again.
     */
    public Callback takeCallback() {
        Callback cb = pendingCallback;
        pendingCallback = null;
        return cb;
    }

    @Override
    public String toString() {
        return viewsBySpec.keySet().toString();
    }
}
