/*
 * Exposes R.id.container as the static constant dashboardViewId for view lookups.
 */
package app.res;

import gallatro.mihome.R;

public final class ResourceIds {

    public static final int dashboardViewId = R.id.container;
}
