/*
 * Checks UDP sending and receiving on loopback, for plain and multicast receivers, with a
 * WifiManager from Robolectric. Receivers run on their own thread, so sends are repeated until
 * something is heard. Each receiver must stop within five seconds with finish then stop as its
 * last events. returnsSoon is also used by the HTTP and file tests to bound how long a blocking
 * call may take.
 */
package mitetra.rtiai.util.net.udp;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UdpTest {
	private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	private final List<String> heard = new CopyOnWriteArrayList<String>();

	/** Calls stop on another thread and fails if it has not returned in five seconds. */
	public static void returnsSoon(Runnable stop) throws InterruptedException {
		// join waits at most 5000 ms, so a hung call fails the assertion instead of hanging the
		// test.
		Thread thread = new Thread(stop);
		thread.start();
		thread.join(5000);
		assertFalse("stop did not return", thread.isAlive());
	}

	/** Sends until the receiver has bound and heard one datagram (at most 50 tries). */
	private void sendUntilHeard(Runnable send) throws InterruptedException {
		// The receiver binds on its own thread, so early datagrams may be lost; up to 50 sends 100
		// ms apart cover that.
		for (int i = 0; i < 50 && heard.isEmpty(); i++) {
			send.run();
			Thread.sleep(100);
		}
	}

	private static int freePort() throws Exception {
		// The port is freed right away for the receiver to bind.
		java.net.DatagramSocket socket = new java.net.DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@Test
	public void eachReceiverReleasesItsOwnLock() {
		// Locks with one receiver, builds another on the same WifiManager, then releases the first
		// receiver's lock; the test passes if nothing throws.
		MultiUdpReceiveThread multi = new MultiUdpReceiveThread(wifi, "239.1.2.3", 1, null);
		multi.lockWifi();
		new MultiUdpReceiveThread(wifi, "239.1.2.3", 1, null);
		multi.releaseLock();
		UdpReceiveThread plain = new UdpReceiveThread(wifi, 1, null);
		plain.lockWifi();
		new UdpReceiveThread(wifi, 1, null);
		plain.releaseLock();
	}

	@Test
	public void sendReachesTheReceiverWhichStops() throws Exception {
		final int port = freePort();
		final UdpReceiveThread receiver = new UdpReceiveThread(wifi, port, new UdpReceiveThread.IReceiveUdpMsgEvent() {
			public void onReceiveMsg(UdpReceiveThread.UdpMsg msg) {
				heard.add(new String(msg.info) + " from " + msg.ip);
			}

			public void onStop() {
				heard.add("stop");
			}

			public void onFnish() {
				heard.add("finish");
			}
		});
		receiver.start();
		// send returns true once the datagram is handed off; the receiver reports the payload and
		// the sender's IP.
		sendUntilHeard(() -> assertTrue(UdpSendHelper.send("hello".getBytes(), "127.0.0.1", port)));
		assertEquals("hello from 127.0.0.1", heard.get(0));
		// onStop must return within five seconds, end the thread, and leave finish then stop as
		// the last two events.
		returnsSoon(receiver::onStop);
		assertFalse(receiver.isAlive());
		assertEquals("[finish, stop]", heard.subList(heard.size() - 2, heard.size()).toString());
	}

	@Test
	public void multicastReachesTheGroupReceiverWhichStops() throws Exception {
		final int port = freePort();
		final MultiUdpReceiveThread receiver = new MultiUdpReceiveThread(wifi, "239.1.2.3", port, new MultiUdpReceiveThread.IReceiveUdpMsgEvent() {
			public void onReceiveMsg(MultiUdpReceiveThread.UdpMsg msg) {
				heard.add(new String(msg.info));
			}

			public void onStop() {
				heard.add("stop");
			}

			public void onFnish() {
				heard.add("finish");
			}
		});
		receiver.start();
		sendUntilHeard(() -> assertTrue(UdpSendHelper.sendMulti("group".getBytes(), "239.1.2.3", port)));
		assertEquals("group", heard.get(0));
		returnsSoon(receiver::onStop);
		assertFalse(receiver.isAlive());
		assertEquals("[finish, stop]", heard.subList(heard.size() - 2, heard.size()).toString());
	}
}
