/*
 * Asks the system to view the given path as an Android package archive, which opens the installer,
 * and adds FLAG_ACTIVITY_NEW_TASK so that a context that is not an activity can start it.
 */
package mitetra.rtiai.util.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkManager {
	/**
	 * Opens the system installer on a downloaded .apk file.
	 */
	public static void installAPK(Context context, String fileName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
