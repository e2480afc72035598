/*
 * Each test starts a fresh server with Alice entered using only her nickname override, then enters
 * Bob with overrides that pick his transport, checks his session's connection class, and has both
 * exchange a chat line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 4: jobs 3 and 5 through the TCP proxy and the HTTP tunnel, beside a UDP member. */
public class TransportTest
{
	private CommunityServer server;
	private TestClient udp, other;

	@Before
	public void start() throws Exception
	{
		server = TestServer.start();
		udp = TestClient.entered(server.getPort(), "nickname=Alice");
	}

	@After
	public void stop()
	{
		udp.close();
		if (other != null)
			other.close();
		server.stop();
	}

	/**
	 * Puts nickname=Bob before the transport overrides, so ("b_tcp=true") becomes {"nickname=Bob",
	 * "b_tcp=true"}.
	 */
	private void exchange(String transportClass, String... transport) throws Exception
	{
		String[] overrides = new String[transport.length + 1];
		overrides[0] = "nickname=Bob";
		System.arraycopy(transport, 0, overrides, 1, transport.length);
		other = TestClient.entered(server.getPort(), overrides);
		TestClient.await(() -> other.members().contains("Alice"), "Alice listed");
		assertEquals(transportClass,
				TestClient.get(TestClient.get(other.game(), "session"), "connection").getClass().getName());
		udp.say("over udp");
		other.awaitChat("Alice:    over udp");
		other.say("back again");
		udp.awaitChat("Bob:    back again");
		other.awaitChat("Bob:    back again");
	}

	@Test
	public void tcpProxy() throws Exception
	{
		exchange("TcpTransport", "b_tcp=true");
	}

	@Test
	public void httpTunnel() throws Exception
	{
		exchange("HttpTunnel", "b_tcp=true", "b_http=true");
	}

	@Test
	public void packetsThatArriveInPartsAreReadWhole() throws Exception
	{
		try (java.net.ServerSocket relay = TestServer.splittingRelay(server.getPort()))
		{
			exchange("TcpTransport", "b_tcp=true", "codebase=http://127.0.0.2/");
			// Bob leaves before the second exchange reassigns `other`.
			other.close();
			exchange("HttpTunnel", "b_tcp=true", "b_http=true", "codebase=http://127.0.0.2/");
		}
	}

	@Test
	public void tcpProxyReconnectsAfterTheServerRestarts() throws Exception
	{
		exchange("TcpTransport", "b_tcp=true");
		int port = server.getPort();
		server.stop();
		// The same port lets Bob's proxy connection reach the new server.
		server = new CommunityServer(port);
		other.awaitChat("Community Server has been stopped");
		// Three parts mean "welcome in" appears twice: the first entry and the re-entry.
		TestClient.await(() -> other.chat().split("welcome in").length == 3, "Bob enters again through the proxy");
	}
}
