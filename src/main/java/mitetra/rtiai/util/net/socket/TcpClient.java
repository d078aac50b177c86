/*
 * Connects to one remote host and port and wires the connection into the receive stack. The
 * socket's streams go into a SoSocket with id 1, that goes into a SoServer, and that goes into a
 * SoServerThread that starts polling for messages. The ITcpClientHandler receives the socket,
 * server and connect callbacks, and the IGetMsgHandler receives decoded messages. close stops the
 * thread, which closes the socket, after which connect can be called again.
 */
package mitetra.rtiai.util.net.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 基础的客户端
 *
 */
public class TcpClient extends SoLog {
    public static final String tag = "TcpClient";
    private Socket socket = null;
    private OutputStream ops = null;
    private InputStream ips = null;
    private SoSocket soSocket=null;
    private SoServer soServer=null;
    private SoServerThread serverThread=null;
    private String m_ip;
    private int m_port;
    /**
     * 1 after a successful connect and -1 otherwise; close resets it.
     */
    private int m_status = -1;
    private IGetMsgHandler mHandle = null;
    private ITcpClientHandler m_skhandle=null;
    public int ID;

    public TcpClient(String ip, int port, IGetMsgHandler msghandle,ITcpClientHandler skhandle) {
        ops = null;
        ips = null;
        socket = null;
        m_ip = ip;
        m_port = port;
        mHandle = msghandle;
        m_skhandle=skhandle;
    }

    public void close()
    {
        // Set first so getStatus reports -1 at once; the fields are cleared only if a thread
        // exists.
        m_status = -1;
        if(serverThread!=null){
            serverThread.onStop();
            serverThread=null;
            soServer=null;
            soSocket=null;
            socket = null;
            ops = null;
            ips = null;
        }
    }

    public int connect() {
        // Returns at once while connected, without checking the socket again; getStatus does that
        // check.
        if (m_status == 1)
            return 1;
        m_status = -1;
        // A missing host or a non-positive port fails without calling onConnectFalse.
        if (m_ip == null || m_ip.equals("") || m_port <= 0) {
            return m_status;
        }
        try {
            // The three-argument constructor with true opens a stream socket and connects it.
            socket = new Socket(m_ip, m_port, true);
            ops = socket.getOutputStream();
            ips = socket.getInputStream();
            soSocket =new SoSocket(socket, ips, ops, 1, m_skhandle);
            soServer=new SoServer(soSocket, m_skhandle);
            serverThread =new SoServerThread(soServer, mHandle, m_skhandle);
            // The thread starts before the status becomes 1, so messages may reach the handler
            // before onConnectOk.
            serverThread.start();
            m_status = 1;
            if(m_skhandle!=null)
            	m_skhandle.onConnectOk(this, m_ip, m_port);
        } catch (Exception ex) {
            log(tag, "obj:" + ex.toString() + " msg:" + ex.getMessage());
            socket = null;
            ops = null;
            ips = null;
            soSocket=null;
            soServer=null;
            m_status = -1;
            if(m_skhandle!=null)
            	m_skhandle.onConnectFalse(this, m_ip, m_port);
        }
        return m_status;
    }

    public Socket getSocket() {
        return socket;
    }

    public SoSocket getSoSocket()
    {
        return soSocket;
    }
    public SoServerThread getSoServerThread() {
        return serverThread;
    }

    public SoServer getSoServer() {
        return soServer;
    }

    public int getPort() {
        return m_port;
    }

    public String getIP() {
        return m_ip;
    }

    /**
     * Reports the live SoSocket status, so a dropped connection shows -1 even while m_status is
     * still 1.
     */
    public int getStatus() {
        if(m_status==1&&soSocket!=null)
        {
            return soSocket.getStatus();
        }
        return -1;
    }
}
