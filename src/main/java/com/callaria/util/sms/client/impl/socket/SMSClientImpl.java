/*
 * Talks to an SMS gateway over one persistent TCP connection using a line protocol: each request
 * is one line, and the gateway answers with one line holding a numeric id. Delivery reports arrive
 * separately. A daemon thread listens on a local port, reads "id;result" lines, and matches each
 * id against the pending entries in listeners to call the caller's SMSSendListener. Sends share
 * the out/in streams, and on an I/O error they reconnect once and retry once.
 */
package com.callaria.util.sms.client.impl.socket;

import com.callaria.util.sms.client.SMSClient;
import com.callaria.util.sms.client.SMSSendEvent;
import com.callaria.util.sms.client.SMSSendListener;
import com.callaria.util.sms.util.SMSContentUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

import javax.net.SocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SMSClientImpl implements SMSClient {
    private static final Log log = LogFactory.getLog(SMSClientImpl.class);
    private String SMSServerIP = "localhost";
    private int SMSServerPort = 8772;
    public int clientSocketPort = 8771;
    //客户端连接短信网关时使用的本地端口, -1 表示由系统分配.
    public int clientConnectToServerPort = -1;

    //发送的信息格式如下:
    private final String NewMessage = "NEWMSG";            //表示发送短信
    /**
     * Both prefixes are joined to their argument with no separator: sending hi to 123 writes
     * NEWMSG123;hi, and querying id 42 writes MSGSTAT42.
     */
    private final String MsgStateQuery = "MSGSTAT";        //查询短信当前状态.
    private SMSResultReceiveServer resultReceive;        //回复本地端口的服务器,负责回复处理

    /**
     * Holds pending SMSMsgSenderStoreStruct entries, one per send made with a listener, each
     * removed when a report carrying its id arrives.
     */
    private Vector listeners = new Vector();
    
    private Socket echoClient = null;
    // 定义每个会话
    PrintWriter out = null;
    BufferedReader in = null;

    // 指定服务器的地址和端口,初始化SMSClient即可.
    public SMSClientImpl() throws Exception {
    	// Config is read first, so a bad file fails construction before any socket is opened. The
    	// gateway connection opens before the report port is bound.
    	initProp();
        try {
            // open a connection to the server
            initSocketClient(SMSServerIP, SMSServerPort);
            //监听短信发送回应信息
            initSocketServer(clientSocketPort);
        } catch (Exception e) {
            throw e;
        }
    }
    private void initProp() throws Exception{
		try{
			Properties p=new Properties();
			p.load(new FileInputStream(System.getProperty("user.dir")+"/conf/SMSClient.conf"));
			//一般属性
			SMSServerIP=p.getProperty("SMSServerAddr");
			// SMSServerPort and SMSClientPort must be present, because a missing key makes
			// parseInt fail, which is rethrown as the config error. Only the local connect port
			// defaults to -1.
			SMSServerPort=Integer.parseInt(p.getProperty("SMSServerPort"));

			clientSocketPort=Integer.parseInt(p.getProperty("SMSClientPort"));
			clientConnectToServerPort=Integer.parseInt(p.getProperty("SMSClientConnectToServerPort","-1"));
		}catch(Exception e){
			throw new Exception("读取配置文件conf/SMSClient.conf出错!",e);
		}
	}
    private void initSocketClient(String serverIp, int serverPort) throws Exception{
    	log.info("开始连接短信网关("+serverIp+":"+serverPort+")....");
		try {
			// A configured local port binds the outgoing socket to the local host's address and
			// that port; -1 lets the system pick both.
			if (clientConnectToServerPort != -1) {
				log.info("采用本地指定的端口去连接短信网关："+InetAddress.getLocalHost().getHostAddress()+":"+clientConnectToServerPort);
				echoClient = SocketFactory.getDefault().createSocket(serverIp, serverPort, InetAddress.getLocalHost(),clientConnectToServerPort);
			}else
				echoClient = new Socket(serverIp, serverPort);
			// Autoflush makes each println go out immediately, which the request/reply exchange
			// depends on. Reconnecting replaces these shared streams.
			out = new PrintWriter(echoClient.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(echoClient.getInputStream()));
		} catch (Throwable e) {
			throw new Exception("连接短信网关"+serverIp+":"+serverPort+"失败！",e);
		}
    }
    private void initSocketServer(int clientSocketPort) throws Exception{
    	log.info("开始建立短信发送监听的服务(端口:"+clientSocketPort+")....");
    	try{
    		resultReceive = new SMSResultReceiveServer(clientSocketPort);
    		// Marked daemon so the listener thread alone never keeps the JVM alive.
    		resultReceive.setDaemon(true);
			resultReceive.start(); // 发送结果反馈信息
    	}catch(Throwable e){
			throw new Exception("监听本地端口:"+clientSocketPort+"失败.",e);
		}
    }
    // 发送短信.
    public long sendSMSToServer(String mobile, String content) {
        String smsContent = SMSContentUtil.toSmsStr(content);
        return SendMessageToService(SMSServerIP, SMSServerPort, NewMessage + mobile + ";" + smsContent);
    }
    // 发送短信.
    public long sendSMSToServer(String mobile, String content, SMSSendListener listener) {
        String smsContent = SMSContentUtil.toSmsStr(content);
        // The entry is registered after the gateway replies, keyed by whatever id came back,
        // including 0 or -1.
        long sendId = SendMessageToService(SMSServerIP, SMSServerPort, NewMessage + mobile + ";" + smsContent);
        SMSMsgSenderStoreStruct store = new SMSMsgSenderStoreStruct(sendId, mobile, smsContent, listener);
        addModelChangedListener(store);
        return sendId;
    }
    // 获取短信的发送状态,回传参数为该短信的sendId
    public int getSMSSendState(long sendId) {
        // The reply is parsed as a long and narrowed to int, so states 1, 0 and -1 pass through
        // unchanged.
        return (int) SendMessageToService(SMSServerIP, SMSServerPort, MsgStateQuery + Long.toString(sendId));
    }

    /*
     * 传输消息到网关并返回网关回应的编号; 回应为空时返回0, 无法发送到网关时返回-1.
     */
    private long SendMessageToService(String serverIP, int serverPort, String TelnoSMSMessage) {
		// serverIP and serverPort are used only to reconnect. A reply of "57" returns 57, an empty
		// line returns 0, and end of stream is handled like an I/O error.
		try {
			out.println(TelnoSMSMessage);
			String fromServer = in.readLine();
			if (fromServer == null)
				throw new IOException("connection closed by gateway");
			if (fromServer.length() > 0) {
				log.info("短消息发送给网关成功. [ 回应编号:"+fromServer+" ,内部传输信息: " + TelnoSMSMessage + " ]");
				return Long.parseLong(fromServer);
			} else {
				log.warn("短消息发送到网关失败. [ 回应编号:"+fromServer+" ,内部传输信息: " + TelnoSMSMessage + " ]");
				return 0;
			}
		} catch (IOException e) {
			log.warn("短消息传送到网关过程中IO失败. [ 内部传输信息: " + TelnoSMSMessage + " ]",e);
			// 网关不存在,
			try {
				log.info("重新尝试连接短信网关...("+serverIP+":"+serverPort+")....");
				// Reconnects once, then sends again through innerSendMessageToService, which does
				// not retry, so a message is written at most twice. Returns -1 if reconnecting
				// fails.
				initSocketClient(serverIP, serverPort);
				return innerSendMessageToService(serverIP, serverPort,TelnoSMSMessage);
			} catch (Exception e1) {
				log.warn("重新尝试连接短信网关失败,无法发送消息到网关！("+serverIP+":"+serverPort+")....",e1);
				return SEND_TO_SERVER_FAILURE;
			}
		}
	}
	//在IOException下，重新尝试一遍连接短信网关.
	private long innerSendMessageToService(String serverIP, int serverPort, String TelnoSMSMessage) {
		try {
			out.println(TelnoSMSMessage);
			String fromServer = in.readLine();
			if (fromServer == null)
				throw new IOException("connection closed by gateway");
			if (fromServer.length() > 0) {
				log.info("短消息发送给网关成功. [ 回应编号:"+fromServer+" ,内部传输信息: " + TelnoSMSMessage + " ]");
				return Long.parseLong(fromServer);
			} else {
				log.warn("短消息发送给网关失败. [ 回应编号:"+fromServer+" ,内部传输信息: " + TelnoSMSMessage + " ]");
				return 0;
			}
		} catch (IOException e) {
			log.warn("短消息传送到网关过程中IO再次失败,无法发送消息到网关 [ 内部传输信息: " + TelnoSMSMessage + " ]",e);
			return SEND_TO_SERVER_FAILURE;
		}
	}
	
    /**
     * Both mutators lock this client, because caller threads add entries while the report thread
     * removes them.
     */
    private synchronized void addModelChangedListener(SMSMsgSenderStoreStruct mcl) {
        listeners.addElement(mcl);
    }

    private synchronized void removeModelChangedListener(SMSMsgSenderStoreStruct mcl) {
        listeners.removeElement(mcl);
    }

    /**
     * Runs on the report thread. An entry whose id equals iOrder gets an event with the reported
     * result and is then dropped, so listeners are called on that thread.
     */
    protected void notifyModelChanged(long iOrder, int iResult) {
        for (int i = 0; i < listeners.size(); i++) {
            SMSMsgSenderStoreStruct store = (SMSMsgSenderStoreStruct) listeners.elementAt(i);
            if (store.LOrder == iOrder) {
                SMSSendEvent e = new SMSSendEvent(store.TelNo, store.Message, iOrder, iResult);
                store.Listener.sendPerformed(e);
                removeModelChangedListener(store);
            }

        }
    }

    /*
     * 用于回调事件中的信息传递。
     */
    private class SMSMsgSenderStoreStruct {
        /**
         * LOrder holds the gateway id returned for the send, and incoming report ids are matched
         * against it.
         */
        public long LOrder;
        public String TelNo;
        public String Message;
        public SMSSendListener Listener;

        public SMSMsgSenderStoreStruct(long order) {
            LOrder = order;
            TelNo = "";
            Message = "";
            Listener = null;
        }

        public SMSMsgSenderStoreStruct(long order, String telno, String Msg, SMSSendListener lsner) {
            LOrder = order;
            TelNo = telno;
            Message = Msg;
            Listener = lsner;
        }
    }

    
    private class SMSResultReceiveServer extends Thread {
		private final Log log = LogFactory.getLog(SMSResultReceiveServer.class);
		private ServerSocket ss;
		private Socket socket;
		private BufferedReader in;
		private PrintWriter out;
		public boolean toRun = true;
		private int listenPort;

		public SMSResultReceiveServer(int listenPort) throws IOException {
			this.listenPort = listenPort;
			// Binding here makes a busy port fail inside initSocketServer, before the thread
			// starts.
			ss = new ServerSocket(this.listenPort);
		}

		public void run() {
			try {
				// Serves one connection at a time and reads only its first line; toRun is checked
				// only after a connection has been handled.
				while (toRun) {
					socket = ss.accept();
					try {
						in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						out = new PrintWriter(socket.getOutputStream(), true);
						String line = in.readLine();
						//在这里解析每条短信的发送情况, 连接未送来内容时跳过.
						if (line != null)
							notifyModelChanged(getSMSID(line), getSMSResult(line));
						out.close();
						in.close();
					} catch (IOException e) {
						//单个连接出错不影响后续的发送结果.
						log.warn("接受短信网关的短信实际GSM发送结果出现错误！", e);
					}
					socket.close();
				}
				ss.close();
			} catch (IOException e) {
				log.warn("接受短信网关的短信实际GSM发送结果出现错误！", e);
			}
		}

		// 接受的信息格式: SMSID;result
		private long getSMSID(String strReceive) {
			// For "123;1", i is 3, so the id is 123 and the result is 1. With no ';' or a leading
			// one, the id is -1 and the result is SMS_SEND_FAILURE, matching entries registered
			// after a failed send.
			int i = strReceive.indexOf(";");
			if (i > 0)
				return Long.parseLong(strReceive.substring(0, i));
			return -1;
		}

		// 得到短信发送结果 -1 失败, 1 成功, 0 正在转发中...短信服务器的管理需要进一步处理
		private int getSMSResult(String strReceive) {
			int i = strReceive.indexOf(";");
			if (i > 0)
				return Integer.parseInt(strReceive.substring(i + 1));
			return SMS_SEND_FAILURE;
		}
	}
}
