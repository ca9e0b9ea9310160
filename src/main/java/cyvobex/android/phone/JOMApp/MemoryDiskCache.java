package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.util.LruCache;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The part that ImageCache and XMLCache share: an in-memory LRU of a share of the app's memory,
 * plus one file a key in a folder of the app's cache dir, so an entry survives a restart.
 */
abstract class MemoryDiskCache<V> {
	private final LruCache<String, V> memoryCache;
	private final File diskCacheDir;

	MemoryDiskCache(Params params) {
		diskCacheDir = params.diskCacheDir;
		memoryCache = new LruCache<String, V>(Math.max(params.memCacheSizeKb, 1)) {
			@Override
			protected int sizeOf(String key, V value) {
				return Math.max(sizeKb(value), 1);
			}
		};
	}

	abstract int sizeKb(V value);

	abstract void write(File file, V value) throws Exception;

	abstract V read(File file) throws Exception;

	void add(String key, V value) {
		if (key == null || value == null) {
			return;
		}
		memoryCache.put(key, value);
		try {
			diskCacheDir.mkdirs();
			write(fileFor(key), value);
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
	}

	V get(String key) {
		V value = memoryCache.get(key);
		if (value != null) {
			return value;
		}
		File file = fileFor(key);
		if (file.isFile()) {
			try {
				value = read(file);
				if (value != null) {
					memoryCache.put(key, value);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}
		return value;
	}

	public void removeFromCache(String key) {
		memoryCache.remove(key);
		fileFor(key).delete();
	}

	public void clearMemoryCache() {
		memoryCache.evictAll();
	}

	/**
	 * Entries are written through as they are added, so there is nothing left to write.
	 */
	public void flush() {
	}

	public void close() {
		memoryCache.evictAll();
	}

	public void clearCache() {
		memoryCache.evictAll();
		File[] files = diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	private File fileFor(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return new File(diskCacheDir, String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			return new File(diskCacheDir, Integer.toHexString(key.hashCode()));
		}
	}

	public static class Params {
		final File diskCacheDir;
		int memCacheSizeKb = 1024;

		public Params(Context context, String dir) {
			diskCacheDir = new File(context.getCacheDir(), dir);
		}

		/**
		 * percent is a fraction of the app's memory: 0.10f is 10 %.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
