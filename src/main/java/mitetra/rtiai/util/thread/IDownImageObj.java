package mitetra.rtiai.util.thread;

import android.graphics.drawable.Drawable;

/**
 * 客户对象需要实现的接口
 * 所有通过 DownloadImageTask 下载并要求设置图片的对象需要实现此接口
 */
public interface IDownImageObj {
	//图片下载完成后会调用此方法 drawable 下载好的图片。
	public void setImg(Drawable drawable);
}
