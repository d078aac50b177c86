/*
 * Reads and writes int values in the private "mitetra_config" preferences. Each getInstance call
 * builds a new wrapper over the same file, and setIntValue uses commit, which blocks until the
 * value is stored.
 */
package mitetra.rtiai.util.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Int settings kept in the app's SharedPreferences.
 */
public class SharedConfig {
	private SharedPreferences mShared;

	private SharedConfig(Context context) {
		mShared = context.getSharedPreferences("mitetra_config", Context.MODE_PRIVATE);
	}

	public static SharedConfig getInstance(Context context) {
		return new SharedConfig(context);
	}

	public void setIntValue(String key, int value) {
		mShared.edit().putInt(key, value).commit();
	}

	public int getIntValue(String key, int defaultValue) {
		return mShared.getInt(key, defaultValue);
	}
}
