import org.junit.After;
import org.junit.Before;

/** Two members, Alice and Bob, in the start room of the stand-in server. */
abstract class TwoMemberTest
{
	protected CommunityServer server;
	protected TestClient alice, bob;

	@Before
	public void start() throws Exception
	{
		server = TestServer.start();
		alice = TestClient.entered(server.getPort(), "nickname=Alice");
		bob = TestClient.entered(server.getPort(), "nickname=Bob");
	}

	@After
	public void stop()
	{
		alice.close();
		bob.close();
		server.stop();
	}
}
