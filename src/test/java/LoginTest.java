/*
 * Starts a client with an empty nickname parameter and fills in the LoginDialog by setting its
 * text fields through reflection. In the first test the dialog is still showing after a submit
 * with the name field reading Visitor, and entering follows only once a name is typed. In the
 * second test, with b_pwd=true, the user id and password typed in the dialog are read back from
 * the game object's getters after entering.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.TextField;
import java.awt.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 2: without a nickname parameter the LoginDialog asks for one. */
public class LoginTest
{
	private CommunityServer server;
	private TestClient client;

	@Before
	public void start() throws Exception
	{
		server = TestServer.start();
	}

	@After
	public void stop()
	{
		client.close();
		server.stop();
	}

	@Test
	public void emptyNicknameIsRefusedAndTheGivenOneIsUsed() throws Exception
	{
		// The nickname parameter is present but empty.
		client = TestClient.startInBackground(TestClient.params(server.getPort(), "nickname="));
		Window dialog = client.awaitWindow("LoginDialog");
		TestClient.press(dialog, "submitButton");
		assertEquals("Visitor", ((TextField) TestClient.get(dialog, "nameField")).getText());
		assertTrue(dialog.isShowing());

		((TextField) TestClient.get(dialog, "nameField")).setText("Carol");
		TestClient.press(dialog, "submitButton");
		client.awaitChat("Carol, welcome in \"Lobby\"");
		assertTrue(client.members().contains("Carol"));
	}

	@Test
	public void withPasswordTheAccountIsSetOnTheClient() throws Exception
	{
		client = TestClient.startInBackground(TestClient.params(server.getPort(), "nickname=", "b_pwd=true"));
		Window dialog = client.awaitWindow("LoginDialog");
		((TextField) TestClient.get(dialog, "nameField")).setText("Dave");
		((TextField) TestClient.get(dialog, "userIdField")).setText("dave@example.org");
		((TextField) TestClient.get(dialog, "passwordField")).setText("secret");
		TestClient.press(dialog, "submitButton");
		client.awaitChat("Dave, welcome in");
		assertEquals("dave@example.org", TestClient.call(client.game(), "get_userId"));
		assertEquals("secret", TestClient.call(client.game(), "get_passwd"));
	}
}
