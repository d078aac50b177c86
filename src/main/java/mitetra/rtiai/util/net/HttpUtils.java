/*
 * Sends one request through the Apache DefaultHttpClient and returns the body bytes of a 200
 * reply, or null. downBytes picks GET when postData is null and POST otherwise. It builds the
 * client through getDefaultHttpClient, which sets the timeouts and lets setProxy add the system
 * proxy. It then hands the response to getData, which reads the body with IOUtil.read and the
 * optional listener. The reason for a null result is kept in the static m_errorInfo, which every
 * downBytes call resets, so it only describes the latest call from any thread.
 */
package mitetra.rtiai.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Proxy;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import mitetra.rtiai.util.io.IOUtil;

public class HttpUtils {
	static final String tag = HttpUtils.class.getName();
	
	/**
	 * Shared by all callers; read it through getErrorInfo right after a call that returned null.
	 */
	private static String m_errorInfo = "";// 错误完成信息

	public static String getErrorInfo() {
		return m_errorInfo;
	}

	public static byte[] downBytes(String url, Context mContext,
			byte[] postData, int timeout) {
		// Same request without a progress listener.
		return downBytes(url, mContext, postData, timeout, null);
	}

	public static byte[] downBytes(String url, Context mContext,
			byte[] postData, int timeout,
			IHttpEventListener httpEventListener) {

		Log.i(tag, "url:" + url);
		// Cleared first, so the prefix appended in the catch blocks below is empty.
		m_errorInfo = "";
		try {
			// A null or empty URL returns null with m_errorInfo left empty.
			if (url == null || url.equals("")) {
				return null;
			}
			DefaultHttpClient httpClient;
			HttpResponse httpResponse = null;
			httpClient = getDefaultHttpClient(mContext, timeout);
			// An empty but non-null array still goes out as a POST with an empty body.
			if (postData == null) {
				HttpGet hget = new HttpGet(url);
				try {
					hget.addHeader(HDR_KEY_ACCEPT, HDR_VALUE_ACCEPT);
					hget.addHeader(HDR_KEY_AGENT, HDR_VALUE_AGENT);
					httpResponse = httpClient.execute(hget);
				} catch (Exception ex) {
					m_errorInfo = "" + m_errorInfo
							+ "  DownBytes:Exception1 " + ex.toString()
							+ "  msg: " + ex.getMessage();
					Log.i(tag, m_errorInfo);
					return null;
				}
			} else {
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				HttpPost post = new HttpPost(url);
				// The body is labelled XML in UTF-8 whatever bytes it holds, and no Accept or
				// user-agent header is added on this path.
				post.setHeader("Content-Type",
						"application/xml;charset=UTF-8");
				post.setEntity(entity);
				try {
					httpResponse = httpClient.execute(post);
				} catch (Exception ex) {
					m_errorInfo = "" + m_errorInfo
							+ "  DownBytes:Exception1 " + ex.toString()
							+ "  msg: " + ex.getMessage();
					Log.i(tag, m_errorInfo);
					return null;
				}
			}
			if (httpResponse != null)
				return getData(httpResponse, httpEventListener);
			else
			{
				return null;
			}
		} catch (Exception e) {
			m_errorInfo = " DownBytes:Exception0 "
					+ e.toString() + "  msg: " + e.getMessage();
		}
		// Reached only from the outer catch, for failures such as building the client.
		Log.i(tag, m_errorInfo);
		return null;
	}

	// 得到httpclient对象
	private static DefaultHttpClient getDefaultHttpClient(Context mContext,
			int timeout) {

		HttpParams httpParameters = new BasicHttpParams();
		// A timeout of zero or less falls back to m_outTimes, so 0 gives 60000 ms for both
		// connecting and each socket read.
		if (timeout > 0) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		} else {
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					m_outTimes);
			HttpConnectionParams.setSoTimeout(httpParameters, m_outTimes);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		setProxy(mContext, httpClient);
		return httpClient;
	}

	/**
	 * The system proxy is applied only when NetUtil reports a network other than wifi. When no
	 * default proxy host is set, the connection is made directly.
	 */
	private static void setProxy(Context mContext, DefaultHttpClient httpClient) {
		int networkType = NetUtil
				.getNetworkConnectivity(mContext, -1);
		// 如果不是wifi网络

		if (networkType != ConnectivityManager.TYPE_WIFI) {
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
		}
	}
	
	private static byte[] getData(HttpResponse httpResponse,
			IHttpEventListener httpEventListener) {
		try {
			int httpCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 ends with null and the code in m_errorInfo; for example
			// 404 gives "httpCode is 404".
			if (httpCode == HttpStatus.SC_OK) {// 200
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream input = entity.getContent();
					// getContentLength is negative when the length is unknown and is passed on as
					// is after the int cast.
					byte[] pduByte = IOUtil.read(input,
							(int) entity.getContentLength(), httpEventListener);
					// A failed close is only logged; the bytes already read are still returned.
					try {
						input.close();
					} catch (IOException e) {
						Log.i(tag,
								"obj:" + e.toString()
										+ " msg:"
										+ e.getLocalizedMessage());
					}
					return pduByte;

				} else
					m_errorInfo = " DownBytes:Exception"
							+ " msg: getEntity is null";
			} else
				m_errorInfo = "  DownBytes:Exception msg: httpCode is "
						+ httpCode;
		} catch (Exception ex2) {
			m_errorInfo = "  GetData:Exception "
					+ ex2.toString() + " msg: " + ex2.getMessage();
		}
		// Unlike downBytes, this path does not log the error it records.
		return null;
	}

	/**
	 * These headers are added only to GET requests.
	 */
	static final String HDR_KEY_ACCEPT = "Accept";
	static final String HDR_VALUE_ACCEPT = "*/*";
	static final String HDR_KEY_AGENT = "user-agent";
	static final String HDR_VALUE_AGENT = "Mozilla/5.0(Linux;U;Android 2.1-update1;zh-cn;ZTE-C_N600/ZTE-C_N600V1.0.0B02;240*320;CTC/2.0)AppleWebkit/530.17(KHTML,like Gecko) Version/4.0 Mobile Safari/530.17";
	/**
	 * Default for both timeouts when the caller passes zero or less.
	 */
	private static final int m_outTimes = 60 * 1000; // 以毫秒为单位

}
