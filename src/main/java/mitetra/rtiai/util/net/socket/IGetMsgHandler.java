/*
 * Callback that SoServerThread calls, on its own thread, for each ordinary decoded message.
 */
package mitetra.rtiai.util.net.socket;

public interface IGetMsgHandler {
    void onGetMsg(SoMsg msg);
}
