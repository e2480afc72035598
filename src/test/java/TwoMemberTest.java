import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

/** Two members, Alice and Bob, in the start room of the stand-in server, with the example images served. */
abstract class TwoMemberTest
{
	protected CommunityServer server;
	protected HttpServer codebase;
	protected TestClient alice, bob;
	protected String served;

	@Before
	public void start() throws Exception
	{
		server = TestServer.start();
		codebase = TestServer.codebase();
		// Passed to every client, so the example images load from the local HTTP server.
		served = "codebase=http://localhost:" + codebase.getAddress().getPort() + "/";
		alice = TestClient.entered(server.getPort(), "nickname=Alice", served);
		// entered waits for each welcome, so Alice is in the room before Bob enters.
		bob = TestClient.entered(server.getPort(), "nickname=Bob", served);
	}

	@After
	public void stop()
	{
		alice.close();
		bob.close();
		server.stop();
		codebase.stop(0);
	}
}
