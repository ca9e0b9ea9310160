/*
 * Stores feed text through MemoryDiskCache, which keeps the memory and disk layers and calls back
 * here to size, write and read each entry as UTF-8.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Feeds by their URL, in memory and on disk.
 */
public class XMLCache extends MemoryDiskCache<String> {

	public XMLCache(XMLCacheParams params) {
		super(params);
	}

	public void addXmlToCache(String data, String value) {
		add(data, value);
	}

	public String getXmlFromCache(String data) {
		return get(data);
	}

	@Override
	int sizeKb(String value) {
		// Counts two bytes per char, so 3000 chars gives 6000/1024 = 5 KB. Under 512 chars gives
		// 0, which the base raises to 1.
		return value.length() * 2 / 1024;
	}

	@Override
	void write(File file, String value) throws Exception {
		// Files.write replaces any earlier file for the same key.
		Files.write(file.toPath(), value.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static class XMLCacheParams extends MemoryDiskCache.Params {
		public XMLCacheParams(Context context, String dir) {
			super(context, dir);
		}
	}
}
