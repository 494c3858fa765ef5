package com.callaria.util.sms.client;

/**
 * Contract for passing short messages to a gateway. Delivery results come back either by polling
 * getSMSSendState or through an SMSSendListener.
 */
public interface SMSClient {
	/**
	 * This is the long returned by sendSMSToServer. The int codes below are delivery states, and
	 * -1 appears in both.
	 */
	public static final long SEND_TO_SERVER_FAILURE = -1;	//发送失败，向短信服务器发送消息没有成功

	public static final int SMS_SEND_SUCCESS = 1;			//短信发送到手机成功
	public static final int SMS_SEND_FAILURE = -1;			//短信发送到手机失败{是GSM发送端出错,可得到原因}
	public static final int SMS_SEND_WAIT = 0;				//短信没到手机，正在等待或转发在发送，这时再查询GSM发送结果
	
	/**
	 * 短信发送给短信平台，不要求反馈信息
	 * 
	 * @param telNo 接收短信的手机号码
	 * @param message 短信内容
	 * @return long 信息发送过程反馈信息.
	 * -1 失败(短信发送过程没有正常让GSM接受，很可能没有成功).编号>=0
	 */
	public long sendSMSToServer(String telNo, String message);
	
	/**
	 * 短信发送给短信平台，并在SMSSendListener要求获取发送状态信息。
	 * 
	 * @param telNo 接收短信的手机号码
	 * @param message 短信内容
	 * @param listener 获取短信平台发送状态信息的监听器
	 * @return long 信息发送过程反馈信息.
	 * -1 失败(短信发送过程没有正常让GSM接受，很可能没有成功).编号>=0
	 */
	public long sendSMSToServer(String telNo, String message,SMSSendListener listener);
	
	/**
	 * 获取短信平台某条短信的发送状态。
     *
	 * @param sendId	当执行sendSMSToServer(String,String)操作时，由该函数返回值获取.
	 * @return int 信息发送过程反馈信息. 1 成功；0 正在转发中...短信服务器的管理需要进一步处理；-1 失败(短信服务器通过GSM端抛弃，很可能没有成功).
	 */
	public int getSMSSendState(long sendId);
}
