/*
 * Runs two members per test against a fresh server. It checks the 3D world object on one client
 * and the shared event API on the applet. The 3D test reads the world3D events vector for both
 * avatars, then looks in Bob's worldView objects for an entry whose index is Alice's avatar id.
 * The event tests register Proxy listeners on Bob's applet and send events from Alice's applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 13 and 14: the 3D stand-in with FLAG_3D, and the shared events API. */
public class SharedWorldTest
{
	private CommunityServer server;
	/**
	 * Teardown closes both clients, so each test must set both.
	 */
	private TestClient alice, bob;

	@Before
	public void start() throws Exception
	{
		server = TestServer.start();
	}

	@After
	public void stop()
	{
		alice.close();
		bob.close();
		server.stop();
	}

	@Test
	public void the3dControllerGetsTheOthersAndItsPilotMovesReachThem() throws Exception
	{
		// The i_ui value works out to 255 - 32 + 256 = 479.
		alice = TestClient.entered(server.getPort(), "nickname=Alice", "i_ui=" + (255 - 32 + 256));
		bob = TestClient.entered(server.getPort(), "nickname=Bob");
		Object world3D = TestClient.get(alice.view(), "world3D");
		Vector events = (Vector) TestClient.get(world3D, "events");
		// The own avatar's event is asserted at once, while the other member's arrival is awaited.
		assertTrue(events.contains("[3D] own avatar added " + alice.id(TestClient.get(alice.game(), "myAvatar")) + " Alice"));
		TestClient.await(() -> events.contains("[3D] added " + bob.id(TestClient.get(bob.game(), "myAvatar")) + " Bob"),
				"the 3D stand-in gets Bob's avatar");

		int aliceId = alice.id(TestClient.get(alice.game(), "myAvatar"));
		TestClient.await(() -> {
			Vector drawn = (Vector) TestClient.get(TestClient.get(bob.view(), "worldView"), "objects");
			return drawn != null && drawn.stream().anyMatch(v -> (Integer) TestClient.call(v, "getIndexOrZero") == aliceId);
		}, "Alice's pilot position reaches Bob's map");
	}

	@Test
	public void sharedEventsReachTheOthersListeners() throws Exception
	{
		alice = TestClient.entered(server.getPort(), "nickname=Alice");
		bob = TestClient.entered(server.getPort(), "nickname=Bob");
		TestClient.await(() -> alice.members().contains("Bob"), "Bob listed");
		Vector<String> received = new Vector<>();
		// The interface must come from Bob's loader: the same class name loaded by another class
		// loader is a different type.
		Class listenerType = bob.loader.loadClass("BXSharedEventListener");
		Object listener = Proxy.newProxyInstance(bob.loader, new Class[] { listenerType }, (proxy, method, args) -> {
			if (method.getName().equals("onSharedEvt"))
				received.add(args[0] + " " + args[1]);
			// Answers hashCode and equals so the proxy can be held and removed from a collection,
			// with distinct hash codes 1 and 2 keeping the two proxies apart. Every other method
			// returns null.
			return method.getName().equals("hashCode") ? 1 : method.getName().equals("equals") ? proxy == args[0] : null;
		});
		Object broken = Proxy.newProxyInstance(bob.loader, new Class[] { listenerType }, (proxy, method, args) -> {
			if (method.getName().equals("onSharedEvt"))
				throw new IllegalStateException("broken");
			return method.getName().equals("hashCode") ? 2 : method.getName().equals("equals") ? proxy == args[0] : null;
		});
		// The throwing listener is added first. The working one must still get both events, and
		// the throwing one must be gone from listeners.
		TestClient.call(bob.applet(), "addSharedEventListener", broken);
		TestClient.call(bob.applet(), "addSharedEventListener", listener);

		TestClient.call(alice.applet(), "sendSharedEvt", 0, "ping");
		TestClient.call(alice.applet(), "sendSharedEvt", 1, "sync");
		TestClient.await(() -> received.contains("0 ping") && received.contains("1 sync"), "Bob's listener gets both events");
		assertFalse(((Vector) TestClient.get(bob.applet(), "listeners")).contains(broken));
		// Shared events are not shown as chat text on the sender's side.
		assertFalse(alice.chat().contains("ping"));
	}

	@Test
	public void appendTextGoesIntoTheOwnInputField() throws Exception
	{
		alice = TestClient.entered(server.getPort(), "nickname=Alice", "c_chat1=FF0000", "c_chat1Name=:crimson-coloured:");
		bob = TestClient.entered(server.getPort(), "nickname=Bob");
		java.awt.TextField field = (java.awt.TextField) TestClient.get(alice.view(), "inputField");
		field.setText(":crimson-coloured:hi ");
		// Expected caret: ":crimson-coloured:" is 18 characters, "hi " 3 and "appended" 8, so 29.
		TestClient.call(alice.applet(), "sendSharedEvt", 4, "appended");
		TestClient.await(() -> field.getText().contains("appended"), "the input field holds the appended text");
		// the caret ends the typed text, tags and all (read as the selection start: getCaretPosition
		// measures through the field's expanding getText)
		assertEquals(":crimson-coloured:hi appended".length(), field.getSelectionStart());
	}
}
