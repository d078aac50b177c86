/*
 * Owns one connected java.net.Socket and its streams, writing raw byte arrays and reading only the
 * bytes that available() reports. m_status is 1 while the socket is usable and -1 once a write or
 * read fails or close runs; nothing sets it back to 1 afterwards. A failure calls the matching
 * ISocketHandler error callback and then close. close sends a close-type SoMsg to the peer, shuts
 * down and closes everything, clears the fields and calls onClose. SoServer does all of its
 * sending and receiving through this class.
 */
package mitetra.rtiai.util.net.socket;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Socket对象，负责接收数据和发送数据
 */
public class SoSocket extends SoLog {

    public static final String tag = "SoSocket";
    private Socket socket;
    private OutputStream ops;
    private DataOutputStream dos;
    private InputStream ips;
    /**
     * 1 means open and -1 means closed or failed; only the constructor sets it to 1.
     */
    private int m_status = -1;
    public static final int mbufferSize = 1024;
    private int m_id = 0;

    public SoSocket(Socket client, InputStream inStream,
                    OutputStream opStream, int id, ISocketHandler handle) {
        m_handle = handle;
        socket = client;

        ops = opStream;
        dos = new DataOutputStream(ops);
        ips = inStream;
        m_status = 1;
        m_id = id;
    }

    public int getId() {
        return this.m_id;
    }

    private ISocketHandler m_handle = null;

    /**
     * Does nothing once socket is null, so repeated calls have no effect.
     */
    public void close() {
        if (socket != null) {
            try {
                // The close message is sent while the status is still 1, so the peer's
                // SoServerThread can end its loop on it.
                SoMsg msg = new SoMsg();
                msg.setType(SoMsg.CloseMsgType);
                sendByteMsg(msg.getSendInfos());
            } catch (Exception e) {
            }
            // Set before cleanup, so later sendByteMsg and getByteMsg calls return early.
            m_status = -1;
            // a failed send has closed the socket already
            if (socket == null)
                return;
            log(tag, "close");
            // The shutdowns and the final socket close each have their own try, so one exception
            // does not skip the others.
            try {
                socket.shutdownInput();
            } catch (Exception e) {
            }
            try {
                socket.shutdownOutput();
            } catch (Exception e) {
            }
            try {
                if (ips != null)
                {
                    ips.close();
                }
                if (ops != null)
                {
                    ops.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception e) {
            }
            try {
                socket.close();
            } catch (Exception e) {
            } finally {
                // The references are cleared even if close throws, which also makes later close
                // calls do nothing.
                socket = null;
                ops = null;
                dos = null;
                ips = null;
            }
            if (m_handle != null)
                m_handle.onClose(this);
        }
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Returns true only after the whole array is written; null or empty input returns false
     * without touching the stream.
     */
    public boolean sendByteMsg(byte[] msg) {
        log(tag, "sendByteMsg");
        if (m_status != 1 || dos == null)
            return false;

        if (msg != null && msg.length > 0) {
            try {

                dos.write(msg, 0, msg.length);
                log("sendByteMsg", "msgLen:" + msg.length);
                return true;
            } catch (Exception ex) {
                // The status drops to -1 before close, so the close message that close tries to
                // send is refused and close does not recurse back here.
                m_status = -1;
                if (m_handle != null) {
                    m_handle.onSendErro(this, ex.getMessage());
                }
                close();
            }
        }
        return false;
    }

    long lasttime = System.currentTimeMillis();
    long lastXTtime = System.currentTimeMillis();

    /**
     * Polls without waiting for data: it returns null when available() reports nothing, and
     * otherwise reads up to that many bytes.
     */
    public byte[] getByteMsg() {

        if (ips != null && m_status == 1) {
            try {
                int rend = ips.available();

                if (ips.available() > 0) {
                    byte[] b = new byte[rend];
                    int len = ips.read(b);
                    log(tag, "rend len :" + len + " rend:" + rend);
                    // A short read is trimmed, for example rend 100 and len 60 return a 60-byte
                    // copy; a len of -1 falls through to null.
                    if (len == rend)
                        return b;
                    if (len > 0) {
                        byte[] buffer = new byte[len];
                        System.arraycopy(b, 0, buffer, 0, len);
                        return buffer;
                    }

                }
            } catch (Exception e) {
                log(tag, "obj:" + e.toString() + " msg:" + e.getMessage());
                m_status = -1;
                if (m_handle != null) {
                    m_handle.onReadErro(this, e.getMessage());
                }
                close();
            }
        }
        return null;
    }

    /**
     * Once below 1, the stored status is returned as is; while it is 1, the socket's connected,
     * shutdown and closed flags are checked again, and any bad state sets it to -1 for good.
     */
    public int getStatus() {

        if (m_status < 1)
        {
            return m_status;
        }
        try {
            if (socket==null || !socket.isConnected() || socket.isInputShutdown()
                    || socket.isOutputShutdown() || socket.isClosed()) {
                m_status = -1;
            }

        } catch (Exception e) {
            log(tag, "obj:" + e.toString() + " msg:" + e.getMessage());
            m_status = -1;
        }
        return m_status;
    }

}
