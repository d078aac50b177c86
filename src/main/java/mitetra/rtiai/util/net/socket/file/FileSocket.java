/*
 * Sends one file to a host and port on a background thread, in the format FileServer reads: a
 * 256-byte header with a length-prefixed name, then the file bytes. start checks that the file
 * exists and that no send is running, stores the target and starts startSend. isRunning,
 * isSendFile and m_th are shared between the caller and the send thread. The listener gets
 * onSendOk or onSendError, then onFinish.
 */
package mitetra.rtiai.util.net.socket.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import mitetra.rtiai.util.data.ConvertHelper;
import mitetra.rtiai.util.data.ObjInfo;
import mitetra.rtiai.util.io.IOUtil;

public class FileSocket {
	
	Thread m_th = null;
	int m_port = 0 ;
	boolean m_isStop = false;
	String m_fileName = null;
	String m_name = "";
	String m_ip = null;
	IFileSendListenner m_listener = null;
	
	public FileSocket()
	{		
	}
	/**
	 * start file Socket
	 *@param port socket port
	 *@param fileName send file full name
	 *@param listenner callback
	 * */
	public void start(String ip,int port,String fileName,String name,IFileSendListenner listenner)
	{
		// A missing file is only logged and a busy sender returns silently; the listener is not
		// called in either case.
		if(IOUtil.isExists(fileName))
		{
			if(isRunning || m_th != null)
			{
				return;
			}
			else
			{
				m_listener = listenner;
				m_ip = ip;
				m_port = port;
				m_fileName = fileName;
				m_name = name;
				m_th = new Thread(new Runnable() {
			          @Override
			          public void run() {
			        	  startSend();
			          }	          
			      });
				m_th.start();
			}
		}
		else
		{
			Log.i("sendFile",fileName+"not excit");
		}
	}
	
	/**
	 * is running
	 * */
	public boolean isRun(){
		return isRunning;
	}
	
	/**
	 * stop send file
	 * */
	boolean isRunning = false;
	boolean isSendFile = false;
	public void stop(){
		m_isStop = true;
		// During a transfer stop returns without waiting; the thread finishes the file on its own.
		if(isSendFile)return;
		if(isRunning && m_th != null)
		{
			try {
				m_th.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			isRunning = false;
			m_th = null;
		}
	}
	
	private void startSend()
	{
		Log.i("sendFile","startSend");
		isRunning = true;
		Socket socket = null;
		try {	
			if(IOUtil.isExists(m_fileName))
			{
				File file = new File(m_fileName);
				// A null name falls back to the file's own name; a 60-character name is cut to its
				// first 50 characters.
				if(m_name ==  null)
				{
					m_name = file.getName();
				}
				if(m_name.length() > 50)
				{
					m_name = m_name.substring(0, 50);
				}
				
		        socket = new Socket();
		        // Binding to null lets the system pick the local address and port.
		        socket.bind(null);
		        // Gives up after 5000 ms; a failed connect reaches the catch and is reported
		        // through onSendError.
		        socket.connect(new InetSocketAddress(m_ip, m_port), 5000);
		        Log.i("FileSocket", "Client socket - " + socket.isConnected());
		        isSendFile = true;
		        
		      	byte []buffer = new byte[256];
		        byte []names = m_name.getBytes();
		        ObjInfo info = new ObjInfo();
		        info.pt = 0;
		        info.data = buffer;
		        
		        ConvertHelper.appInt(names.length, info);
		        ConvertHelper.appBytes(names, info);
		        
		        OutputStream outStream = socket.getOutputStream();
		        
		        // The full 256 bytes are always written, with unused bytes left zero, because the
		        // receiver reads exactly 256 before the file data.
		        outStream.write(buffer, 0, 256);	        
		     	         
		        InputStream inStream = new BufferedInputStream(new FileInputStream(file));		
		        IOUtil.copyFile(inStream, outStream);
		        
		        // Closing the socket ends the stream, which is how the receiver knows the file
		        // data is complete.
		        socket.close();
		        
		      	if(m_listener != null)
				{
					m_listener.onSendOk(m_fileName);
				}
		      	
		      	isSendFile = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(m_listener != null)
			{
				m_listener.onSendError(m_fileName,e.toString());
			}
			try {
				if(socket != null) socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		isRunning = false;
		m_th = null;
		
		if(m_listener != null)
		{
			m_listener.onFinish();
		}
	}	
}
