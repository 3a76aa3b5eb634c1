/*
 * Callbacks for an ActionMode whose child changed or was removed, plus turning an
 * ActionMode.Callback into an ActionMode.
 */
package app.listen;

import androidx.appcompat.view.ActionMode;

public interface ViewListener {
    public void onChildChanged(ActionMode actionMode);
    public void onChildRemoved(ActionMode actionMode);
    public ActionMode resolve(ActionMode.Callback actionCallback);
}
