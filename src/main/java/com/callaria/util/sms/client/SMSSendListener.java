/*
 * Callback that receives the delivery report for a message sent with it.
 */
package com.callaria.util.sms.client;

import java.util.EventListener;

public interface SMSSendListener extends EventListener { 

	public void sendPerformed(SMSSendEvent event);
} 				//短信GSM发送状态变化
