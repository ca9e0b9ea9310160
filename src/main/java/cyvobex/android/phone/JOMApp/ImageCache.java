/*
 * Stores Bitmaps through MemoryDiskCache, which keeps the memory and disk layers and calls back
 * here to size, write and read each entry. The add and get wrappers only rename its methods.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Images by their URL, in memory and on disk as PNG files.
 */
public class ImageCache extends MemoryDiskCache<Bitmap> {

	public ImageCache(ImageCacheParams params) {
		super(params);
	}

	public void addBitmapToCache(String data, Bitmap value) {
		add(data, value);
	}

	public Bitmap getBitmapFromCache(String data) {
		return get(data);
	}

	@Override
	int sizeKb(Bitmap value) {
		// Counts whole kilobytes, so a bitmap under 1024 bytes gives 0, which the base raises to
		// 1.
		return value.getByteCount() / 1024;
	}

	@Override
	void write(File file, Bitmap value) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			value.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Override
	Bitmap read(File file) {
		// decodeFile returns null for a missing or unreadable file, and the base then stores
		// nothing in memory.
		return BitmapFactory.decodeFile(file.getPath());
	}

	public static class ImageCacheParams extends MemoryDiskCache.Params {
		public ImageCacheParams(Context context, String dir) {
			super(context, dir);
		}
	}
}
