package io.kam.app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Small key-value store of Serializable values that survive a restart: each key is one file in
 * the app's private files. A key that was never saved (or saved as null) loads as null.
 */
public class UserDefaults {

	private static final String TAG = "UserDefaults";
	private static UserDefaults sharedUserDefaults;

	public static synchronized UserDefaults getSharedUserDefaults() {
		if (sharedUserDefaults == null) {
			sharedUserDefaults = new UserDefaults();
		}
		return sharedUserDefaults;
	}

	/**
	 * Keys may hold any characters; they are encoded so each maps to one plain file name.
	 */
	private static String fileName(String key) {
		try {
			return "user_defaults_" + URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * value must be Serializable (with everything it holds); null removes the key.
	 */
	public synchronized void save(Context context, Object value, String key) {
		if (value == null) {
			context.deleteFile(fileName(key));
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName(key), Context.MODE_PRIVATE));
			try {
				out.writeObject((Serializable) value);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not save " + key, e);
			context.deleteFile(fileName(key));
		}
	}

	public synchronized Object load(Context context, String key) {
		File file = new File(context.getFilesDir(), fileName(key));
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName(key)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Could not load " + key, e);
			return null;
		}
	}
}
