import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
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
			int port = 20000 + new Random().nextInt(12000);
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

	/** Serves example/ as the codebase, as python3 -m http.server does for the README's start. */
	static HttpServer codebase() throws Exception
	{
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
