/*
 * Holds the name of the app's custom C2DM message permission as a constant.
 */
package fuxx.programm2;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "fuxx.programm2.permission.C2D_MESSAGE";
	}
}
