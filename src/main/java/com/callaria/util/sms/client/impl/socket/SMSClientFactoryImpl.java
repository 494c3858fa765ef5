/*
 * Concrete factory that builds one socket-based SMSClientImpl on first request and returns that
 * same instance afterwards. Construction failures are rethrown unchecked.
 */
package com.callaria.util.sms.client.impl.socket;

import com.callaria.util.sms.client.SMSClient;
import com.callaria.util.sms.client.SMSClientFactory;

public class SMSClientFactoryImpl extends SMSClientFactory{
	
	private SMSClient smsClient=null;
	public SMSClientFactoryImpl() {
		super();
	}
	public SMSClient getSMSClient(){
		try {
			if (smsClient==null)
				this.smsClient = new SMSClientImpl();
			return smsClient;
		} catch (Exception e) {
			throw new RuntimeException("创建短信发送器失败.",e);
		}
	}
}
