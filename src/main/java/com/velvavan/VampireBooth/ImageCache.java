/*
 * A process-wide map from key to bitmap. Every access is synchronized on the class, so calls from
 * several threads do not interleave. getImage returns null both for a missing key and for a key
 * holding null, and hasImage tells the two apart.
 */
package com.velvavan.VampireBooth;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Keyed bitmap cache behind PartsSet and Tools. A key may hold null; deleting drops the
 * reference only, since the bitmap may still be shown.
 */
public class ImageCache {

	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	public static synchronized boolean hasImage(String key) {
		return images.containsKey(key);
	}

	public static synchronized Bitmap getImage(String key) {
		return images.get(key);
	}

	public static synchronized void setImage(String key, Bitmap bmp) {
		images.put(key, bmp);
	}

	public static synchronized void deleteImage(String key) {
		images.remove(key);
	}
}
