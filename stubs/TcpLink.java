import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN part of CommunityServer: the TCP port beside its UDP port. A connection that starts
 * with "POST" is a poll of the HTTP tunnel (HttpTunnel, encoded with the client's own
 * HttpTunnel.encode and TunnelPacket.decode); any other is the TCP proxy (TcpTransport frames).
 * Both hand their packets to CommunityServer.handle.
 */
class TcpLink
{
	private static final byte[] LOOPBACK = { 127, 0, 0, 1 };
	/** Packets waiting for the next poll of each tunnel session. */
	private static final Map<Integer, List<byte[]>> tunnels = new HashMap<>();

	/** Serves each connection on its own thread; when the server stops, they are closed too. */
	static void accept(CommunityServer server, ServerSocket listener)
	{
		List<Socket> open = new ArrayList<>();
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				synchronized (open)
				{
					open.add(socket);
				}
				new Thread(() -> serve(server, socket, open), "tcp-client").start();
			} catch (IOException ex)
			{
			}
		}
		synchronized (open)
		{
			for (Socket s : open)
				try
				{
					s.close();
				} catch (IOException ex)
				{
				}
		}
	}

	private static void serve(CommunityServer server, Socket socket, List<Socket> open)
	{
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			in.mark(4);
			byte[] start = new byte[4];
			in.readFully(start);
			in.reset();
			if (new String(start, "ISO-8859-1").equals("POST"))
				tunnel(server, in, s.getOutputStream());
			else
				proxy(server, in, new DataOutputStream(s.getOutputStream()));
		} catch (IOException ex)
		{
		}
		synchronized (open)
		{
			open.remove(socket);
		}
	}

	/** TcpTransport frames: ushort (length - 2), ushort 1, ushort 0, ushort type, then the data. */
	private static void proxy(CommunityServer server, DataInputStream in, DataOutputStream out) throws IOException
	{
		CommunityServer.Link link = packet -> {
			try
			{
				frame(out, 0x0a, server.getPort(), packet);
			} catch (IOException ex)
			{
				// a closed connection drops its packets; the others still get theirs
			}
		};
		while (true)
		{
			int length;
			try
			{
				length = in.readUnsignedShort() + 2;
			} catch (IOException ex)
			{
				server.linkClosed(link);
				throw ex;
			}
			in.readUnsignedShort();
			in.readUnsignedShort();
			int type = in.readUnsignedShort();
			if (type == 0x0b)
			{
				frame(out, 0x15, 0, null);
				continue;
			}
			in.skipBytes(6);
			byte[] packet = new byte[length - 14];
			in.readFully(packet);
			server.handle(packet, link);
		}
	}

	private static void frame(DataOutputStream out, int type, int port, byte[] packet) throws IOException
	{
		synchronized (out)
		{
			out.writeShort((packet == null ? 8 : 14 + packet.length) - 2);
			out.writeShort(1);
			out.writeShort(0);
			out.writeShort(type);
			if (packet != null)
			{
				out.write(LOOPBACK);
				out.writeShort(port);
				out.write(packet);
			}
			out.flush();
		}
	}

	/** One tunnel POST: "t=" lines of tunnel packets; the answer holds the session's queued packets. */
	private static void tunnel(CommunityServer server, DataInputStream in, OutputStream out) throws IOException
	{
		String[] path = readLine(in).split(" ")[1].split("/");
		int length = 0;
		for (String header = readLine(in); header.length() > 0; header = readLine(in))
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		byte[] body = new byte[length];
		in.readFully(body);
		int session = (int) Long.parseLong(path[3], 16);
		StringBuilder answer = new StringBuilder();
		if (session == 0)
		{
			// a new tunnel: type 21 with the session id (low byte first) behind the header
			session = new Random().nextInt(0x7fffffff) + 1;
			byte[] id = { (byte) session, (byte) (session >> 8), (byte) (session >> 16), (byte) (session >> 24) };
			answer.append(line(21, 0, id));
		}
		final List<byte[]> queue;
		synchronized (tunnels)
		{
			queue = tunnels.computeIfAbsent(session, k -> new ArrayList<>());
		}
		CommunityServer.Link link = packet -> {
			synchronized (queue)
			{
				queue.add(packet);
			}
		};
		for (String request : new String(body, "ISO-8859-1").split("\r\n"))
		{
			if (!request.startsWith("t="))
				continue;
			char[] msg = new TunnelPacket().decode(request.toCharArray());
			int packetLength = ((msg[0] << 8) | msg[1]) + 2;
			if (((msg[6] << 8) | msg[7]) != TunnelPacket.TYPE_DATA || packetLength > msg.length)
				continue;
			byte[] packet = new byte[packetLength - TunnelPacket.HEADER_LENGTH];
			for (int i = 0; i < packet.length; i++)
				packet[i] = (byte) msg[TunnelPacket.HEADER_LENGTH + i];
			server.handle(packet, link);
		}
		synchronized (queue)
		{
			for (byte[] packet : queue)
				answer.append(line(TunnelPacket.TYPE_DATA, server.getPort(), packet));
			queue.clear();
		}
		byte[] content = answer.toString().getBytes("ISO-8859-1");
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + content.length
				+ "\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(content);
		out.flush();
	}

	/** A tunnel packet of the given type, as the "t=" line that HttpTunnel.encode makes. */
	private static String line(int type, int port, byte[] packet)
	{
		TunnelPacket tunnelPacket = new TunnelPacket();
		tunnelPacket.setPacket(TunnelPacket.TYPE_DATA, new NetPacket(0, 0, 0, packet, LOOPBACK, port));
		tunnelPacket.type = type;
		return HttpTunnel.encode(tunnelPacket.writeTo(new java.io.CharArrayWriter()).toCharArray()).toString();
	}

	private static String readLine(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c >= 0; c = in.read())
			if (c != '\r')
				line.write(c);
		return line.toString("ISO-8859-1");
	}
}
