/*
 * Holds the name of the app-defined C2D_MESSAGE permission as a constant.
 */
package syronor.hitpoint.tokeitou;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "syronor.hitpoint.tokeitou.permission.C2D_MESSAGE";
    }
}
