package mitetra.rtiai.util.io;

/**
 * Receives each chunk read by the IOUtil.read overloads, one call per read.
 */
public interface IOReadListener {
	/**
	 * 读取到数据时触发此方法
	 * @param data 读取到的数据
	 */
	void onReadData(byte[] data);
}
