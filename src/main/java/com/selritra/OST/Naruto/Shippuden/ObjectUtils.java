/*
 * Null-tolerant equality check for two references.
 */
package com.selritra.OST.Naruto.Shippuden;

/** Null-safe comparisons. */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		// Two nulls are equal; null against non-null is not.
		return a == null ? b == null : a.equals(b);
	}
}
