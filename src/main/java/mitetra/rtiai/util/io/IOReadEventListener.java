package mitetra.rtiai.util.io;

/**
 * Receives progress reports from IOUtil.read(InputStream, int, ...).
 */
public interface IOReadEventListener {
	/**
	 * 下载数据时触发此方法
	 * @param downSize 下载的数据大小
	 * @param intervalSize 本次读取的数据大小
	 * @param allSize 需要下载的数据大小
	 */
	void onDownData(int downSize,int intervalSize,int allSize);
}
