/*
 * Keeps a list of AssetsSound objects keyed by name and reachable through a static instance.
 * addSound builds the key the same way AssetsSound does: a decimal resource id, the Uri string or
 * the file path. It returns the existing sound instead of adding a duplicate. Lookups and removals
 * scan the list in order and act on the first match, and removal releases the player before
 * dropping it. play(name) stops every sound whose name differs.
 */
package mitetra.rtiai.util.music;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

public class AssetsSoundManager
{
	private ArrayList<AssetsSound> mSounds = new ArrayList<AssetsSound>();
	private Context mContext = null;

	public AssetsSoundManager(Context context)
	{
		mContext = context;
		// Any constructor call replaces the static instance, so getInstance afterwards returns the
		// most recently constructed manager.
		mInstance = this;
	}

	private static AssetsSoundManager mInstance = null;

	/**
	 * Created lazily on the first call; the context passed on later calls is ignored.
	 */
	public static AssetsSoundManager getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new AssetsSoundManager(context);
		}
		return mInstance;
	}

	public void Clear()
	{
		// release already empties the list, so the clear after it finds nothing left.
		release();
		mSounds.clear();
	}

	public int getSize()
	{
		return mSounds.size();
	}

	public boolean exists(String name)
	{
		boolean isExist = false;
		for (int i = 0; i < mSounds.size(); i++)
		{
			AssetsSound sd = mSounds.get(i);
			if (sd == null) continue;
			if (sd.getName().equals(name))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	public AssetsSound getByName(String name)
	{
		for (int i = 0; i < mSounds.size(); i++)
		{
			AssetsSound sd = mSounds.get(i);
			if (sd == null) continue;
			if (sd.getName().equals(name))
			{
				return sd;
			}
		}
		return null;
	}

	public void removeByName(String name)
	{
		for (int i = 0; i < mSounds.size(); i++)
		{
			AssetsSound sd = mSounds.get(i);
			if (sd == null) continue;
			if (sd.getName().equals(name))
			{
				sd.release();
				// Removing inside the loop does not disturb iteration because the method returns
				// right after.
				mSounds.remove(i);
				return;
			}
		}
	}

	public AssetsSound get(int index)
	{
		if (index < 0 || index >= mSounds.size())
		{
			return null;
		}
		return mSounds.get(index);
	}

	public void removeAt(int index)
	{
		if (index < 0 || index >= mSounds.size())
		{
			return;
		}
		AssetsSound sd = mSounds.get(index);
		sd.release();
		mSounds.remove(index);
	}

	public AssetsSound addSound(int rsId)
	{
		String name = String.format("%d", rsId);
		AssetsSound sound = getByName(name);
		if (sound == null)
		{
			sound = new AssetsSound(mContext, rsId);
			mSounds.add(sound);
		}
		return sound;
	}

	public AssetsSound addSound(Uri uri)
	{
		if (uri == null) return null;
		AssetsSound sound = getByName(uri.toString());
		if (sound == null)
		{
			sound = new AssetsSound(mContext, uri);
			mSounds.add(sound);
		}
		return sound;
	}

	public AssetsSound addSound(String fileName)
	{
		File f = new File(fileName);
		// Returns null for a path that does not exist, so only existing files become sounds.
		if (f.exists())
		{
			AssetsSound sound = getByName(fileName);
			if (sound == null)
			{
				sound = new AssetsSound(mContext, fileName);
				mSounds.add(sound);
			}
			return sound;
		}
		else
		{
			return null;
		}
	}

	public void play(String name)
	{
		for (int i = 0; i < mSounds.size(); i++)
		{
			AssetsSound sd = mSounds.get(i);
			if (sd == null || sd.getName().equals(name) == false)
			{
				sd.stop();
				continue;
			}
			// A sound that is already playing is left running instead of being restarted.
			if (sd.getIsPlaying() == false)
			{
				sd.play();
			}
		}
	}

	public void stop()
	{
		for (int i = 0; i < mSounds.size(); i++)
		{
			AssetsSound sd = mSounds.get(i);
			if (sd == null)
				continue;
			sd.stop();
		}
	}

	public void release()
	{
		for (int i = 0; i < mSounds.size(); i++)
		{
			AssetsSound sd = mSounds.get(i);
			if (sd == null)
				continue;
			sd.release();
		}
		mSounds.clear();
	}
}
