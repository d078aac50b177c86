/*
 * Adds callbacks that receive a TcpServer: start failure, start success, close, and an accepted
 * client together with its SoServerThread, SoServer and SoSocket.
 */
package mitetra.rtiai.util.net.socket;

public interface ITcpServerHandler extends IServerHandler {
    void onStartFalse(TcpServer server);

    void onStartOk(TcpServer server);

    void onClose(TcpServer server);

    void onAcceptClient(TcpServer server, SoServerThread thread, SoServer soServer, SoSocket sk);
}
