/*
 * Checks the DownAppServer service and DownloadImageTask against the server from HttpTest.serve,
 * with a card mounted by IOUtilTest. The shared paths list shows which URLs were asked, so the
 * fallback order from .apk to .zip to the backup URL can be checked. Results reach the main
 * thread, so await runs the main looper in steps while the background work goes on. Broadcasts,
 * started activities and notifications are read through Robolectric shadows.
 */
package mitetra.rtiai.util.thread;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

import mitetra.rtiai.util.common.DayInfo;
import mitetra.rtiai.util.common.Utility;
import mitetra.rtiai.util.io.IOUtil;
import mitetra.rtiai.util.io.IOUtilTest;
import mitetra.rtiai.util.net.HttpTest;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> paths = new ArrayList<String>();
	private HttpServer server;
	private String base;
	private String root;

	@Before
	public void start() throws Exception {
		root = IOUtilTest.mountCard();
		server = HttpTest.serve(paths);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper while the background work goes on, until the condition holds. */
	private static boolean await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// At most 500 rounds of idling plus 10 ms sleeps; the condition is checked once more at
		// the end so the caller can assert on it.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.call();
	}

	/**
	 * Starts the service with URL, name, backup URL and id 3, waits for its first broadcast, and
	 * returns that broadcast.
	 */
	private Intent download(String url, String name, String bak) throws Exception {
		Intent start = new Intent(app, DownAppServer.class);
		start.putExtra(DownAppServer.down_url, url);
		start.putExtra(DownAppServer.down_name, name);
		start.putExtra(DownAppServer.down_bakurl, bak);
		start.putExtra(DownAppServer.down_id, 3);
		Robolectric.buildService(DownAppServer.class, start).create().startCommand(0, 1);
		assertTrue(await(() -> shadowOf(app).getBroadcastIntents().size() > 0));
		// Runs anything still queued on the main looper before the broadcast is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getBroadcastIntents().get(0);
	}

	@Test
	public void apkIsSavedInstalledAndAnnounced() throws Exception {
		Intent ok = download(base + "/app.apk", "game", null);
		// Saved as <card>/apps/<day>/<name>.apk.
		String file = root + "/apps/" + DayInfo.getInfo().getDayEx() + "/game.apk";
		assertEquals(DownAppServer.downAppOk, ok.getAction());
		assertEquals(file, ok.getStringExtra(DownAppServer.downAppFile));
		assertEquals(1000, IOUtil.read(file).length);
		// The install screen is opened with an ACTION_VIEW intent for the file, typed as an
		// Android package, in a new task.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(file)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification carries the id given as down_id.
		assertNotNull(shadowOf(nm).getNotification(3));
		assertEquals(Arrays.asList("/app.apk"), paths);
	}

	@Test
	public void failedApkFallsBackToZipThenBackupUrl() throws Exception {
		// /x.apk is a 404, so the same URL with .zip is tried; its first byte, 6, is the length of
		// "/x.zip".
		Intent ok = download(base + "/x.apk", "zip", base + "/bak");
		assertEquals(DownAppServer.downAppOk, ok.getAction());
		// /x.zip answers, so the backup url is not asked
		assertEquals(Arrays.asList("/x.apk", "/x.zip"), paths);
		assertEquals(6, IOUtil.read(ok.getStringExtra(DownAppServer.downAppFile))[0]);
		shadowOf(app).clearBroadcastIntents();
		paths.clear();
		// this time the .zip name is missing as well
		ok = download(base + "/y.apk/none", null, base + "/bak");
		assertEquals(DownAppServer.downAppOk, ok.getAction());
		assertEquals(Arrays.asList("/y.apk/none", "/y.zip/none", "/bak"), paths);
	}

	@Test
	public void whenAllUrlsFailTheFailureIsAnnounced() throws Exception {
		// When every URL fails, the failure broadcast carries the original URL and no install is
		// started.
		Intent fail = download(base + "/z.apk/none", "x", base + "/none");
		assertEquals(DownAppServer.downAppFail, fail.getAction());
		assertEquals(base + "/z.apk/none", fail.getStringExtra(DownAppServer.down_url));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void imageIsDownloadedCachedAndReadBack() throws Exception {
		// A 20×10 red PNG becomes the /image body.
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		HttpTest.image = png.toByteArray();
		final String url = base + "/image";
		final List<Drawable> got = new ArrayList<Drawable>();
		IDownImageObj obj = new IDownImageObj() {
			@Override
			public void setImg(Drawable drawable) {
				got.add(drawable);
			}
		};
		ImageView view = new ImageView(app);
		// The drawable goes to setImg and is also set as the view's background.
		new DownloadImageTask(app, obj, view).execute(url);
		assertTrue(await(() -> got.size() == 1));
		assertNotNull(got.get(0));
		assertSame(got.get(0), view.getBackground());
		assertEquals(20, got.get(0).getIntrinsicWidth());
		// The cache file is <card>/blog/<day>/<md5 of url>.data and holds the downloaded bytes
		// unchanged.
		String cache = root + "/blog/" + DayInfo.getInfo().getDayEx() + "/" + Utility.md5(url) + ".data";
		assertArrayEquals(HttpTest.image, IOUtil.read(cache));

		// a second task finds the cache and asks nothing
		ImageView second = new ImageView(app);
		// The second task reads the cache, so paths still shows a single /image request.
		new DownloadImageTask(app, obj, second).execute(url);
		assertTrue(await(() -> got.size() == 2));
		assertEquals(Arrays.asList("/image"), paths);
		assertNotNull(got.get(1));
		assertEquals(10, got.get(1).getIntrinsicHeight());
		assertSame(got.get(1), second.getBackground());

		// A failed download passes null to setImg.
		new DownloadImageTask(app, obj, second).execute(base + "/none");
		assertTrue(await(() -> got.size() == 3));
		assertNull(got.get(2));
	}
}
