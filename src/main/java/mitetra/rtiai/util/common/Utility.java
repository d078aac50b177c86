package mitetra.rtiai.util.common;

import java.security.MessageDigest;

public class Utility {
	/**
	 * The MD5 digest of the UTF-8 bytes of info, as hex.
	 */
	public static String md5(String info) {
		// A null info also ends in null, through the caught exception.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return StringHelper.getString(md.digest(info.getBytes("utf-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
