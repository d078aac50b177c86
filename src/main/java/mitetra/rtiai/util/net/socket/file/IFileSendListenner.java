package mitetra.rtiai.util.net.socket.file;

/**
 * All callbacks run on the sending thread. onFinish ends every started send.
 */
public interface IFileSendListenner {
	/**
	 * send one file finish
	 * */
	public void onSendOk(String fileName);
	/**
	 * send one file error
	 * */
	public void onSendError(String fileName,String error);
	
	/**
	 * send task finished
	 * */
	public void onFinish();
}
