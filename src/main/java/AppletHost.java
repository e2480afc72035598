import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Does the part of the browser that hosted the applet: gives BXApplet its parameters and an http
 * codebase, fetches images from the codebase, prints showDocument and showStatus, and holds the
 * applet in a window (init and start on open, stop when the window closes).
 * Usage: java AppletHost params.properties [name=value ...]; "codebase", "width" and "height"
 * belong to the host, all other entries are applet parameters.
 */
public class AppletHost implements AppletStub, AppletContext
{
	private final Properties params;
	private final URL codeBase;
	private final Frame frame;
	private final Applet applet;
	private boolean active;

	public AppletHost(Properties params) throws Exception
	{
		this.params = params;
		// Serves as both code base and document base. It must parse as a URL, or the constructor
		// throws before any window exists.
		codeBase = new URL(params.getProperty("codebase", "http://localhost:8000/"));
		applet = new BXApplet();
		// The stub is set before init, so parameter lookups made during init already reach this
		// host.
		applet.setStub(this);
		frame = new Frame(BXApplet.APP_TITLE);
		frame.add(applet);
		frame.setSize(Integer.parseInt(params.getProperty("width", "640")),
				Integer.parseInt(params.getProperty("height", "480")));
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});
		// The frame is shown before init and start, so the applet is displayable while they run.
		frame.setVisible(true);
		applet.init();
		// The flag is set between init and start, so isActive is false during init and true from
		// start on.
		active = true;
		applet.start();
		// Lays out whatever the applet added to itself during init and start.
		frame.validate();
	}

	public static void main(String[] args) throws Exception
	{
		Properties params = new Properties();
		try (InputStream in = new FileInputStream(args[0]))
		{
			params.load(in);
		}
		for (int i = 1; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			// Every extra argument must contain '='; without one, indexOf gives -1 and substring
			// throws. Entries given here replace those loaded from the file.
			params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		AppletHost host = new AppletHost(params);
		// Only main ends the runtime. Hosts built directly, as the tests do, can close without
		// exiting.
		host.frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}

	public void close()
	{
		// Guarded so stop and destroy run at most once, however often close is called; the frame
		// is disposed every time.
		if (active)
		{
			active = false;
			applet.stop();
			applet.destroy();
		}
		frame.dispose();
	}

	public Applet getApplet()
	{
		return applet;
	}

	// AppletStub
	public boolean isActive() { return active; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return params.getProperty(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return null; }
	/**
	 * The image loads lazily from the URL, so it may not be complete when returned.
	 */
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
	public Applet getApplet(String name) { return null; }
	/**
	 * This host's applet is the only one it ever reports.
	 */
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	public void showStatus(String status) { System.out.println("status " + status); }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
