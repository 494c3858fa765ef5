/*
 * Plays the SMS gateway on port 8772 inside the test: a background thread accepts one connection
 * at a time, stores each request line in received and replies with the next line queued in
 * answers. Each test queues its answers before calling the JVM-wide client, then checks the
 * recorded request lines. Send results reach the client through report(), which connects to its
 * result port 8771. gatewayErrors closes the gateway and rebinds it through listen().
 */
package com.callaria.util.sms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * 测试自己扮演短信网关(conf/SMSClient.conf 中的端口8772), 客户端由 SMSClientFactory 取得, 整个JVM共用一个.
 */
public class SMSClientTest {
	/**
	 * As an answer, the gateway thread closes the socket without replying and goes back to
	 * accept().
	 */
	private static final String CLOSE = "<close>";	//网关收到请求后关闭连接
	private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();	//网关收到的行
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();	//网关依次回应的行
	/**
	 * Volatile because the gateway thread writes connection and the test thread reads both fields
	 * in gatewayErrors.
	 */
	private static volatile ServerSocket gateway;
	private static volatile Socket connection;

	@After
	public void clear() {
		// The client and gateway outlive each test, so a leftover answer or unread line would
		// otherwise be consumed by the next test.
		received.clear();
		answers.clear();
	}

	@BeforeClass
	public static void listen() throws Exception {
		gateway = new ServerSocket(8772);
		// The thread keeps the socket it was started with, even after a later listen() call
		// replaces gateway.
		final ServerSocket ss = gateway;
		new Thread() {
			public void run() {
				try {
					while (true) {
						Socket s = connection = ss.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true);
						String line;
						while ((line = in.readLine()) != null) {
							received.add(line);
							// With no queued answer after 5 seconds, poll gives null and println
							// sends the text "null".
							String answer = answers.poll(5, TimeUnit.SECONDS);
							if (CLOSE.equals(answer)) {
								s.close();
								break;
							}
							out.println(answer);
						}
					}
				} catch (Exception e) {
					//网关关闭
				}
			}
		}.start();
	}

	// 网关向客户端的结果端口8771回报发送结果.
	private static void report(long id, int result) throws Exception {
		Socket s = new Socket("localhost", 8771);
		// One line such as "41;1", meaning message 41 got result 1.
		new PrintWriter(s.getOutputStream(), true).println(id + ";" + result);
		s.close();
	}

	private static SMSClient client() throws Exception {
		return SMSClientFactory.getInstance().getSMSClient();
	}

	@Test
	public void sendWithListenerGetsResult() throws Exception {
		final BlockingQueue<SMSSendEvent> events = new LinkedBlockingQueue<SMSSendEvent>();
		answers.add("41");
		long id = client().sendSMSToServer("13800000000", "line1\r\nline2", new SMSSendListener() {
			public void sendPerformed(SMSSendEvent e) {
				events.add(e);
			}
		});
		assertEquals(41, id);
		// The CRLF pair in the text arrives as a single $CTL$return$ marker.
		assertEquals("NEWMSG13800000000;line1$CTL$return$line2", received.poll(5, TimeUnit.SECONDS));
		//结果端口先收到一个空连接和一个被重置的连接, 之后的结果仍要送到.
		new Socket("localhost", 8771).close();
		Socket reset = new Socket("localhost", 8771);
		// Linger on with timeout 0 makes close() send a reset instead of a normal FIN.
		reset.setSoLinger(true, 0);
		reset.close();
		report(41, 1);
		// If nothing arrives within 5 seconds, e is null and the next line throws, failing the
		// test.
		SMSSendEvent e = events.poll(5, TimeUnit.SECONDS);
		assertEquals(41, e.getSendId());
		assertEquals("13800000000", e.getTelNo());
		assertEquals("line1$CTL$return$line2", e.getMessage());
		assertEquals(SMSSendEvent.SMS_SEND_SUCCESS, e.getSMSSendResult());
	}

	@Test
	public void sendWithoutListenerThenQueryState() throws Exception {
		answers.add("42");
		assertEquals(42, client().sendSMSToServer("13800000000", "hello"));
		answers.add("0");
		// The "0" answer to the MSGSTAT request maps to SMS_SEND_WAIT.
		assertEquals(SMSClient.SMS_SEND_WAIT, client().getSMSSendState(42));
		assertEquals("NEWMSG13800000000;hello", received.poll(5, TimeUnit.SECONDS));
		assertEquals("MSGSTAT42", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void testClientSendsTypedMessageAndShowsResult() throws Exception {
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		try {
			// Number, text, then "q"; main must return for the test to reach the gateway checks.
			System.setIn(new ByteArrayInputStream("13800000001\nhello\nq\n".getBytes("UTF-8")));
			System.setOut(new PrintStream(console, true, "UTF-8"));
			answers.add("43");
			SMSTestClient.main(new String[0]);
			assertEquals("NEWMSG13800000001;hello", received.poll(5, TimeUnit.SECONDS));
			report(43, 1);
			String expected = "发送给13800000001的短信[hello]成功.";
			// Waits up to 50 x 100 ms = 5 s for the listener to print the result.
			for (int i = 0; i < 50 && !console.toString("UTF-8").contains(expected); i++)
				Thread.sleep(100);
			assertTrue(console.toString("UTF-8"), console.toString("UTF-8").contains(expected));
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
	}

	@Test
	public void gatewayErrors() throws Exception {
		//回应为空
		answers.add("");
		// An empty reply is read as message id 0.
		assertEquals(0, client().sendSMSToServer("13800000000", "a"));
		//网关关闭连接后, 客户端重新连接并重发
		answers.add(CLOSE);
		answers.add("44");
		assertEquals(44, client().sendSMSToServer("13800000000", "b"));
		// No timeout is needed: each line is queued before the gateway takes its answer, so it is
		// present once the send returns.
		assertEquals("NEWMSG13800000000;a", received.poll());
		assertEquals("NEWMSG13800000000;b", received.poll());
		// "b" appears twice because the first connection closed after reading it and the client
		// sent it again on a new connection.
		assertEquals("NEWMSG13800000000;b", received.poll());
		//网关不存在
		gateway.close();
		// Closing the accepted socket too forces the client to reconnect, which now finds no
		// listener.
		connection.close();
		try {
			assertEquals(SMSClient.SEND_TO_SERVER_FAILURE, client().sendSMSToServer("13800000000", "c"));
		} finally {
			// Rebinds port 8772 even when the assertion fails, so later tests still have a
			// gateway.
			listen();
		}
	}
}
