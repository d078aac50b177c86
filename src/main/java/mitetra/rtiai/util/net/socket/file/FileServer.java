/*
 * Receives files over TCP on a background thread and saves them in a folder on external storage.
 * start records the port and listener and runs startListen, which opens the server socket and
 * handles one connection at a time. For each connection it reads a fixed 256-byte header holding a
 * length-prefixed name, then writes the rest of the stream to a timestamped file. isRunning,
 * isAcceptFile, m_th and serverSocket are shared between the caller's thread and the listen
 * thread. stop closes the socket and joins the thread unless a file is mid-transfer.
 */
package mitetra.rtiai.util.net.socket.file;

import android.os.Environment;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import mitetra.rtiai.util.data.ConvertHelper;
import mitetra.rtiai.util.data.ObjInfo;
import mitetra.rtiai.util.io.IOUtil;

public class FileServer {
	
	Thread m_th = null;
	int m_port = 0 ;
	boolean m_isStop = false;
	IFileReceiveListenner m_listener = null;
	
	public FileServer()
	{		
	}
	/**
	 * start file server
	 *@param port server socket port
	 *@param listenner callback
	 * */
	public void start(int port, final IFileReceiveListenner listenner)
	{
		// A start while the previous thread is still set is refused and reported through
		// ontartFalse.
		if(isRunning || m_th != null)
		{
			if(listenner != null)
			{
				listenner.ontartFalse();
			}
			return;
		}
		m_listener = listenner;
		m_port = port;
		m_isStop = false;
		m_th = new Thread(new Runnable() {
	          @Override
	          public void run() {
	        	  startListen();
	          }	          
	      });
		m_th.start();
	}
	
	/**
	 * is running
	 * */
	public boolean isRun(){
		return isRunning;
	}
	
	/**
	 * stop receiving files
	 * */
	boolean isRunning = false;
	boolean isAcceptFile = false;
	ServerSocket serverSocket = null;
	public void stop(){
		m_isStop = true;
		// During a transfer only the flag is set; the loop ends after that file, and startListen
		// then closes the socket and calls onStop itself.
		if(isAcceptFile)return;
		if(isRunning && m_th != null)
		{
			try {
				if(serverSocket != null)
				{
					// Closing the socket makes the blocked accept throw, so the listen thread ends
					// and join returns.
					serverSocket.close();
				}
				m_th.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isRunning = false;
			m_th = null;
		}
		if(m_listener != null)
		{
			m_listener.onStop();
		}
	}
	
	private void startListen()
	{
		isRunning = true;
		Socket client = null;
		try {
			
			// Without external storage it reports onStop and ends without opening a socket.
			if(!IOUtil.isSdExists())
			{
				isRunning = false;
				m_th = null;
				if(m_listener != null)
				{
					m_listener.onStop();
				}
				return ;
			}
			
			String sd = Environment.getExternalStorageDirectory().getPath();
						
			String root = sd + "/smaradiodown";
						
			File rootDir = new File(root);
			
			if(!rootDir.exists())
			{
				rootDir.mkdir();
			}		
			serverSocket = new ServerSocket(m_port);
			
			if(m_listener != null)
			{
				m_listener.ontartOk();
			}
			
			Log.i("FileServer", "Server: Socket opened");
			
			while(!m_isStop)
			{
				client = serverSocket.accept();
				
				isAcceptFile = true;
				
				Log.i("FileServer", "Server: connection ok");
				
				InputStream inStream = client.getInputStream();
			
				byte []buffer = new byte[256];
				// Reads until all 256 header bytes arrive: if the first read returns 100, the next
				// asks for 156 at offset 100. End of stream before that throws EOFException,
				// handled by the catch below.
				int len = inStream.read(buffer, 0, 256);
				if(len < 0) throw new EOFException("header");
				int index = len;
				len = 256 - len;
				while(len >0)
				{
					len  = inStream.read(buffer, index, len);
					if(len < 0) throw new EOFException("header");
					index += len;
					len = 256 - index;
				}
				
				ObjInfo info = new ObjInfo();
				info.pt = 0;
				info.data = buffer;
			
				// Header layout matches what FileSocket writes: an int name length at offset 0,
				// then that many name bytes.
				len = ConvertHelper.getInt(info);
				
				// getName keeps only the last path component, so the file is written directly
				// inside root.
				String name = new File(new String(ConvertHelper.getBytes(info, len))).getName();
				
				Log.i("FileServer", "receivefile:"+name);
				
				// For a sent name a.txt this gives root/d_<current millis>_a.txt, so repeated
				// names do not collide.
				String fileName = root+"/d_"+System.currentTimeMillis()+"_"+name;
						
				// The rest of the stream after the header is the file content; a null result or a
				// missing file is reported below as an error.
				fileName = IOUtil.saveToFile(fileName, inStream);
				
				String ip = client.getInetAddress().getHostAddress();
	
				inStream.close();
				
				client.close();
				
				if(fileName != null && IOUtil.isExists(fileName))
				{			
					Log.i("FileServer", "saveFile:"+fileName);
					if(m_listener != null)
					{
						m_listener.onReceiveOk(fileName, ip);
					}
				}
				else	
				{
					if(m_listener != null)
					{
						m_listener.onReceiveError(fileName,ip, "save error");
					}
				}
				isAcceptFile = false;
			}
			
			serverSocket.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			if(m_listener != null)
			{
				m_listener.onReceiveError("", "", e.toString());
			}
			try {
				if(client != null) client.close();
				if(serverSocket != null) serverSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		isRunning = false;
		m_th = null;
		
		if(m_listener != null)
		{
			m_listener.onStop();
		}
	}	
}
