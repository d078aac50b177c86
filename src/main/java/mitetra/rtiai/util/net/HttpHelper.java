/*
 * Fetches a page as text through WebClient and cuts labelled spans out of a string; getInfo's
 * result can be fed to tridLable.
 */
package mitetra.rtiai.util.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class HttpHelper {

	public static String getInfo(String httpUrl,String charsetName)
	{
		String info="";
		if(httpUrl==null)
			return info;
		if(httpUrl.toLowerCase().indexOf("http://")!=0)
			return info;
		final WebClient client=new WebClient();
		try 
		{
			byte[]data=client.downBytes(httpUrl);
			if(data!=null)
			{
				if(charsetName==null||charsetName.equals(""))
					info=new String(data);
				else
				{
					try 
					{
						info=new String(data, charsetName);
					} catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
						info=new String(data);
					}
				}
			}
			else
				Log.i("getInfo", " is null");
		} catch (Exception e) 
		{
		}

		return info;
	}

	/**
	 * Example: start "<b>", end "</b>", info "x<b>y</b>z" gives head "x", tail "z", result "xz";
	 * recursion stops when no start label is found past index 0.
	 */
	public static String tridLable(String startlable,String endlable,String info ){
		int index=info.indexOf(startlable);
		if(index>0)
		{
			String head=info.substring(0, index);
			info=info.substring(index+startlable.length());
			index=info.indexOf(endlable);
			if(index>0)
			{
				info=info.substring(index+endlable.length());
			}
			info=head+info;
			info=tridLable(startlable,endlable,info);
		}
		return info;
	}

}
