import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 12: the 2D world view (FLAG_WORLD_VIEW), own moves seen by the others, and Beam To. */
public class WorldViewTest
{
	private CommunityServer server;
	private TestClient alice, bob;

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

	/** Where `viewer`'s map draws the avatar with the given id, or null while it has none. */
	private static int[] drawnAt(TestClient viewer, int id)
	{
		Vector objects = (Vector) TestClient.get(TestClient.get(viewer.view(), "worldView"), "objects");
		if (objects != null)
			for (Object view : objects)
				if ((Integer) TestClient.call(view, "getIndexOrZero") == id)
					return (int[]) TestClient.call(view, "getBounds");
		return null;
	}

	@Test
	public void aClickMovesTheOwnAvatarForEveryone() throws Exception
	{
		Component map = (Component) TestClient.get(alice.view(), "worldView");
		TestClient.call(map, "mousePressed", new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_MASK, 200, 50, 1, false));
		int aliceId = alice.id(TestClient.get(alice.game(), "myAvatar"));
		assertEquals(200, drawnAt(alice, aliceId)[0]);
		TestClient.await(() -> drawnAt(bob, aliceId) != null && drawnAt(bob, aliceId)[0] == 200
				&& drawnAt(bob, aliceId)[2] == 50, "Bob's map shows Alice where she went");
	}

	@Test
	public void beamToMovesNextToTheOther() throws Exception
	{
		Component map = (Component) TestClient.get(alice.view(), "worldView");
		TestClient.call(map, "mousePressed", new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_MASK, 100, 40, 1, false));
		int aliceId = alice.id(TestClient.get(alice.game(), "myAvatar"));
		int bobId = bob.id(TestClient.get(bob.game(), "myAvatar"));
		TestClient.await(() -> drawnAt(bob, aliceId) != null && drawnAt(bob, aliceId)[0] == 100, "Alice moved");

		// the avatar popup on Alice in Bob's map: a right click on her, then "Beam To"
		Component bobMap = (Component) TestClient.get(bob.view(), "worldView");
		TestClient.call(bobMap, "mousePressed", new MouseEvent(bobMap, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON3_MASK, 100, 45, 1, false));
		TestClient.call(bobMap, "actionPerformed", new java.awt.event.ActionEvent(bobMap, 0, "beamto"));
		TestClient.await(() -> drawnAt(bob, bobId)[0] == 110 && drawnAt(bob, bobId)[2] == 50, "Bob beams next to Alice");
		TestClient.await(() -> drawnAt(alice, bobId) != null && drawnAt(alice, bobId)[0] == 110,
				"Alice sees Bob arrive");
	}
}
