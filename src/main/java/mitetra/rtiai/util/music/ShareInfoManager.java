/*
 * Saves and reads the music volume as an int under "music_volume" in SharedConfig. Reading returns
 * 0 when the value is unset or on any exception, and MusicService.setMaxVolume treats 0 as the
 * maximum volume.
 */
package mitetra.rtiai.util.music;

import android.content.Context;

import mitetra.rtiai.util.common.SharedConfig;

public class ShareInfoManager {

	public static void setVolume(Context context,int value) {
		try {
			SharedConfig config = SharedConfig.getInstance(context);
			config.setIntValue("music_volume", value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int gerVolume(Context context) {
		int ret = 0;
		try {
			SharedConfig config = SharedConfig.getInstance(context);
			ret = config.getIntValue("music_volume", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
