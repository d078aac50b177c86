/*
 * Static helpers that send a single UDP datagram and report success as a boolean. send uses a
 * DatagramSocket with no explicit local port for unicast or broadcast addresses. sendMulti opens a
 * MulticastSocket on the target port and joins the group before sending. Each call opens and
 * closes its own socket, so no state is kept between calls, and each failure is logged and
 * returned as false.
 */
package mitetra.rtiai.util.net.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 发送UDP数据
 */
public class UdpSendHelper {
    /**
     * Resolves host on each call; an unknown host closes the socket and returns false before
     * anything is sent.
     */
    public static boolean send(byte[] data,String host ,int port){
        Log.d("UdpSendHelper","UDP send \u53d1\u9001\u6570\u636e\u957f\u5ea6:"+data.length+" host:"+host+" host:"+port);
        DatagramSocket ds = null;
        InetAddress addr = null;
        try {
            // No port is given, so the system picks a free local port for this one send.
            ds = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        }
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            ds.close();
            return false;
        }
        // The whole array goes out as one datagram; if it is larger than UDP allows, send throws
        // and false is returned.
        DatagramPacket packet = new DatagramPacket(data, data.length, addr, port);
        try {
            ds.send(packet);
            ds.close();
            Log.d("UdpSendHelper","UDP send OK"+" host:"+host+" host:"+port);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            ds.close();
        }
        return false;
    }

    /**
     * host must be a multicast group address, since joinGroup throws otherwise and the method
     * returns false.
     */
    public static boolean sendMulti(byte[] data,String host ,int port){
        Log.d("UdpSendHelper","UDP sendMulti \u53d1\u9001\u6570\u636e:"+data+" host:"+host);
        InetAddress addr = null;
        MulticastSocket multiSocket = null;
        try {
            addr = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        }
        try {
            multiSocket = new MulticastSocket(port);
            multiSocket.joinGroup(addr);
            DatagramPacket packet = new DatagramPacket(data,
                    data.length, addr, port);
            multiSocket.send(packet);
            Log.d("UDP sendMulti","UDP\u53d1\u9001\u6570\u636e:"+data+" host:"+host+" ok");
            multiSocket.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // multiSocket stays null if the constructor threw, hence the check.
            if (multiSocket != null)
                multiSocket.close();
        }
        return false;
    }
}
