/*
 * Socket callbacks plus notices sent when a SoServerThread stops or a SoServer closes.
 */
package mitetra.rtiai.util.net.socket;

public interface IServerHandler extends ISocketHandler
{
	void onServerThreadClose(SoServerThread thread);
	void onServerClose(SoServer server);
}
