import com.sun.net.httpserver.HttpServer;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the stand-in CommunityServer on a free loopback port. */
class TestServer
{
	static int freePort() throws Exception
	{
		try (DatagramSocket s = new DatagramSocket(0))
		{
			return s.getLocalPort();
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
