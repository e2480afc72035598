/*
 * Maps logical class names to real class names through a properties resource read once when the
 * class loads, then loads and builds classes by reflection. getName looks up the mapping, getClass
 * loads the mapped name, and create finds a public constructor for the given argument types and
 * invokes it. Each reflection failure is rethrown as a ChatException. If the resource could not be
 * read, every name maps to itself.
 */
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class BXFactory
{

	/* Static fields ------------------------------------------------------------------- */

	static Properties properties = null;
	static boolean loaded;
	static Class resourceClass;

	/* static initializer -------------------------------------------------------------- */
	static
	{
		try
		{
			// The class object is cached in resourceClass, so the properties file is looked up
			// next to BXFactory in the class path.
			InputStream is = (resourceClass != null ? resourceClass : (resourceClass = loadClass("BXFactory")))
					.getResourceAsStream("cmap.properties");
			properties = new Properties();
			properties.load(is);
			is.close();
			loaded = true;
		} catch (Exception ex)
		{
			System.out.println("[BXFactory] could not load cmap");
			// A missing resource makes the load throw, which ends up here; getName then returns
			// names unchanged.
			loaded = false;
		}
	}

	/* settings ------------------------------------------------------------------------ */
	public static final String getName(String cname)
	{
		if (loaded)
		{
			// An absent key yields cname itself, and the marker value "NameNotChanged" is turned
			// back into cname, so Foo=NameNotChanged gives "Foo".
			String result = properties.getProperty(cname, cname);
			if (result.equals("NameNotChanged"))
			{
				result = cname;
			}
			return result;
		} else
			return cname;
	}

	/* factory methods ----------------------------------------------------------------- */

	public static final Class getClass(String cname) throws ChatException
	{
		try
		{
			return Class.forName(BXFactory.getName(cname));
		} catch (ClassNotFoundException ex)
		{
			throw new ChatException("ClassNotFoundException:" + cname);
		}
	}

	public static final Object create(Class c, Object[] params) throws ChatException
	{
		// The types are the exact runtime classes of the params, so each element must be non-null,
		// and an Integer argument matches only a constructor declared with Integer, not int.
		Class[] args = new Class[params.length];
		for (int i = 0; i < params.length; i++)
		{
			args[i] = params[i].getClass();
		}
		return create(c, args, params);
	}

	public static final Object create(Class c, Class[] args, Object[] params) throws ChatException
	{
		try
		{
			// getConstructor finds public constructors only.
			Constructor constructor = c.getConstructor(args);
			return constructor.newInstance(params);
		} catch (InstantiationException ex)
		{
			throw new ChatException("InstantiationException: Class " + c.getName() + " can't be "
					+ "instanciated - it is " + "abstract or an interface.");
		} catch (IllegalAccessException ex)
		{
			throw new ChatException("IllegalAccessException: Attempt to "
					+ "use private or protected construkctor");
		} catch (IllegalArgumentException ex)
		{
			throw new ChatException("IllegalArgumentException: for constructor " + "of " + c.getName());
		} catch (InvocationTargetException ex)
		{
			ex.getTargetException();
			throw new ChatException("InvocationTargetException: Constructor "
					+ "threw the following Exception:");
		} catch (NoSuchMethodException ex)
		{
			throw new ChatException("NoSuchMethodException: " + "tried to access non existing"
					+ "constructor for class " + c.getName());
		}
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			// Class loading failure becomes an Error here, because the caller runs in the static
			// initializer.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
