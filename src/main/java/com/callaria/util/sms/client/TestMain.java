/*
 * Sends one fixed test message through the factory-built client with itself as a no-op listener.
 * It then sleeps in a long loop so the process stays alive.
 */
package com.callaria.util.sms.client;

import org.apache.log4j.PropertyConfigurator;

public class TestMain implements SMSSendListener {

	public static void main(String[] args) throws Exception {
		 PropertyConfigurator.configure("conf/log4j.properties");
		try {
			SMSClientFactory factory = SMSClientFactory.getInstance();
			SMSClient smsClient = factory.getSMSClient();
			TestMain listener = new TestMain();
            if (smsClient==null)
            	return;
            for (int i=0;i<1;i++){
				smsClient.sendSMSToServer("13800000000", "-----" + i + "Test Only,\n\r\t测试一下可\n不可以;-)",listener);
				Thread.sleep(100);
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The report receiver is a daemon thread, so main must keep running for reports to be
		// received.
		for (int j = 0; j < 10000000; j++) {
			Thread.sleep(1000);
		}
		System.out.println("that is all");
	}

	public void sendPerformed(SMSSendEvent event) {
	}
}
