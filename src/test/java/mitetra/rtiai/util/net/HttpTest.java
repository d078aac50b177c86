/*
 * Checks three HTTP helpers (HttpHelper, HttpUtils and WebClient) against a real HttpServer bound
 * to loopback, which is started before each test and stopped after it. The static serve method is
 * also used by DownloadTest, so the same fixed routes back both test classes. Each request path is
 * appended to the caller's list, so tests can check which URLs were asked and in what order. The
 * static image field is the body that /image answers. closedPort gives a port nobody listens on,
 * for connection failures.
 */
package mitetra.rtiai.util.net;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	/**
	 * A peer on 127.0.0.1: /page?cs=X answers "中文页" in charset X, /echo answers
	 * "method|Accept|user-agent|Cookie|Content-Type|body", /big answers 250000 bytes, /moved
	 * redirects to Location /echo, /elsewhere to /echo on the host named localhost, and any other
	 * path is 404.
	 */
	public static HttpServer serve(final List<String> paths) throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default,
		// so parallel servers never clash.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Built from the port actually bound, so the Location headers below point back at this
		// same server.
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// Every request is recorded, including 404s and each hop of a redirect, in the
				// order the handler sees them.
				paths.add(path);
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream body = ex.getRequestBody();
				// The body is drained before replying so /echo can return it; a GET body is empty,
				// so its echo ends with a bare "|".
				for (int b; (b = body.read()) >= 0;)
					in.write(b);
				byte[] out = null;
				int code = 200;
				if (path.equals("/page")) {
					// The query is expected as "cs=<charset>"; substring(3) drops "cs=", so
					// "cs=GBK" encodes the text in GBK.
					out = "中文页".getBytes(ex.getRequestURI().getQuery().substring(3));
				} else if (path.equals("/echo")) {
					out = (ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("Accept") + "|"
							+ ex.getRequestHeaders().getFirst("user-agent") + "|" + ex.getRequestHeaders().getFirst("Cookie") + "|"
							+ ex.getRequestHeaders().getFirst("Content-Type") + "|" + in.toString("UTF-8")).getBytes("UTF-8");
				} else if (path.equals("/big") || path.endsWith(".zip") || path.equals("/app.apk") || path.equals("/bak")) {
					// The first byte stores the path length so callers can tell which URL
					// answered: "/bak" gives 4, "/x.zip" gives 6, "/app.apk" gives 8.
					out = new byte[path.equals("/big") ? 250000 : 1000];
					out[0] = (byte) path.length();
				} else if (path.equals("/moved")) {
					// An absolute Location on the same host and port.
					ex.getResponseHeaders().add("Location", base + "/echo");
					code = 302;
				} else if (path.equals("/elsewhere")) {
					// Same port, but the host is named "localhost", so a client that matches
					// cookies by host treats it as another host.
					ex.getResponseHeaders().add("Location", base.replace("127.0.0.1", "localhost") + "/echo");
					code = 302;
				} else if (path.equals("/image")) {
					// If no test has set image, out stays null and the reply is a 200 with no
					// body.
					out = image;
				} else {
					code = 404;
				}
				// A length of -1 tells HttpServer that no body follows; otherwise the exact byte
				// count is declared.
				ex.sendResponseHeaders(code, out == null ? -1 : out.length);
				if (out != null)
					ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
		return server;
	}

	/** What /image answers. */
	public static byte[] image;

	/**
	 * Binds an ephemeral port and frees it at once, so a later connect there is expected to be
	 * refused.
	 */
	public static int closedPort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private final List<String> paths = new ArrayList<String>();
	private HttpServer server;
	private String base;

	@Before
	public void start() throws IOException {
		server = serve(paths);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void pageAsTextAndSpansStripped() {
		// The page is GBK-encoded and read as GBK; on the next line a null charset still decodes
		// the UTF-8 page correctly.
		assertEquals("中文页", HttpHelper.getInfo(base + "/page?cs=GBK", "GBK"));
		assertEquals("中文页", HttpHelper.getInfo(base + "/page?cs=UTF-8", null));
		// A 404, an https URL to a port with no TLS listener, and a null URL all come back as an
		// empty string rather than null.
		assertEquals("", HttpHelper.getInfo(base + "/none", "UTF-8"));
		assertEquals("", HttpHelper.getInfo("https://127.0.0.1/page", "UTF-8"));
		assertEquals("", HttpHelper.getInfo(null, "UTF-8"));
		// Each span from "<b" through the next "/>" is cut: "a<b x/>b <b y/>c" becomes "ab c".
		assertEquals("ab c", HttpHelper.tridLable("<b", "/>", "a<b x/>b <b y/>c"));
		// With no closing "/>", "a<bb" yields "ab".
		assertEquals("ab", HttpHelper.tridLable("<b", "/>", "a<bb"));
		// A span that starts at index 0 is left in place.
		assertEquals("<b x/>a", HttpHelper.tridLable("<b", "/>", "<b x/>a"));
	}

	@Test
	public void apacheClientGetsAndPosts() {
		Context context = RuntimeEnvironment.getApplication();
		byte[] got = HttpUtils.downBytes(base + "/echo", context, null, 5000);
		assertEquals("GET|*/*|" + HttpUtils.HDR_VALUE_AGENT + "|null|null|", new String(got));
		// A non-null body turns the request into a POST sent as application/xml;charset=UTF-8;
		// this call passes a timeout of 0.
		got = HttpUtils.downBytes(base + "/echo", context, "<a>中</a>".getBytes(), 0);
		assertEquals("POST|", new String(got).substring(0, 5));
		assertTrue(new String(got).endsWith("|application/xml;charset=UTF-8|<a>中</a>"));
		assertEquals(250000, HttpUtils.downBytes(base + "/big", context, null, 5000).length);
		// On failure null is returned and the reason is kept for getErrorInfo.
		assertNull(HttpUtils.downBytes(base + "/none", context, null, 5000));
		assertTrue(HttpUtils.getErrorInfo().contains("httpCode is 404"));
		// An empty URL also gives null, but it leaves the error info empty rather than keeping the
		// earlier 404 text.
		assertNull(HttpUtils.downBytes("", context, null, 5000));
		assertEquals("", HttpUtils.getErrorInfo());
	}

	@Test
	public void webClientReportsEachRequest() throws IOException {
		final List<String> events = new ArrayList<String>();
		IHttpEventListener listener = new IHttpEventListener() {
			public void onDownData(int downSize, int intervalSize, int allSize) {
				events.add("data " + downSize + "/" + allSize);
			}

			public void onHttpDownStart(int requestId, String strUrl) {
				events.add("start " + requestId + " " + strUrl.substring(strUrl.lastIndexOf('/')));
			}

			public void onShowMsg(int requestId, String strUrl, String msg) {
			}

			public void onHttpDownFinish(int requestId, String strUrl, byte[] readData) {
				events.add("finish " + requestId + " " + readData.length);
			}

			public void onDownFail(int requestId, String strUrl, String msg) {
				events.add("fail " + requestId + " " + (msg.contains("404") ? "404" : msg.contains("Exception") ? "exception" : msg));
			}
		};
		WebClient client = new WebClient();
		// Sent as the Cookie header; the regex shows that even a GET carries Content-Type
		// application/xml.
		client.cookieString = "k=v";
		assertTrue(new String(client.downBytes(base + "/echo")).matches("GET\\|.*\\|k=v\\|application/xml\\|"));
		assertEquals("POST|", new String(client.downBytes(base + "/echo", "x=1".getBytes())).substring(0, 5));
		assertTrue(new String(client.downBytes(base + "/echo", "x=1".getBytes())).endsWith("|x=1"));

		// With a listener, progress arrives in 102400-byte steps, so 250000 bytes produce data
		// events at 102400, 204800 and 250000, followed by finish.
		assertEquals(250000, client.downBytes(1, base + "/big", listener).length);
		assertEquals("start 1 /big", events.get(0));
		assertEquals("data 102400/250000", events.get(1));
		assertEquals("data 250000/250000", events.get(events.size() - 2));
		assertEquals("finish 1 250000", events.get(events.size() - 1));
		events.clear();
		// The POST to /moved is followed to /echo keeping method, body and cookie, and each hop
		// fires a start event under the same request id 2.
		byte[] moved = client.downBytes(2, base + "/moved", "p".getBytes(), listener);
		assertTrue(new String(moved).startsWith("POST"));
		assertTrue(new String(moved).contains("|k=v|"));
		int n = moved.length;
		assertNull(client.downBytes(3, base + "/none", listener));
		assertTrue(client.getErrorInfo().contains("404"));
		// A refused connection is reported through onDownFail with an exception message, after the
		// start event.
		assertNull(client.downBytes(4, "http://127.0.0.1:" + closedPort() + "/echo", listener));
		// An empty URL fails at once, with no start event.
		assertNull(client.downBytes(5, "", listener));
		assertEquals(java.util.Arrays.asList("start 2 /moved", "start 2 /echo", "data " + n + "/" + n, "finish 2 " + n,
				"start 3 /none", "fail 3 404", "start 4 /echo", "fail 4 exception", "fail 5 url is null or empty "), events);
		// the cookie does not follow a redirect to another host
		assertTrue(new String(client.downBytes(base + "/elsewhere")).contains("|null|"));
		// The cookie still goes to the original host after the cross-host redirect.
		assertTrue(new String(client.downBytes(base + "/echo")).contains("|k=v|"));
	}

	@Test
	public void aSilentServerTimesOut() throws Exception {
		final WebClient client = new WebClient();
		assertNotNull(client.downBytes(base + "/echo"));
		// The kernel accepts connections on this socket but nothing ever answers, so the client's
		// read must hit its 300 ms timeout.
		ServerSocket silent = new ServerSocket(0);
		final String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
		// returnsSoon fails the test if the call has not come back within five seconds.
		mitetra.rtiai.util.net.udp.UdpTest.returnsSoon(() -> client.downBytes(url, 300));
		assertTrue(client.getErrorInfo().contains("timed out"));
		silent.close();
	}
}
