/*
 * Runs a TCP listener on m_port: onStart opens the ServerSocket and starts a thread running run(),
 * which accepts connections until stopped. Each accepted connection is wrapped in a SoSocket,
 * SoServer and SoServerThread, given a running index as its id, and stored at the same position in
 * m_clients and m_clientThreads. closeClient, sendMsg and getUserIDs look clients up by that id.
 * onStop closes the socket, stops every client thread, clears both lists and reports onClose.
 * m_status is 1 only while the accept loop runs, and isRun and sendMsg(SoMsg) check it.
 */
package mitetra.rtiai.util.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class TcpServer extends SoLog implements Runnable{
	public final static String tag = "TcpServer";
	
	private int m_port = 0;	
	private ServerSocket serverSocket = null;
	private boolean m_isStop = false;
	/**
	 * -1 before the accept loop starts and after it ends, 1 while it loops.
	 */
	private int m_status = -1;
	private Thread m_acceptThread = null;
	/**
	 * Kept parallel with m_clientThreads: index i in both lists is the same connection, which
	 * closeClient relies on when it removes by index.
	 */
	private ArrayList<SoSocket> m_clients = new ArrayList<SoSocket>();
	private ArrayList<SoServerThread> m_clientThreads = new ArrayList<SoServerThread>();
	private IGetMsgHandler mHandle = null;
	private ITcpServerHandler m_serverHandle = null;
	
	/**
	 * 启动Server
	 * */ 
	public int onStart()
	{
		try {
			// A second call while a socket exists reports onStartFalse and returns -1; after
			// onStop nulls the socket, the server can start again.
			if(serverSocket == null)
			{
				serverSocket = new ServerSocket(m_port);
				// Cleared here because onStop leaves it true, and the accept loop would otherwise
				// exit at once.
				m_isStop = false;
				log(tag,"create ServerSocket");
				m_acceptThread = new Thread(this);
				m_acceptThread.start();
				log(tag,"start accept thread");
				if(m_serverHandle != null)
				{
					m_serverHandle.onStartOk(this);
				}
				return 1;
			}
			else
			{
				if(m_serverHandle != null)
				{
					m_serverHandle.onStartFalse(this);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(m_serverHandle != null)
			{
				m_serverHandle.onStartFalse(this);
			}
		}
		return -1;
	}
	
	public TcpServer(int port,IGetMsgHandler msghandle,ITcpServerHandler shandle)
	{
		m_port = port;
		mHandle = msghandle;
		m_serverHandle = shandle;
	}
		
	public void run() {
		//启动时先释放系统的
		if(m_clientThreads.size() > 0)
		{
			// Stops any client threads left from an earlier run before accepting new ones.
			for(int i = 0;i<m_clientThreads.size();i++)
			{
				try{
					m_clientThreads.get(i).onStop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		m_clients.clear();
		m_clientThreads.clear();
		//循环接受
		m_status = -1;
		// Ids start at 1 for the first client of each run and restart from 1 after a restart.
		int index = 0;
		while (!m_isStop){
			m_status = 1;
			try {
				// Blocks until a client connects; closing serverSocket in onStop makes this throw
				// IOException, which breaks the loop.
				Socket client = serverSocket.accept();
				log(tag,"accept one thread");
				InputStream inStream = client.getInputStream();
				OutputStream outStream = client.getOutputStream();
				index++;
				SoSocket csocket = new SoSocket(client,inStream,outStream,index,m_serverHandle);
				SoServer clientserver = new SoServer(csocket,m_serverHandle);
				SoServerThread cthread = new SoServerThread(clientserver,mHandle,m_serverHandle);
				cthread.start();
				m_clients.add(csocket);
				m_clientThreads.add(cthread);
				log(tag,"start client thread");
				if(m_serverHandle != null)
				{
					m_serverHandle.onAcceptClient(this, cthread, clientserver, csocket);
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		m_acceptThread =null;
		// If onStop already ran, m_isStop is true, so this call returns -1 and onClose is not
		// reported twice.
		onStop();
		m_status = -1;
	}
	
	private int getStatus()
	{
		return m_status;
	}
		
	public int closeClient(int skid)
	{
		for(int i = 0; i < m_clientThreads.size();i++)
		{
			// Matches on the id held by the thread's server, then removes index i from both lists;
			// returns -1 when no id matches.
			if(m_clientThreads.get(i).getServer().getId() == skid)
			{
				m_clientThreads.get(i).onStop();
				m_clientThreads.remove(i);
				m_clients.remove(i);
				return 1;
			}
		}
		return -1;
	}
	
	public int onStop()
	{
		log(tag,"onStop");
		if(!m_isStop)
		{
			m_isStop = true;
			try {
				log(tag,"onStop serverSocket");
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					serverSocket = null;
				}
				log(tag,"onStop m_clientThreads ");
				for(int i = 0;i<m_clientThreads.size();i++)
				{
					try{
						m_clientThreads.get(i).onStop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Pauses one second after stopping client threads; if interrupted, the lists are
				// still cleared and onClose still fires below.
				Thread.sleep(1000);
				log(tag,"onStop m_acceptThread ");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			m_acceptThread =null;
			m_clientThreads.clear();
			m_clients.clear();
			if(m_serverHandle != null)
			{
				m_serverHandle.onClose(this);
			}
			log(tag,"onStop finish");
			return 1;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * 发送消息
	 * */
	private int sendMsg(int skid,byte[] data)
	{
		// Sends to the first client with this id; an unknown id, a false send result or an
		// exception all give -1.
		for(int i = 0;i < m_clients.size();i++)
		{
			if(m_clients.get(i).getId() == skid)
			{
				try {
					if(!m_clients.get(i).sendByteMsg(data))
					{
						return -1;
					}
					return 1;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * 获取连接的Client的ID
	 * */
	public int[] getUserIDs()
	{
		// Returns null rather than an empty array when no client is connected.
		if(m_clients.size() > 0)
		{
			int [] ids = new int[m_clients.size()];
			for(int i = 0;i<m_clients.size();i++)
			{
				ids[i] = m_clients.get(i).getId();
			}
			return ids;
		}
		return null;
	}
	
	/**
	 * 获取端口号
	 * */
	public int getPort()
	{
		return m_port;
	}
	
	/**
	 * Server是否运行
	 * */
	public boolean isRun()
	{
		int status = getStatus();
		
		if(status == 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean sendMsg(SoMsg msg)
	{
		int status = getStatus();
		// Refuses to send unless the accept loop is running.
		if(status < 1)
		{
			return false;
		}
		
		if(msg != null)
		{
			byte [] data =  msg.getSendInfos();
			// The target is the accept-time index, as returned by getUserIDs.
			int ret  = sendMsg(msg.getToUserID(),data);
			if(ret >= 0)
			{
				return true;	
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
}
