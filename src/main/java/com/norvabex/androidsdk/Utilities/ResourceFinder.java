/*
 * Reads the named public static int field by reflection; a missing field, a non-int field or any
 * other failure gives 0.
 */
package com.norvabex.androidsdk.Utilities;

import android.content.Context;

/**
 * Finds a resource id by name in one of the generated R classes (R.string.class, R.drawable.class);
 * 0 when the class has no such field.
 */
public class ResourceFinder {

	public static int getResourceId(Context context, Class<?> rInner, String name) {
		try {
			return rInner.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
