/*
 * Groups permission name strings as compile-time constants under a nested class, so callers
 * reference them instead of repeating literals.
 */
package com.yd.android.torsavex;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.yd.android.torsavex.permission.C2D_MESSAGE";
		public static final String JPUSH_MESSAGE = "com.yd.android.torsavex.permission.JPUSH_MESSAGE";
	}
}
