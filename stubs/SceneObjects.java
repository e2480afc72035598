import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN part of CommunityServer: the objects of each scene and of each member, seeded from
 * stubs/objects.txt. It answers the object lines of ProtocolClient.sendScene ('L', list) and
 * sendHandshake ('A', action) with the lines GameClient.parseObjects reads ('l' lists, 'd' deletes),
 * instead of relaying them.
 */
class SceneObjects
{
	private static final String TAKE = "aTAK", DROP = "aDRO", DELETE = "aDEL";

	private final Map<CommunityServer.Scene, Map<Integer, String>> sceneObjects = new HashMap<>();
	private final Map<CommunityServer.Member, Map<Integer, String>> memberObjects = new HashMap<>();
	private final List<String[]> seeds = new ArrayList<>();
	private int nextId = 1;

	SceneObjects()
	{
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("objects", "stubs/objects.txt"))))
		{
			for (String line = in.readLine(); line != null; line = in.readLine())
				if (!line.startsWith("#") && line.trim().length() > 0)
					seeds.add(line.trim().split(" ", 3));
		} catch (IOException ex)
		{
			System.out.println("no objects file: " + ex.getMessage());
		}
	}

	/** A new scene gets the objects listed for its roster name. */
	void seed(CommunityServer.Scene scene)
	{
		Map<Integer, String> objects = new LinkedHashMap<>();
		for (String[] seed : seeds)
			if (seed[0].equals("scene") && seed[1].equals(scene.rosterName))
				objects.put(nextId++, seed[2]);
		sceneObjects.put(scene, objects);
	}

	private Map<Integer, String> own(CommunityServer.Member member)
	{
		return memberObjects.computeIfAbsent(member, m -> {
			Map<Integer, String> objects = new LinkedHashMap<>();
			for (String[] seed : seeds)
				if (seed[0].equals("member"))
					objects.put(nextId++, seed[1] + (seed.length > 2 ? " " + seed[2] : ""));
			return objects;
		});
	}

	/** Answers an object line; false for any other line, which is relayed as usual. */
	boolean answer(CommunityServer server, CommunityServer.Member sender, CommunityServer.Channel channel, String text)
			throws IOException
	{
		if (!text.startsWith("\u0001\u001a") || text.length() < 5)
			return false;
		char request = text.charAt(2);
		int length = Integer.parseInt(text.substring(3, 5), 16);
		char target = text.charAt(5);
		int id = length > 1 ? (int) Long.parseLong(text.substring(6, 5 + length), 16) : 0;
		Map<Integer, String> scene = sceneObjects.get(sender.scene);
		Map<Integer, String> own = own(sender);
		if (request == 'L' && target == 'p')
			send(server, sender, channel, list('p', sender.scene.id, scene, TAKE, "Take"));
		else if (request == 'L' && target == 'm')
		{
			CommunityServer.Member owner = sender;
			for (CommunityServer.Member m : channel.members)
				if (m.id == id)
					owner = m;
			send(server, sender, channel, list('m', owner.id, own(owner), DROP, "Drop"));
		}
		else if (request == 'A' && target == 'o')
		{
			int at = 5 + length;
			int keyLength = Integer.parseInt(text.substring(at, at + 2), 16);
			String action = text.substring(at + 2, at + 2 + keyLength);
			boolean inScene = scene.containsKey(id);
			String name = inScene ? scene.remove(id) : own.remove(id);
			if (name == null)
				return true;
			if (inScene)
				for (CommunityServer.Member m : channel.members)
					send(server, m, channel, "d" + ref('p', sender.scene.id) + ref('o', id));
			else
				send(server, sender, channel, "d" + ref('m', sender.id) + ref('o', id));
			if (action.equals(TAKE) && inScene)
				own.put(id, name);
			else if (action.equals(DROP) && !inScene)
				scene.put(id, name);
			if (action.equals(TAKE))
				send(server, sender, channel, list('m', sender.id, own, DROP, "Drop"));
			if (action.equals(DROP))
				for (CommunityServer.Member m : channel.members)
					send(server, m, channel, list('p', sender.scene.id, scene, TAKE, "Take"));
		}
		return true;
	}

	private void send(CommunityServer server, CommunityServer.Member to, CommunityServer.Channel channel, String body)
			throws IOException
	{
		server.sendLine(to, to, channel, "\u0001\u001b" + body + "\u0001");
	}

	/** 'l', the list's owner, then each object with its name and its popup actions. */
	private static String list(char owner, int ownerId, Map<Integer, String> objects, String action, String label)
	{
		StringBuilder b = new StringBuilder("l").append(ref(owner, ownerId)).append(hex(objects.size()));
		for (Map.Entry<Integer, String> o : objects.entrySet())
			b.append(ref('o', o.getKey())).append(hex(3)).append(field("NAM")).append(field(o.getValue()))
					.append(field(action)).append(field(label)).append(field(DELETE)).append(field("Delete"));
		return b.toString();
	}

	private static String ref(char kind, int id)
	{
		return hex(9) + kind + ProtocolClient.toHexPadded(id, 8);
	}

	private static String field(String value)
	{
		return hex(value.length()) + value;
	}

	private static String hex(int value)
	{
		return ProtocolClient.toHexPadded(value, 2);
	}
}
