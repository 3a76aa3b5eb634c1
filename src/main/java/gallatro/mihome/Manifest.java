/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package gallatro.mihome;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "gallatro.mihome.permission.C2D_MESSAGE";
    }
}
