package mitetra.rtiai.util.net.socket.file;

/**
 * Callbacks run on the listening thread. onStop is also called from stop() on the caller's thread.
 */
public interface IFileReceiveListenner {
	/**
	 * file server started
	 * */
	public void ontartOk();
	
	/**
	 * file server could not be started
	 * */
	public void ontartFalse();
	
	/**
	 * save one file finish
	 * */
	public void onReceiveOk(String fileName,String senderIpAddr);
	/**
	 * save one file error
	 * */
	public void onReceiveError(String fileName,String senderIpAddr,String error);
	/**
	 * onStop
	 * */
	public void onStop();
}
