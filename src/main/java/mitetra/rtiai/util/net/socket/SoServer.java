/*
 * Wraps one SoSocket to send SoMsg frames and to rebuild frames from the raw bytes it reads.
 * sendMsg stamps each outgoing message with a per-instance counter before writing its frame.
 * getMsg reads the bytes that are available, puts bytes left from earlier reads in front of them,
 * and hands the result to parse. parse finds the head, checks the length and end marker, and keeps
 * any unparsed rest in m_oldMsg for the next call. Each call returns at most one message, so
 * SoServerThread polls it in a loop; close shuts the socket and notifies the handler.
 */
package mitetra.rtiai.util.net.socket;

import java.io.ByteArrayOutputStream;

import mitetra.rtiai.util.data.ConvertHelper;
import mitetra.rtiai.util.data.ObjInfo;

public class SoServer extends SoLog {
    public static final String tag = "SoServer";
    private SoSocket m_socket;
    IServerHandler m_handle;

    public SoServer(SoSocket client, IServerHandler handle) {

        m_socket = client;
        m_handle = handle;
    }

    /**
     * Returns -1 once closed; otherwise the SoSocket id.
     */
    public int getId() {
        if (m_socket == null)
            return -1;
        return m_socket.getId();
    }

    /**
     * Clearing m_socket makes later calls do nothing, so onServerClose fires at most once;
     * SoSocket.close also sends a close message to the peer.
     */
    public void close() {
        log(tag, "close");
        if (m_socket != null) {
            m_socket.close();
            m_socket = null;
            if (m_handle != null)
                m_handle.onServerClose(this);
        }
    }

    /**
     * Counts sent messages; the first one gets index 1.
     */
    private int m_msgIndex = 0;

    public boolean sendMsg(SoMsg msg) {
        log(tag, "sendMsg");
        if (m_socket != null && msg != null)
            try {
                // The counter advances even if the write then fails.
                m_msgIndex++;
                msg.setIndex(m_msgIndex);
                return m_socket.sendByteMsg(msg.getSendInfos());
            } catch (Exception e) {
                log(tag, "obj:" + e.toString() + " msg:" + e.getMessage());
            }
        return false;
    }

    /**
     * Advances info.pt past the two head bytes only on a match; on a mismatch or too few bytes, pt
     * is left unchanged so parse can step one byte forward.
     */
    private boolean getHead(ObjInfo info) {
        if (info.pt < 0 || info.data == null || (info.pt + SoMsg.head.length) > info.data.length) {
            log(tag, "getHead fail ");
            return false;
        }
        if (SoMsg.head[0] != info.data[info.pt] || SoMsg.head[1] != info.data[info.pt + 1]) {
            return false;
        }
        info.pt += SoMsg.head.length;
        log(tag, "getHead ok ");
        return true;
    }

    /**
     * The same check for the one-byte end marker; pt moves by one only on success.
     */
    private boolean getEnd(ObjInfo info) {
        if (info.pt < 0 || info.data == null || (info.pt + SoMsg.end.length) > info.data.length) {
            log(tag, "getEnd fail ");
            return false;
        }
        if (SoMsg.end[0] != info.data[info.pt]) {
            log(tag, "getEnd fail " + info.data[info.pt] + " pt:" + info.pt);
            return false;
        }
        info.pt += SoMsg.end.length;
        log(tag, "getEnd ok ");
        return true;
    }

    /**
     * Bytes received but not yet used: a short fragment, an incomplete frame, or what follows a
     * parsed frame. getMsg puts them in front of the next read.
     */
    private byte[] m_oldMsg = null;

    private SoMsg parse(byte[] msgs) {
        // Buffers under 20 bytes are kept whole and retried once more bytes arrive.
        if (msgs == null || msgs.length < 20) {
            m_oldMsg = msgs;
            return null;
        }
        // Cleared first, so only a branch below that sets it keeps any bytes; every other return
        // drops this buffer.
        m_oldMsg = null;
        ObjInfo info = new ObjInfo();
        info.data = msgs;
        info.pt = 0;
        // Scans byte by byte for the head; any bytes before it are skipped and not kept.
        do {

            if (getHead(info)) {
                log(tag, " pt:" + info.pt);
                // Length of the body between this field and the end marker, as written by
                // SoMsg.getSendInfos.
                int len = ConvertHelper.getInt(info);
                log(tag, "data len : " + len + ": msgLen:" + msgs.length);
                // An out-of-range length drops the whole buffer.
                if (len < 0 || len > 10240000) {
                    return null;
                }
                // A zero-length frame carries no message; only the bytes after its end marker are
                // kept.
                if (len == 0) {
                    if (getEnd(info)) {
                        if (msgs.length - info.pt > 0) {
                            m_oldMsg = new byte[msgs.length - info.pt];
                            System.arraycopy(msgs, info.pt, m_oldMsg, 0,
                                    msgs.length - info.pt);
                        }
                    }
                    return null;
                }
                // The whole body is present when, for example, a 27-byte frame has pt 6 after the
                // length and len 20, since 20 + 6 <= 27.
                if (len > 0 && (len + info.pt <= msgs.length)) {
                    log(tag, " pt:" + info.pt + "len : " + len + " msglen:"
                            + msgs.length);
                    byte[] infodata = ConvertHelper.getBytes(info, len);
                    SoMsg msg = null;
                    log(tag, " pt:" + info.pt + " msglen:" + msgs.length);
                    // The body reaches exactly the end of the buffer, so the end byte has not
                    // arrived yet; the message is decoded anyway, and the head scan of a later
                    // parse skips that byte.
                    if (info.pt == msgs.length) {
                        msg = SoMsg.getMsgByBytes(infodata);
                        log(tag, " getMsgByBytes : ");
                    } else if (getEnd(info)) {
                        msg = SoMsg.getMsgByBytes(infodata);
                        if (msgs.length - info.pt > 0) {
                            m_oldMsg = new byte[msgs.length - info.pt];
                            System.arraycopy(msgs, info.pt, m_oldMsg, 0,
                                    msgs.length - info.pt);
                        }
                    }
                    // Received messages are tagged with this SoServer and its socket so handlers
                    // can reply.
                    if (msg != null) {
                        msg.ClientServer = this;
                        msg.Client = m_socket;

                    }
                    return msg;
                } else {
                    // incomplete frame: keep the bytes until more data arrives
                    m_oldMsg = msgs;
                    log(tag, " parse save oldmsg : " + msgs.length);
                    return null;
                }
            }
            info.pt++;
        } while (info.pt + SoMsg.head.length <= msgs.length);
        return null;
    }

    public SoMsg getMsg() {
        // Leftovers longer than 10 bytes are parsed before any read, so several frames from one
        // read come out one per call.
        if (m_oldMsg != null && m_oldMsg.length > 10) {
            byte[] tmsg = m_oldMsg;
            m_oldMsg = null;
            // parse may put part of tmsg back into m_oldMsg, which the read below then places in
            // front.
            SoMsg msg = parse(tmsg);
            if (msg != null) {
                log(tag, "get old msg  ");
                return msg;
            }
        }
        // Status 1 means the socket is open.
        if (m_socket == null || m_socket.getStatus() != 1) {
            return null;
        }
        try {
            // Returns null when no bytes are waiting, and then this method returns null too.
            byte[] msgs = m_socket.getByteMsg();
            if (msgs == null || msgs.length <= 0)
                return null;
            // Old bytes go first, so a frame split across reads is joined in order.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (m_oldMsg != null && m_oldMsg.length > 0) {
                out.write(m_oldMsg);
                out.flush();
                m_oldMsg = null;
            }
            out.write(msgs);
            out.flush();
            log(tag, "getMsg new msg data ,this data len is: " + msgs.length);
            msgs = out.toByteArray();
            out.close();
            return parse(msgs);
        } catch (Exception e) {
            log(tag, "obj:" + e.toString() + " msg:" + e.getMessage());
        }
        return null;
    }

    public int getStatus() {
        if (m_socket != null)
            return m_socket.getStatus();
        return -1;
    }

    public SoSocket getSocket() {
        return m_socket;
    }

}
