/*
 * Holds a change type and a query fixed at construction, plus a View2 snapshot that setSnapshot
 * can replace at any time afterwards.
 */
package app.view2;

import app.view.ChangeType;
import app.view.Query;
import client.View2;

public class CacheTracker {
    private View2 snapshot;
    private ChangeType path;
    private Query query;

    public CacheTracker(ChangeType path, Query query) {
        this.path = path;
        this.query = query;
    }

    public void setSnapshot(View2 snapshot) {
        this.snapshot = snapshot;
    }

}
