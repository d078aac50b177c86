/*
 * Sends a 70000-byte file from FileSocket to FileServer over loopback. It then checks that the
 * file is saved under smaradiodown on the mounted card with the same bytes and the expected
 * listener events. It stops the server, restarts it, and checks that a sender cutting off inside
 * the header gives an error and frees the port. Listeners are called on other threads, so heard is
 * a CopyOnWriteArrayList that the test polls.
 */
package mitetra.rtiai.util.net.socket.file;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mitetra.rtiai.util.io.IOUtil;
import mitetra.rtiai.util.io.IOUtilTest;
import mitetra.rtiai.util.net.udp.UdpTest;

@RunWith(RobolectricTestRunner.class)
public class FileSocketTest {
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	/** Waits up to five seconds for an event that ends so, and gives it. */
	private String awaitHeard(String end) throws InterruptedException {
		// Up to 50 scans 100 ms apart; each scan covers the whole list, so an event heard earlier
		// still matches.
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (String e : heard)
				if (e.endsWith(end))
					return e;
		throw new AssertionError("no " + end + " in " + heard);
	}

	@Test
	public void aFileIsSentAndSavedOnTheCard() throws Exception {
		IOUtilTest.mountCard();
		byte[] data = new byte[70000];
		// Bytes repeat with period 251, so a block written at the wrong offset shows up as
		// different data.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 251);
		File file = File.createTempFile("send", ".bin");
		file.deleteOnExit();
		IOUtil.writeEx(file.getPath(), data);
		// A free port found by binding and releasing it.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		final FileServer server = new FileServer();
		IFileReceiveListenner listener = new IFileReceiveListenner() {
			public void ontartOk() { heard.add("started"); }
			public void ontartFalse() { heard.add("start false"); }
			public void onReceiveOk(String fileName, String senderIpAddr) { heard.add(fileName + " from " + senderIpAddr); }
			public void onReceiveError(String fileName, String senderIpAddr, String error) { heard.add("receive error " + error); }
			public void onStop() { heard.add("stop"); }
		};
		server.start(port, listener);
		awaitHeard("started");
		// A start while running keeps the first server going; isRun stays true.
		server.start(port, null);
		assertTrue(server.isRun());

		new FileSocket().start("127.0.0.1", port, file.getPath(), "photo.jpg", new IFileSendListenner() {
			public void onSendOk(String fileName) { heard.add("sent " + fileName); }
			public void onSendError(String fileName, String error) { heard.add("send error"); }
			public void onFinish() { heard.add("finish"); }
		});
		// onReceiveOk gives the saved path and the sender's IP; the suffix is stripped to leave
		// the path.
		String received = awaitHeard(" from 127.0.0.1").replace(" from 127.0.0.1", "");
		String folder = Environment.getExternalStorageDirectory().getPath() + "/smaradiodown/";
		// The saved name is "d_", something, then "_photo.jpg", using the name given to the
		// sender, not the temp file's name.
		assertTrue(received.startsWith(folder + "d_") && received.endsWith("_photo.jpg"));
		assertArrayEquals(data, IOUtil.read(received));
		awaitHeard("finish");
		assertTrue(heard.contains("sent " + file.getPath()));

		// stop() does nothing while a file is still being taken in
		Thread.sleep(200);
		// stop must return within five seconds and leave isRun false, with a stop event.
		UdpTest.returnsSoon(server::stop);
		assertFalse(server.isRun());
		assertTrue(heard.contains("stop"));
		assertFalse(heard.contains("send error"));

		// started again, a sender that leaves within the header is an error that frees the port
		heard.clear();
		server.start(port, listener);
		awaitHeard("started");
		java.net.Socket early = new java.net.Socket("127.0.0.1", port);
		// Ten bytes then a close, which is shorter than the header, so the receiver reports an
		// EOFException on the header and then stops.
		early.getOutputStream().write(new byte[10]);
		early.close();
		awaitHeard("EOFException: header");
		awaitHeard("stop");
		assertFalse(server.isRun());
		// Binding the port again throws if the server still holds it.
		new java.net.ServerSocket(port).close();
	}
}
