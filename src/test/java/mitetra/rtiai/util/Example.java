/*
 * Runs MusicService under Robolectric on a two-file list and prints every broadcast it sends until
 * the list completes. The test first gives each file a length. It then registers a receiver for
 * five actions and starts the service with a list-loading intent followed by a play intent.
 * Finally it runs the main looper's virtual clock so that playback moves forward.
 */
package mitetra.rtiai.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import mitetra.rtiai.util.music.MusicService;

/**
 * Example: plays a list of two files through MusicService and prints every broadcast it sends.
 * Robolectric stands in for the device; this class does only the host's part.
 * Run: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void playList() {
		Application app = RuntimeEnvironment.getApplication();
		String[] paths = {"/music/one.mp3", "/music/two.mp3"};
		// the host's part: what the device would know of each file's length
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[0]), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// The shadow player needs media info for each source it is given; these entries make the
		// two files last 2000 ms and 1500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[1]), new ShadowMediaPlayer.MediaInfo(1500, 0));

		IntentFilter filter = new IntentFilter();
		filter.addAction(MusicService.music_play_start);
		filter.addAction(MusicService.music_play_currentTime);
		filter.addAction(MusicService.music_play_stop);
		filter.addAction(MusicService.music_play_complete);
		filter.addAction(MusicService.music_play_error);
		// A one-element array lets the anonymous receiver count completions in a local that the
		// loop below reads.
		final int[] completed = {0};
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Position shows -1 when the broadcast carries none, and the time part appears
				// only on broadcasts that carry a currentTime extra.
				System.out.println(intent.getAction() + "  name=" + intent.getStringExtra(MusicService.key_musicName)
						+ "  position=" + intent.getIntExtra(MusicService.key_position, -1)
						+ (intent.hasExtra(MusicService.key_currentTime) ? "  at " + intent.getIntExtra(MusicService.key_currentTime, 0) + " ms" : ""));
				if (MusicService.music_play_complete.equals(intent.getAction())) {
					completed[0]++;
				}
			}
		}, filter);

		Intent init = new Intent(app, MusicService.class);
		init.putExtra(MusicService.key_flag, MusicService.flag_more);
		init.putExtra(MusicService.key_op, MusicService.MUSIC_INIT);
		init.putExtra(MusicService.key_class, MusicService.class_playFileMusic);
		init.putExtra(MusicService.key_id_List, new int[] {1, 2});
		init.putExtra(MusicService.key_name_List, new String[] {"One", "Two"});
		init.putExtra(MusicService.key_path_List, paths);
		Intent play = new Intent(app, MusicService.class);
		play.putExtra(MusicService.key_flag, MusicService.flag_more);
		play.putExtra(MusicService.key_op, MusicService.MUSIC_NEW);
		play.putExtra(MusicService.key_class, MusicService.class_playFileMusic);
		play.putExtra(MusicService.key_musicid, 1);

		// The list intent arrives as start 1 and the play intent as start 2, so id 1 is asked for
		// after the list is loaded.
		Robolectric.buildService(MusicService.class, init).create().startCommand(0, 1)
				.withIntent(play).startCommand(0, 2);
		// The loop allows at most 100 steps of 100 ms, ten seconds of virtual time, well past the
		// 3500 ms of both files together; it ends early on the first completion.
		for (int i = 0; i < 100 && completed[0] == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}
}
