/*
 * Drives MusicService through start intents under Robolectric and checks playback by the
 * broadcasts it sends; time passes only as the main looper's virtual clock runs. The receiver logs
 * progress values in times and every other broadcast in heard. start creates the service on the
 * first intent and feeds later ones to the same instance with a rising startId, and @After
 * destroys it. Tracks a, b and c last 5000, 3000 and 2000 ms, which decides when each ends.
 */
package mitetra.rtiai.util.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final String[] paths = {"/m/a.mp3", "/m/b.mp3", "/m/c.mp3"};
	/** Each broadcast but progress as action:name:position. */
	private final List<String> heard = new ArrayList<String>();
	/** The currentTime of each progress broadcast. */
	private final List<Integer> times = new ArrayList<Integer>();
	private ServiceController<MusicService> service;
	private int startId = 0;

	@Before
	public void listen() {
		int[] lengths = {5000, 3000, 2000};
		for (int i = 0; i < 3; i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(lengths[i], 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {MusicService.music_play_start, MusicService.music_play_stop, MusicService.music_play_pause,
				MusicService.music_play_currentTime, MusicService.music_play_error, MusicService.music_play_complete})
			filter.addAction(action);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (MusicService.music_play_currentTime.equals(intent.getAction())) {
					times.add(intent.getIntExtra(MusicService.key_currentTime, -1));
					return;
				}
				// Each entry is the action's last dot-separated part, the name and the position.
				// Position falls back to -9, which no index takes, so a missing extra shows in the
				// string.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ":"
						+ intent.getStringExtra(MusicService.key_musicName) + ":" + intent.getIntExtra(MusicService.key_position, -9));
			}
		}, filter);
	}

	@After
	public void destroy() {
		if (service != null)
			service.destroy();
	}

	/**
	 * Every request carries flag, op and the file-music class; only the unknown-class case changes
	 * the class.
	 */
	private Intent intent(int flag, int op) {
		Intent intent = new Intent(app, MusicService.class);
		intent.putExtra(MusicService.key_flag, flag);
		intent.putExtra(MusicService.key_op, op);
		intent.putExtra(MusicService.key_class, MusicService.class_playFileMusic);
		return intent;
	}

	private Intent list(int flag, int[] ids, String[] names, String[] files) {
		Intent intent = intent(flag, MusicService.MUSIC_INIT);
		intent.putExtra(MusicService.key_id_List, ids);
		intent.putExtra(MusicService.key_name_List, names);
		intent.putExtra(MusicService.key_path_List, files);
		return intent;
	}

	/**
	 * The name and path are always A and a.mp3, so each single-track test plays the 5000 ms file.
	 */
	private Intent track(int flag, int id) {
		Intent intent = intent(flag, MusicService.MUSIC_NEW);
		intent.putExtra(MusicService.key_musicid, id);
		intent.putExtra(MusicService.key_musicName, "A");
		intent.putExtra(MusicService.key_musicPath, paths[0]);
		return intent;
	}

	private void start(Intent intent) {
		startId++;
		if (service == null)
			service = Robolectric.buildService(MusicService.class, intent).create().startCommand(0, startId);
		else
			service.withIntent(intent).startCommand(0, startId);
		// run(0) drains work the service posted, so broadcasts and state are current when start
		// returns.
		run(0);
	}

	private void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void playList() {
		start(list(MusicService.flag_more, new int[] {1, 2, 3}, new String[] {"A", "B", "C"}, paths));
		start(track(MusicService.flag_more, 1));
	}

	@Test
	public void oneTrackPlaysAndCompletes() {
		start(track(MusicService.flag_one, 7));
		assertTrue(MusicService.isPlaying());
		// 4900 ms is short of the 5000 ms length, so the track still plays. Progress came at 0, at
		// 1000 and then every 900 ms.
		run(4900);
		assertTrue(MusicService.isPlaying());
		assertEquals(Arrays.asList(0, 1000, 1900, 2800, 3700, 4600), times);
		// 200 more ms pass 5000, so the track completes, and a stop broadcast follows the complete
		// one.
		run(200);
		assertFalse(MusicService.isPlaying());
		assertEquals(Arrays.asList("play:A:0", "playComplete:A:0", "stop:A:0"), heard);
	}

	@Test
	public void listAdvancesByItselfAndOnRequest() {
		playList();
		assertTrue(MusicService.isPlaying());
		start(intent(MusicService.flag_more, MusicService.MUSIC_NEXT));
		assertTrue(MusicService.isPlaying());
		start(intent(MusicService.flag_more, MusicService.MUSIC_UP));
		// Each step stops the current track, then the target, and then plays the target, so NEXT
		// from A gives stop:A, stop:B, play:B.
		assertEquals(Arrays.asList("play:A:0", "stop:A:0", "stop:B:1", "play:B:1", "stop:B:1", "stop:A:0", "play:A:0"), heard);
		heard.clear();
		// A's end at 5000 ms moves the list on to B at position 1 without any request.
		run(5100);
		assertTrue(MusicService.isPlaying());
		assertEquals("play:B:1", heard.get(heard.size() - 1));
		run(3000);
		assertEquals("play:C:2", heard.get(heard.size() - 1));
		run(2000);
		assertFalse(MusicService.isPlaying());
		// After C the position moves to 3, one past the last index, and the complete broadcast and
		// final stop carry that value.
		assertEquals(Arrays.asList("play:C:2", "stop:C:2", "playComplete:C:3", "stop:C:3"), heard.subList(heard.size() - 4, heard.size()));
	}

	@Test
	public void aListSteppedBeforeItsStartOrStoppedPlaysAgain() {
		// Two UPs and a NEXT before anything has played end with A at 0 playing and only one play
		// broadcast.
		start(list(MusicService.flag_more, new int[] {1, 2, 3}, new String[] {"A", "B", "C"}, paths));
		start(intent(MusicService.flag_more, MusicService.MUSIC_UP));
		start(intent(MusicService.flag_more, MusicService.MUSIC_UP));
		start(intent(MusicService.flag_more, MusicService.MUSIC_NEXT));
		assertTrue(MusicService.isPlaying());
		start(intent(MusicService.flag_more, MusicService.MUSIC_STOP));
		// After MUSIC_STOP, a new play request starts the list again.
		start(track(MusicService.flag_more, 1));
		assertTrue(MusicService.isPlaying());
		assertEquals(Arrays.asList("play:A:0", "stop:A:0", "play:A:0"), heard);
	}

	@Test
	public void insertPlaysThenResumesTheOldTrackWhereItWas() {
		playList();
		run(1500);
		heard.clear();
		// flag_bobao inserts a two-track list over A, which is paused at 1500 ms: X is c (2000 ms)
		// and Y is b (3000 ms).
		start(list(MusicService.flag_bobao, new int[] {8, 9}, new String[] {"X", "Y"}, new String[] {paths[2], paths[1]}));
		assertTrue(MusicService.isPlaying());
		// After 2100 ms, X's 2000 ms are over and Y is playing.
		run(2100);
		assertTrue(MusicService.isPlaying());
		// the inserted tracks send nothing; the old one was paused
		assertEquals(Arrays.asList("pause:A:0"), heard);
		times.clear();
		// Y ends 5000 ms after the insert, which brings A back with a play broadcast.
		run(3000);
		assertTrue(MusicService.isPlaying());
		assertEquals("play:A:0", heard.get(heard.size() - 1));
		run(1000);
		// resumed at 1500 ms, so a second later it is at 2500
		assertEquals(2500, times.get(times.size() - 1).intValue());
	}

	@Test
	public void oneInsertedTrackAlsoResumesTheOldOne() {
		start(track(MusicService.flag_one, 7));
		run(1000);
		// A single inserted track of 2000 ms ends, and A resumes just as it does after a list.
		start(list(MusicService.flag_bobao, new int[] {8}, new String[] {"X"}, new String[] {paths[2]}));
		run(2100);
		assertTrue(MusicService.isPlaying());
		assertEquals("play:A:0", heard.get(heard.size() - 1));
	}

	@Test
	public void pausePlaySkipAndStop() {
		start(track(MusicService.flag_one, 7));
		run(2000);
		// Skips are sent as type_control, and the same Intent is reused with only its op changed.
		Intent control = intent(MusicService.flag_one, MusicService.MUSIC_KUIJIN);
		control.putExtra(MusicService.key_type, MusicService.type_control);
		times.clear();
		start(control);
		control.putExtra(MusicService.key_op, MusicService.MUSIC_KUITUI);
		start(control);
		start(control);
		start(control);
		start(control);
		// each progress is sent before the player has done the seek just asked of it
		assertEquals(Arrays.asList(2000, 2500, 2000, 1500, 1000), times);
		start(intent(MusicService.flag_one, MusicService.MUSIC_PAUSE));
		assertFalse(MusicService.isPlaying());
		start(intent(MusicService.flag_one, MusicService.MUSIC_PLAY));
		assertTrue(MusicService.isPlaying());
		Intent unknown = track(MusicService.flag_one, 7);
		unknown.putExtra(MusicService.key_class, 9);
		start(unknown);
		start(intent(MusicService.flag_one, MusicService.MUSIC_STOP));
		assertFalse(MusicService.isPlaying());
		// a file that does not play is released and reported too
		Intent missing = track(MusicService.flag_one, 7);
		missing.putExtra(MusicService.key_musicPath, "/m/none.mp3");
		start(missing);
		// The unknown class, the stop and the missing file add two playError and two stop
		// broadcasts between them, all for A at position 0.
		assertEquals(Arrays.asList("play:A:0", "pause:A:0", "play:A:0", "playError:A:0", "stop:A:0", "stop:A:0", "playError:A:0"), heard);
	}

	@Test
	public void aRingingCallPausesAndOffHookResumes() {
		start(track(MusicService.flag_one, 7));
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing state, announced by a phone-state broadcast, pauses A; off-hook plays it
		// again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		run(0);
		assertFalse(MusicService.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		run(0);
		assertTrue(MusicService.isPlaying());
		assertEquals(Arrays.asList("play:A:0", "pause:A:0", "play:A:0"), heard);
	}

	@Test
	public void savedVolumeIsAppliedToTheStreams() {
		start(track(MusicService.flag_one, 7));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With no saved volume, the value reads as 0, and setMaxVolume then raises music and ring
		// to their maximum.
		assertEquals(0, ShareInfoManager.gerVolume(app));
		service.get().setMaxVolume();
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
		ShareInfoManager.setVolume(app, 5);
		assertEquals(5, ShareInfoManager.gerVolume(app));
		service.get().setMaxVolume();
		// A saved 5 goes to music unchanged. Ring, alarm and system get 5 scaled by their maximum
		// over the music maximum, using integer division, so maxima of 7 and 15 would give 35 / 15
		// = 2.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		for (int stream : new int[] {AudioManager.STREAM_RING, AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM})
			assertEquals(5 * audio.getStreamMaxVolume(stream) / max, audio.getStreamVolume(stream));
	}
}
