/*
 * 短信网关的替身(stand-in): 代替真正的短信网关及其GSM发送设备, 只供本项目的客户端试用和测试.
 * 只用JDK, 在项目根目录启动: java stubs/SMSGateway.java [网关端口, 默认8772] [客户端结果端口, 默认8771]
 *
 * 协议(与SMSClientImpl一致), 每行一个请求, 回应一行:
 *   NEWMSG<号码>;<短信内容>  回应该短信的编号(>=0)
 *   MSGSTAT<编号>            回应该短信的状态: 1 已发送到手机, 0 等待中, -1 失败或没有该编号
 * 设备"发送"完后, 连接客户端地址的结果端口, 写一行 <编号>;<结果> 后关闭.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SMSGateway {
	private static final AtomicLong nextId = new AtomicLong();
	private static final Map<Long, Integer> states = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService device = Executors.newSingleThreadScheduledExecutor();
	private static int resultPort = 8771;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8772;
		if (args.length > 1)
			resultPort = Integer.parseInt(args[1]);
		ServerSocket ss = new ServerSocket(port);
		System.out.println("短信网关替身已启动, 端口:" + port + ", 发送结果回报到客户端端口:" + resultPort);
		while (true) {
			Socket socket = ss.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// 每个连接一个线程.
	private static void serve(Socket socket) {
		InetAddress client = socket.getInetAddress();
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("NEWMSG")) {
					int i = line.indexOf(';');
					String number = i < 0 ? line.substring(6) : line.substring(6, i);
					String text = i < 0 ? "" : line.substring(i + 1);
					long id = nextId.getAndIncrement();
					states.put(id, 0);
					device.schedule(() -> send(client, id, number, text), 500, TimeUnit.MILLISECONDS);
					out.println(id);
				} else if (line.startsWith("MSGSTAT")) {
					try {
						out.println(states.getOrDefault(Long.parseLong(line.substring(7).trim()), -1));
					} catch (NumberFormatException e) {
						out.println(-1);
					}
				} else {
					out.println(-1);
				}
			}
		} catch (Exception e) {
			System.err.println("连接" + client + "出错: " + e);
		}
	}

	// GSM设备替身: 打印短信, 号码不全是数字时无法拨号, 结果为-1.
	private static void send(InetAddress client, long id, String number, String text) {
		int result = number.matches("\\d+") ? 1 : -1;
		System.out.println("[设备] 短信" + id + " 发送给[" + number + "]" + (result > 0 ? "成功" : "失败") + ":\n"
				+ text.replace("$CTL$return$", "\n"));
		states.put(id, result);
		try (Socket s = new Socket(client, resultPort); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			out.println(id + ";" + result);
		} catch (Exception e) {
			System.err.println("回报短信" + id + "的发送结果到" + client + ":" + resultPort + "失败: " + e);
		}
	}
}
