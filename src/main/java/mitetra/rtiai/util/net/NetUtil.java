package mitetra.rtiai.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	/**
	 * The ConnectivityManager type of the active network (1 is wifi), or defaultType when no
	 * network is active.
	 */
	public static int getNetworkConnectivity(Context context, int defaultType) {
		// Any failure, such as a missing service, also gives defaultType.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// This is null when no network is up.
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.getType();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return defaultType;
	}
}
