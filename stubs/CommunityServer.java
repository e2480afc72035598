import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN for the community server, which can't be had. It keeps players, scenes and channels in
 * memory and answers the client's protocol as ProtocolClient reads it: UDP on the loopback address,
 * and the TCP proxy and HTTP tunnel on the same port number (TcpLink). Usage: java CommunityServer PORT
 */
public class CommunityServer
{
	/** Where the packets for one client go: a UDP address, a TCP proxy stream or a tunnel queue. */
	interface Link
	{
		void send(byte[] packet) throws IOException;
	}

	static class Scene
	{
		int id;
		String rosterName, name;
		List<Member> members = new ArrayList<>();
		Map<String, Channel> channels = new HashMap<>();
	}

	static class Channel
	{
		int id;
		String name;
		Scene scene;
		List<Member> members = new ArrayList<>();
	}

	static class Member
	{
		int id, statusBits;
		int[] position = new int[7];
		String nickname, avatarUrl;
		Scene scene;
		Link link;
	}

	private final int port;
	private final DatagramSocket udp;
	private final ServerSocket tcp;
	private final Thread[] threads = new Thread[2];
	private final Map<Integer, Link> players = new HashMap<>();
	private final Map<Integer, Member> members = new HashMap<>();
	private final Map<String, Scene> scenes = new HashMap<>();
	private final Map<Integer, Channel> channels = new HashMap<>();
	final SceneObjects objects = new SceneObjects();
	private int nextId = 1000 + new Random().nextInt(1000000);
	/** The client's own compact int coding (writeCompactInt, readCompactInt). */
	private final ProtocolClient codec;

	public CommunityServer(int port) throws IOException
	{
		codec = new ProtocolClient(null, "localhost", 0, null, 0);
		InetAddress loopback = InetAddress.getLoopbackAddress();
		udp = new DatagramSocket(port, loopback);
		this.port = udp.getLocalPort();
		tcp = new ServerSocket(this.port, 50, loopback);
		threads[0] = new Thread(this::receiveUdp, "udp");
		threads[1] = new Thread(() -> TcpLink.accept(this, tcp), "tcp");
		for (Thread t : threads)
			t.start();
	}

	public static void main(String[] args) throws IOException
	{
		CommunityServer server = new CommunityServer(Integer.parseInt(args[0]));
		System.out.println("community server on port " + server.getPort());
	}

	public int getPort()
	{
		return port;
	}

	public void stop()
	{
		udp.close();
		try
		{
			tcp.close();
			// the ports are free once the threads that wait on them have left
			for (Thread t : threads)
				t.join();
		} catch (IOException | InterruptedException ex)
		{
		}
	}

	private void receiveUdp()
	{
		byte[] buffer = new byte[2048];
		while (!udp.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				udp.receive(p);
				final SocketAddress from = p.getSocketAddress();
				byte[] data = new byte[p.getLength()];
				System.arraycopy(buffer, 0, data, 0, data.length);
				handle(data, packet -> udp.send(new DatagramPacket(packet, packet.length, from)));
			} catch (IOException ex)
			{
			}
		}
	}

	/** Answers one client packet; `from` is where the answers go. */
	synchronized void handle(byte[] data, Link from)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int type = in.readUnsignedByte();
			if (type == 0x0d)
			{
				int seq = in.readUnsignedShort();
				in.readUnsignedByte();
				from.send(bytes(out -> {
					out.writeByte(0x0e);
					out.writeShort(seq);
				}));
				byte[] payload = new byte[data.length - 4];
				System.arraycopy(data, 4, payload, 0, payload.length);
				handlePayload(payload);
				return;
			}
			if (type == 0x0e)
				return;
			int id = in.readInt();
			if (type == 0x06)
			{
				move(id, in);
				return;
			}
			if (type == 0x0c || type == 0x15)
			{
				// alive: an unknown player is told to log in again (kind 4)
				if (type == 0x15 && !players.containsKey(id))
					from.send(error(0x04, type, id, 0));
				else if (players.containsKey(id))
					players.put(id, from);
				return;
			}
			int seq = in.readUnsignedShort();
			switch (type)
			{
				case 0x13:
					login(from, seq);
					return;
				case 0x0f:
					close(id);
					from.send(bytes(out -> {
						out.writeByte(0x0f);
						out.writeInt(id);
						out.writeShort(seq);
					}));
					return;
			}
			boolean known = (type == 0x01 || type == 0x16 || type == 0x35) ? players.containsKey(id)
					: members.containsKey(id);
			if (!known)
			{
				from.send(error(0x04, type, id, seq));
				return;
			}
			switch (type)
			{
				case 0x01:
					players.put(id, from);
					enterScene(from, id, seq, in);
					break;
				case 0x16:
					players.put(id, from);
					request(from, seq, in, data.length);
					break;
				case 0x35:
				{
					String text = str8(in);
					Scene scene = scenes.get(text);
					String answer = text + ": " + (scene == null ? "no such scene" : scene.members.size() + " members");
					from.send(reply(0x36, 0, seq, out -> str8(out, answer)));
					break;
				}
				case 0x10:
					joinChannel(members.get(id), seq, in);
					break;
				case 0x1c:
				{
					in.readUnsignedByte();
					Channel channel = channels.get(in.readInt());
					List<Member> list = channel == null ? new ArrayList<>() : channel.members;
					from.send(reply(0x1d, 0, seq, out -> {
						out.writeByte(6);
						out.writeInt(channel == null ? 0 : channel.id);
						out.writeInt(list.size());
						out.writeByte(list.size());
						for (Member m : list)
						{
							out.writeInt(m.id);
							out.writeInt(0);
						}
					}));
					break;
				}
				case 0x1d:
				{
					in.readUnsignedByte();
					leaveChannel(members.get(id), channels.get(in.readInt()));
					from.send(reply(0x1e, 0, seq, out -> {
					}));
					break;
				}
				case 0x19:
				{
					in.readUnsignedByte();
					Member other = members.get(in.readInt());
					if (other == null)
						break;
					from.send(reply(0x1a, id, seq, out -> {
						out.writeByte(0);
						out.writeInt(other.id);
						out.writeByte(11);
						for (int i = 0; i < 3; i++)
							out.writeInt(other.position[i]);
						for (int i = 3; i < 7; i++)
							out.writeByte(other.position[i]);
					}));
					break;
				}
			}
		} catch (IOException ex)
		{
			// a short or broken packet is dropped
		}
	}

	private void login(Link from, int seq) throws IOException
	{
		int playerId = nextId++;
		players.put(playerId, from);
		from.send(reply(0x14, playerId, seq, out -> out.writeInt(0)));
	}

	private void enterScene(Link from, int playerId, int seq, DataInputStream in) throws IOException
	{
		in.readUnsignedByte();
		Member member = new Member();
		member.statusBits = in.readInt();
		String sceneName = str8(in);
		member.nickname = str8(in);
		in.readUnsignedByte();
		member.avatarUrl = str8(in);
		member.id = nextId++;
		member.link = from;
		int space = sceneName.indexOf(' ');
		String rosterName = space < 0 ? sceneName : sceneName.substring(0, space);
		Scene scene = scenes.get(rosterName);
		if (scene == null)
		{
			scene = new Scene();
			scene.id = nextId++;
			scene.rosterName = rosterName;
			scene.name = space < 0 ? sceneName : sceneName.substring(space + 1);
			scenes.put(rosterName, scene);
			objects.seed(scene);
		}
		member.scene = scene;
		scene.members.add(member);
		members.put(member.id, member);
		final Scene entered = scene;
		from.send(reply(0x02, 0, seq, out -> {
			out.writeInt(member.id);
			out.writeInt(entered.id);
		}));
		for (Member m : scene.members)
			if (m != member)
				sceneChanged(m, member, true);
	}

	/** 0x34 to `to`: `changed` entered (with its name and status) or left the scene. */
	private void sceneChanged(Member to, Member changed, boolean entered) throws IOException
	{
		to.link.send(bytes(out -> {
			out.writeByte(0x34);
			out.writeInt(to.id);
			out.writeInt(to.scene.id);
			out.writeInt(0);
			out.writeByte(entered ? 1 : 0);
			if (entered)
				writeMember(out, changed);
			out.writeByte(entered ? 0 : 1);
			if (!entered)
				out.writeInt(changed.id);
		}));
	}

	private static void writeMember(DataOutputStream out, Member m) throws IOException
	{
		out.writeInt(m.id);
		str8(out, m.nickname);
		out.writeByte(4);
		out.writeInt(m.statusBits);
	}

	private void request(Link from, int seq, DataInputStream in, int length) throws IOException
	{
		int cmd = in.readUnsignedByte();
		switch (cmd)
		{
			case 0x15:
			{
				Scene scene = sceneById(in.readInt());
				List<Member> list = scene == null ? new ArrayList<>() : scene.members;
				from.send(reply(0x17, 0, seq, out -> {
					out.writeByte(cmd);
					out.writeInt(0);
					out.writeInt(list.size());
					out.writeByte(list.size());
					for (Member m : list)
						writeMember(out, m);
				}));
				break;
			}
			case 0x14:
				from.send(reply(0x17, 0, seq, out -> {
					out.writeByte(cmd);
					out.writeInt(scenes.size());
					out.writeByte(scenes.size());
					for (Scene s : scenes.values())
					{
						out.writeInt(s.id);
						out.writeInt(s.members.size());
						str8(out, s.rosterName + " " + s.name);
					}
				}));
				break;
			case 0x1d:
			{
				int sceneId = in.readInt();
				Member m = members.get(in.readInt());
				if (m == null)
					break;
				byte[] fields = new byte[length - 16];
				in.readFully(fields);
				from.send(reply(0x17, 0, seq, out -> {
					out.writeByte(cmd);
					out.writeInt(sceneId);
					out.writeInt(m.id);
					for (byte field : fields)
					{
						out.writeByte(field);
						if (field == 0x02)
							str8(out, m.avatarUrl);
						else if (field == 0x03)
							str8(out, m.nickname);
						else if (field == 0x1e)
						{
							out.writeByte(4);
							out.writeInt(m.statusBits);
						}
					}
				}));
				break;
			}
			case 0x25:
			{
				Scene scene = sceneById(in.readInt());
				if (scene == null)
					break;
				from.send(reply(0x17, 0, seq, out -> {
					out.writeByte(cmd);
					out.writeInt(scene.id);
					out.writeByte(0x03);
					str8(out, scene.rosterName);
					out.writeByte(0x23);
					str8(out, scene.name);
				}));
				break;
			}
		}
	}

	private Scene sceneById(int id)
	{
		for (Scene s : scenes.values())
			if (s.id == id)
				return s;
		return null;
	}

	private void joinChannel(Member member, int seq, DataInputStream in) throws IOException
	{
		in.readInt();
		String name = str8(in);
		Channel channel = member.scene.channels.get(name);
		if (channel == null)
		{
			channel = new Channel();
			channel.id = nextId++;
			channel.name = name;
			channel.scene = member.scene;
			member.scene.channels.put(name, channel);
			channels.put(channel.id, channel);
		}
		final Channel joined = channel;
		member.link.send(reply(0x11, 0, seq, out -> {
			out.writeInt(joined.id);
			out.writeInt(1);
			out.writeInt(0);
			str8(out, joined.name);
		}));
		// the joiner's map was cleared by the reply: where the others are
		for (Member other : member.scene.members)
			if (other != member)
				sendPosition(member, other);
		if (channel.members.contains(member))
			return;
		channel.members.add(member);
		channelChanged(channel, member, true);
	}

	private void leaveChannel(Member member, Channel channel) throws IOException
	{
		if (channel != null && channel.members.remove(member))
			channelChanged(channel, member, false);
	}

	/** 0x38 to the channel's other members: `changed` joined or left. */
	private void channelChanged(Channel channel, Member changed, boolean joined) throws IOException
	{
		for (Member to : channel.members)
		{
			if (to == changed)
				continue;
			to.link.send(bytes(out -> {
				out.writeByte(0x38);
				out.writeInt(to.id);
				out.writeInt(channel.id);
				out.writeInt(0);
				out.writeByte(joined ? 1 : 0);
				if (joined)
				{
					out.writeInt(changed.id);
					out.writeInt(0);
				}
				out.writeByte(joined ? 0 : 1);
				if (!joined)
					out.writeInt(changed.id);
			}));
		}
	}

	/** Closes a scene session, or a player's login with all its sessions. */
	private void close(int id) throws IOException
	{
		Member member = members.remove(id);
		if (member != null)
		{
			for (Channel channel : member.scene.channels.values())
				leaveChannel(member, channel);
			member.scene.members.remove(member);
			for (Member m : member.scene.members)
				sceneChanged(m, member, false);
			return;
		}
		Link link = players.remove(id);
		if (link != null)
			for (Member m : new ArrayList<>(members.values()))
				if (m.link == link)
					close(m.id);
	}

	/** A proxy connection has ended: the players on it leave. */
	synchronized void linkClosed(Link link)
	{
		try
		{
			for (Map.Entry<Integer, Link> player : new ArrayList<>(players.entrySet()))
				if (player.getValue() == link)
					close(player.getKey());
		} catch (IOException ex)
		{
		}
	}

	private void move(int id, DataInputStream in) throws IOException
	{
		Member member = members.get(id);
		if (member == null)
			return;
		for (int i = 0; i < 3; i++)
			member.position[i] = codec.readCompactInt(in);
		for (int i = 3; i < 7; i++)
			member.position[i] = in.readUnsignedByte();
		for (Member to : member.scene.members)
			if (to != member)
				sendPosition(to, member);
	}

	/** 0x07 to `to`: where `member` is. */
	private void sendPosition(Member to, Member member) throws IOException
	{
		to.link.send(bytes(out -> {
			out.writeByte(0x07);
			out.writeInt(to.id);
			for (int i = 0; i < 3; i++)
				codec.writeCompactInt(out, 0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(1);
			out.writeInt(member.id);
			for (int i = 0; i < 3; i++)
				codec.writeCompactInt(out, member.position[i]);
			for (int i = 3; i < 7; i++)
				out.writeByte(member.position[i]);
		}));
	}

	/** A 0x0d payload: a public line, a whisper or a packet forwarded to one member. */
	private void handlePayload(byte[] payload) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		int kind = in.readUnsignedByte();
		Member sender = members.get(in.readInt());
		if (sender == null)
			return;
		if (kind == 0x12)
		{
			Channel channel = channels.get(in.readInt());
			if (channel == null)
				return;
			byte[] text = new byte[payload.length - 9];
			in.readFully(text);
			if (objects.answer(this, sender, channel, new String(text, "ISO-8859-1")))
				return;
			for (Member to : channel.members)
				if (to != sender)
					to.link.send(payload);
			return;
		}
		Member target = members.get(in.readInt());
		if (target != null && (kind == 0x39 || kind == 0x3a))
			target.link.send(payload);
	}

	/** Sends a line as if `from` said it in `channel`, to `to` only. */
	void sendLine(Member to, Member from, Channel channel, String text) throws IOException
	{
		to.link.send(bytes(out -> {
			out.writeByte(0x12);
			out.writeInt(from.id);
			out.writeInt(channel.id);
			out.write(text.getBytes("ISO-8859-1"));
		}));
	}

	private static byte[] error(int kind, int type, int id, int seq) throws IOException
	{
		return bytes(out -> {
			out.writeByte(0x09);
			out.writeByte(kind);
			out.writeByte(type);
			out.writeInt(id);
			out.writeShort(seq);
		});
	}

	interface Writer
	{
		void write(DataOutputStream out) throws IOException;
	}

	/** type, int id, ack, then the body. */
	private static byte[] reply(int type, int id, int ack, Writer body) throws IOException
	{
		return bytes(out -> {
			out.writeByte(type);
			out.writeInt(id);
			out.writeShort(ack);
			body.write(out);
		});
	}

	static byte[] bytes(Writer writer) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		writer.write(out);
		out.flush();
		return buffer.toByteArray();
	}

	private static String str8(DataInputStream in) throws IOException
	{
		byte[] raw = new byte[in.readUnsignedByte()];
		in.readFully(raw);
		return new String(raw, "ISO-8859-1");
	}

	private static void str8(DataOutputStream out, String s) throws IOException
	{
		byte[] raw = (s == null ? "" : s).getBytes("ISO-8859-1");
		out.writeByte(raw.length);
		out.write(raw);
	}
}
