/*
 * Adds TcpClient connect callbacks that report success or failure with the remote address and
 * port.
 */
package mitetra.rtiai.util.net.socket;

public interface ITcpClientHandler extends IServerHandler
{
	
	void onConnectFalse(TcpClient client,String remoteip,int remoteport);
	void onConnectOk(TcpClient client,String remoteip,int remoteport);
}
