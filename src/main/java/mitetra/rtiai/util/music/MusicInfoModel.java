/*
 * Mutable record of one track's id, path, title, singer, time, class, type, status, play state and
 * Ringtone.
 */
package mitetra.rtiai.util.music;

import android.media.Ringtone;

public class MusicInfoModel
{
	public int mID;

	public String mPath;

	public String mTitle;

	public String mSinger;

	public int mTime;

	public int mClass;

	public int mType;

	public int mStatus = 0;

	public boolean mIsPlaying = false;

	public Ringtone rt;
}
