import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * One chat client as AppletHost starts it, in a class loader of its own (GameClient.myAvatar and
 * BXApplet's instance are static), reached by reflection.
 */
class TestClient
{
	/**
	 * Every reflective lookup and window match of this client goes through this loader. Classes of
	 * the same name from another client's loader are different classes.
	 */
	final ClassLoader loader;
	/**
	 * Null until the AppletHost constructor returns. It is written by the thread of
	 * startInBackground and read by the test thread, hence volatile.
	 */
	volatile Object host;

	/** The example parameters, pointed at the given server port, with name=value overrides. */
	static Properties params(int port, String... overrides) throws Exception
	{
		Properties params = new Properties();
		try (InputStream in = new FileInputStream("example/chat.properties"))
		{
			params.load(in);
		}
		// Set before the overrides, so that an override such as "nickname=Alice" wins.
		params.setProperty("port", String.valueOf(port));
		params.setProperty("nickname", "Tester");
		// Each override must hold '='. It is split at the first one, so a value may itself contain
		// '='. "b_tcp=true" sets b_tcp; "b_tcp=" removes it, which is not the same as an empty
		// value. Without '=', substring(0, -1) throws.
		for (String o : overrides)
		{
			int eq = o.indexOf('=');
			if (o.endsWith("="))
				params.remove(o.substring(0, eq));
			else
				params.setProperty(o.substring(0, eq), o.substring(eq + 1));
		}
		return params;
	}

	TestClient(Properties params) throws Exception
	{
		this(ownLoader());
		host = start(params);
	}

	private TestClient(ClassLoader loader)
	{
		this.loader = loader;
	}

	/** A class loader of its own over the built classes, so the client's statics are its own. */
	private static ClassLoader ownLoader() throws Exception
	{
		// The parent is the platform loader, not the application loader, so AppletHost and the
		// classes it uses come from target/classes through this loader and are not shared with
		// other clients.
		return new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() },
				ClassLoader.getPlatformClassLoader());
	}

	private Object start(Properties params) throws Exception
	{
		// The client starts inside this constructor, so the call lasts as long as the start does.
		return loader.loadClass("AppletHost").getConstructor(Properties.class).newInstance(params);
	}

	/** Starts the client on its own thread, for a start that waits in a modal dialog. */
	static TestClient startInBackground(Properties params) throws Exception
	{
		TestClient client = new TestClient(ownLoader());
		// An exception here ends only this thread. The test sees nothing but host staying null,
		// which makes its awaits time out.
		new Thread(() -> {
			try
			{
				client.host = client.start(params);
			} catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}).start();
		return client;
	}

	/** A client entered into the start room of the example parameters. */
	static TestClient entered(int port, String... overrides) throws Exception
	{
		TestClient client = new TestClient(params(port, overrides));
		client.awaitChat("welcome in");
		return client;
	}

	/**
	 * These re-read through reflection on every call, so they throw while the client is still
	 * starting. holds() counts that as false.
	 */
	Object applet() { return call(host, "getApplet"); }
	Object view() { return get(applet(), "view"); }
	Object game() { return get(applet(), "connection"); }

	/** Types a line into the input field and presses Enter. */
	void say(String line)
	{
		Object field = get(view(), "inputField");
		call(field, "setText", line);
		// Calls the field's handler directly on the test thread, not through the AWT event queue.
		call(field, "actionPerformed", new java.awt.event.ActionEvent(field, 0, line));
	}

	String chat() { return text(get(view(), "activeChat")); }
	String members() { return text(get(view(), "avatarList")); }
	String rooms() { return text(get(view(), "roomList")); }

	/** The member of this client's scene with the given name. */
	Object avatar(String name)
	{
		// Throws while there is no connection or scene yet.
		Enumeration e = (Enumeration) call(call(game(), "get_curScene"), "getMembers");
		while (e.hasMoreElements())
		{
			Object a = e.nextElement();
			if (name.equals(call(a, "getName")))
				return a;
		}
		// Null when no member has that name; id(null) then throws in call.
		return null;
	}

	int id(Object avatar) { return (Integer) call(avatar, "getIndexOrZero"); }

	/** A member popup (or avatar popup) command on the named member, as UserPopupMenu sends it. */
	void memberAction(String name, String command)
	{
		Object view = view();
		call(view, "handleAvatarAction", new java.awt.event.ActionEvent(view, 0, command), id(avatar(name)));
	}

	/** The text rows of a list or chat panel, each row on a line. */
	static String text(Object panel)
	{
		StringBuilder b = new StringBuilder();
		Vector[] rows = (Vector[]) get(panel, "rowElements");
		for (Vector row : rows)
		{
			// Rows not yet filled are skipped. Non-String contents are left out, and every other
			// row ends with a newline.
			if (row == null)
				continue;
			for (Object segment : row)
				if (call(segment, "getContent") instanceof String)
					b.append(call(segment, "getContent"));
			b.append('\n');
		}
		return b.toString();
	}

	void awaitChat(String text)
	{
		try
		{
			await(() -> chat().contains(text), "chat shows \"" + text + "\"");
		} catch (AssertionError e)
		{
			// On time-out the failure shows the whole chat as it stands.
			throw new AssertionError(e.getMessage() + ":\n" + chat());
		}
	}

	/** The open window of this client of the given class, such as a dialog. */
	Window window(String className)
	{
		// Matching the loader too keeps one client from taking another client's dialog of the same
		// class. Hidden windows are left out.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w.getClass().getName().equals(className) && w.getClass().getClassLoader() == loader)
				return w;
		return null;
	}

	Window awaitWindow(String className)
	{
		await(() -> window(className) != null, className + " opens");
		// Looked up again, so this can be null if the window closed in between.
		return window(className);
	}

	/** Presses a button of an AWT 1.0 style dialog, as its action event. */
	static void press(Object dialog, String buttonField)
	{
		Object button = get(dialog, buttonField);
		// AWT 1.0 delivery: action(Event, Object), with the button as target and a null argument.
		call(dialog, "action", new java.awt.Event(button, java.awt.Event.ACTION_EVENT, null), null);
	}

	void close()
	{
		if (host != null)
			call(host, "close");
	}

	static void await(BooleanSupplier condition, String what)
	{
		// Polls every 100 ms for up to 15 s; the last check can run one sleep past the deadline.
		// An interrupt is ignored and the wait goes on.
		long end = System.currentTimeMillis() + 15000;
		while (!holds(condition))
		{
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(100);
			} catch (InterruptedException ex)
			{
			}
		}
	}

	/** A condition on a client that is still starting (no host, view or scene yet) does not hold. */
	private static boolean holds(BooleanSupplier condition)
	{
		try
		{
			return condition.getAsBoolean();
		} catch (RuntimeException ex)
		{
			return false;
		}
	}

	static Object get(Object target, String name)
	{
		// Walks up the superclasses so that private inherited fields are found. A field declared
		// lower down hides one of the same name higher up.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException ex)
			{
			} catch (IllegalAccessException ex)
			{
				throw new RuntimeException(ex);
			}
		throw new RuntimeException("no field " + name);
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(target, value);
				return;
			} catch (NoSuchFieldException ex)
			{
			}
		throw new RuntimeException("no field " + name);
	}

	static Object call(Object target, String name, Object... args)
	{
		// The first method with the same name, arity and fitting arguments is taken. Between
		// overloads that both fit, the choice follows getDeclaredMethods order, which is
		// unspecified. Exceptions from the method arrive wrapped twice: InvocationTargetException
		// inside RuntimeException.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m, args))
					try
					{
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception ex)
					{
						throw new RuntimeException(ex);
					}
		throw new RuntimeException("no method " + name);
	}

	private static boolean fits(Method m, Object[] args)
	{
		Class[] types = m.getParameterTypes();
		// A null argument fits any parameter. Primitive parameters are not checked here, so a
		// boxed argument of the wrong type fails only in invoke.
		for (int i = 0; i < args.length; i++)
			if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i]))
				return false;
		return true;
	}
}
