/*
 * Drives several hosted chat clients against one CommunityServer, started fresh for each test, and
 * checks what each member's chat text, member list and room list show after the others act.
 * Members join through enter, which records each client so the @After method closes it before the
 * server stops. A client a test has already closed stays in that list and is closed once more at
 * teardown. Actions go through reflection on each client's view and game objects, by setting
 * fields and calling action handlers, and results are awaited as text because they travel through
 * the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Event;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3, 5 to 10, 17 and 19 of JOBS.md: members of one room against the stand-in server. */
public class ChatTest
{
	/**
	 * Reassigned in reconnectsAfterTheServerRestarts, so teardown stops whichever server is
	 * current at the end of the test.
	 */
	private CommunityServer server;
	/**
	 * JUnit 4 makes a new instance for each test method, so this list starts empty for every test.
	 */
	private final List<TestClient> clients = new ArrayList<>();

	@Before
	public void startServer() throws Exception
	{
		server = TestServer.start();
	}

	@After
	public void stop()
	{
		for (TestClient c : clients)
			c.close();
		server.stop();
	}

	/**
	 * Puts the nickname first and the overrides after it, e.g. enter("Alice", "i_name=2") builds
	 * {"nickname=Alice", "i_name=2"}.
	 */
	private TestClient enter(String name, String... overrides) throws Exception
	{
		String[] all = new String[overrides.length + 1];
		all[0] = "nickname=" + name;
		System.arraycopy(overrides, 0, all, 1, overrides.length);
		// The client is added to the list before it is returned, so teardown closes it even if a
		// later assertion fails.
		TestClient client = TestClient.entered(server.getPort(), all);
		clients.add(client);
		return client;
	}

	@Test
	public void entersTheStartRoom() throws Exception
	{
		TestClient alice = enter("Alice");
		assertTrue(alice.chat().contains("Connecting to Community Server ..."));
		assertTrue(alice.chat().contains("Alice, welcome in \"Lobby\""));
		assertTrue(alice.members().contains("Alice"));
		// A room row reads as the member count in brackets before the name, here one member in
		// Lobby.
		TestClient.await(() -> alice.rooms().contains("(1) Lobby"), "the room list shows the scene list");
	}

	@Test
	public void publicLinesReachEveryMember() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		alice.say("hello there");
		// The sender gets its own line back, in the form name, colon, four spaces, text.
		alice.awaitChat("Alice:    hello there");
		bob.awaitChat("Alice:    hello there");

		// the Send button (FLAG_LOCK in i_ui) sends the field's text too
		TestClient.call(TestClient.get(bob.view(), "inputField"), "setText", "from the button");
		Button send = (Button) TestClient.get(bob.view(), "sendButton");
		TestClient.call(bob.view(), "action", new Event(send, Event.ACTION_EVENT, null), null);
		alice.awaitChat("Bob:    from the button");
	}

	@Test
	public void membersComeAndGo() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient.await(() -> alice.members().contains("Bob"), "Bob is listed");
		alice.awaitChat("Bob entered the group.");
		TestClient bob2 = enter("Bob");
		// A second member who enters with a name already present is listed with " (2)" after it.
		TestClient.await(() -> alice.members().contains("Bob (2)"), "the second Bob is listed as Bob (2)");

		bob.close();
		alice.awaitChat("Bob left the group.");
		// The trailing newline keeps this check from matching the "Bob (2)" entry, which still
		// contains "Bob".
		TestClient.await(() -> !alice.members().contains("Bob\n"), "the first Bob is gone");
		assertTrue(alice.members().contains("Bob (2)"));
	}

	@Test
	public void aFullMemberListKeepsTheOthersWhenOneLeaves() throws Exception
	{
		// Only Alice's client gets i_name=2. With Bob in the room the list holds two names, and
		// after Bob leaves it must still hold Alice.
		TestClient alice = enter("Alice", "i_name=2");
		TestClient bob = enter("Bob");
		TestClient.await(() -> alice.members().contains("Bob"), "Bob is listed");
		bob.close();
		TestClient.await(() -> !alice.members().contains("Bob") && alice.members().contains("Alice"),
				"only Bob leaves the list");
	}

	@Test
	public void whisperGoesToOneMemberOnly() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient carol = enter("Carol");
		TestClient.await(() -> alice.avatar("Bob") != null && alice.avatar("Carol") != null, "all listed");

		// The same "whisper" action toggles whispering: the first call starts it and the second
		// stops it, as the two notices show.
		alice.memberAction("Bob", "whisper");
		alice.awaitChat("Whispering to Bob started now!");
		alice.say("just for you");
		bob.awaitChat("just for you");
		alice.memberAction("Bob", "whisper");
		alice.awaitChat("Whispering to Bob stopped again!");
		alice.say("for all");
		carol.awaitChat("Alice:    for all");
		// Carol is checked only after the later public line has reached her.
		assertFalse(carol.chat().contains("just for you"));
		assertTrue(bob.chat().contains("Alice whispered to you"));
		assertTrue(alice.chat().contains("You whispered to Bob"));
	}

	@Test
	public void whisperTextTagPicksTheTarget() throws Exception
	{
		// Two text tags, both valid at position 0: "/w" plus a name picks the whisper target, and
		// "/" plus text whispers to it. Only Alice's client gets them, since only she types them.
		String[] tags = { "textTag1=/w", "textTag1Action=selectwhisper", "textTag1Validpos=0",
				"textTag2=/", "textTag2Action=whisper", "textTag2Validpos=0" };
		TestClient alice = enter("Alice", tags);
		TestClient bob = enter("Bob");
		TestClient carol = enter("Carol");
		TestClient.await(() -> alice.avatar("Bob") != null && alice.avatar("Carol") != null, "all listed");

		alice.say("/w Bob");
		alice.say("/ psst");
		bob.awaitChat("psst");
		alice.say("aloud");
		carol.awaitChat("aloud");
		assertFalse(carol.chat().contains("psst"));
	}

	@Test
	public void ignoredMemberIsNotShown() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient.await(() -> bob.avatar("Alice") != null, "Alice listed");
		bob.memberAction("Alice", "ignore");
		alice.say("can you hear me");
		alice.say("marker");
		TestClient.await(() -> alice.chat().contains("marker"), "sent");
		// An absence can't be awaited, so the test waits 1.5 s after Alice's marker line shows
		// before checking that Bob's chat lacks the ignored line.
		Thread.sleep(1500);
		assertFalse(bob.chat().contains("can you hear me"));

		// A second "ignore" on the same member lifts the ignore, so Bob sees Alice's next line.
		bob.memberAction("Alice", "ignore");
		alice.say("again");
		bob.awaitChat("Alice:    again");
	}

	/**
	 * Waits until the inviter knows the invitee, asks for a private chat and awaits the waiting
	 * notice. The caller then answers the invitee's dialog.
	 */
	private void invite(TestClient from, TestClient to, String toName) throws Exception
	{
		TestClient.await(() -> from.avatar(toName) != null, toName + " listed");
		from.memberAction(toName, "private");
		from.awaitChat("Waiting for private chat with: " + toName);
	}

	@Test
	public void privateChatOpensAndCloses() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient carol = enter("Carol");
		invite(alice, bob, "Bob");
		// The invitee answers in a PeerAnswerDialog: okButton accepts, cancelButton refuses.
		TestClient.press(bob.awaitWindow("PeerAnswerDialog"), "okButton");
		alice.awaitChat("Private chat established with: Bob");
		bob.awaitChat("Private chat established with: Alice");
		assertTrue(((Button) TestClient.get(alice.view(), "hangupButton")).isVisible());

		alice.say("only us");
		bob.awaitChat("only us");
		bob.say("indeed");
		alice.awaitChat("indeed");
		// Half a second is allowed for a stray line to reach Carol before the absence check.
		Thread.sleep(500);
		assertFalse(carol.chat().contains("only us"));

		Button quit = (Button) TestClient.get(alice.view(), "hangupButton");
		// Quitting sends an ACTION_EVENT from hangupButton into the view. The peer is told, and
		// its own hangup button is hidden again.
		TestClient.call(alice.view(), "action", new Event(quit, Event.ACTION_EVENT, null), null);
		bob.awaitChat("Alice closed the private chat.");
		TestClient.await(() -> !((Button) TestClient.get(bob.view(), "hangupButton")).isVisible(), "Bob's Quit hides");
	}

	@Test
	public void deniedInvitationIsReported() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		invite(alice, bob, "Bob");
		TestClient.press(bob.awaitWindow("PeerAnswerDialog"), "cancelButton");
		alice.awaitChat("Bob doesn't want to chat with you.");
	}

	@Test
	public void unansweredInvitationIsReported() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		invite(alice, bob, "Bob");
		bob.awaitWindow("PeerAnswerDialog");
		// Rather than waiting the full time, peerDeadline is set to 0 so the deadline counts as
		// past. Alice then gets the busy notice and Bob's dialog closes.
		TestClient.set(bob.view(), "peerDeadline", 0L); // the 30 seconds have passed
		alice.awaitChat("Bob is busy. Please try again later.");
		TestClient.await(() -> bob.window("PeerAnswerDialog") == null, "Bob's dialog closes");
	}

	@Test
	public void roomsChangeFromTheListAndShowCounts() throws Exception
	{
		// Carol starts in Garden, so once Alice and Bob are in Lobby the list should read (2)
		// Lobby and (1) Garden.
		TestClient carol = enter("Carol", "startroom=Garden@garden");
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient.await(() -> alice.members().contains("Bob"), "Bob listed");
		TestClient.call(bob.game(), "requestSceneList");
		TestClient.await(() -> bob.rooms().contains("(2) Lobby") && bob.rooms().contains("(1) Garden"),
				"the room list shows the member counts:\n" + bob.rooms());

		// the room list popup's "Open" on the row of room1
		Object roomList = TestClient.get(bob.view(), "roomList");
		// Garden is looked up by name in the game's rooms table. Its rank is passed to
		// findRoomByHandle, and the room returned becomes the list's selection before the command
		// "o" runs the popup's Open.
		Object garden = ((java.util.Hashtable) TestClient.get(bob.game(), "rooms")).get("Garden");
		int row = (Integer) TestClient.call(garden, "getRank");
		TestClient.set(roomList, "selectedRoom", TestClient.call(bob.game(), "findRoomByHandle", row));
		TestClient.call(roomList, "actionPerformed", new java.awt.event.ActionEvent(roomList, 0, "o"));
		bob.awaitChat("Bob, welcome in \"Garden\"");
		TestClient.await(() -> bob.members().contains("Carol"), "Carol is listed in the new room");
		// Alice stays in Lobby and sees Bob leave it.
		alice.awaitChat("Bob left the group.");

		// an emptied room leaves the list, and is listed again once entered again
		carol.close();
		bob.close();
		// Each poll asks for a new scene list before reading the rows.
		TestClient.await(() -> {
			TestClient.call(alice.game(), "requestSceneList");
			return !alice.rooms().contains("Garden");
		}, "the empty Garden leaves the list");
		// Goes through enter so teardown also closes Dave's client.
		enter("Dave", "startroom=Garden@garden");
		TestClient.await(() -> {
			TestClient.call(alice.game(), "requestSceneList");
			return alice.rooms().contains("(1) Garden");
		}, "Garden is listed again");
	}

	@Test
	public void reconnectsAfterTheServerRestarts() throws Exception
	{
		TestClient alice = enter("Alice");
		int port = server.getPort();
		// The new server takes the same port and goes into the field, so teardown stops it.
		server.stop();
		server = new CommunityServer(port);
		alice.awaitChat("Community Server has been stopped");
		// Splitting on "welcome in" into 3 parts means the phrase occurs exactly twice: the first
		// entry and the entry after reconnecting.
		TestClient.await(() -> alice.chat().split("welcome in").length == 3, "Alice enters again");
	}

	@Test
	public void aSecondStartInTheSameRuntimeStopsTheFirst() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient.await(() -> bob.members().contains("Alice"), "Alice listed");
		// Loads AppletHost through Alice's own class loader and builds a second host with the same
		// nickname in the same runtime. That host is not in clients, so the finally block closes
		// it even when the await fails.
		Object again = alice.loader.loadClass("AppletHost").getConstructor(java.util.Properties.class)
				.newInstance(TestClient.params(server.getPort(), "nickname=Alice"));
		try
		{
			bob.awaitChat("Alice left the group.");
		} finally
		{
			TestClient.call(again, "close");
		}
	}

	@Test
	public void leavingLogsOff() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient.await(() -> alice.members().contains("Bob"), "Bob listed");
		bob.close();
		alice.awaitChat("Bob left the group.");
		assertFalse(alice.members().contains("Bob"));
		Thread.sleep(1000); // the scene leave follows the channel leave
		// A split into 2 parts means the leave message occurs exactly once.
		assertEquals("reported once", 2, alice.chat().split("Bob left the group.").length);
	}
}
