/*
 * Runs one polling loop per SoServer on its own thread. It asks the server for a message, sleeps
 * 100 ms when none is ready, and passes ordinary messages to the IGetMsgHandler. A close-type
 * message closes the server and ends the loop; heartbeat messages are logged and dropped. When the
 * loop ends for any reason, run calls onStop, which closes the server, notifies the IServerHandler
 * and, if the thread is still running, joins it.
 */
package mitetra.rtiai.util.net.socket;

/**
 * 线程
 *
 */
public class SoServerThread extends Thread {
    public static final String tag = "SoServerThread";
    private IGetMsgHandler mHandle = null;
    private SoServer m_server;
    IServerHandler m_shandle;


    public SoServerThread(SoServer server, IGetMsgHandler handle,
                          IServerHandler shandle) {
        m_server = server;
        mHandle = handle;
        m_shandle = shandle;
    }

    public SoServer getServer() {
        return m_server;
    }


    /**
     * Logs through the server's SoLog, so logging stops once m_server is cleared.
     */
    public void log(String tag, String info) {
        if (m_server != null)
            m_server.log(tag, info);
    }

    private boolean m_isStop = false;

    /**
     * A second call finds m_server null and skips the close and the notice.
     */
    public void onStop() {
        log(tag, "onStop");
        m_isStop = true;
        if (m_server != null) {
            m_server.close();
            m_server = null;
            if (m_shandle != null)
                m_shandle.onServerThreadClose(this);
        }
        // The loop sleeps 100 ms between empty polls, so two sleeps here cover at least one idle
        // cycle before the join.
        waiting();
        waiting();
        // When onStop is called from run() itself, isRunning is already false, so the thread never
        // joins itself.
        if (isAlive()) {
            if (isRunning) {
                try {
                    // Waits until run returns; the onStop call at the end of run then finds
                    // m_server null and only sleeps.
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean getStatus() {
        return isRunning;
    }

    private boolean isRunning = false;

    @Override
    public void run() {

        // Resetting the flags here means the thread reports running only while it is inside the
        // loop.
        m_isStop = false;
        isRunning = true;
        log(tag, "run start!");
        if (m_server != null) {
            // The loop ends when the server is cleared, a stop is requested, or the socket status
            // leaves 1.
            while (m_server != null && !m_isStop && m_server.getStatus() == 1) {
                SoMsg msg = m_server.getMsg();
                if (msg != null && m_server != null) {
                    // The sender id is taken from the socket id, not from the frame.
                    msg.setFromUserId(m_server.getId());
                    if (msg.getType() == SoMsg.CloseMsgType) {
                        // Closing here also sends a close message back through SoSocket.close.
                        m_server.close();

                        log(tag, "接收到关闭信息: " + msg.getFromUserId());
                        break;
                    } else if (msg.getType() == SoMsg.XinTiaoMsgType) {
                        log(tag, "接收到心跳信息: " + msg.getFromUserId());
                        continue;
                    }
                    if (mHandle != null) {
                        mHandle.onGetMsg(msg);
                    }
                } else
                    waiting();
            }
        }
        isRunning = false;
        onStop();
    }

    public void waiting() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            log(tag, "InterruptedException:" + e.getMessage());
        }
    }

}
