/*
 * Caches JSON objects and arrays as UTF-8 text files in an ACache folder under the app's cache
 * directory, with one file per key. Writes go to a temporary file that is then renamed onto the
 * key's file. Reads return null for a missing file, a read error, or text that does not parse as
 * the requested JSON type.
 */
package com.zalvavex.powerplate.unit;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/** 存在应用缓存目录（cache/ACache）里的 JSON 缓存，每个 key 一个文件 */
public class ACache {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * The folder is not created until the first write.
	 */
	private final File dir;

	private ACache(File dir) {
		this.dir = dir;
	}

	/**
	 * Every call builds a new instance over the same folder, so instances see each other's writes.
	 */
	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	public void put(String key, JSONObject value) {
		// A later put for the same key replaces the stored value.
		write(key, value.toString());
	}

	public void put(String key, JSONArray value) {
		write(key, value.toString());
	}

	/** 没有缓存或内容不是 JSON 对象时返回 null */
	public JSONObject getAsJSONObject(String key) {
		String text = read(key);
		try {
			// An array stored under the key fails to parse here and yields null.
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/** 没有缓存或内容不是 JSON 数组时返回 null */
	public JSONArray getAsJSONArray(String key) {
		String text = read(key);
		try {
			return text == null ? null : new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	private File file(String key) {
		// The file is named after the key's hashCode in decimal, for example key "a" becomes file
		// "97".
		return new File(dir, String.valueOf(key.hashCode()));
	}

	// 先写临时文件再改名，别的线程不会读到写了一半的内容
	private void write(String key, String text) {
		// The folder is recreated on every write, so writes still work if the cache folder was
		// removed.
		dir.mkdirs();
		File target = file(key);
		// The thread id keeps two threads writing the same key from sharing one temp file.
		File tmp = new File(dir, target.getName() + "." + Thread.currentThread().getId() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			out.write(text.getBytes(UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
			tmp.delete();
			// The failure is only printed, and the caller of put cannot tell the write failed.
			return;
		}
		if (!tmp.renameTo(target)) {
			// When the rename fails, the new value is dropped and its temp file is removed.
			tmp.delete();
		}
	}

	private String read(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try (InputStream in = new FileInputStream(f)) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			// The whole file is buffered before decoding, so multi-byte characters split across 8
			// KB chunks decode intact.
			return new String(buf.toByteArray(), UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
