/*
 * Holds the custom C2D_MESSAGE permission name as one string constant.
 */
package cyvobex.android.phone.JOMApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cyvobex.android.phone.JOMApp.permission.C2D_MESSAGE";
    }
}
