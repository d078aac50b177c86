/*
 * Reads and writes files on Android external storage, mostly under a folder named by app.
 * isSdExists gates most paths. The write helpers build a folder chain (app, then a category, then
 * a day or dir), create each missing level, and pass the full path to writeEx, which replaces any
 * existing file. The four-argument write falls back to a folder under /data/data/ named by appex
 * when external storage isn't mounted. The read overloads either gather a whole stream into one
 * array or hand each chunk to an IOReadListener; those taking a file name open and close their own
 * stream, while those taking a stream leave closing it to the caller.
 */
package mitetra.rtiai.util.io;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.ByteArrayBuffer;

import mitetra.rtiai.util.common.DayInfo;

/**
 * 资源文件保存
 */
public class IOUtil
{
	/**
	 * Log tag for most messages in this class.
	 */
	static String		tag			= IOUtil.class.getName();

	/**
	 * Folder created directly under external storage; every external path built here starts with
	 * it.
	 */
	public static String	app = "mitetra";
	/**
	 * Used only by the fallback branch of the four-argument write, as the folder name under
	 * /data/data/.
	 */
	public static String		appex = "mitetra.rtiai.util.android";
	/**
	 * 是否有SD卡
	 * @return
	 */
	public static boolean isSdExists()
	{
		// True needs a non-null external directory and a state equal to MEDIA_MOUNTED; any
		// exception from these calls counts as no card.
		try
		{
			//判断sd卡是否存在
			boolean sdCardExist = Environment.getExternalStorageDirectory() != null;
			if (!sdCardExist)
			{
				return false;
			}
			if (Environment.getExternalStorageState() == null)
			{
				return false;
			}
			//判断sd卡是否存在
			sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			if (!sdCardExist)
			{
				return false;
			}
			return true;
		} catch (Exception e)
		{
		}
		return false;
	}
	
	
	
	/**
	 * Returns a File for name under the app folder, creating an empty file when none exists; an
	 * existing file is returned with its content kept. Returns null when storage isn't mounted,
	 * the folder isn't writable or creation fails.
	 */
	public static File getDatabasePath(String name)
	{
		File file = null;
		
		if(isSdExists())
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			path += "/"+app;
			
			File dirFile = new File(path);
			if(!dirFile.exists())
			{
				// mkdirs also creates any missing parents, unlike the single-level mkdir used
				// elsewhere here.
				dirFile.mkdirs();
			}
			
			if(dirFile.exists() && dirFile.canWrite())
			{
				path += "/" + name; 
				
				
				boolean isFileCreateSuccess = false;
				file = new File(path);
				if(!file.exists())
				{
					
					try
					{
						isFileCreateSuccess = file.createNewFile();
						
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					isFileCreateSuccess = true;
				}
				
				if(!isFileCreateSuccess)
				{
					file = null;
				}
			}
		}
		
		return file;
	}

	/**
	 * 获取根目录
	 * 
	 * @return
	 */
	public static String getRootDir()
	{
		// The path string is returned even if mkdir fails, so callers get the folder name with no
		// guarantee that it exists.
		try
		{
			if (!isSdExists())
			{
				return null;
			}

			// 取得sdcard文件路径
			String sd = Environment.getExternalStorageDirectory().getPath();

			sd += "/"+app;
			
			File uadDir = new File(sd);

			if (!uadDir.exists())
			{
				uadDir.mkdir();
			}

			return sd;
		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return null;
	}
	/**
	 * Instance method, unlike the rest, so calling it needs an IOUtil object. Free bytes are
	 * available blocks times block size, truncated to whole MB: 1,000,000 blocks of 4096 bytes
	 * give 4,096,000,000 bytes, which is 3906 MB.
	 */
	public long getSDFreeSize(){  
		         
		//取得sdcard文件路径  
		         
		File path = Environment.getExternalStorageDirectory();  
		         
		StatFs statFs = new StatFs(path.getPath());  
		         
		//获取单个数据块的大小(Byte)  
		         
		long blockSize = statFs.getBlockSize();  
		         
		//空闲的数据块的数量  
		         
		long freeBlocks = statFs.getAvailableBlocks();  
		         
		//返回SD卡空闲大小  
		         
		return (freeBlocks * blockSize)/1024 /1024; //单位MB  
		     }  
	
	
	/**
	 * 是否存在
	 * @return
	 */
	public static  boolean isExists(String fileName)
	{
		boolean is = false;
		try
		{
			// Null or empty names give false; a readable directory also counts as existing.
			if(fileName !=null && !fileName.equals(""))
			{
				File f = new File(fileName);
				if(f !=null)
				{
					if(f.exists() && f.canRead() )
					{
						is = true;
					}
				}
			}
		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return is;
	}
	

	/**
	 * 保存文件
	 * @param inputStream
	 * @param out
	 * @return
	 */
	public static boolean copyFile(InputStream inputStream, OutputStream out) {  
		// Copies in 1024-byte chunks until read returns -1, closes both streams once the loop
		// ends, and reports any IOException as false.
		byte buf[]=new byte[1024];  
		int len;  
		try {
			while((len=inputStream.read(buf))!=-1){  
				out.write(buf, 0, len);  
			}  
		    out.close();  
		    inputStream.close();  
			               
			return true;  
		} catch (IOException e) {
			Log.d("FileServerAsyncTask", e.toString());
			return false;
		}
    } 
	

	/**
	 * 删除文件
	 * @param fileName
	 */
	public static void deleteFile(String fileName)
	{
		try
		{
			// The result of delete is ignored, and a missing file is not treated as an error.
			if(fileName !=null && !fileName.equals(""))
			{
				File f = new File(fileName);

				if (f.exists())
				{
					f.delete();
				}
			}

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}
	}

	/**
	 * 读取
	 * 
	 * @param inStream
	 * @return
	 */
	public static byte[] read(InputStream inStream, int allSize, IOReadEventListener downProgressHandle)
	{
		byte[] buffer = null;

		if (inStream == null)
		{
			return null;
		}

		try
		{
			// The buffer is 102400 bytes, shrunk to allSize when that is between 1 and 102400;
			// allSize 5000 gives a 5000-byte buffer. allSize only sizes the buffer and is passed
			// to the listener; it does not cap how much is read.
			int bufferSize = 10 * 10240;

			if (allSize >= 1 && allSize <= bufferSize)
			{
				bufferSize = allSize;
			}

			buffer = new byte[bufferSize];
			int len = 0;
			ByteArrayBuffer baf = new ByteArrayBuffer(32);

			int downSize = 0;

			try
			{
				// 读取流信息
				while ((len = inStream.read(buffer)) > 0)
				{
					// The loop ends at the first read returning 0 or -1; each chunk is appended
					// and the running total goes to the listener, so reads of 3000 then 2000 bytes
					// report downSize 3000 and then 5000.
					baf.append(buffer, 0, len);

					downSize += len;

					if(downProgressHandle !=null)
					{
						downProgressHandle.onDownData(downSize, len, allSize);
					}
				}

			} catch (IOException e)
			{
				Log.i("IOUtil", e.toString() + " msg:" + e.getMessage());
				
				// An I/O error discards everything read so far and returns null rather than a
				// partial array.
				return null;

			}
			
			// buffer now holds the joined result; the stream is not closed here.
			buffer = baf.toByteArray();
		} catch (Exception e)
		{
			e.printStackTrace();
			
			return null;
		}

		return buffer;
	}
	
	/**
	 * 读取
	 * 
	 * @param inStream
	 * @param readListener
	 */
	public static void read(InputStream inStream, IOReadListener readListener)
	{
		byte[] buffer = null;

		if (inStream == null || readListener == null)
		{
			return ;
		}
		
		try
		{
			// If available() reports 0, the method returns before reading, so a stream with no
			// bytes ready yet delivers nothing.
			if (inStream.available() <= 0)
			{
				return ;
			}
			
			int bufferSize = 10240;

			buffer = new byte[bufferSize];
			int len = 0;
			ByteArrayBuffer baf = new ByteArrayBuffer(32);

			try
			{
				// 读取流信息
				while ((len = inStream.read(buffer)) > 0)
				{
					baf.append(buffer, 0, len);
					
					// Each chunk goes out as a new array of exactly len bytes, at most 10240, and
					// a fresh buffer is taken afterward, so the listener may keep the array it
					// receives.
					buffer = baf.toByteArray();
					
					readListener.onReadData(buffer);
					buffer = new byte[bufferSize];
					
					baf = new ByteArrayBuffer(32);
				}

			} catch (IOException e)
			{
				// An error ends the read; chunks already delivered are not taken back.
				e.printStackTrace();
			}
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return ;
	}
	
	
	

	/**
	 * 读取
	 * 
	 * @param fileName
	 * @param readListener
	 */
	public static void read(String fileName, IOReadListener readListener)
	{
		if(fileName !=null && !fileName.equals("")&& readListener !=null)
		{
			File f = new File(fileName);
			
			if(f.isFile() && f.exists() && f.canRead())
			{
				InputStream inStream = null;
				
				try
				{
					FileInputStream fin = new FileInputStream(f);
					inStream = fin;
					// Only a file with bytes available is read. The finally block closes whichever
					// stream is current, and closing the buffered wrapper also closes the file
					// stream under it.
					if(fin.available() >0)
					{
						
						inStream = new BufferedInputStream(fin);
						
						read( inStream,readListener);
					}
				} catch (Exception e)
				{
					Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
				}
				finally
				{
					if(inStream !=null)
					{
						try
						{
							inStream.close();
						} catch (IOException e)
						{
							Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
						}
						
						inStream = null;
					}
				}
			}
		}
	}
	
	
	/**
	 * 读取
	 * 
	 * @param fileName
	 * @return
	 */
	public static byte[] read(String fileName)
	{
		byte[] buffer = null;

		if(fileName !=null && !fileName.equals(""))
		{
			File f = new File(fileName);
			
			if(f.isFile() && f.exists() && f.canRead())
			{
				InputStream inStream = null;
				
				try
				{
					FileInputStream fin = new FileInputStream(f);
					inStream = fin;
					// Reads only when available() is between 1 and 10485759 bytes; otherwise, or
					// on any error, the result is null. The file length is passed as allSize, so a
					// file of up to 102400 bytes is read with a buffer of exactly its size.
					if(fin.available() >0 && fin.available() < 10 * 1024 * 1024)
					{
						
						
						inStream = new BufferedInputStream(fin);
						
						buffer = read( inStream,(int)f.length(),null);
					}
				} catch (Exception e)
				{
					Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
				}
				finally
				{
					if(inStream !=null)
					{
						try
						{
							inStream.close();
						} catch (IOException e)
						{
							Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
						}
						
						inStream = null;
					}
				}
			}	
		}
	

		return buffer;
	}

	
	

	/**
	 * 保存文件到指定位置
	 * 
	 * @param fileName
	 * @param inStream
	 * @return 保存的地址
	 */
	public static String saveToFile(String fileName, InputStream inStream)
	{
		String path = null;
		
		if (inStream == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			File file = new File(fileName);

			// Any existing file is deleted first, so the result holds only the stream's content.
			if (file.exists())
			{
				file.delete();
			}

			// 创建文件

			try
			{
				file.createNewFile();
				
			} catch (IOException e)
			{
				Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
				
				return null;
			}

			Log.i(tag, "fileName:" + fileName);

			BufferedOutputStream ostream = null;
			try
			{
				ostream = new BufferedOutputStream(new FileOutputStream(file));

			} catch (FileNotFoundException e1)
			{
				Log.i(tag, "obj:" + e1.toString() + " msg:" + e1.getLocalizedMessage());
				
				return null;
			}

			int bufferSize = 10 * 1024;

			byte[] buffer = new byte[bufferSize];
			int len = 0;
			ByteArrayBuffer baf = new ByteArrayBuffer(32);

			try
			{
				// 读取流信息
				while ((len = inStream.read(buffer)) > 0)
				{
					baf.append(buffer, 0, len);
					
					// Each chunk is copied to an array of exactly len bytes before writing, so
					// only the bytes read are written, not the whole 10240-byte buffer.
					buffer = baf.toByteArray();
					
					ostream.write(buffer);
					
					// clear
					buffer = new byte[bufferSize];
					baf = new ByteArrayBuffer(32);
				}

			} catch (IOException e)
			{
				Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
				
				// On a read or write error, the partially written file remains.
				ostream.close();
				return null;

			}

			// 关闭流
			ostream.flush();
			ostream.close();

			// Returns fileName on success; inStream is never closed by this method.
			path = fileName;
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}

	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String write(String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			// There is no fallback here: without mounted storage the result is null; otherwise the
			// target is the app folder plus fileName, and the result is whatever writeEx returns.
			if (!isSdExists())
			{
				return null;
			}

			// 取得sdcard文件路径
			String sd = Environment.getExternalStorageDirectory().getPath();

			sd += "/"+app;
			
			File uadDir = new File(sd);

			if (!uadDir.exists())
			{
				uadDir.mkdir();
			}

			if (uadDir.exists() && uadDir.canWrite())
			{
				sd += "/" + fileName;
								
				
				return writeEx( sd,buffer);
				
			}

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
	



	/**
	 * 保存录音的目录
	 * @return
	 */
	public static String getMediaRecorderFileDir()
	{
		
		// Builds app/records/ plus the day string from DayInfo, creating each missing level one at
		// a time. Returns the path only if the last folder is writable; otherwise returns null.
		try
		{
			if (!isSdExists())
			{
				return null;
			}

			// 取得sdcard文件路径
			String sd = Environment.getExternalStorageDirectory().getPath();
			
			sd += "/"+app;
			
			File uadDir = new File(sd);

			if (!uadDir.exists())
			{
				uadDir.mkdir();
			}

			if (uadDir.exists() && uadDir.canWrite())
			{
				sd += "/records";
				
				uadDir = new File(sd);

				if (!uadDir.exists())
				{
					uadDir.mkdir();
				}

				sd += "/"+DayInfo.getInfo().getDayEx();
								
				uadDir = new File(sd);

				if (!uadDir.exists())
				{
					uadDir.mkdir();
				}

				if (uadDir.exists() && uadDir.canWrite())
				{
					return sd;
				}
			}
		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return null;
	}
	




	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String writeApp(String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			
			// Unlike the other category writers, this one makes no storage check first, so it can
			// reach the /data/data fallback of the four-argument write.
			String sd = "" + DayInfo.getInfo().getDayEx();
			
			return write("apps",sd,fileName,buffer);
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}

	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String write(String className,String dir, String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			// Both branches nest the folders as app or appex, then className, then dir, and finish
			// in writeEx; with className "imgs" and dir D, the external target is
			// app/imgs/D/fileName under external storage.
			if (isSdExists())
			{
	
				// 取得sdcard文件路径
				String sd = Environment.getExternalStorageDirectory().getPath();
	
				sd += "/"+app;
				
				File uadDir = new File(sd);
	
				if (!uadDir.exists())
				{
					uadDir.mkdir();
				}
	
				if (uadDir.exists() && uadDir.canWrite())
				{
					sd += "/"+className;
					
					uadDir = new File(sd);
	
					if (!uadDir.exists())
					{
						uadDir.mkdir();
					}
	
					sd += "/"+dir;
					
					uadDir = new File(sd);
	
					if (!uadDir.exists())
					{
						uadDir.mkdir();
					}
	
					if (uadDir.exists() && uadDir.canWrite())
					{
						sd += "/" + fileName;
										
						return writeEx( sd,buffer);
						
					}
				}
			}
			else
			{
				// Used when storage isn't mounted; each level is made with mkdir, and the write
				// happens only if the last folder exists and is writable.
				File uadDir = new File("/data/data/"+appex);
				
				if (!uadDir.exists())
				{
					uadDir.mkdir();
				}
				
				uadDir = new File("/data/data/"+appex+"/"+className);
				
				if (!uadDir.exists())
				{
					uadDir.mkdir();
				}
				
				uadDir = new File("/data/data/"+appex+"/"+className+"/"+dir);
				
				if (!uadDir.exists())
				{
					uadDir.mkdir();
				}
				
				
				if (uadDir.exists() && uadDir.canWrite())
				{
					return writeEx( "/data/data/"+appex+"/"+className+"/"+dir+"/"+fileName,buffer);
				}
			}
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
	
	
	
	
	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String writeConfig(String dir,String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			// Because of this check, the /data/data fallback of the four-argument write is never
			// reached from here; the same holds for writeMusic, writeImg and writeBlog.
			if (!isSdExists())
			{
				return null;
			}

			return write("config",dir,fileName,buffer);
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
	


	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String writeMusic(String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			if (!isSdExists())
			{
				return null;
			}

			// Files land in app/music/ plus the day string, then fileName.
			String sd = "" + DayInfo.getInfo().getDayEx();
			
			return write("music",sd,fileName,buffer);
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
	


	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String writeImg(String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			if (!isSdExists())
			{
				return null;
			}

			// Same as writeMusic, but under the imgs category.
			String sd = "" + DayInfo.getInfo().getDayEx();
			
			return write("imgs",sd,fileName,buffer);
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
	
	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String writeBlog(String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			if (!isSdExists())
			{
				return null;
			}

			// Same pattern, under the blog category.
			String sd = "" + DayInfo.getInfo().getDayEx();
			
			return write("blog",sd,fileName,buffer);
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
	
	
	
	
	/**
	 * 保存文件到指定位置
	 * 
	 * @param buffer
	 * @return 保存的地址
	 */
	public static String writeEx(String fileName, byte[] buffer)
	{
		String path = null;
		
		if (buffer == null||fileName ==null || fileName.equals("") )
		{
			return null;
		}

		try
		{
			
			// Replaces any existing file: it deletes it, creates an empty one, opens it, writes
			// the whole buffer, flushes and closes. An empty buffer still passes the checks; it
			// leaves an empty file and the method returns its name.
			File file = new File(fileName);

			if (file.exists())
			{
				file.delete();
			}

			// 创建文件

			try
			{
				file.createNewFile();
				
			} catch (IOException e)
			{
				Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
				
				return null;
			}

			Log.i(tag, "fileName:" + fileName);

			BufferedOutputStream ostream = null;
			try
			{
				ostream = new BufferedOutputStream(new FileOutputStream(file));

			} catch (FileNotFoundException e1)
			{
				Log.i(tag, "obj:" + e1.toString() + " msg:" + e1.getLocalizedMessage());
				
				return null;
			}

			try
			{
				// 写文件
				ostream.write(buffer);
				
				
			} catch (IOException e)
			{
				Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
				
				// The stream is closed before null is returned; the file created above stays in
				// place with whatever was written.
				ostream.close();
				return null;

			}

			// 关闭流
			ostream.flush();
			ostream.close();

			// fileName is returned only after flush and close succeed; an exception from them
			// lands in the outer catch and yields null.
			path = fileName;
			

		} catch (Exception e)
		{
			Log.i(tag, "obj:" + e.toString() + " msg:" + e.getLocalizedMessage());
		}

		return path;
	}
}
