/*
 * Converts text with CRLF and LF line ends to SMS form and back; each becomes $CTL$return$, and LF
 * comes back out.
 */
package com.callaria.util.sms.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SMSContentUtilTest {
	@Test
	public void smsStrBackToCommonStr() {
		String sms = SMSContentUtil.toSmsStr("第一行\r\n第二行;\n");
		assertEquals("第一行$CTL$return$第二行;$CTL$return$", sms);
		assertEquals("第一行\n第二行;\n", SMSContentUtil.toCommonStr(sms));
	}
}
