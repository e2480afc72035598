import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the stand-in CommunityServer on a free loopback port. */
class TestServer
{
	/**
	 * A port free for UDP and TCP below the ephemeral range, so that a client's connect to a
	 * stopped server can never be given the same port as its own.
	 */
	static int freePort() throws Exception
	{
		while (true)
		{
			// A port from 20000 to 31999. The test sockets close on return, so another process
			// could still take the port before the server binds it.
			int port = 20000 + new Random().nextInt(12000);
			// Both protocols, because CommunityServer binds UDP and TCP on the same number.
			try (DatagramSocket udp = new DatagramSocket(port); ServerSocket tcp = new ServerSocket(port))
			{
				return port;
			} catch (IOException ex)
			{
			}
		}
	}

	static CommunityServer start() throws Exception
	{
		return new CommunityServer(freePort());
	}

	/**
	 * Passes TCP connections to the given port of 127.0.0.2 on to the server, which listens on the
	 * same port of 127.0.0.1, and hands on each piece of the server's answers in two parts, some
	 * time apart, as a network may.
	 */
	static ServerSocket splittingRelay(int port) throws Exception
	{
		ServerSocket relay = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.2"));
		new Thread(() -> {
			// Accept failures are ignored. The loop ends once the relay is closed; connections
			// already relayed go on.
			while (!relay.isClosed())
				try
				{
					Socket client = relay.accept();
					Socket server = new Socket(InetAddress.getLoopbackAddress(), port);
					// Requests go on whole; only answers are split.
					pass(client, server, false);
					pass(server, client, true);
				} catch (IOException ex)
				{
				}
		}).start();
		return relay;
	}

	private static void pass(Socket from, Socket to, boolean split)
	{
		new Thread(() -> {
			byte[] buffer = new byte[4096];
			try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream())
			{
				// Stops at end of stream (-1).
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
				{
					// For a read of 101 bytes: 50 bytes, a pause of 150 ms, then 51. A single byte
					// goes as 0 bytes and then 1.
					int part = split ? n / 2 : n;
					out.write(buffer, 0, part);
					out.flush();
					Thread.sleep(split ? 150 : 0);
					out.write(buffer, part, n - part);
					out.flush();
				}
			} catch (Exception ex)
			{
			}
			// When either direction ends, both sockets close, which ends the other direction's
			// thread too.
			try
			{
				from.close();
				to.close();
			} catch (IOException ex)
			{
			}
		}).start();
	}

	/** Serves example/ as the codebase, as python3 -m http.server does for the README's start. */
	static HttpServer codebase() throws Exception
	{
		// Port 0 lets the system pick a free port. Callers read it back from getAddress().
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(Paths.get("example", exchange.getRequestURI().getPath()));
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		return http;
	}
}
