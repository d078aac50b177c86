/*
 * Wraps one Android MediaPlayer loaded from a raw resource id, a file path or a Uri, and tracks
 * whether it is playing with its own flag instead of asking the player. Each constructor records a
 * type code (0, 1 or 2) and a name, which AssetsSoundManager uses as the lookup key, then attaches
 * the same listeners. play, pause and stop keep the flag in step with the player. The completion
 * listener either restarts the sound when looping is on, or rewinds it and notifies the registered
 * AssetsSoundComplate. After release the player field is null, and every method that checks it
 * returns early.
 */
package mitetra.rtiai.util.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class AssetsSound
{
	private MediaPlayer player;
	/**
	 * Set only by play and cleared by pause, stop, release and completion; play, pause and stop
	 * read it to decide whether to touch the player at all.
	 */
	private boolean playing;
	private boolean loop;
	private String name;
	private Context context;
	private AssetsSoundComplate mComplated = null;
	private int mType = 0;

	public int getType()
	{
		return mType;
	}

	public MediaPlayer getPlayer()
	{
		return player;
	}

	public String getName()
	{
		return name;
	}

	public Context getContext()
	{
		return context;
	}

	public boolean getIsPlaying()
	{
		return playing;
	}

	public void setOnCompalte(AssetsSoundComplate onComplate)
	{
		this.mComplated = onComplate;
	}

	private void onComplate()
	{
		if (this.mComplated != null)
			this.mComplated.onComplate(this);
	}

	public AssetsSound(Context ctx, int sourceid)
	{
		try
		{
			mType = 0;
			// The id as a decimal string, for example 42 becomes "42", which matches the key
			// AssetsSoundManager.addSound(int) builds.
			name = String.format("%d", sourceid);
			context = ctx;
			// MediaPlayer.create returns an already prepared player, or null on failure; a null
			// makes the next line throw, the exception is swallowed and player stays null.
			player = MediaPlayer.create(ctx, sourceid);
			player.setOnCompletionListener(complete);
			player.setOnPreparedListener(prelistener);
			player.setOnVideoSizeChangedListener(sizelistener);
			player.setOnBufferingUpdateListener(buflistener);
		}
		catch (Exception ex)
		{

		}
	}

	public AssetsSound(Context ctx, String file)
	{
		mType = 1;
		name = file;
		context = ctx;
		player = new MediaPlayer();
		// Prepares the player synchronously, so it is ready for start() on return; a path that
		// does not exist leaves the player with no data source.
		setDataSource(file);
		player.setOnCompletionListener(complete);
		player.setOnPreparedListener(prelistener);
		player.setOnVideoSizeChangedListener(sizelistener);
		player.setOnBufferingUpdateListener(buflistener);
	}

	public AssetsSound(Context ctx, Uri uri)
	{

		try
		{
			mType = 2;
			name = uri.toString();
			context = ctx;
			player = MediaPlayer.create(ctx, uri);
			player.setOnCompletionListener(complete);
			player.setOnPreparedListener(prelistener);
			player.setOnVideoSizeChangedListener(sizelistener);
			player.setOnBufferingUpdateListener(buflistener);
		}
		catch (Exception ex)
		{
		}
	}

	MediaPlayer.OnBufferingUpdateListener buflistener = new MediaPlayer.OnBufferingUpdateListener()
	{
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			Log.i("AssetsSound", "percent:" + percent);

		}
	};

	MediaPlayer.OnVideoSizeChangedListener sizelistener = new MediaPlayer.OnVideoSizeChangedListener()
	{
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			Log.i("AssetsSound", "width:" + width + " height:" + height);
		}
	};

	MediaPlayer.OnPreparedListener prelistener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			Log.i("AssetsSound", "prelistener");
		}
	};

	public void sendCurrTime()
	{
		if (player != null && playing == true)
		{
			int currentTime = player.getCurrentPosition();

			Intent intent = new Intent();
			intent.setAction(MusicService.music_play_currentTime);
			intent.putExtra(MusicService.key_currentTime, currentTime);
			intent.putExtra(MusicService.key_allTime, player.getDuration());
			intent.putExtra(MusicService.key_position, 0);
			intent.putExtra(MusicService.key_musicid, 0);
			intent.putExtra(MusicService.key_flag, 0);
			intent.putExtra(MusicService.key_class, 4);
			context.sendBroadcast(intent);
		}
	}

	MediaPlayer.OnCompletionListener complete = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Cleared before the branches so that the play() call in the looping branch gets past
			// its playing check.
			playing = false;
			if (mp == null)
				return;
			if (loop == true)
			{
				try
				{
					// After playback completes, the player is stopped, prepared again and rewound
					// to 0, so a later play() starts from the beginning.
					mp.stop();
					mp.prepare();
					mp.seekTo(0);
					play();
				}
				catch (IllegalStateException e)
				{

				}
				catch (IOException e)
				{

				}
				catch (Exception e)
				{

				}
			}
			else
			{
				// Rewinds the same way as the looping branch so the sound can be played again,
				// then notifies the listener instead of restarting.
				try
				{
					mp.stop();
					mp.prepare();
					mp.seekTo(0);
					onComplate();
				}
				catch (IllegalStateException e)
				{

				}
				catch (IOException e)
				{

				}
				catch (Exception e)
				{

				}
			}
		}
	};

	public void setDataSource(String file)
	{
		mType = 1;
		// A null player here means the sound was released; a new player gets only the completion
		// listener, and name changes only in this branch.
		if (player == null)
		{
			name = file;
			player = new MediaPlayer();
			player.setOnCompletionListener(complete);
		}
		try
		{
			File f = new File(file);
			if (!f.exists())
				return;
			player.setDataSource(file);
			player.prepare();
		}
		catch (Exception ex)
		{

		}
	}

	public void setVolume(int vol)
	{
		if (player == null)
			return;
		try
		{
			// Maps vol through log10 for both channels: 10 gives 1.0f, 5 gives about 0.7f and 1
			// gives 0.0f.
			player.setVolume((float) Math.log10(vol), (float) Math.log10(vol));
		}
		catch (Exception e)
		{

		}
	}

	public void play()
	{
		if (player == null)
			return;

		try
		{
			// A repeated call while playing does nothing.
			if (playing == true)
				return;
			player.start();

			playing = true;
		}
		catch (Exception ex)
		{

		}
	}

	public void play(int vol)
	{
		if (player == null)
			return;

		setVolume(vol);
		play();
	}

	public void setLoop(boolean islooping)
	{
		loop = islooping;
	}

	public void pause()
	{
		if (player == null)
			return;
		try
		{
			// Only a playing sound is paused; a later play() resumes from the paused position
			// because start() continues where it stopped.
			if (playing == true)
			{
				playing = false;
				player.pause();
			}
		}
		catch (Exception ex)
		{

		}
	}

	public void stop()
	{
		if (player == null)
			return;

		try
		{
			if (playing == true)
			{
				playing = false;
				// A stopped MediaPlayer cannot start again until prepared, so it is prepared and
				// rewound here; a paused sound is left as is because playing is already false.
				player.stop();
				player.prepare();
				player.seekTo(0);
			}
		}
		catch (Exception ex)
		{

		}
	}

	public void reset()
	{
		if (player == null)
			return;
		try
		{
			// Returns the player to its idle state without a data source and leaves the playing
			// flag unchanged.
			player.reset();
		}
		catch (Exception ex)
		{

		}
	}

	public void release()
	{
		if (player == null)
			return;

		try
		{
			if (playing == true)
			{
				playing = false;
				player.stop();
			}
			player.release();
			// Nulling the field makes every later call return at its null check, since a released
			// player cannot be reused.
			player = null;
		}
		catch (Exception ex)
		{

		}
	}
}
