/*
 * Exercises IOUtil's external-storage file helpers under Robolectric. With storage unmounted,
 * writes return null. Once mountCard sets the mounted state, files land in the storage directory's
 * mitetra folder, in fixed subfolders, some named by DayInfo's getDayEx. It also checks whole and
 * chunked reads, stream progress events with their byte counts, copy, replace and delete, and the
 * null or false results for empty, missing or null input.
 */
package mitetra.rtiai.util.io;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import mitetra.rtiai.util.common.DayInfo;

@RunWith(RobolectricTestRunner.class)
public class IOUtilTest {
	/** Mounts the card and gives its mitetra folder. */
	public static String mountCard() {
		// IOUtil checks the storage state, so setting it to mounted is what makes isSdExists true.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory().getPath() + "/mitetra";
	}

	private static byte[] bytes(int size) {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++)
			data[i] = (byte) (i * 7);
		return data;
	}

	@Test
	public void withoutACardNothingIsWritten() {
		// Nothing has set the storage state yet, so every path helper below gives null.
		assertFalse(IOUtil.isSdExists());
		assertNull(IOUtil.getRootDir());
		assertNull(IOUtil.write("a.txt", new byte[] {1}));
		assertNull(IOUtil.writeBlog("a.data", new byte[] {1}));
		assertNull(IOUtil.getDatabasePath("a.db"));
		assertNull(IOUtil.getMediaRecorderFileDir());
		// built-in storage counts once it is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(IOUtil.isSdExists());
	}

	@Test
	public void filesOnTheCard() throws Exception {
		String root = mountCard();
		assertTrue(IOUtil.isSdExists());
		assertEquals(root, IOUtil.getRootDir());
		String day = "" + DayInfo.getInfo().getDayEx();
		// 30000 bytes is enough for the listener read below to arrive in more than one chunk.
		byte[] data = bytes(30000);

		String blog = IOUtil.writeBlog("b.data", data);
		assertEquals(root + "/blog/" + day + "/b.data", blog);
		assertArrayEquals(data, IOUtil.read(blog));
		assertEquals(root + "/apps/" + day + "/a.apk", IOUtil.writeApp("a.apk", data));
		assertEquals(root + "/config/set/c.cfg", IOUtil.writeConfig("set", "c.cfg", data));
		assertEquals(root + "/f.txt", IOUtil.write("f.txt", new byte[] {1, 2}));
		assertArrayEquals(new byte[] {1, 2}, IOUtil.read(root + "/f.txt"));
		assertEquals(root + "/records/" + day, IOUtil.getMediaRecorderFileDir());
		assertTrue(new File(root + "/records/" + day).isDirectory());
		File db = IOUtil.getDatabasePath("x.db");
		assertEquals(root + "/x.db", db.getPath());
		// getDatabasePath creates the file, not only the path.
		assertTrue(db.exists());

		// the listener gets the file in chunks that join up to the whole
		final ByteArrayOutputStream joined = new ByteArrayOutputStream();
		final List<Integer> sizes = new ArrayList<Integer>();
		IOUtil.read(blog, new IOReadListener() {
			@Override
			public void onReadData(byte[] chunk) {
				sizes.add(chunk.length);
				joined.write(chunk, 0, chunk.length);
			}
		});
		assertTrue(sizes.size() > 1);
		assertArrayEquals(data, joined.toByteArray());

		String copy = root + "/copy.bin";
		assertTrue(IOUtil.copyFile(new FileInputStream(blog), new FileOutputStream(copy)));
		assertArrayEquals(data, IOUtil.read(copy));
		// saveToFile replaces what was there
		assertEquals(copy, IOUtil.saveToFile(copy, new ByteArrayInputStream(new byte[] {5})));
		assertArrayEquals(new byte[] {5}, IOUtil.read(copy));
		IOUtil.deleteFile(copy);
		assertFalse(IOUtil.isExists(copy));
		assertNull(IOUtil.read(copy));

		// This gives the storage directory 2000 blocks, with 1000 free and 1000 available, so
		// getSDFreeSize reads these stats rather than the host's disk.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
		assertEquals(3, new IOUtil().getSDFreeSize());
	}

	@Test
	public void readReportsProgressAndRefusesBadInput() throws Exception {
		final List<String> events = new ArrayList<String>();
		IOReadEventListener listener = new IOReadEventListener() {
			@Override
			public void onDownData(int downSize, int intervalSize, int allSize) {
				events.add(downSize + "/" + intervalSize + "/" + allSize);
			}
		};
		byte[] data = bytes(250000);
		assertArrayEquals(data, IOUtil.read(new ByteArrayInputStream(data), -1, listener));
		// Data arrives in chunks of 102400 bytes. downSize is the running total, intervalSize is
		// this chunk and allSize is the length passed in, so 250000 - 204800 leaves 45200 for the
		// last chunk.
		assertEquals(Arrays.asList("102400/102400/-1", "204800/102400/-1", "250000/45200/-1"), events);
		events.clear();
		IOUtil.read(new ByteArrayInputStream(data, 0, 10), 10, listener);
		// With a known length of 10, a single event reports that length as the total.
		assertEquals(Arrays.asList("10/10/10"), events);
		assertNull(IOUtil.read(null, 0, listener));

		File empty = File.createTempFile("empty", ".bin");
		// An existing but empty file reads as null, not as an empty array.
		assertNull(IOUtil.read(empty.getPath()));
		assertNull(IOUtil.read(""));
		assertNull(IOUtil.writeEx("", data));
		assertNull(IOUtil.saveToFile(empty.getPath(), null));
		assertFalse(IOUtil.isExists(null));
		empty.delete();
	}
}
