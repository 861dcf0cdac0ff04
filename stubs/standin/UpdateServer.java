/*
 * Stand-in for the app's update server (not part of the product), on loopback only.
 * GET /software/android/smartpoint.xml returns the update file that update.ParseXmlService reads
 * (version, name, url, message, message_en) with the version given; GET /download/smartpoint.apk
 * returns a dummy file with its Content-Length. Point the app at it with
 * -Dsmartpoint.update=<xmlUrl()>. Run on its own: java standin.UpdateServer [port] [version].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
	public final int version;
	public final String message;
	public final byte[] apk = new byte[20000];
	private final HttpServer server;

	/** port 0 = an ephemeral port, read back with port() */
	public UpdateServer(int port, int version) throws IOException {
		this.version = version;
		this.message = "Version " + version + " is ready";
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/software/android/smartpoint.xml", ex -> send(ex, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<update>\n  <version>" + version + "</version>\n  <name>smartpoint</name>\n"
				+ "  <url>" + base() + "/download/smartpoint.apk</url>\n  <message>" + message
				+ "</message>\n  <message_en>" + message + "</message_en>\n</update>\n").getBytes(StandardCharsets.UTF_8)));
		server.createContext("/download/smartpoint.apk", ex -> send(ex, apk));
		server.start();
	}

	private static void send(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length); // sets Content-Length
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private String base() {
		return "http://127.0.0.1:" + port();
	}

	public String xmlUrl() {
		return base() + "/software/android/smartpoint.xml";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
				args.length > 1 ? Integer.parseInt(args[1]) : 2);
		System.out.println("update server: " + s.xmlUrl());
	}
}
