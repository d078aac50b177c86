package mitetra.rtiai.util.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapHelper {
	/**
	 * Decodes image bytes; null when there are none or they are not an image.
	 */
	public static Bitmap bytesToBimap(byte[] data) {
		// Empty input gives null before the decoder runs.
		if (data == null || data.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static Drawable bitmapToDrawable(Bitmap bm) {
		return new BitmapDrawable(bm);
	}
}
