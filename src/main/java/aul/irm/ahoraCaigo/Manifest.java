/*
 * Holds the app's custom permission names as string constants under its package name.
 */
package aul.irm.ahoraCaigo;


public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="aul.irm.ahoraCaigo.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="aul.irm.ahoraCaigo.permission.RECEIVE_ADM_MESSAGE";
    }
}
