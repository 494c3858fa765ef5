/*
 * Interactive console test. It loads log4j and the SMS client through the factory, then reads a
 * phone number and text from standard input and sends them with itself as the listener. It then
 * loops, offering to send a new message, resend the last one, or quit. Delivery reports arrive
 * asynchronously and are printed by sendPerformed.
 */
package com.callaria.util.sms.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.PropertyConfigurator;

public class SMSTestClient implements SMSSendListener {
	public void sendPerformed(SMSSendEvent event) {
		// Any positive result counts as success, so zero (still waiting) and negative codes both
		// print as failure.
		String result = (event.sendResult > 0) ? "成功": "失败";
		
		System.out.println("***************短信发送反馈信息**********************");
		System.out.println("发送给" + event.getTelNo() + "的短信[" + event.getMessage() + "]" + result + ".");
		System.out.println("***************************************************");
	}
	
	public static void main(String[] args) {	
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		 PropertyConfigurator.configure("conf/log4j.properties");
		try {
			System.out.println("==================================================");
			System.err.println("短信客户端配置文件为："+new File("conf/SMSClient.conf").getAbsoluteFile());
			SMSClientFactory factory = SMSClientFactory.getInstance();
			SMSClient smsClient = factory.getSMSClient();
			SMSTestClient client = new SMSTestClient();
			// Waits for one keystroke so the error stays visible before the program exits with
			// status -1.
			if (smsClient == null) {
				System.err.println("短信客户端组件为空,初始化错误,按任意键退出!");
				input.read();
				System.exit(-1);
			}
			System.out.println("短信客户端组件初始化成功!");
			System.out.println("==================================================");
			System.out.println("请输入短信发送地址（对方手机号码）并回车...");
			String number = input.readLine();
			System.out.println("请输入短信内容并按回车发送...");
			String content = input.readLine();
			// The returned send id is ignored; the outcome is seen only when the gateway pushes a
			// report to the listener.
			smsClient.sendSMSToServer(number, content,client);
			while (true) {
				System.out.println("--------------------------------------------------");
				System.out.println("另发短信请按1回车,重发短信请按2回车,退出测试请按其他键回车,");
				String choice = input.readLine();
				if (choice.trim().equals("1")) {
					System.out.println("请输入短信发送地址（对方手机号码）并回车.");
					number = input.readLine();
					System.out.println("请输入短信内容并按回车发送.(这里只是发送给短信服务器，并不一定保证发送短信成功)");
					content = input.readLine();
					smsClient.sendSMSToServer(number, content,client);
				} else if (choice.trim().equals("2")) {
					// Option 2 resends the number and text from the previous round.
					smsClient.sendSMSToServer(number, content,client);
				} else {
					System.out.println("短信测试客户端退出...");
					return;
				}
			}
		} catch (Exception e) {
			System.err.println("短信客户端运行错误!" + e.getMessage());
			e.printStackTrace();
		}
	}
}
