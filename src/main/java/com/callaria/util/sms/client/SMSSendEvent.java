/*
 * Carries one gateway delivery report to SMSSendListener.sendPerformed: the phone number and text
 * of the message, the gateway's send id, and the result code.
 */
package com.callaria.util.sms.client;

import java.util.EventObject;

public class SMSSendEvent extends EventObject {
	private static final long serialVersionUID = 2004802268521844465L;

	protected int sendResult;
	protected long sendId;
	protected String telNo;
	protected String message;
	
	public static final int SMS_SEND_SUCCESS = 1;
	public static final int SMS_SEND_FAILURE = -1;
	
	public SMSSendEvent(String telNo, String message,long sendId, int sendResult) {
		// The event source is a fresh placeholder object, so getSource never identifies the client
		// that sent the message.
		super(new Object());
		this.sendResult = sendResult;
		this.sendId = sendId;
		this.telNo = telNo;
		this.message = message;
	}
	
	public long getSendId() {
		return sendId;
	}
	
	public String getTelNo(){
		return telNo;
	}
	
	public String getMessage(){
		return message;
	}
	/**
	 * 将短信回调事件转化为发送结果。
	 * 
	 * 
	 * @return int SMSSendEvent.SMS_SEND_SUCCESS=1; 发送成功;
	 * SMSSendEvent.SMS_SEND_FAILURE=-1; 发送失败;;
	 */
	public int getSMSSendResult() {
		return sendResult;
	}
}
