/*
 * Swaps line breaks for a text marker and back, so message text can travel without newline
 * characters.
 */
package com.callaria.util.sms.util;

public class SMSContentUtil {
	/**
	 * The backslashes escape each $ both as a regex and as a replacement, so each method reads
	 * this as the literal $CTL$return$.
	 */
	private static final String replace = "\\$CTL\\$return\\$"; //替换的中间物。
	
	public static String toSmsStr(String commonStr) {
		// Carriage returns are dropped, so "\r\n" turns into one marker and comes back as "\n".
		return commonStr.replaceAll("\n", replace).replaceAll("\r", "");
	}
	
	public static String toCommonStr(String smsStr) {
		return smsStr.replaceAll(replace, "\n");
	}

	public static void main(String[] args) throws Exception {
		System.out.println(toSmsStr("asdfasdfasdf\n萨dfasdf\nasdfasdf"));
		System.out.println("-------------------");
		Thread.sleep(2000);
		System.out.println(toCommonStr("asdfasdfasdf$CTL$return$萨dfasdf$CTL$return$asdfasdf"));
	}	
}
