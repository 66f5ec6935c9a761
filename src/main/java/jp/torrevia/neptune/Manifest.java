/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package jp.torrevia.neptune;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "jp.torrevia.neptune.permission.C2D_MESSAGE";
	}
}
