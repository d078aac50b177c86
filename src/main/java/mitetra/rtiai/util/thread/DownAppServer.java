/*
 * Android service that downloads an APK named in its start intent, shows progress in a
 * notification and launches installation when done. onStart reads the URL, backup URL, file name
 * and notification id from the intent and starts a DownAppTask. The task tries the main URL, then
 * the same URL with .apk replaced by .zip, then the backup URL, and saves the first bytes that
 * arrive. WebClient reports progress through the IHttpEventListener callbacks, which set the
 * shared m_msg text and post message 1 so notifyE rebuilds the notification. On success the task
 * calls ApkManager.installAPK and broadcasts downAppOk with the file path; on failure it
 * broadcasts downAppFail with the URL.
 */
package mitetra.rtiai.util.thread;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import mitetra.rtiai.util.common.ApkManager;
import mitetra.rtiai.util.io.IOUtil;
import mitetra.rtiai.util.net.IHttpEventListener;
import mitetra.rtiai.util.net.WebClient;

public class DownAppServer extends Service implements IHttpEventListener {

	/**
	 * Every extra key and broadcast action below except down_id is this prefix plus a suffix, so
	 * callers must use these constants rather than literal strings.
	 */
	public static final String downServer = "mitetra.rtiai.util.thread.DownAppServer";
	public static final String down_url = downServer + ".url";
	public static final String down_bakurl = downServer + ".bakurl";
	public static final String down_name = downServer + ".name";

	public static final String downAppOk = downServer + ".downpppok";
	public static final String downAppFail = downServer + ".downpppfail";
	public static final String downAppFile = downServer + ".downpppfile";
	public static final String openFile = downServer + ".openfile";
	public static final String down_id = "id";

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service instance, giving bound clients
		// direct access to its methods.
		return new LocalBinder(this);
	}

	public class LocalBinder extends Binder {
		DownAppServer mserver;

		public LocalBinder(DownAppServer server) {
			this.mserver = server;
		}

		public DownAppServer getServer() {
			return mserver;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	private class DownAppTask extends AsyncTask<Void, Void, String> {
		Context mContext;
		String murl;
		String mname;
		String mAppFileName;

		public DownAppTask(Context context, String url, String name) {
			mContext = context;
			murl = url;
			mname = name;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result == null) {
				result = mAppFileName;
			}
			if (result != null) {
				// These service fields are read by mHandler, so the notification posted next
				// carries this message and the file path it opens.
				m_fileName = result;
				m_msg = "\u4e0b\u8f7d\u6210\u529f!";
				mHandler.sendEmptyMessage(1);
				// 启动安装界面
				ApkManager.installAPK(mContext, result);
				Intent it = new Intent();
				it.setAction(DownAppServer.downAppOk);
				it.putExtra(DownAppServer.downAppFile, result);
				Log.i("DownAppTask", "sendDownOkBroadcast");
				mContext.sendBroadcast(it);
			} else {
				Intent it = new Intent();
				it.setAction(DownAppServer.downAppFail);
				it.putExtra(DownAppServer.down_url, murl);
				Log.i("DownAppTask", "sendDownFailBroadcast");
				mContext.sendBroadcast(it);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			return downApp();
		}

		private String downApp() {
			String downUrl = murl;
			String fileName = null;
			if (downUrl != null && downUrl.length() > 0
					&& downUrl.toLowerCase().indexOf("http://") == 0) {
				WebClient client = new WebClient();
				byte[] data = client.downBytes(mid,downUrl, DownAppServer.this);
				// 下载失败时尝试同名的 .zip 地址
				if (data == null && downUrl.toLowerCase().indexOf(".apk") > 0) {
					data = client.downBytes(mid,
							downUrl.replace(".apk", ".zip"), DownAppServer.this);
				}
				if (data == null) {
					// The backup URL comes from the service field set in onStart, and its prefix
					// check, unlike the main URL's, is case-sensitive.
					downUrl = DownAppServer.this.mbakUrl;
					if (downUrl != null && downUrl.indexOf("http://") == 0) {
						data = client.downBytes(mid,downUrl, DownAppServer.this);
					}
				}
				if (data != null) {
					Log.i("downApp", "data:" + data.length);
					// Without a name, the file is named from the current time in milliseconds, so
					// each unnamed download gets a new file.
					if (mname != null) {
						fileName = IOUtil.writeApp(mname + ".apk", data);
					} else {
						fileName = IOUtil.writeApp(
								"a_" + System.currentTimeMillis() + ".apk",
								data);
					}
					// A path is returned only if writeApp gave one and the file exists afterwards;
					// otherwise null leads onPostExecute to broadcast failure.
					if (fileName != null && IOUtil.isExists(fileName)) {
						mAppFileName = fileName;
						Log.i("DownAppTask", "fileName\uff1a" + fileName);
						return fileName;
					} else {
						Log.i("DownAppTask", "save file fail");
					}
				} else {
					Log.i("DownAppTask", "down fail");
				}
			} else {
				Log.i("DownAppTask", "url is fail");
			}
			return null;
		}
	}

	private String mUrl;
	private String mName;
	private String mbakUrl;
	/**
	 * Used as the notification id and as the request id passed to WebClient; onStart keeps the
	 * previous value when the intent carries no id extra.
	 */
	private int mid = 0;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("DownAppServer", "onStart");
		if (intent != null) {
			// Resets the last reported percentage so progress for the new download is posted from
			// the start.
			last = 0;
			mUrl = intent.getStringExtra(DownAppServer.down_url);
			mName = intent.getStringExtra(DownAppServer.down_name);
			mbakUrl = intent.getStringExtra(DownAppServer.down_bakurl);
			mid = intent.getIntExtra(DownAppServer.down_id, mid);
			Log.i("DownAppServer", "url:" + mUrl + " name:" + mName);
			if (mUrl != null && mUrl.indexOf("http://") == 0) {
				new DownAppTask(DownAppServer.this, mUrl, mName).execute();
			}
		}
	}

	/**
	 * id is both the notification id and the PendingIntent request code, so each update replaces
	 * the one notification for this download.
	 */
	private void notifyE(int id, String msg, String fileName) {
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			Notification baseNF = new Notification();
			baseNF.tickerText = "\u4e0b\u8f7d";
			baseNF.defaults = 0;
			baseNF.flags = Notification.FLAG_AUTO_CANCEL;
			Intent intent = new Intent();
			// Without a file name the notification's intent has no action; with one, tapping it
			// broadcasts openFile with the file, URL and id.
			if (fileName != null) {
				intent.setAction(DownAppServer.openFile);
				intent.putExtra(DownAppServer.downAppFile, fileName);
				intent.putExtra(DownAppServer.down_url, mUrl);
				intent.putExtra(DownAppServer.down_id, mid);
			}
			PendingIntent pd = PendingIntent.getBroadcast(this, id, intent, 0);
			baseNF.setLatestEventInfo(this, "\u4e0b\u8f7d", msg, pd);
			nm.notify(id, baseNF);
		}
	}

	private String m_fileName = null;
	private String m_msg = "";
	/**
	 * Posting here moves notification updates onto the Looper of the thread that built the
	 * service, and each message reads whatever m_msg and m_fileName hold when it is handled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				notifyE(mid, m_msg, m_fileName);
				break;
			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Last whole percentage shown, so at most one update is posted per percentage step.
	 */
	int last = 0;

	@Override
	public void onDownData(int downSize, int currDownSize, int allSize) {
		// The long product keeps the multiply from overflowing int; e.g. 3,000,000 of 12,000,000
		// bytes gives 300,000,000 / 12,000,000 = 25.
		int curr = (int) (downSize * 100L / allSize);
		if (curr != last) {
			last = curr;
			m_msg = "\u5f53\u524d\u4e0b\u8f7d\u8fdb\u5ea6:" + curr + "%";
			mHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onHttpDownStart(int requestId, String url) {
		m_msg = "\u5f00\u59cb\u4e0b\u8f7d:" + url;
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onShowMsg(int requestId, String url, String msg) {
		m_msg = "\u4e0b\u8f7d:" + msg;
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDownFail(int requestId, String url, String msg) {
		m_msg = "\u4e0b\u8f7d\u5931\u8d25:" + msg+" \u8def\u5f84:"+url;
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onHttpDownFinish(int requestId, String url, byte[] data) {
		m_msg = "\u4e0b\u8f7d\u5b8c\u6bd5\uff1a" + url + "%";
		mHandler.sendEmptyMessage(1);
	}

}
