import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 15, 16 and 18: the chat display, control lines from another member, the separate window. */
public class DisplayTest
{
	private CommunityServer server;
	private HttpServer codebase;
	private final List<TestClient> clients = new ArrayList<>();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void start() throws Exception
	{
		server = TestServer.start();
		codebase = TestServer.codebase();
		out = System.out;
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void stop()
	{
		System.setOut(out);
		for (TestClient c : clients)
			c.close();
		server.stop();
		codebase.stop(0);
	}

	private TestClient enter(String name, String... overrides) throws Exception
	{
		String[] all = new String[overrides.length + 2];
		all[0] = "nickname=" + name;
		all[1] = "codebase=http://localhost:" + codebase.getAddress().getPort() + "/";
		System.arraycopy(overrides, 0, all, 2, overrides.length);
		TestClient client = TestClient.entered(server.getPort(), all);
		clients.add(client);
		return client;
	}

	private void awaitPrinted(String text)
	{
		TestClient.await(() -> printed.toString().contains(text), "the host prints " + text);
	}

	/** The segments of the chat row holding the given text. */
	private static Vector row(TestClient c, String text)
	{
		for (Vector row : (Vector[]) TestClient.get(TestClient.get(c.view(), "activeChat"), "rowElements"))
			if (row != null)
				for (Object segment : row)
					if (String.valueOf(TestClient.call(segment, "getContent")).contains(text))
						return row;
		return null;
	}

	private static Object segment(Vector row, String text)
	{
		for (Object segment : row)
			if (text.equals(TestClient.call(segment, "getContent")))
				return segment;
		return null;
	}

	@Test
	public void colourImageAndFontTagsRender() throws Exception
	{
		String[] tags = { "c_chat1=FF0000", "c_chat1Name=:red:", "u_chat1=images/me.png", "u_chat1Name=:me:",
				"fs_start=[", "fs_stop=]", "fs_max=20", "f_bold=*b*" };
		TestClient alice = enter("Alice", tags);
		TestClient bob = enter("Bob", tags);
		alice.say("plain :red:red [14]big *b*bold :me:");
		TestClient.await(() -> row(bob, "plain") != null && row(bob, "plain").size() >= 6, "the line is laid out");
		Vector row = row(bob, "plain");
		assertEquals(new Color(0xFF0000), TestClient.call(segment(row, "red "), "getColor"));
		assertEquals(14, ((java.awt.Font) TestClient.call(segment(row, "big "), "getFont")).getSize());
		assertTrue(((java.awt.Font) TestClient.call(segment(row, "bold "), "getFont")).isBold());
		assertTrue(row.stream().anyMatch(s -> TestClient.call(s, "getContent") instanceof Image));

		// a word too long for the row, then a colour: the coloured text keeps its first letter
		alice.say("W".repeat(100) + ":red:rest");
		TestClient.await(() -> row(bob, "rest") != null, "the text after the long word shows whole");
	}

	@Test
	public void aPictureWiderThanTheChatIsShown() throws Exception
	{
		String[] tags = { "u_chat1=images/world.png", "u_chat1Name=:w:" };
		TestClient alice = enter("Alice", tags);
		TestClient bob = enter("Bob", tags);
		alice.say("wide :w: after");
		TestClient.await(() -> row(bob, "after") != null, "the line is laid out around the picture");
	}

	@Test
	public void theNewestRowIsFoundWhenItAloneIsInView() throws Exception
	{
		TestClient alice = enter("Alice", "i_pub=0"); // no rows: the default number is kept
		alice.say("one");
		alice.awaitChat("Alice:    one");
		Object chat = TestClient.get(alice.view(), "activeChat");
		int last = (Integer) TestClient.get(chat, "lastRow");
		int above = 0;
		for (int i = 0; i < last; i++)
			above += ((int[]) TestClient.get(chat, "rowHeights"))[i];
		TestClient.set(chat, "scrollPixels", -above - 1);
		assertEquals(last, ((int[]) TestClient.call(chat, "findVisibleRow"))[0]);
	}

	@Test
	public void clickingALinkOpensTheDocument() throws Exception
	{
		TestClient alice = enter("Alice", "b_link=true");
		TestClient bob = enter("Bob", "b_link=true");
		alice.say("see http://example.org/page now");
		TestClient.await(() -> row(bob, "http://example.org/page") != null, "the link shows");
		Object chat = TestClient.get(bob.view(), "activeChat");
		Vector[] rows = (Vector[]) TestClient.get(chat, "rowElements");
		Vector row = row(bob, "http://example.org/page");
		Object link = segment(row, "http://example.org/page");
		assertTrue((Boolean) TestClient.call(link, "isUnderlined"));
		int y = 0;
		while (rows[(Integer) TestClient.call(chat, "rowIndexAt", 5, y)] != row)
			y++;
		int x = (Integer) TestClient.call(link, "getStartX") + 1;
		TestClient.call(chat, "mousePressed", new MouseEvent((Component) chat, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
		awaitPrinted("showDocument http://example.org/page _blank");
	}

	@Test
	public void localCommandsActInPlace() throws Exception
	{
		TestClient alice = enter("Alice", "options=/opt", "optionsUrl=http://example.org/options");
		TestClient bob = enter("Bob");
		alice.say("getAppletInfo");
		alice.awaitChat("name: Example Chat");
		alice.say("_logTime 0");
		alice.say("/opt please");
		awaitPrinted("showDocument http://example.org/options _blank");
		alice.say("after");
		alice.awaitChat("\nAlice:    after");
		TestClient.await(() -> alice.chat().contains("\n\n"), "_logTime 0 prints a bare line");
		Thread.sleep(500);
		assertFalse(bob.chat().contains("getAppletInfo") || bob.chat().contains("/opt"));
	}

	@Test
	public void controlLinesFromAnotherMemberAct() throws Exception
	{
		TestClient alice = enter("Alice");
		TestClient bob = enter("Bob");
		TestClient.await(() -> alice.avatar("Bob") != null, "Bob listed");
		Object game = bob.game();
		TestClient.call(game, "sendChatText", "\u0001\u001f0\u0001");
		alice.awaitChat("** chat now moderated by Bob **");
		TestClient.call(game, "sendChatText", "\u0001\u001f1\u0001");
		alice.awaitChat("** chat no longer moderated **");

		TestClient.call(game, "sendChatText", "\u0001\u00060 http://example.org/news _top\u0001");
		awaitPrinted("showDocument http://example.org/news _top");

		TestClient.call(game, "sendChatText", "\u0001\u000bimages/world.png\u0001");
		TestClient.await(() -> TestClient.get(TestClient.get(alice.view(), "worldView"), "image") != null,
				"the background changes");

		TestClient.call(game, "sendChatText", "\u0001\u00070 Garden@garden\u0001");
		alice.awaitChat("Alice, welcome in \"Garden\"");
	}

	@Test
	public void openRoomReplaceOpensADocumentInstead() throws Exception
	{
		TestClient alice = enter("Alice", "openroomreplace=garden'http://example.org/garden.html'_top");
		Object garden = ((java.util.Hashtable) TestClient.get(alice.game(), "rooms")).get("Garden");
		TestClient.call(alice.game(), "connect2Room", garden);
		awaitPrinted("showDocument http://example.org/garden.html _top");
		assertEquals("Lobby", TestClient.call(TestClient.call(alice.game(), "get_curRoom"), "getName"));
	}

	@Test
	public void separateWindowClosesTheApplet() throws Exception
	{
		TestClient alice = enter("Alice", "b_frame=true");
		TestClient bob = enter("Bob");
		TestClient.await(() -> bob.members().contains("Alice"), "Alice listed");
		Frame frame = (Frame) alice.awaitWindow("AppletFrame");
		assertTrue(frame.isAncestorOf((Component) alice.view()));
		frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		bob.awaitChat("Alice left the group.");
		assertFalse(frame.isDisplayable());
	}
}
