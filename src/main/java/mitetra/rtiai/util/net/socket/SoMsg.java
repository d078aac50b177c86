/*
 * Holds one message and converts it to and from the wire frame. getSendInfos builds a full frame:
 * two 0xFE head bytes, a length, then index, time, type, extra-info string and data, then a single
 * end byte. getMsgByBytes rebuilds a message from only the body after the length field, as
 * SoServer.parse extracts it. For received messages, SoServer.parse fills in Client and
 * ClientServer. SoServerThread handles the types 10000 and 10001 itself instead of passing them
 * on.
 */
package mitetra.rtiai.util.net.socket;

import java.io.UnsupportedEncodingException;

import mitetra.rtiai.util.data.ConvertHelper;
import mitetra.rtiai.util.data.ObjInfo;

public class SoMsg extends SoLog {

    public static final int CloseMsgType = 10000;
    public static final int XinTiaoMsgType = 10001;
    private int m_index = 0;
    private int m_type = 0;
    /**
     * Defaults to the creation time in whole seconds since the epoch, cast to int.
     */
    private int m_time = (int) (System.currentTimeMillis() / 1000);
    private String m_exInfo = "";

    public SoSocket Client;
    public SoServer ClientServer;
    /**
     * 所属用户的用户ID
     */
    private int m_toUserId = 0;
    /**
     * 发出者的用户ID
     */
    private int m_fromUserId = 0;

    public int getFromUserId() {
        return m_fromUserId;
    }

    public void setFromUserId(int fromUserId) {
        m_fromUserId = fromUserId;
    }

    public int getToUserID() {
        return m_toUserId;
    }

    public void setToUserId(int toUserId) {
        m_toUserId = toUserId;
    }

    /**
     * 附加信息
     */
    public String getExInfo() {
        return m_exInfo;
    }

    public void setExInfo(String exInfo) {
        m_exInfo = exInfo;
    }

    private byte[] m_data = null;

    public int getIndex() {
        return m_index;
    }

    public void setIndex(int index) {
        m_index = index;
    }

    public int getTime() {
        return m_time;
    }

    public void setTime(int time) {
        m_time = time;
    }

    public int getType() {
        return m_type;
    }

    public void setType(int type) {
        m_type = type;
    }

    public void setData(byte[] data) {
        m_data = data;
    }

    public byte[] getData() {
        return m_data;
    }


    /**
     * SoServer.parse scans for this byte pair to find where a frame starts.
     */
    public static final byte[] head = {(byte) 0XFE, (byte) 0XFE};
    /**
     * Single byte that closes each frame; SoServer.getEnd checks for it after the body.
     */
    public static final byte[] end = {1};

    public byte[] getSendInfos() {
        byte[] msg = null;

        // A null extra info is replaced so getBytes cannot throw, and the frame always carries an
        // extra-info length.
        if (m_exInfo == null)
            m_exInfo = "";

        byte[] exData = null;
        int exlen = 0;
        try {
            exData = m_exInfo.getBytes("utf-8");
            if (exData != null)
                exlen = exData.length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The 24 bytes cover six int fields (length, index, time, type, extra length, data length)
        // at four bytes each, plus head and end; for example, empty extra info and no data give 0
        // + 24 + 2 + 1 = 27 bytes.
        if (m_data != null && m_data.length > 0)
            msg = new byte[m_data.length + exlen + 24 + head.length + end.length];
        else
            msg = new byte[exlen + 24 + head.length + end.length];

        ObjInfo info = new ObjInfo();
        info.data = msg;
        info.pt = 0;
        ConvertHelper.appBytes(head, info);
        // The length field counts the bytes between itself and the end marker: the total minus its
        // own four bytes, the head and the end, so the 27-byte example stores 20.
        ConvertHelper.appInt(msg.length - 4 - head.length - end.length, info);
        ConvertHelper.appInt(m_index, info);
        ConvertHelper.appInt(m_time, info);
        ConvertHelper.appInt(m_type, info);
        ConvertHelper.appInt(exlen, info);
        if (exlen > 0)
            ConvertHelper.appBytes(exData, info);
        // Null or empty data still writes a zero data length, so the body layout stays fixed.
        if (m_data != null && m_data.length > 0) {
            ConvertHelper.appInt(m_data.length, info);
            ConvertHelper.appBytes(m_data, info);
        } else
            ConvertHelper.appInt(0, info);

        ConvertHelper.appBytes(end, info);
        return msg;
    }

    /**
     * Reads the fields in the order getSendInfos writes them after the length field; input under
     * 16 bytes gives null.
     */
    public static SoMsg getMsgByBytes(byte[] msgs) {
        if (msgs == null || msgs.length < 16)
            return null;
        ObjInfo info = new ObjInfo();
        info.data = msgs;
        info.pt = 0;
        int index = ConvertHelper.getInt(info);
        int time = ConvertHelper.getInt(info);
        int type = ConvertHelper.getInt(info);

        String exInfo = ConvertHelper.getString(info);
        int len = ConvertHelper.getInt(info);
        SoMsg msg = new SoMsg();
        // Data is attached only when its declared length reaches exactly the end of msgs; for
        // example, with the pointer at 24 in a 30-byte body, only len 6 is accepted. Otherwise
        // m_data stays null.
        if (len > 0 && len + info.pt == msgs.length) {
            byte[] data = ConvertHelper.getBytes(info, len);
            msg.m_data = data;
        }
        msg.setExInfo(exInfo);
        msg.setIndex(index);
        // Overwrites the construction-time timestamp with the sender's value.
        msg.setTime(time);
        msg.setType(type);
        return msg;
    }


}
