/*
 * Runs a background thread that joins a UDP multicast group on a given port and hands each
 * received datagram to a callback. run() acquires a Wi-Fi multicast lock and then blocks in
 * StartListen. StartListen loops on receive until IsThreadDisable is set or the socket throws, and
 * on exit it closes the socket, releases the lock and calls onFnish. onStop sets the flag,
 * releases the lock and closes the socket so the blocked receive fails, then waits for the thread
 * and calls the handler's onStop. The lock, the socket and the flags are shared by the listening
 * thread and whichever thread calls onStop.
 */
package mitetra.rtiai.util.net.udp;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Arrays;

/**
 * 接受UDP组播数据
 */
public class MultiUdpReceiveThread extends Thread {

    /**
     * Checked only before each receive, so a value set while receive is blocked takes effect only
     * after the next datagram arrives or the socket is closed.
     */
    public Boolean IsThreadDisable = false;// 指示监听线程是否终止
    private WifiManager.MulticastLock lock = null;
    /**
     * 接受者
     */
    public interface IReceiveUdpMsgEvent {
        void onReceiveMsg(MultiUdpReceiveThread.UdpMsg m_msg);
        void onStop();
        void onFnish();
    }

    public class UdpMsg
    {
        public byte[] info;
        public String ip;
        public String host;
    }
    private int m_port;
    private String m_host = null;
    private IReceiveUdpMsgEvent m_handle = null;
    private MulticastSocket datagramSocket = null;
    /**
     * The multicast lock is created here but not acquired until lockWifi runs; host must name the
     * multicast group that StartListen joins.
     */
    public MultiUdpReceiveThread(WifiManager wm, String host,int port, IReceiveUdpMsgEvent handle) {
        lock = wm.createMulticastLock("UDPwifi");
        m_port = port;
        m_handle = handle;
        m_host = host;
    }
    /**
     * Makes acquire and release happen once per cycle; both StartListen and onStop call
     * releaseLock, and this flag keeps the second call from releasing again.
     */
    private boolean isLocked = false;

    public void lockWifi()
    {
        if(!isLocked){
            isLocked = true;
            lock.acquire();
        }
    }

    public void releaseLock()
    {
        if(isLocked){
            isLocked = false;
            lock.release();
        }
    }
    /**
     * True while StartListen is executing; onStop closes the socket and waits for the thread only
     * when this is set.
     */
    private boolean isRunning = false;
    public void StartListen() {
        isRunning = true;
        Log.d("MultiUdpReceiveThread","StartListen");
        try {
            // 监听指定的端口
            datagramSocket = new MulticastSocket(m_port);
            InetAddress mAddress = InetAddress.getByName(m_host);
            // joinGroup throws if host is not a multicast address; the catch below swallows it and
            // the cleanup after the try still runs.
            datagramSocket.joinGroup(mAddress);
            datagramSocket.setLoopbackMode(true);//设置本地回环模式应用于Socket
            datagramSocket.setBroadcast(true);

            try {
                while (!IsThreadDisable) {
                    Log.d("MultiUdpReceiveThread","\u51c6\u5907\u63a5\u53d7");
                    // A fresh 1024-byte buffer on each pass; receive truncates longer datagrams to
                    // 1024 bytes.
                    byte[] message = new byte[1024];
                    DatagramPacket datagramPacket = new DatagramPacket(message,
                            message.length);
                    datagramSocket.receive(datagramPacket);
                    Log.d("MultiUdpReceiveThread","\u63a5\u6536\u5230\u6570\u636e:"+datagramPacket.getAddress().getHostAddress() + ": \u6570\u636e\u957f\u5ea6:"+datagramPacket.getLength());
                    UdpMsg msg = new UdpMsg();
                    // Copies only the bytes received, so a 12-byte datagram yields info of length
                    // 12 rather than the whole 1024-byte buffer.
                    msg.info = Arrays.copyOf(datagramPacket.getData(), datagramPacket.getLength());
                    msg.ip = datagramPacket.getAddress().getHostAddress();
                    // getHostName may do a reverse name lookup, which can delay delivery of each
                    // message.
                    msg.host = datagramPacket.getAddress().getHostName();
                    if(m_handle!=null){
                        // Runs on this receiving thread, so a slow handler delays the next
                        // receive.
                        m_handle.onReceiveMsg(msg);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after any exit from the loop, whether the flag stopped it or close() from onStop
        // made receive throw.
        if (datagramSocket != null) {
            datagramSocket.close();
            datagramSocket = null;
        }
        //释放锁
        releaseLock();
        isRunning = false;
        if(m_handle!=null)
            m_handle.onFnish();
    }

    @Override
    public void run() {
        IsThreadDisable = false;
        lockWifi();
        StartListen();
    }

    /**
     * Closing the socket makes the pending receive throw, which ends the loop and runs the cleanup
     * in StartListen; join then waits for that thread to end.
     */
    public void onStop() {
        IsThreadDisable = true;
        releaseLock();
        if(isRunning) {
            try {
                if (datagramSocket != null) {
                    datagramSocket.close();
                    datagramSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                this.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The handler gets onStop here even when the thread was not running, and also onFnish from
        // StartListen when it was.
        if(m_handle!=null)
            m_handle.onStop();
    }
}
