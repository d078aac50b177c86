/*
 * Callbacks SoSocket makes after closing, and after a failed write or read with the exception
 * message.
 */
package mitetra.rtiai.util.net.socket;

public interface ISocketHandler {
	void onClose(SoSocket sk);
	void onSendErro(SoSocket sk,String info);
	void onReadErro(SoSocket sk,String info);
}
