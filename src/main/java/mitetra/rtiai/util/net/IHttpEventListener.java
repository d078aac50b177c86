package mitetra.rtiai.util.net;

import mitetra.rtiai.util.io.IOReadEventListener;

/**
 * Callbacks for a single WebClient.downBytes request, identified by requestId. Exactly one of
 * onHttpDownFinish or onDownFail follows onHttpDownStart, except when the URL is empty, where
 * onDownFail is sent without a start event.
 */
public interface IHttpEventListener extends IOReadEventListener
{

	// 在http请求前，做一些初始化的工作
	void onHttpDownStart(int requestId, String strUrl);

	/**
	 * WebClient never calls this method.
	 */
	public void onShowMsg(int requestId, String strUrl, String msg);

	/**
	 * 成功下载完成事件
	 * 
	 * @param requestId
	 *            请求号
	 * @param strUrl
	 *            请求的URL
	 * @param readData
	 *            接受的数据
	 */
	public void onHttpDownFinish(int requestId, String strUrl,
			byte[] readData);

	/**
	 * 失败下载完成事件
	 * 
	 * @param requestId
	 *            请求号
	 * @param strUrl
	 *            请求的URL
	 * @param msg
	 *            错误信息
	 */
	public void onDownFail(int requestId, String strUrl, String msg);
}
