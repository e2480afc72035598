import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class BXApplet extends Applet implements BXSharedEventListener, AppletBridge
{

	/*
	 * Reads the applet parameters and shows a label if a fatal parameter
	 * error was found. A running instance is stopped first.
	 */
	public void init()
	{
		// init may run again while an instance is live, so the old one is stopped first. That
		// drops its listeners and connection before the parameters are read again.
		if (instance != null)
			instance.stop();
		// startupError is static, so it must be reset here. Otherwise an error from an earlier run
		// would block this one.
		startupError = null;

		// read parameters
		UiStrings.readParams(this);
	
		htmlFrame = readString("htmlframe", "_blank");

		URL codebase = getCodeBase();
		String protocol = codebase.getProtocol();
		// Each failing check overwrites startupError, so only the last failing check's message is
		// shown.
		if (!protocol.equals("http"))
			startupError = UiStrings.messages[17];

		// -1 serves as both the default and the "missing" marker, so a port parameter of -1 also
		// counts as missing.
		if (readInt("port", -1) == -1)
			startupError = UiStrings.messages[19] + "port " + UiStrings.messages[20];

		if (getParameter("startroom") == null)
			startupError = UiStrings.messages[19] + "startroom " + UiStrings.messages[20];

		showErrorLabel(startupError);
	}

	/*
	 * Creates the view and the server connection and starts both, unless
	 * init() found a fatal parameter error.
	 */
	public void start()
	{
		String title = UiStrings.messages[14] + APP_TITLE;
		showStatus(title);

		// From here until stop(), getApplet() returns this instance.
		instance = this;

		// derive root component
		container = this;
		// When b_frame is true, the view lives in a separate AppletFrame instead of the applet,
		// and stop() disposes that frame.
		if (readBoolean("b_frame", APP_FLAG_C))
			container = new AppletFrame(this);

		// With a startup error nothing is created, and the applet shows only the label added in
		// init().
		if (startupError == null)
		{
			// create components
			view = new WorldPanel(this, container);

			try
			{
				connection = new GameClient(this, view);
			} catch (Exception ex)
			{
				// If the client cannot be built, the view already exists but is never started. The
				// error label is added to the applet.
				showErrorLabel(ex + UiStrings.messages[18]);
				return;
			}

			// glue components
			if (connection != null)
				connection.start(getCodeBase().getHost(), readInt("port", -1), readString("csserver", null),
						readInt("csport", 0));
			if (view != null)
				view.start();
		}
	}

	/*
	 * This is the applet's shutdown handler. It drops all listeners and
	 * stops the connection and the view.
	 */
	public void stop()
	{
		String title = UiStrings.messages[15] + APP_TITLE;
		showStatus(title);

		instance = null;

		// shut down all listeners
		if (listeners != null)
			synchronized (this)
			{
				// Cleared under the same lock used by the add and remove methods.
				listeners.removeAllElements();
				listeners = null;
			}
		// shut down components
		if (connection != null)
		{
			connection.stop();
			// give the client thread a chance to exit
			connection.join(1000);
			connection = null;
		}
		if (view != null)
		{
			view.stop();
			view = null;
		}
		if (container instanceof Frame)
		{
			((Frame) container).dispose();
		}
	}

	/*
	 * Returns the applet's name, copyright, release, version and date,
	 * line by line.
	 */
	public String getAppletInfo()
	{
		String version = "5.1";
		String sysdate = "29.05.2001";
		String line = "5100504";
		return "\n" + "name: " + APP_TITLE + "\ncopyright: Example Software Corp.\nrelease: " + version
				+ "\nversion: " + line + "\nfrom: " + sysdate;
	}

	public static BXApplet getApplet()
	{
		return instance;
	}

	////////////////////// sharing events ////////////////////////////////

	public void addSharedEventListener(BXSharedEventListener l)
	{
		if (listeners == null)
			listeners = new Vector();
		synchronized (this)
		{
			// Duplicates are ignored, so each listener gets an event once.
			if (!listeners.contains(l))
			{
				listeners.addElement(l);
			}
		}
	}

	public void removeSharedEventListener(BXSharedEventListener l)
	{
		if (listeners == null)
			return;
		synchronized (this)
		{
			// A null argument removes every listener, and the empty check below then sets the list
			// to null.
			if (l == null)
				listeners.removeAllElements();
			if (listeners.contains(l))
			{
				listeners.removeElement(l);
			}
			// An empty list becomes null so onSharedEvt can return at once.
			if (listeners.isEmpty())
				listeners = null;
		}
	}

	public void sendSharedEvt(int evtID, String evtData)
	{
		if (connection != null)
			connection.sendSharedEvent(evtID, evtData);
	}

	public void onSharedEvt(int evtID, String evtData)
	{
		// read once: stop() may set the list to null meanwhile
		Vector current = listeners;
		if (current == null)
			return;
		// notify all listeners; a copy is walked, so removing a broken one skips no other
		Enumeration elements = ((Vector) current.clone()).elements();
		BXSharedEventListener l = null;
		while (elements.hasMoreElements())
		{
			try
			{
				l = (BXSharedEventListener) elements.nextElement();
				// A listener that throws any Exception is removed, and the loop goes on with the
				// rest.
				l.onSharedEvt(evtID, evtData);
			} catch (Exception ex)
			{
				// something went wrong, we assume that this is because
				// the listener is broken. thus we remove it.
				removeSharedEventListener(l);
			}
		}
	}

	//////////////////// methods for dialogs //////////////////////////////////

	protected Frame getFrame()
	{
		// With an extra frame, that frame owns dialogs. Otherwise the parents are walked up to the
		// nearest Frame, giving null if none is found.
		if (container instanceof Frame)
			return (Frame) container;
		Frame f = null;
		Component c = this;
		// look for a parent frame
		while (f == null)
		{
			if (c instanceof Frame)
				f = (Frame) c;
			else
				c = c.getParent();
			// if above root then abort
			if (c == null)
				break;
		}
		return f;
	}

	public void showDocument(String url, String target)
	{
		// Ignored while the applet is inactive. The url is resolved against the document base, a
		// null target falls back to the htmlframe parameter (default _blank), and malformed urls
		// are dropped silently.
		if (isActive() && url != null)
			try
			{
				URL doc = new URL(getDocumentBase(), url);
				if (target == null)
					target = htmlFrame;
				getAppletContext().showDocument(doc, target);
			} catch (MalformedURLException ex)
			{
			}
	}

	//////////////////////// helpers for attr reading //////////////////////////

	protected Image loadImageParam(String attr)
	{
		String file = getParameter(attr);
		return loadImage(file);
	}

	protected Image loadImage(String file)
	{
		if (file == null) // if no image is specified
			return null;
		Image img = getImage(getCodeBase(), file);
		if (img == null)
			return null;

		if (tracker == null)
			tracker = new MediaTracker(this);
		// Each image gets its own tracker ID, so waitForID blocks for this image only. The counter
		// is static and shared by all instances.
		tracker.addImage(img, ++imageCounter);
		try
		{
			// and wait for it
			tracker.waitForID(imageCounter);
			// A load error or an interrupted wait returns null, so callers must accept null.
			if (tracker.isErrorID(imageCounter))
				img = null;
		} catch (InterruptedException ex)
		{
			img = null;
		}
		return img;
	}

	protected Color readColor(String attr, Color defaultColor)
	{
		String color = getParameter(attr);
		return parseColor(color, defaultColor);
	}

	protected static Color parseColor(String color, Color defaultColor)
	{
		if (color == null)
			return defaultColor;
		try
		{
			// Parsed as hex RGB, e.g. "FF0000" gives red. A leading "#" or other invalid text
			// gives the default.
			return new Color(Integer.parseInt(color, 16));
		} catch (NumberFormatException ex)
		{
		}
		return defaultColor;
	}

	protected int readFontStyle(String attr, int defaultStyle)
	{
		String weight = getParameter(attr);
		// Any value other than BOLD or ITALIC (case ignored) gives PLAIN. Only a missing parameter
		// gives the default.
		if (weight != null)
			if (weight.equalsIgnoreCase("BOLD"))
				return Font.BOLD;
			else if (weight.equalsIgnoreCase("ITALIC"))
				return Font.ITALIC;
			else
				return Font.PLAIN;
		else
			return defaultStyle;
	}

	protected Vector readChatColors()
	{
		// Holds pairs as [name1, color1, name2, color2, ...]. Reading stops at the first c_chatN
		// that is missing or not hex, so numbering must run without gaps from 1. A missing or
		// empty name skips the pair without stopping.
		Vector colors = new Vector(10, 10);
		String entry;
		int loop = 1;
		String name = "c_chat" + loop;
		Color value;
		value = readColor(name, null);
		while (value != null)
		{
			entry = getParameter(name + "Name");
			if (entry != null && entry.length() > 0)
			{
				colors.addElement(entry);
				colors.addElement(value);
			}
			name = "c_chat" + ++loop;
			value = readColor(name, null);
		}
		return colors;
	}

	protected Vector readChatNames(String name)
	{
		// Same pair layout, but the color stays the raw string. Stops at the first missing <name>N
		// + "Name" parameter, and an empty name or color skips that pair.
		Vector colors = new Vector(10, 10);
		String entry;
		String color;
		int loop = 1;
		entry = getParameter(name + loop + "Name");
		while (entry != null)
		{
			if (entry.length() > 0)
			{
				color = getParameter(name + loop);
				if (color != null && color.length() > 0)
				{
					colors.addElement(entry);
					colors.addElement(color);
				}
			}
			loop++;
			entry = getParameter(name + loop + "Name");
		}
		return colors;
	}

	public String readString(String attr, String defaultString)
	{
		String s = getParameter(attr);
		if (s != null)
			return new String(s);
		else
			return defaultString;
	}

	public boolean readBoolean(String attr, boolean defaultBool)
	{
		String tf = getParameter(attr);
		if (tf != null)
			return Boolean.valueOf(tf).booleanValue();
		else
			return defaultBool;
	}

	protected int readInt(String attr, int defaultInt)
	{
		String strInt = getParameter(attr);
		if (strInt != null)
			try
			{
				return Integer.parseInt(strInt);
			} catch (NumberFormatException ex)
			{
			}
		return defaultInt;
	}

	protected int readIntInRange(String attr, int defaultInt, int min, int max)
	{
		int i = readInt(attr, defaultInt);
		// Bounds are inclusive, and an out-of-range value gives the default, not the nearest
		// bound. For example, 50 with min 1 and max 10 gives defaultInt.
		if (i >= min && i <= max)
			return i;
		else
			return defaultInt;
	}

	private void showErrorLabel(String errorMsg)
	{
		if (errorMsg != null)
		{
			Label l = new Label(errorMsg, Label.CENTER);
			l.setFont(new Font(getFont().getName(), Font.BOLD, getFont().getSize()));
			l.setForeground(readColor("cf_chat", Color.white));
			l.setBackground(readColor("cb_chat", Color.black));
			// A one-cell grid lets the label fill the whole applet.
			setLayout(new GridLayout(1, 1));
			add(l);
		}
	}

	public final static String APP_TITLE = "Example Chat";
	public final static boolean APP_FLAG_A = false;
	public final static boolean APP_FLAG_B = true;
	public final static boolean APP_FLAG_C = false; // start with extra frame					

	///////////////////////// the applet's data /////////////////////////////

	// a static field to store a reference to the instanciated applet
	private static BXApplet instance = null;

	// disallow sessions with fatal parameter errors
	private static String startupError = null;
	// counter for attaching the images to the tracker
	private static int imageCounter;

	// the listener list for sharing events

	private Vector listeners;
	private String htmlFrame;

	// helpers for image loading
	private MediaTracker tracker;

	// the server connection
	private GameClient connection;

	// the view:

	private WorldPanel view;

	// the container
	private Container container;

}
