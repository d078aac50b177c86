/*
 * Plays audio through one MediaPlayer, driven by start intents whose extras choose a mode (single,
 * list or insert) and an operation. onStart sends seek requests to kuiJin/kuiTui and all other
 * requests to flag0/flag1/flag2. Those handlers fill the static list mList and call playMusic or
 * playMusicEx, which release the old player and build a new one from a MediaStore id, a raw
 * resource id or a list entry's path. State changes go out as broadcasts carrying pt, _id, flag,
 * mclass and mName. Starting an insert saves the current session in the mback_ fields, so next()
 * can restore it and seek back once the inserted list ends.
 */
package mitetra.rtiai.util.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class MusicService extends Service {
	/*
	 * 播放器服务
	 */

	public static String tag = MusicService.class.getName();
	/**
	 * These values pick how playMusicEx reads an id: a MediaStore audio row id, a raw resource id
	 * for MediaPlayer.create, or just a label while the list entry's path is played.
	 */
	public static final int class_playLocalMusic = 0;// 播放本地音乐
	public static final int class_playAccessMusic = 1;// 播放内部音乐
	public static final int class_playFileMusic = 2;// 播放文件中的音乐
	public static final int class_playNetMusic = 3;// 播放网络音乐

	/**
	 * The mode picks which of flag0, flag1 or flag2 handles a request; flag_bobao also silences
	 * every broadcast except errors and turns off seeking.
	 */
	public static final int flag_one = 0;// 播放单个
	public static final int flag_more = 1;// 播放多个
	public static final int flag_bobao = 2;// 播放插入

	/**
	 * Only type_control with op MUSIC_KUIJIN or MUSIC_KUITUI seeks; any other type value,
	 * including a missing one (0), is handled as a play request.
	 */
	public static final int type_play = 0;// 控制播放音乐的类型
	public static final int type_control = 1;// 控制播放快进快退

	public static final String musicServer = "mitetra.rtiai.util.music.MusicService";

	/**
	 * Every broadcast action carries the extras key_position, key_musicid, key_flag, key_class and
	 * key_musicName.
	 */
	public static final String music_play_start = "mitetra.rtiai.util.music.play";
	public static final String music_play_stop = "mitetra.rtiai.util.music.stop";
	public static final String music_play_pause = "mitetra.rtiai.util.music.pause";

	public static final String music_play_currentTime = "mitetra.rtiai.util.music.currentTime";

	public static final String music_play_error = "mitetra.rtiai.util.music.playError";
	public static final String music_play_complete = "mitetra.rtiai.util.music.playComplete";

	public static final String key_flag = "flag";
	public static final String key_class = "class";
	public static final String key_type = "type";

	public static final String key_op = "op";
	public static final String key_musicid = "id";
	public static final String key_musicName = "musicname";
	public static final String key_musicPath = "musicpath";
	public static final String key_position = "position";

	/**
	 * These are parallel arrays read by initList: index i of each describes one entry, and the ids
	 * array alone sets how many entries there are.
	 */
	public static final String key_id_List = "listid";
	public static final String key_name_List = "listname";
	public static final String key_path_List = "listPath";

	public static final String key_currentTime = "currentTime";
	public static final String key_allTime = "allTime";

	/**
	 * An op of zero or less always stops playback, and an unknown positive op is ignored;
	 * MUSIC_NEXT and MUSIC_UP are only handled in list and insert modes.
	 */
	public static final int MUSIC_NEW = 1;
	public static final int MUSIC_PLAY = 2;
	public static final int MUSIC_PAUSE = 3;
	public static final int MUSIC_STOP = 4;
	public static final int MUSIC_UP = 5;
	public static final int MUSIC_NEXT = 6;
	public static final int MUSIC_KUIJIN = 7;
	public static final int MUSIC_KUITUI = 8;
	public static final int MUSIC_INIT = 16;

	/**
	 * The playlist is static, so it outlives any single service instance, as do the fields below.
	 */
	private static ArrayList<MusicInfoModel> mList = new ArrayList<MusicInfoModel>();

	/**
	 * pt is the index of the current entry, where -1 means before the first; _id is the id last
	 * started, written only after start() succeeds or when a list is loaded.
	 */
	private static int pt = -1;
	private static int _id = -1;
	private static int flag = 0;
	private static int mclass = -1;
	private static String mName = "";
	// 插播前的播放信息备份
	private static ArrayList<MusicInfoModel> mback_List = new ArrayList<MusicInfoModel>();

	/**
	 * These fields are written by backInfo, read by next() when an insert list runs out, and reset
	 * by clearBackInfo; mback_progress is the player position in ms.
	 */
	private static int mback_pt = -1;
	private static int mback__id = -1;
	private static int mback_flag = 0;
	private static int mback_mclass = -1;
	private static String mback_mName = "";
	private static int mback_progress = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder over this instance, and clients reach the service through
		// getServer.
		return new LocalBinder(this);
	}

	public class LocalBinder extends Binder {
		MusicService mserver;

		public LocalBinder(MusicService server) {
			mserver = server;// 得到当前的service服务
		}

		public MusicService getServer() {
			return mserver;
		}
	}

	private MediaPlayer mp = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// mp is an instance field and is still null here, so this call only clears the static
		// playing flag left by an earlier instance.
		mpRelease();
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		// Unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(InComingSMSReceiver, intentfilter);
		playing = false;
	}

	/**
	 * Pauses on a ringing call and resumes once the call is off hook; it only reacts to the phone
	 * state action it is registered for.
	 */
	protected BroadcastReceiver InComingSMSReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				TelephonyManager tManager = (TelephonyManager) context
						.getSystemService(Service.TELEPHONY_SERVICE);
				// The state is read when the broadcast arrives; CALL_STATE_IDLE matches no case,
				// so nothing happens for it.
				switch (tManager.getCallState()) {
				case TelephonyManager.CALL_STATE_RINGING:
					pause();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					play();
					break;
				}
			}
		}
	};

	/**
	 * Called by mpRelease before reset, so every release of a live player outside insert mode
	 * announces a stop for the track in pt/_id.
	 */
	private void sendStop() {
		if (flag_bobao == flag) {
			return;
		}
		if (mp != null) {
			Intent intent = new Intent();
			intent.setAction(MusicService.music_play_stop);
			intent.putExtra(MusicService.key_position, pt);
			intent.putExtra(MusicService.key_musicid, _id);
			intent.putExtra(MusicService.key_flag, flag);
			intent.putExtra(MusicService.key_class, mclass);
			intent.putExtra(MusicService.key_musicName, mName);
			sendBroadcast(intent);
		}

	}

	private void sendPlay() {
		if (flag_bobao == flag) {
			return;
		}
		if (mp != null) {
			Intent intent = new Intent();
			intent.setAction(MusicService.music_play_start);
			intent.putExtra(MusicService.key_position, pt);
			intent.putExtra(MusicService.key_musicid, _id);
			intent.putExtra(MusicService.key_flag, flag);
			intent.putExtra(MusicService.key_class, mclass);
			intent.putExtra(MusicService.key_musicName, mName);
			sendBroadcast(intent);
		}

	}

	/**
	 * Unlike the other senders, this one also runs in insert mode and with no player, because
	 * playMusicEx may call it after a failure has already released mp.
	 */
	private void sendError() {
		Intent intent = new Intent();
		intent.setAction(MusicService.music_play_error);
		intent.putExtra(MusicService.key_position, pt);
		intent.putExtra(MusicService.key_musicid, _id);
		intent.putExtra(MusicService.key_flag, flag);
		intent.putExtra(MusicService.key_class, mclass);
		intent.putExtra(MusicService.key_musicName, mName);
		sendBroadcast(intent);
	}

	private void sendPlayComplete() {
		if (flag_bobao == flag) {
			return;
		}
		if (mp != null) {
			Intent intent = new Intent();
			intent.setAction(MusicService.music_play_complete);
			intent.putExtra(MusicService.key_position, pt);
			intent.putExtra(MusicService.key_musicid, _id);
			intent.putExtra(MusicService.key_flag, flag);
			intent.putExtra(MusicService.key_class, mclass);
			intent.putExtra(MusicService.key_musicName, mName);
			sendBroadcast(intent);
		}
	}

	private void sendPause() {
		if (flag_bobao == flag) {
			return;
		}
		if (mp != null) {
			Intent intent = new Intent();
			intent.setAction(MusicService.music_play_pause);
			intent.putExtra(MusicService.key_position, pt);
			intent.putExtra(MusicService.key_musicid, _id);
			intent.putExtra(MusicService.key_flag, flag);
			intent.putExtra(MusicService.key_class, mclass);
			intent.putExtra(MusicService.key_musicName, mName);
			sendBroadcast(intent);
		}
	}

	/**
	 * Both times come from MediaPlayer in milliseconds.
	 */
	private void sendCurrTime() {
		if (flag_bobao == flag) {
			return;
		}
		if (mp != null) {
			int currentTime = mp.getCurrentPosition();

			Intent intent = new Intent();
			intent.setAction(MusicService.music_play_currentTime);

			intent.putExtra(key_currentTime, currentTime);
			intent.putExtra(key_allTime, mp.getDuration());

			intent.putExtra(MusicService.key_position, pt);
			intent.putExtra(MusicService.key_musicid, _id);
			intent.putExtra(MusicService.key_flag, flag);
			intent.putExtra(MusicService.key_class, mclass);
			intent.putExtra(MusicService.key_musicName, mName);

			sendBroadcast(intent);
		}

	}

	/**
	 * Message 1 drives a progress broadcast about every 900 ms. It re-posts itself
	 * unconditionally, so once started it keeps running even after mp is released, until
	 * onDestroy removes it.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {

				if (mp != null) {
					sendCurrTime();
				}
				handler.sendEmptyMessageDelayed(1, 900);
			}
		}
	};

	private void mpRelease() {
		// The player is stopped before sendStop so the broadcast follows the real stop; on any
		// exception the reference is still dropped, so the next play builds a new player.
		if (mp != null) {
			try {
				if (mp.isPlaying()) {
					mp.stop();
				}
				sendStop();
				mp.reset();
				mp.release();
				mp = null;
			} catch (Exception e) {
				mp = null;
			}
		}
		playing = false;
	}

	/**
	 * Static, and checked together with mp.isPlaying by pause, play and the seek methods.
	 */
	private static boolean playing = false;

	public static boolean isPlaying() {
		return playing;
	}

	/**
	 * Advances automatically in list mode with more than one entry, and always in insert mode so
	 * that the interrupted music is restored; otherwise the track ends and releases the player.
	 */
	MediaPlayer.OnCompletionListener complete = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mplayer) {
			playing = false;
			try {
				if ((mList.size() > 1 && flag == flag_more)
						|| flag == flag_bobao) {
					next();
				} else {
					// The list is cleared before release, so a later MUSIC_NEXT or MUSIC_UP does
					// nothing until a new list is loaded; sendPlayComplete runs first because it
					// needs mp.
					mList.clear();
					sendPlayComplete();
					mpRelease();
				}
			} catch (Exception e) {
				mpRelease();
			}
		}
	};

	/**
	 * Example: with 3 entries and pt=2, pt becomes 3, which is not below 3, so a completion is
	 * sent and, outside insert mode, the list is cleared and the player released.
	 */
	private void next() {

		Log.i("next", "pt:" + pt + " size:" + mList.size());
		if (mList.size() > 0) {
			// Sent before pt moves, so the broadcast names the track that is ending.
			sendStop();
			pt++;
			if (pt < mList.size()) {
				int id = mList.get(pt).mID;
				playMusicEx(id);
			} else {
				sendPlayComplete();
				if (flag_bobao == flag) {
					if (mback_List.size() > 0) {
						flag = mback_flag;
						mName = mback_mName;
						_id = mback__id;
						mclass = mback_mclass;
						pt = mback_pt;
						mList.clear();
						mList.addAll(mback_List);
						mback_List.clear();
						if (flag == flag_more) {
							// pt=-1 makes playMusic find _id's index in the restored list; because
							// that index differs from pt, it restarts the track instead of
							// resuming the insert player.
							pt = -1;
							playMusic(_id);

							// Seeks back only when the saved position lies inside the track; e.g.
							// 42000 ms on a 180000 ms track resumes at 42000, while 0 starts from
							// the beginning.
							if (mp != null && mp.getDuration() > mback_progress
									&& mback_progress > 0) {
								mp.seekTo(mback_progress);
							}
						} else if (flag == flag_one) {
							// In single mode playMusicEx takes entry 0 of the restored one-entry
							// list.
							playMusicEx(_id);

							if (mp != null && mp.getDuration() > mback_progress
									&& mback_progress > 0) {
								mp.seekTo(mback_progress);
							}
						} else {
							mList.clear();
							sendPlayComplete();
							mpRelease();
						}
					} else {
						mList.clear();
						sendPlayComplete();
						mpRelease();
					}
				} else {
					// The completion broadcast was already sent above, while mp still existed.
					mList.clear();
					mpRelease();
				}
			}
		}
	}

	private void up() {
		if (mList.size() > 0) {
			sendStop();
			// Example: pt=0 becomes -1, so a completion is sent but the current player is left as
			// it is.
			pt--;
			if (pt >= 0) {
				int id = mList.get(pt).mID;
				playMusicEx(id);
			} else {
				pt = -1;
				sendPlayComplete();
			}
		}
	}

	// 暂停音乐
	private void pause() {
		if (mp == null) {
			return;
		}
		try {
			// Pauses if either flag says it is playing; it still forces playing false and
			// broadcasts a pause when already paused.
			if (playing || mp.isPlaying()) {
				mp.pause();
			}
			playing = false;
			sendPause();
		} catch (Exception e) {
			mpRelease();
		}
	}

	// 继续播放音乐
	private void play() {
		if (mp == null) {
			return;
		}
		try {
			// When already playing, only the flag is synced; start() runs only for a paused or
			// stopped player.
			if (playing || mp.isPlaying()) {
				playing = true;
				return;
			} else {
				mp.start();
				playing = true;
				sendPlay();
			}
		} catch (Exception e) {
			mpRelease();
		}
	}

	// 停止音乐
	private void stop() {
		mpRelease();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The ticker re-posts itself, so it must be removed here or it keeps running.
		handler.removeMessages(1);
		mpRelease();
		// The backup fields are static, so they are cleared here to keep a later instance from
		// restoring this session.
		clearBackInfo();
		unregisterReceiver(InComingSMSReceiver);
	}

	/**
	 * If ids is null, the list stays empty and pt/_id are unchanged. Names or paths shorter than
	 * ids leave those entry fields unset. A paused player is not stopped here; it is released by
	 * the next play.
	 */
	private void initList(Bundle bundle) {
		mList.clear();
		int[] ids = bundle.getIntArray(key_id_List);
		String[] paths = bundle.getStringArray(key_path_List);
		String[] names = bundle.getStringArray(key_name_List);

		if (ids != null) {
			if (playing) {
				stop();
			}
			pt = -1;
			_id = -1;
			for (int i = 0; i < ids.length; i++) {
				MusicInfoModel model = new MusicInfoModel();
				model.mID = ids[i];

				if (names != null && names.length > i) {
					model.mTitle = names[i];
				}

				if (paths != null && paths.length > i) {
					model.mPath = paths[i];
				}
				mList.add(model);
			}
		}
	}

	private void flag2(Bundle bundle) {
		// 播放格式播放插播音乐
		int op = bundle.getInt(key_op);
		if (op > 0) {
			switch (op) {
			case MUSIC_INIT:
				mclass = bundle.getInt(key_class);
				initList(bundle);
				Log.i(tag, "initList:" + mList.size() + " mclass:" + mclass);
				// initList set pt to -1, so pt is set to 0 here so that playMusicEx reads entry
				// 0's title and path.
				pt = 0;
				_id = mList.get(0).mID;
				playMusicEx(_id);
				break;
			case MUSIC_PLAY:
				play();
				break;
			case MUSIC_PAUSE:
				pause();
				break;
			case MUSIC_STOP:
				stop();
				break;
			case MUSIC_NEXT:
				next();
				break;
			case MUSIC_UP:
				up();
				break;
			}
		} else {

			stop();
		}
	}

	/**
	 * MUSIC_INIT only loads the list; nothing plays until MUSIC_NEW names an id or MUSIC_NEXT
	 * moves pt from -1 to entry 0.
	 */
	private void flag1(Bundle bundle) {

		// 播放多个音乐准备
		int op = bundle.getInt(key_op);
		if (op > 0) {
			switch (op) {
			case MUSIC_NEW:
				// The id defaults to 0 when missing; playMusic looks up its index in the list.
				int id = bundle.getInt(key_musicid, 0);
				mclass = bundle.getInt(key_class);
				Log.i(tag, "id:" + id + " mclass:" + mclass + " List:"
						+ mList.size());

				playMusic(id);

				break;
			case MUSIC_INIT:
				mclass = bundle.getInt(key_class);
				pt = -1;
				initList(bundle);
				Log.i(tag, "initList:" + mList.size() + " mclass:" + mclass);
				break;
			case MUSIC_PLAY:
				play();
				break;
			case MUSIC_PAUSE:
				pause();
				break;
			case MUSIC_STOP:
				stop();
				break;
			case MUSIC_NEXT:
				next();
				break;
			case MUSIC_UP:
				up();
				break;
			}
		} else {

			stop();
		}

	}

	/**
	 * Each MUSIC_NEW replaces the list with one entry; next and up are not handled in this mode.
	 */
	private void flag0(Bundle bundle) {
		// //播放后台音乐

		int op = bundle.getInt(key_op);
		if (op > 0) {

			switch (op) {
			case MUSIC_NEW:
				int id = bundle.getInt(key_musicid, 0);
				mclass = bundle.getInt(key_class);

				String name = bundle.getString(key_musicName);
				String path = bundle.getString(key_musicPath);

				MusicInfoModel model = new MusicInfoModel();
				model.mID = id;
				model.mTitle = name;
				model.mPath = path;
				mList.clear();
				mList.add(model);
				pt = 0;

				Log.i(tag, "id:" + id + " mclass:" + mclass);

				playMusicEx(id);

				break;
			case MUSIC_PLAY:
				play();
				break;
			case MUSIC_PAUSE:
				pause();
				break;
			case MUSIC_STOP:
				stop();
				break;

			}
		} else {
			stop();
		}
	}

	/**
	 * A stored volume of 0, which is also the default when nothing is stored, means the stream
	 * maximum. Ring, alarm and system volumes are scaled with integer division, e.g. 10 of 15 with
	 * a ring maximum of 7 gives 10*7/15 = 4. Any exception is swallowed.
	 */
	public void setMaxVolume() {
		try {
			AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (mAudioManager != null) {
				int volume = ShareInfoManager.gerVolume(this);
				int max = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (volume == 0) {
					volume = max;
				}
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						volume, 0);

				// 对“铃声”、“闹钟”及“系统”按比例设置与音乐相同的音量

				int streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
				mAudioManager.setStreamVolume(AudioManager.STREAM_RING, volume
						* streamMax / max, 0);

				streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume
						* streamMax / max, 0);

				streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
				mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, volume
						* streamMax / max, 0);

			}
		} catch (Exception e) {
		}

	}

	private void backInfo() {
		// If nothing is playing, the backup is left as it was.
		if (mp != null && (playing || mp.isPlaying())) {
			mback_progress = mp.getCurrentPosition();
			mback_mclass = mclass;
			mback_flag = flag;
			mback__id = _id;
			mback_mName = mName;
			mback_pt = pt;
			mback_List.clear();
			mback_List.addAll(mList);
			// onStart assigns the new flag only after this call, so the old mode is still set and
			// this pause broadcast is not suppressed.
			sendPause();
		}

	}

	private void clearBackInfo() {
		mback_mclass = -1;
		// -1 matches no mode, so a restore with this value goes to the branch that stops.
		mback_flag = -1;
		mback__id = -1;
		mback_mName = "";
		mback_pt = -1;
		mback_List.clear();
		mback_progress = 0;
	}

	private void kuiJin() {
		if (mp == null) {
			return;
		}
		if (flag_bobao == flag) {
			return;
		}
		try {
			if (playing || mp.isPlaying()) {
				int currentTime = mp.getCurrentPosition();
				int duration = mp.getDuration();
				if (duration > currentTime) {
					// Steps by a tenth of the duration: with duration 200000 and position 190000,
					// 210000 would overrun, so it seeks to 199999.
					int step = duration / 10;
					if ((step + currentTime) < duration) {
						mp.seekTo(step + currentTime);
					} else {
						mp.seekTo(duration - 1);
					}
					sendCurrTime();
				}

			}
		} catch (Exception e) {
			mpRelease();
		}
	}

	private void kuiTui() {
		if (mp == null) {
			return;
		}
		if (flag_bobao == flag) {
			return;
		}
		try {
			if (playing || mp.isPlaying()) {
				int currentTime = mp.getCurrentPosition();
				int duration = mp.getDuration();
				if (duration > currentTime) {
					int step = duration / 10;
					// Example: position 15000 with a step of 20000 gives -5000, so it seeks to 0.
					if ((currentTime - step) > 0) {
						mp.seekTo(currentTime - step);
					} else {
						mp.seekTo(0);
					}
					sendCurrTime();
				}

			}
		} catch (Exception e) {
			mpRelease();
		}
	}

	/**
	 * Counts asset play attempts since the last start request; playAssetsMusic gives up after 5.
	 */
	private int count = 0;// 计数器

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		if (intent != null) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int type = bundle.getInt(key_type, 0);
				if (type == type_control) {
					int op = bundle.getInt(key_op);
					if (op == MUSIC_KUIJIN) {
						kuiJin();
					} else if (op == MUSIC_KUITUI) {
						kuiTui();
					}
				} else {

					int f = bundle.getInt(key_flag);
					// The session is saved only when entering insert mode, so a second insert does
					// not overwrite the backup; any request in another mode discards it. This must
					// run before flag is overwritten, because backInfo copies flag.
					if (f == flag_bobao && flag != flag_bobao) {
						backInfo();
					} else if (f != flag_bobao) {
						clearBackInfo();
					}

					flag = f;
					// Resets the asset attempt counter for each new request.
					count = 0;
					if (flag == flag_bobao) {
						flag2(bundle);
					} else if (flag == flag_more) {
						flag1(bundle);
					} else {
						flag0(bundle);
					}
				}
			}
		}
	}

	/**
	 * In list modes, a track that is already at pt and still has its player is resumed instead of
	 * restarted; a stopped one starts again. An id that is
	 * not in the list is played without moving pt.
	 */
	private void playMusic(int id) {
		if (flag == flag_more || flag == flag_bobao) {
			if (mList.size() > 0) {
				int _pt = -1;
				// Linear search; with duplicate ids the first match wins.
				for (int i = 0; i < mList.size(); i++) {
					if (mList.get(i).mID == id) {
						_pt = i;
						break;
					}
				}
				if (_pt == -1) {
					playMusicEx(id);
				} else {
					// 如果是当前正在播放的那首则继续播放，不用重新播放
					if (pt == _pt && mp != null) {
						play();
					} else {
						pt = _pt;
						playMusicEx(id);
					}

				}
			} else {
				playMusicEx(id);
			}
		} else {
			playMusicEx(id);
		}
	}

	private void playMusicEx(int id) {
		// A negative id returns at once, with no error broadcast.
		if (id < 0) {
			return;
		}

		boolean isOk = false;

		try {
			// The title comes from entry pt in list and insert modes, otherwise from entry 0. An
			// mclass matching no case (e.g. the initial -1), or file/net mode with an empty list,
			// leaves isOk false, so an error is broadcast.
			switch (mclass) {
			case class_playLocalMusic: {
				if (((flag == flag_more || flag == flag_bobao)
						&& mList.size() > pt && pt >= 0)) {
					mName = mList.get(pt).mTitle;
				} else {
					if (mList.size() > 0) {
						mName = mList.get(0).mTitle;
					}
				}
				isOk = playLocalMusic(id);
			}
				break;
			case class_playAccessMusic: {
				if (((flag == flag_more || flag == flag_bobao)
						&& mList.size() > pt && pt >= 0)) {
					mName = mList.get(pt).mTitle;
				} else {
					if (mList.size() > 0) {
						mName = mList.get(0).mTitle;
					}
				}
				isOk = playAssetsMusic(id);
			}
				break;
			case class_playFileMusic: {
				if (((flag == flag_more || flag == flag_bobao)
						&& mList.size() > pt && pt >= 0)) {
					mName = mList.get(pt).mTitle;

					isOk = playMusicEx(id, mList.get(pt).mPath);
				} else {
					if (mList.size() > 0) {
						mName = mList.get(0).mTitle;
						isOk = playMusicEx(id, mList.get(0).mPath);
					}
				}
			}
				break;
			case class_playNetMusic: {
				if (((flag == flag_more || flag == flag_bobao)
						&& mList.size() > pt && pt >= 0)) {
					mName = mList.get(pt).mTitle;

					isOk = playMusicEx(id, mList.get(pt).mPath);
				} else {
					if (mList.size() > 0) {
						mName = mList.get(0).mTitle;
						isOk = playMusicEx(id, mList.get(0).mPath);
					}
				}
			}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mpRelease();
		}

		if (!isOk) {
			sendError();
		}

	}

	private boolean playLocalMusic(int id) {

		try {

			// Builds the MediaStore content URI with the id appended as the last segment.
			Uri uri = Uri.withAppendedPath(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id + "");
			// The release sends the old track's stop broadcast before _id is updated.
			mpRelease();
			mp = new MediaPlayer();
			mp.setOnCompletionListener(complete);
			mp.setDataSource(this, uri);
			// prepare() is synchronous, so it blocks until the source is ready or throws.
			mp.prepare();
			mp.start();
			playing = true;
			_id = id;
			sendPlay();
			sendCurrTime();
			handler.removeMessages(1);
			// The first progress tick fires after 1000 ms, then every 900 ms through the handler.
			handler.sendEmptyMessageDelayed(1, 1000);

			Log.i("playMusicEx", "id:" + id);

			return true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	private boolean playAssetsMusic(int id) {
		try {
			count++;
			// After 5 attempts it returns true without playing, so no error is broadcast.
			if (count > 5) {
				return true;
			}
			mpRelease();
			// MediaPlayer.create returns null on failure; the next line then throws and the method
			// returns false.
			mp = MediaPlayer.create(this, id);
			mp.setOnCompletionListener(complete);

			mp.start();
			playing = true;

			_id = id;
			sendPlay();
			sendCurrTime();

			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 1000);

			Log.i("playAssetsMusic", "id:" + id);

			return true;
		}

		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private boolean playMusicEx(int id, String fileName) {
		try {

			mpRelease();
			Log.i("playMusicEx", "id:" + id + " fileName:" + fileName);

			mp = new MediaPlayer();
			mp.setOnCompletionListener(complete);
			// setDataSource(String) takes a local file path or a network URL, which is how the
			// file and net modes share this method.
			mp.setDataSource(fileName);
			mp.prepare();
			mp.start();
			playing = true;
			_id = id;
			sendPlay();
			sendCurrTime();
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 1000);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only on failure; it releases the partly built player so mp is left null.
		mpRelease();
		return false;
	}

}
