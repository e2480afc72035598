/*
 * Starts a client on a free port with no server running. It checks either that the chat view opens
 * with an input field or, for bad parameters, that the applet has no view and shows an error label
 * as its first component.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Label;

import org.junit.After;
import org.junit.Test;

/** Job 1: the host starts BXApplet; the parameters decide between the chat view and the error label. */
public class StartTest
{
	private TestClient client;

	@After
	public void close()
	{
		client.close();
	}

	@Test
	public void exampleParametersOpenTheChatView() throws Exception
	{
		client = new TestClient(TestClient.params(TestServer.freePort()));
		client.awaitChat("Connecting to Community Server ...");
		assertTrue(client.get(client.view(), "inputField") != null);
	}

	private String errorLabel(String... overrides) throws Exception
	{
		// Each override empties a required parameter or gives a file codebase. The label text is
		// returned for comparison.
		client = new TestClient(TestClient.params(TestServer.freePort(), overrides));
		Container applet = (Container) client.applet();
		assertEquals(null, TestClient.get(applet, "view"));
		return ((Label) applet.getComponent(0)).getText();
	}

	@Test
	public void missingStartroomShowsTheErrorLabel() throws Exception
	{
		assertEquals("Error in html frame: startroom is missing!", errorLabel("startroom="));
	}

	@Test
	public void missingPortShowsTheErrorLabel() throws Exception
	{
		assertEquals("Error in html frame: port is missing!", errorLabel("port="));
	}

	@Test
	public void fileCodebaseIsRefused() throws Exception
	{
		assertEquals("No chat possible in a local environment.", errorLabel("codebase=file:/tmp/"));
	}
}
