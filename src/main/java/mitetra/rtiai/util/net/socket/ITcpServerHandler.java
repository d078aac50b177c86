package mitetra.rtiai.util.net.socket;

/**
 * Callbacks for the server side; onClose here takes a TcpServer, unlike the SoSocket overload
 * inherited from ISocketHandler.
 */
public interface ITcpServerHandler extends IServerHandler {
    void onStartFalse(TcpServer sler);

    void onStartOk(TcpServer sler);

    void onClose(TcpServer sler);

    void onAcceptClient(TcpServer sler, SoServerThread to, SoServer so, SoSocket sk);
}
