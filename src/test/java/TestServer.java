import java.net.DatagramSocket;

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
}
