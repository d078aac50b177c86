/*
 * Downloads a URL through HttpURLConnection and returns the body bytes of a 200 reply, or null,
 * reporting progress to an optional IHttpEventListener. Every downBytes overload ends in the
 * five-argument form. That form closes any earlier connection, opens a new one, and lets setInfo
 * set the headers and write a POST body. It then reads the reply, or follows a 301 or 302 by
 * calling itself. The connection and its streams live in fields so close can release them, and a
 * new request on the same instance closes the one before it.
 */
package mitetra.rtiai.util.net;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mitetra.rtiai.util.io.IOUtil;

public class WebClient {
	final String tag = WebClient.class.getName();

	private String m_errorInfo = "";// 错误完成信息

	public String getErrorInfo() {
		return m_errorInfo;
	}

	/**
	 * Used only by downBytes(String); the other overloads pass 0, which leaves the connection's
	 * own timeouts.
	 */
	private final int m_outTimes = 30 * 1000; // 以毫秒为单位

	final String HDR_KEY_ACCEPT = "Accept";
	final String HDR_VALUE_ACCEPT = "application/xml; charset=utf-8, application/octet-stream, image/jpeg";

	final String HDR_KEY_AGENT = "user-agent";
	final String HDR_VALUE_AGENT = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)";

	/**
	 * Sent as Content-Type on every request, GET included.
	 */
	public String type = "application/xml";
	/**
	 * Sent as the Cookie header when non-null.
	 */
	public String cookieString = null;

	private HttpURLConnection ccon = null;
	private InputStream inStream = null;
	private OutputStream out = null;

	public WebClient() {
	}

	/**
	 * Releases output, then input, then the connection; a field is nulled only when its close
	 * succeeds, so a failed one is tried again on the next call.
	 */
	public void close() {
		if (out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (inStream != null) {
			try {
				inStream.close();
				inStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (ccon != null) {
			try {
				ccon.disconnect();
				ccon = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setInfo(HttpURLConnection ccon, int timeOut, byte[] postData) {
		try {
			Log.i(tag, "setInfo");
			ccon.setDoInput(true);
			ccon.setUseCaches(false);
			// The connection does not follow redirects, so downBytes can handle 301 and 302
			// itself.
			ccon.setInstanceFollowRedirects(false);
			if (timeOut > 0) {
				ccon.setConnectTimeout(timeOut);
				ccon.setReadTimeout(timeOut);
			}
			if (cookieString != null) {
				ccon.setRequestProperty("Cookie", cookieString);
			}

			ccon.setRequestProperty("Charset", "UTF-8");

			ccon.setRequestProperty("Content-Type", type);

			// Only a non-empty body makes a POST; a null or empty array gives a GET.
			if (postData != null && postData.length > 0) {
				ccon.setDoOutput(true);
				ccon.setRequestMethod("POST");
				try {
					ccon.setRequestProperty("Content-Length", postData.length + "");// 长度
					// The body is written here, before downBytes calls connect.
					out = ccon.getOutputStream();
					out.write(postData, 0, postData.length);
					out.flush();
				} catch (IOException ex) {
					// A write failure is only recorded; downBytes goes on and asks for a response
					// code.
					m_errorInfo = " SetInfo:IOException msg:" + ex.getMessage();
					Log.i(tag, m_errorInfo);
				}
			} else {
				ccon.setRequestMethod("GET");
				ccon.setDoOutput(false);
			}
		} catch (Exception ex) { // 处理所有错误
			m_errorInfo = " SetInfo: Exception msg:" + ex.getMessage();
		}
	}

	// 下载
	public byte[] downBytes(int requestId, String strUrl, int timeOut, byte[] postData,
			IHttpEventListener httpEventListener) {
		Log.i(tag, "url:" + strUrl);
		m_errorInfo = "";
		// Fails at once, reporting an empty URL string to the listener.
		if (strUrl == null || strUrl.equals("")) {
			m_errorInfo = " DoGet:Exception msg: httpurl is null ";
			Log.i(tag, m_errorInfo);
			if (httpEventListener != null) {
				httpEventListener.onDownFail(requestId, "", "url is null or empty ");
			}
			return null;
		}
		URL url = null;
		try {
			if (httpEventListener != null) {
				httpEventListener.onHttpDownStart(requestId, strUrl);
			}
			// Releases whatever the previous request left open, since the fields are reused.
			this.close();
			url = new URL(strUrl);
			ccon = (HttpURLConnection) url.openConnection();

			// This sets a JVM-wide system property, so it applies process-wide.
			System.setProperty("http.keepAlive", "false");
			this.setInfo(ccon, timeOut, postData);
			ccon.setInstanceFollowRedirects(false);
			ccon.connect();
			Log.i(tag, "connect");
			int responseCode = ccon.getResponseCode();
			Log.i(tag, "getResponseCode:" + responseCode);
			// -1 when the server sends no length; IOUtil.read receives it as is.
			int responseLength = ccon.getContentLength();// COntent-Length!=0时返回长度

			if (responseCode == HttpURLConnection.HTTP_OK) {// 200
				Log.i(tag, "httpOK dataLen:" + responseLength);
				inStream = ccon.getInputStream();
				byte[] pduByte = null;
				if (inStream != null) {
					pduByte = IOUtil.read(inStream, responseLength, httpEventListener);
				}
				// Resources are released before the listener is told of success.
				this.close();
				if (httpEventListener != null) {
					httpEventListener.onHttpDownFinish(requestId, strUrl, pduByte);
				}
				return pduByte;
			} else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
					|| responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
				String redirurl = ccon.getHeaderField("Location");
				if (redirurl != null && redirurl.indexOf("http://") == 0) {
					Log.i(tag, "redirurl:" + redirurl);
					// Follows the redirect recursively with the same postData and listener, so
					// onHttpDownStart fires once for each hop. The depth is not bounded, so a
					// redirect loop recurses until the stack overflows, and that error is not
					// caught here. The cookie goes on only to the same host.
					String cookie = cookieString;
					// A malformed Location makes new URL throw, and the outer catch turns that
					// into onDownFail.
					if (!url.getHost().equalsIgnoreCase(new URL(redirurl).getHost()))
						cookieString = null;
					try {
						return this.downBytes(requestId, redirurl, timeOut, postData, httpEventListener);
					} finally {
						cookieString = cookie;
					}
				} else {
					m_errorInfo = " get error info responseCode:" + responseCode;
					Log.i(tag, m_errorInfo);
					this.close();
					if (httpEventListener != null) {
						httpEventListener.onDownFail(requestId, strUrl, "访问异常,服务器可能在维护中,请稍后再试。错误码："
								+ responseCode);
					}
					return null;
				}
			} else {
				m_errorInfo = " get error info responseCode:" + responseCode;
				Log.i(tag, m_errorInfo);
				this.close();
				if (httpEventListener != null) {
					httpEventListener.onDownFail(requestId, strUrl, "访问异常,服务器可能在维护中,请稍后再试。错误码："
							+ responseCode);
				}
				return null;
			}
		} catch (Exception ex) {
			m_errorInfo = " DoGet:Exception msg:" + ex.toString() + ex.getMessage();
			Log.i(tag, m_errorInfo);
			this.close();
			if (httpEventListener != null) {
				httpEventListener.onDownFail(requestId, strUrl, "Exception obj:" + ex.toString()
						+ " msg:" + ex.getMessage());
			}
		}

		return null;

	}

	// 下载 post或get
	public byte[] downBytes(int requestId, String strUrl, byte[] postData,
			IHttpEventListener httpEventListener) {
		// timeOut 0 leaves the connection's default timeouts.
		return downBytes(requestId, strUrl, 0, postData, httpEventListener);
	}

	// get方式下载
	public byte[] downBytes(int requestId, String strUrl, IHttpEventListener httpEventListener) {
		return downBytes(requestId, strUrl, 0, null, httpEventListener);
	}

	// 直接下载
	public byte[] downBytes(String strUrl, int timeOut, byte[] postData) {
		// Uses requestId 0 and no listener, so the only failure detail is m_errorInfo.
		return this.downBytes(0, strUrl, timeOut, postData, null);
	}

	// 直接下载
	public byte[] downBytes(String strUrl, byte[] postData) {
		return this.downBytes(strUrl, 0, postData);
	}

	// 直接下载
	public byte[] downBytes(String strUrl, int timeOut) {
		return this.downBytes(strUrl, timeOut, null);
	}

	// 直接下载
	public byte[] downBytes(String strUrl) {
		return this.downBytes(strUrl, m_outTimes);
	}

}
