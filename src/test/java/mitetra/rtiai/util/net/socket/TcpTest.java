/*
 * Checks TcpServer, TcpClient and SoSocket over loopback. Events records every callback as a word
 * in the queue it extends, and keeps received messages in a separate queue, so one object can be
 * handed in as both handler arguments. Before each test a free port is found, the server is
 * started, and a second start must fail. The tests then exchange framed SoMsg messages, feed raw
 * bytes to the server, and make reads and sends fail. Event order matters: expect consumes and
 * drops every event before the one it waits for.
 */
package mitetra.rtiai.util.net.socket;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TcpTest {
	/** Every callback as a word, in the order heard. */
	static class Events extends LinkedBlockingQueue<String> implements ITcpServerHandler, ITcpClientHandler, IGetMsgHandler {
		final LinkedBlockingQueue<SoMsg> msgs = new LinkedBlockingQueue<SoMsg>();

		public void onGetMsg(SoMsg msg) { msgs.add(msg); }
		public void onClose(SoSocket sk) { add("close socket"); }
		public void onSendErro(SoSocket sk, String info) { add("send error"); }
		public void onReadErro(SoSocket sk, String info) { add("read error"); }
		public void onServerThreadClose(SoServerThread thread) { add("thread close"); }
		public void onServerClose(SoServer server) { add("server close"); }
		public void onStartFalse(TcpServer server) { add("start false"); }
		public void onStartOk(TcpServer server) { add("start ok"); }
		public void onClose(TcpServer server) { add("close tcp server"); }
		public void onAcceptClient(TcpServer server, SoServerThread thread, SoServer soServer, SoSocket sk) { add("accept"); }
		public void onConnectFalse(TcpClient client, String remoteip, int remoteport) { add("connect false"); }
		public void onConnectOk(TcpClient client, String remoteip, int remoteport) { add("connect ok"); }

		/** Waits for the named event, skipping others. */
		void expect(String event) throws InterruptedException {
			// Each poll waits up to five seconds, and an unmatched event is discarded, so a later
			// expect can no longer see it.
			for (String e; (e = poll(5, TimeUnit.SECONDS)) != null;)
				if (e.equals(event))
					return;
			fail("no " + event);
		}

		SoMsg next() throws InterruptedException {
			return msgs.poll(5, TimeUnit.SECONDS);
		}
	}

	private final Events server = new Events();
	private final Events client = new Events();
	private TcpServer tcpServer;
	private int port;

	@Before
	public void start() throws Exception {
		// The port is found by binding and releasing it, then reused by TcpServer.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		tcpServer = new TcpServer(port, server, server);
		// onStart returns 1 when it starts and -1 while already running, with a matching callback
		// each time.
		assertEquals(1, tcpServer.onStart());
		server.expect("start ok");
		assertEquals(-1, tcpServer.onStart());
		server.expect("start false");
	}

	@After
	public void stop() {
		// The first test already stops the server itself; this later call's result is ignored.
		tcpServer.onStop();
	}

	private static SoMsg msg(int type, String exInfo, byte[] data) {
		SoMsg msg = new SoMsg();
		msg.setType(type);
		msg.setExInfo(exInfo);
		msg.setData(data);
		return msg;
	}

	@Test
	public void clientAndServerExchangeMessagesAndClose() throws Exception {
		TcpClient tcpClient = new TcpClient("127.0.0.1", port, client, client);
		assertEquals(1, tcpClient.connect());
		client.expect("connect ok");
		server.expect("accept");

		// The server receives the first message with index 1 from user id 1, as the first client
		// connected.
		assertTrue(tcpClient.getSoServer().sendMsg(msg(5, "你好 world", new byte[] {1, 2, 3})));
		SoMsg got = server.next();
		assertEquals(5, got.getType());
		assertEquals("你好 world", got.getExInfo());
		assertArrayEquals(new byte[] {1, 2, 3}, got.getData());
		assertEquals(1, got.getIndex());
		assertEquals(1, got.getFromUserId());

		SoMsg back = msg(6, "", null);
		// The single connected client's id is the routing target for sendMsg.
		back.setToUserId(tcpServer.getUserIDs()[0]);
		assertTrue(tcpServer.sendMsg(back));
		got = client.next();
		assertEquals(6, got.getType());
		// A null payload arrives as null, not as an empty array.
		assertNull(got.getData());

		// two frames at once give two messages; a heartbeat gives none
		ByteArrayOutputStream two = new ByteArrayOutputStream();
		// getSendInfos gives the full framed bytes; the three frames go out in one write, and the
		// heartbeat in the middle is consumed without reaching onGetMsg.
		two.write(msg(7, "a", null).getSendInfos());
		two.write(msg(SoMsg.XinTiaoMsgType, "", null).getSendInfos());
		two.write(msg(8, "b", null).getSendInfos());
		assertTrue(tcpClient.getSoSocket().sendByteMsg(two.toByteArray()));
		assertEquals("a", server.next().getExInfo());
		assertEquals(8, server.next().getType());

		// the close message ends the server's side too
		tcpClient.close();
		// The expected order is the client's socket and thread closing, then on the server the
		// socket, the SoServer and the thread.
		client.expect("close socket");
		client.expect("thread close");
		server.expect("close socket");
		server.expect("server close");
		server.expect("thread close");
		// -1 is the closed status.
		assertEquals(-1, tcpClient.getStatus());
		assertTrue(server.msgs.isEmpty());

		// Stopping also returns 1 then -1, like onStart; the empty queue shows the second stop
		// raises no event.
		assertEquals(1, tcpServer.onStop());
		server.expect("close tcp server");
		assertEquals(-1, tcpServer.onStop());
		assertTrue(server.isEmpty());

		// a stopped server starts again
		assertEquals(1, tcpServer.onStart());
		assertEquals(1, new TcpClient("127.0.0.1", port, client, client).connect());
		server.expect("accept");
	}

	@Test
	public void framesAreFoundSplitAndCheckedThroughARealSocket() throws Exception {
		// A plain socket, not a TcpClient, so the test controls exactly which bytes the server
		// reads.
		Socket raw = new Socket("127.0.0.1", port);
		server.expect("accept");
		OutputStream out = raw.getOutputStream();
		byte[] frame = msg(9, "split", new byte[] {4}).getSendInfos();
		// bytes before the head are skipped
		out.write(new byte[] {0, 0x33, 7});
		out.write(frame);
		assertEquals("split", server.next().getExInfo());
		// a frame in two writes is joined
		out.write(frame, 0, 12);
		Thread.sleep(300);
		out.write(frame, 12, frame.length - 12);
		assertArrayEquals(new byte[] {4}, server.next().getData());
		// a length out of range drops what came with it
		out.write(new byte[] {(byte) 0xFE, (byte) 0xFE, 1, 49, 45, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		// The pause keeps the bad bytes in a read of their own, apart from the valid frame that
		// follows.
		Thread.sleep(300);
		out.write(msg(10, "after", null).getSendInfos());
		assertEquals("after", server.next().getExInfo());
		// Neither the skipped prefix nor the bad length produced an extra message.
		assertTrue(server.msgs.isEmpty());
		raw.close();
	}

	@Test
	public void aFailedReadOrSendIsReportedAndClosesOnce() throws Exception {
		ServerSocket listen = new ServerSocket(0);
		Socket socket = new Socket("127.0.0.1", listen.getLocalPort());
		// Closing the underlying socket makes the next getByteMsg fail: null is returned, a read
		// error is raised, the socket closes, and each event fires once.
		SoSocket sk = new SoSocket(socket, socket.getInputStream(), socket.getOutputStream(), 1, client);
		socket.close();
		assertNull(sk.getByteMsg());
		assertEquals("read error", client.poll());
		assertEquals("close socket", client.poll());
		assertNull(client.poll());
		assertEquals(-1, sk.getStatus());
		// close's own message fails to go out
		socket = new Socket("127.0.0.1", listen.getLocalPort());
		// An OutputStream whose every write throws, so the close message that close tries to send
		// fails; the socket still reports one send error and one close.
		sk = new SoSocket(socket, socket.getInputStream(), new OutputStream() {
			@Override
			public void write(int b) throws java.io.IOException {
				throw new java.io.IOException("gone");
			}
		}, 2, client);
		sk.close();
		assertEquals("send error", client.poll());
		assertEquals("close socket", client.poll());
		assertNull(client.poll());
		listen.close();
	}
}
