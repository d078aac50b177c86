/*
 * Drives AssetsSound and AssetsSoundManager over Robolectric's shadow MediaPlayer, whose playback
 * moves only as the main looper's virtual clock runs. Each source (a temp file, raw id 42 and a
 * content Uri) gets a length first. The tests then check play, pause, stop, progress, completion,
 * looping and release of one sound, and the manager's one-sound-per-name registry.
 */
package mitetra.rtiai.util.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AssetsSoundTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Uri uri = Uri.parse("content://media/external/audio/media/5");
	private String file;

	@Before
	public void media() throws Exception {
		// The file must really exist, because the manager returns null for a path whose file is
		// missing.
		File f = File.createTempFile("sound", ".mp3");
		f.deleteOnExit();
		file = f.getPath();
		// the host's part: the length of each source
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Raw id 42 and the Uri last 1000 ms, so run(1000) in the raw and Uri test plays both to
		// their end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/42"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void aSoundFromAFile() {
		AssetsSound sound = new AssetsSound(app, file);
		// as on a device, a call in the wrong state throws
		shadowOf(sound.getPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		final List<AssetsSound> completed = new ArrayList<AssetsSound>();
		sound.setOnCompalte(new AssetsSoundComplate() {
			@Override
			public void onComplate(AssetsSound sender) {
				completed.add(sender);
			}
		});
		// Type 1 marks a file source; the next test shows 0 for a raw id and 2 for a Uri.
		assertEquals(1, sound.getType());
		assertEquals(file, sound.getName());
		sound.play(10);
		assertEquals(1.0f, shadowOf(sound.getPlayer()).getLeftVolume(), 0.001f);
		assertTrue(sound.getIsPlaying());
		assertTrue(sound.getPlayer().isPlaying());
		run(500);
		sound.pause();
		assertFalse(sound.getPlayer().isPlaying());
		run(500);
		// Paused at 500 ms, the position stays put while 500 more ms of virtual time pass.
		assertEquals(500, sound.getPlayer().getCurrentPosition());
		sound.play();
		run(500);
		// After 500 more ms of play the position is 1000, and allTime is the file's 2000 ms
		// length.
		sound.sendCurrTime();
		// This progress is the only broadcast sent so far, so it sits at index 0.
		Intent progress = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(MusicService.music_play_currentTime, progress.getAction());
		assertEquals(1000, progress.getIntExtra("currentTime", 0));
		assertEquals(2000, progress.getIntExtra("allTime", 0));
		sound.stop();
		run(0);
		assertFalse(sound.getIsPlaying());
		assertEquals(0, sound.getPlayer().getCurrentPosition());
		// stopped, it plays again from 0 to the end, then is rewound and reported
		sound.play();
		// 2000 ms plays the file from 0 to its end, which rewinds the player and calls the
		// completion listener once, with the sound as sender.
		run(2000);
		assertFalse(sound.getIsPlaying());
		assertEquals(0, sound.getPlayer().getCurrentPosition());
		assertEquals(1, completed.size());
		assertSame(sound, completed.get(0));
		sound.setLoop(true);
		sound.play();
		run(2100);
		assertTrue(sound.getIsPlaying());
		// With looping on, 2100 ms wraps past 2000 to 100, and the completion listener is not
		// called.
		assertEquals(100, sound.getPlayer().getCurrentPosition());
		assertEquals(1, completed.size());
		sound.setVolume(1);
		assertEquals(0f, shadowOf(sound.getPlayer()).getLeftVolume(), 0.001f);

		sound.release();
		assertNull(sound.getPlayer());
		assertFalse(sound.getIsPlaying());
		// After release, play and sendCurrTime do nothing: the sound stays stopped and the
		// broadcast count stays at the earlier one.
		sound.play();
		sound.sendCurrTime();
		assertFalse(sound.getIsPlaying());
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void aSoundFromARawIdOrAUri() {
		AssetsSound raw = new AssetsSound(app, 42);
		assertEquals("42", raw.getName());
		assertEquals(0, raw.getType());
		raw.play();
		assertTrue(raw.getPlayer().isPlaying());
		AssetsSound fromUri = new AssetsSound(app, uri);
		assertEquals(uri.toString(), fromUri.getName());
		assertEquals(2, fromUri.getType());
		fromUri.play();
		assertTrue(fromUri.getPlayer().isPlaying());
		run(1000);
		assertFalse(raw.getIsPlaying());
		assertFalse(fromUri.getIsPlaying());
	}

	@Test
	public void theManagerKeepsOneSoundPerName() {
		AssetsSoundManager manager = new AssetsSoundManager(app);
		// Constructing the manager makes it the instance that getInstance returns, even when given
		// a null context.
		assertSame(manager, AssetsSoundManager.getInstance(null));
		AssetsSound fromFile = manager.addSound(file);
		// Adding the same name again returns the sound already held.
		assertSame(fromFile, manager.addSound(file));
		assertNull(manager.addSound(file + ".missing"));
		AssetsSound raw = manager.addSound(42);
		assertSame(raw, manager.addSound(42));
		AssetsSound fromUri = manager.addSound(uri);
		assertNull(manager.addSound((Uri) null));
		assertEquals(3, manager.getSize());
		assertTrue(manager.exists("42"));
		assertSame(fromUri, manager.getByName(uri.toString()));
		// Sounds keep their add order (file at 0, raw at 1, Uri at 2), so index 3 is out of range.
		assertSame(raw, manager.get(1));
		assertNull(manager.get(3));

		// playing one stops the others
		manager.play(file);
		assertTrue(fromFile.getIsPlaying());
		manager.play("42");
		assertTrue(raw.getIsPlaying());
		assertFalse(fromFile.getIsPlaying());
		manager.stop();
		assertFalse(raw.getIsPlaying());

		manager.removeByName("42");
		// Removing a sound releases its player.
		assertNull(raw.getPlayer());
		assertFalse(manager.exists("42"));
		manager.removeAt(0);
		assertNull(fromFile.getPlayer());
		// An index past the end is ignored.
		manager.removeAt(5);
		assertEquals(1, manager.getSize());
		manager.Clear();
		assertEquals(0, manager.getSize());
		assertNull(fromUri.getPlayer());
		manager.addSound(file).play();
		manager.release();
		assertEquals(0, manager.getSize());
	}
}
