/*
 * Uses alice and bob from TwoMemberTest and moves objects between the room's public list and the
 * own list through the panels' popup actions. The lists are read as panel text. Each action picks
 * the entity by name from the current scene's table, opens the panel menu on it, fires the action
 * command and confirms with the dialog's okButton.
 */
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.Test;

/** Job 11: public objects and own objects, taken and dropped through the popups and the Yes/No dialog. */
public class ObjectsTest extends TwoMemberTest
{
	private String publicObjects(TestClient c) { return TestClient.text(TestClient.get(c.view(), "objectPanel")); }
	private String myObjects(TestClient c) { return TestClient.text(TestClient.get(c.view(), "myObjectPanel")); }

	/** The object panel's popup on the row of the named object, then its action, confirmed with Yes. */
	private void act(TestClient c, String panelField, String objectName, String action) throws Exception
	{
		Object panel = TestClient.get(c.view(), panelField);
		// objectPanel reads the scene's sceneObjects table, and any other panel reads myObjects.
		// If several entities share the name, the last one iterated wins. If none matches, the
		// menu is shown for null.
		Object table = TestClient.get(TestClient.call(c.game(), "get_curScene"),
				panelField.equals("objectPanel") ? "sceneObjects" : "myObjects");
		Object entity = null;
		for (Object o : ((java.util.Hashtable) table).values())
			if (objectName.equals(TestClient.call(o, "getName")))
				entity = o;
		// The menu opens at 0,0 for the entity. The command string (aTAK, aDRO or aDEL) then
		// reaches the panel as an ActionEvent.
		TestClient.call(panel, "showMenu", 0, 0, entity);
		TestClient.call(panel, "actionPerformed", new ActionEvent(panel, 0, action));
		Window dialog = c.awaitWindow("RequestObjectsDialog");
		TestClient.press(dialog, "okButton");
	}

	@Test
	public void takeAndDropMoveAnObjectBetweenTheLists() throws Exception
	{
		// room list popup "Public Objects" on the current room
		Object roomList = TestClient.get(alice.view(), "roomList");
		// The room list command "r" on the current room lists its public objects.
		TestClient.set(roomList, "selectedRoom", TestClient.call(alice.game(), "get_curRoom"));
		TestClient.call(roomList, "actionPerformed", new ActionEvent(roomList, 0, "r"));
		TestClient.await(() -> publicObjects(alice).contains("Lamp"), "the public objects are listed");

		// member popup "Request Objects" on the own avatar: My Objects
		alice.memberAction("Alice", "reqobjlst");
		TestClient.await(() -> myObjects(alice).contains("Hat"), "the own objects are listed");

		act(alice, "objectPanel", "Lamp", "aTAK");
		TestClient.await(() -> myObjects(alice).contains("Lamp") && !publicObjects(alice).contains("Lamp"),
				"Lamp moves into the own objects");

		act(alice, "myObjectPanel", "Hat", "aDRO");
		TestClient.await(() -> publicObjects(alice).contains("Hat") && !myObjects(alice).contains("Hat"),
				"Hat moves into the public objects");
		TestClient.await(() -> publicObjects(bob).contains("Hat"), "Bob's public objects show Hat");
		// No ESC character may reach Bob's chat text.
		assertFalse(bob.chat().contains("\u001b"));
	}

	@Test
	public void requestObjectsOnAPeerShowsItsObjects() throws Exception
	{
		// member popup "Request Objects" on Bob, twice
		Object panel = TestClient.get(alice.view(), "avatarObjectPanel");
		// The request runs twice, and each round must show Hat under the header "(1) Objects of
		// Bob".
		for (int i = 0; i < 2; i++)
		{
			alice.memberAction("Bob", "reqobjlst");
			TestClient.await(() -> TestClient.text(panel).contains("Hat")
					&& "(1) Objects of Bob".equals(TestClient.get(TestClient.get(panel, "chatSink"), "text")),
					"Bob's objects are listed under his name");
		}
		// A peer's objects appear only in avatarObjectPanel.
		assertFalse("a peer's objects are not the own", myObjects(alice).contains("Hat"));
	}

	@Test
	public void deleteRemovesTheObject() throws Exception
	{
		alice.memberAction("Alice", "reqobjlst");
		TestClient.await(() -> myObjects(alice).contains("Hat"), "the own objects are listed");
		act(alice, "myObjectPanel", "Hat", "aDEL");
		TestClient.await(() -> !myObjects(alice).contains("Hat"), "Hat is gone");
	}
}
