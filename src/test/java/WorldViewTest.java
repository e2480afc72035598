import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.junit.Test;

/** Job 12: the 2D world view (FLAG_WORLD_VIEW), own moves seen by the others, and Beam To. */
public class WorldViewTest extends TwoMemberTest
{
	/** Where `viewer`'s map draws the avatar with the given id, or null while it has none. */
	private static int[] drawnAt(TestClient viewer, int id)
	{
		Vector objects = (Vector) TestClient.get(TestClient.get(viewer.view(), "worldView"), "objects");
		// Null until the map has objects.
		if (objects != null)
			for (Object view : objects)
				if ((Integer) TestClient.call(view, "getIndexOrZero") == id)
					return (int[]) TestClient.call(view, "getBounds");
		return null;
	}

	/** A mouse press on the client's map; returns the map. */
	private static Object press(TestClient c, int buttons, int x, int y)
	{
		Component map = (Component) TestClient.get(c.view(), "worldView");
		// One press with click count 1 and no popup trigger, handled on the test thread.
		TestClient.call(map, "mousePressed", new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, buttons, x, y, 1, false));
		return map;
	}

	@Test
	public void aClickMovesTheOwnAvatarForEveryone() throws Exception
	{
		press(alice, InputEvent.BUTTON1_MASK, 200, 50);
		int aliceId = alice.id(TestClient.get(alice.game(), "myAvatar"));
		// Alice's own map moves at once, with no wait. The tests compare index 0 with the click's
		// x and index 2 with its y.
		assertEquals(200, drawnAt(alice, aliceId)[0]);
		TestClient.await(() -> drawnAt(bob, aliceId) != null && drawnAt(bob, aliceId)[0] == 200
				&& drawnAt(bob, aliceId)[2] == 50, "Bob's map shows Alice where she went");
	}

	@Test
	public void aNewcomerSeesTheOthersWhereTheyAre() throws Exception
	{
		press(alice, InputEvent.BUTTON1_MASK, 300, 60);
		int aliceId = alice.id(TestClient.get(alice.game(), "myAvatar"));
		TestClient carol = TestClient.entered(server.getPort(), "nickname=Carol", served);
		try
		{
			// well before Alice's position goes out again, 8 s after her click
			long end = System.currentTimeMillis() + 2000;
			// Polls only 2 s, so Alice's position has to arrive when Carol joins, not with the
			// next periodic send.
			while (drawnAt(carol, aliceId) == null && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertNotNull("Carol's map shows Alice at once", drawnAt(carol, aliceId));
			assertEquals(300, drawnAt(carol, aliceId)[0]);
			assertEquals(60, drawnAt(carol, aliceId)[2]);
			int carolId = carol.id(TestClient.get(carol.game(), "myAvatar"));
			int[] carolAt = drawnAt(carol, carolId);
			TestClient.await(() -> drawnAt(alice, carolId) != null, "Alice's map shows Carol");
			assertEquals("Alice sees Carol where Carol is", carolAt[0], drawnAt(alice, carolId)[0]);
			assertEquals(carolAt[2], drawnAt(alice, carolId)[2]);
		} finally
		{
			carol.close();
		}
	}

	@Test
	public void beamToMovesNextToTheOther() throws Exception
	{
		press(alice, InputEvent.BUTTON1_MASK, 100, 40);
		int aliceId = alice.id(TestClient.get(alice.game(), "myAvatar"));
		int bobId = bob.id(TestClient.get(bob.game(), "myAvatar"));
		TestClient.await(() -> drawnAt(bob, aliceId) != null && drawnAt(bob, aliceId)[0] == 100, "Alice moved");

		// the avatar popup on Alice in Bob's map: a right click on her, then "Beam To"
		Object bobMap = press(bob, InputEvent.BUTTON3_MASK, 100, 45);
		TestClient.call(bobMap, "actionPerformed", new java.awt.event.ActionEvent(bobMap, 0, "beamto"));
		// Bob lands at (110, 50): 10 right of and 10 below Alice at (100, 40). drawnAt may still
		// be null here; the exception counts as not yet.
		TestClient.await(() -> drawnAt(bob, bobId)[0] == 110 && drawnAt(bob, bobId)[2] == 50, "Bob beams next to Alice");
		TestClient.await(() -> drawnAt(alice, bobId) != null && drawnAt(alice, bobId)[0] == 110,
				"Alice sees Bob arrive");
	}
}
