package sg.vallavio.app.common;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Memory cache of decoded images, keyed by file path. Entries are soft, so the VM may drop them
 * when memory runs short; a dropped entry reads as a miss.
 */
public class RadioactiveDrawableCacheManager {
	private static final HashMap<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();

	public static synchronized Drawable getDrawableFromCache(String key) {
		SoftReference<Drawable> ref = cache.get(key);
		return ref != null ? ref.get() : null;
	}

	public static synchronized void addToSoftCache(String key, Drawable drawable) {
		cache.put(key, new SoftReference<Drawable>(drawable));
	}

	public static synchronized void clearCache() {
		cache.clear();
	}
}
