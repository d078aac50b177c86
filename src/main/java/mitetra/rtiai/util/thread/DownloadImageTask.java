/*
 * AsyncTask that produces a Drawable for an image URL, first from a cached file and otherwise by
 * downloading it. The background step looks for a file under the SD root's blog folder, in a
 * subfolder named by getDayEx, named by the MD5 of the URL, and decodes it with down-sampling. If
 * none is found it downloads the bytes, writes them through IOUtil.writeBlog when an SD card
 * exists, and decodes them. onPostExecute sets the result as the ImageView background and passes
 * it to the IDownImageObj, each only if given.
 */
package mitetra.rtiai.util.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;

import mitetra.rtiai.util.common.BitmapHelper;
import mitetra.rtiai.util.common.DayInfo;
import mitetra.rtiai.util.common.Utility;
import mitetra.rtiai.util.io.IOUtil;
import mitetra.rtiai.util.net.WebClient;

/**
 * 此类用来下载图片并将其转换成Drawable
 */
public class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
	IDownImageObj mObj;
	ImageView mImg;
	Context mContext;

	public DownloadImageTask(Context context, IDownImageObj obj, ImageView img) {
		mContext = context;
		mObj = obj;
		mImg = img;
	}

	private Drawable mdrawable = null;

	public Drawable getDrawable() {
		return mdrawable;
	}
	/**
	 * Set only when a download decodes to a bitmap; a drawable loaded from the cache leaves it
	 * false.
	 */
	boolean isOk = false;
	public boolean getIsOk(){
		return isOk;
	}
	String fileName = "";
	public String getFileName(){
		return fileName;
	}
	protected Drawable doInBackground(String... urls) {
		// Only the first URL is used; further arguments are ignored.
		return loadImageFromNetwork(urls[0]);
	}

	@Override
	protected void onPostExecute(Drawable result) {
		// Uses setBackgroundDrawable, so the image becomes the view's background rather than its
		// content.
		if (result != null && mImg != null)
			mImg.setBackgroundDrawable(result);
		if (mObj != null) {
			// Called even when result is null, so the client hears of failures too.
			mObj.setImg(result);
		}
	}
	private void download(String imageUrl){
		try {
			WebClient c = new WebClient();
			byte[] data = c.downBytes(imageUrl);
			if(data!=null){
				if(IOUtil.isSdExists()){
					// The name is the MD5 of the URL plus .data, the same name loadFromBakFile
					// looks for.
					String fileUrl = Utility.md5(imageUrl)+".data";
					IOUtil.writeBlog(fileUrl,data);
				}
				Bitmap bm = BitmapHelper.bytesToBimap(data);
				if(bm!=null){
					mdrawable = BitmapHelper.bitmapToDrawable(bm);
					isOk = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private Drawable decodeFile(File f){
	    try {
	        //Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // Reads only the image size into o, without allocating pixel memory.
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(f.getPath(),o);

	        //The new size we want to scale to
	        final int REQUIRED_SIZE=700;
	        //Find the correct scale value. It should be the power of 2.
	        int width_tmp=o.outWidth, height_tmp=o.outHeight;
	        int scale=1;
	        while(true){
	            // Halves both sides while both halves stay at least 700; e.g. 3000x2000 becomes
	            // 1500x1000 with scale 2, then 750x500 stops since 500 < 700, so decoding gives
	            // about 1500x1000.
	            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
	                break;
	            width_tmp/=2;
	            height_tmp/=2;
	            scale*=2;
	        }

	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        
	        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), o2);
	        // Wraps the bitmap in an ImageView to obtain a Drawable, which needs mContext to be
	        // non-null.
	        ImageView iv = new ImageView(mContext);
	        iv.setImageBitmap(bitmap);
	        return iv.getDrawable();
	    } catch (Exception e) {}
	    return null;
	}
	private Drawable loadFromBakFile(String imageUrl){
		if(IOUtil.isSdExists()){
			// The path includes the value of getDayEx, so a lookup finds the file only while
			// getDayEx returns the value in its stored path.
			String fileUrl = IOUtil.getRootDir()+"/blog/"+DayInfo.getInfo().getDayEx()+"/"+Utility.md5(imageUrl)+".data";
			if(fileUrl!=null&&IOUtil.isExists(fileUrl)){
				File file = new File(fileUrl);
				if(file.isFile()&&file.exists()&&file.canRead()){
					try {
						mdrawable = decodeFile(file);	
						return mdrawable;
					}catch (Exception e) {
						Log.i("loadImageFromNetwork", "obj:"+e.toString()+" msg:"+e.getLocalizedMessage());
					}
				}
			}
		}
		return null;
	}
	private Drawable loadImageFromNetwork(String imageUrl) {
		Log.i("loadImageFromNetwork", "imageUrl:" + imageUrl);
		mdrawable = loadFromBakFile(imageUrl);
		// A missing or undecodable cache file falls through to the network.
		if(mdrawable==null){
			download(imageUrl);
		}
		return mdrawable;
	}

	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
}
