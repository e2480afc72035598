/*
 * Frames packets over a TCP socket. Each frame starts with a big-endian header holding a length
 * field (frame size minus 2), version 1, client id 0 and a type. Setup frames end there, while
 * data frames add a 4-byte address, a 2-byte port and the payload. receive checks for waiting
 * bytes before reading and hands data frames to the ProtocolClient as a stream; any I/O failure
 * closes the socket and resets the owner.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;

class TcpTransport extends Socket implements Transport
{
	public final static boolean DEBUG = false;
	public final static boolean TRACE = false;
	public final static boolean NODELAY = true;
	public final static int HEADER_LENGTH = 14;
	public final static int BUFFER_SIZE = 8192;
	public final static int ADDRESS_OFFSET = 0x0008;
	public final static int TYPE_SETUP = 0x0001;
	public final static int CLIENT_ID = 0x0000;
	public final static int TYPE_DATA = 0x000A;
	
	public final static int TYPE_SETUP_ACK = 0x000b;
	public final static int TYPE_REPLY = 0x0014;
	public final static int TYPE_START = 0x0015;
	
	private ProtocolClient owner;
	private DataOutputStream out;
	private DataInputStream in;
	private int version;
	/**
	 * Cleared by disconnect; from then on send returns -1 without writing.
	 */
	private boolean open = true;

	TcpTransport(ProtocolClient owner, InetAddress address, int port, boolean stream) throws Exception
	{
		super(address, port, stream);
		this.owner = owner;
		this.in = new DataInputStream(new BufferedInputStream(this.getInputStream(), BUFFER_SIZE));
		this.out = new DataOutputStream(new BufferedOutputStream(this.getOutputStream()));
	}

	public int send(NetPacket p)
	{
		if (!open)
		{
			return -1;
		}
		try 
		{
			int length = p.getData().length;
			// For example, 3 payload bytes give a length field of 15 for a 17-byte frame.
			out.writeShort((short)(HEADER_LENGTH + length - 2));
			out.writeShort(1);				// version 1
			out.writeShort(CLIENT_ID);
			out.writeShort(TYPE_DATA);
			out.write(p.getAddress(), 0, 4);
			out.writeShort((short)p.getPort());
			out.write(p.getData(), 0, length);
			out.flush();
			p.resetExpiry();
			return 0;
		}
		catch (Exception e)
		{
			disconnect();
			return -1;
		}
	}
	
	public int proxyConnect()
	{
		try 
		{
			// A length field of 6 announces a header-only frame of 8 bytes.
			out.writeShort(ADDRESS_OFFSET-2);	// no data
			out.writeShort(1);					// version 1
			out.writeShort(CLIENT_ID);
			out.writeShort(TYPE_SETUP_ACK);
			out.flush();
		}
		catch (Exception e)
		{
			disconnect();
			return -1;
		}
		return 0;
	}

	public byte receive()
	{
		byte prot = 0;
		owner.setPacketLength(0);
		try 
		{
			// Reads only when bytes are available, so an idle socket returns 0 with length 0
			// instead of blocking.
			if (in.available() > 0)
			{
				prot = readPacket();
			}
		}
		catch (Exception e)
		{
			disconnect();
		}
		return prot;
	}

	private byte readPacket() 
	{
		byte prot = 0;
		try 
		{
			// Adding 2 turns the field back into the full frame size, which must lie from 8 to
			// 1024.
			int len = in.readUnsignedShort()+2;
			int _version = in.readUnsignedShort();
			int clientId = in.readUnsignedShort();
			int cmd = in.readUnsignedShort();
			if (_version != 1 || clientId != CLIENT_ID || len < ADDRESS_OFFSET || len > 1024)
			{
				// A bad header is dropped by starting a fresh buffered reader on the socket; any
				// bytes left in the old buffer are lost with it.
				this.in = new DataInputStream(
					new BufferedInputStream(this.getInputStream(), BUFFER_SIZE));
				return prot;
			}
			if (cmd == TYPE_START)
			{
				owner.sendLogin();
				return prot;
			}
			byte[] ip = new byte[4];
			// read remote address
			in.readFully(ip, 0, 4);
			// this makes us reply to the new port
			owner.setReplyPort(in.readUnsignedShort());
			if (cmd == TYPE_REPLY)
			{
				// now we know to which port data is sent
				owner.setConnectPort(owner.getReplyPort());
				// Length -1 tells the owner that this frame carried a port but no payload.
				owner.setPacketLength(-1);
			}
			else
			{
				// For example, a length field of 17 gives len 19 and 5 payload bytes.
				len -= HEADER_LENGTH;
				byte[] data = new byte[len];
				// payload is a full protocol packet, which may arrive in parts
				in.readFully(data);
				prot = data[0];
				owner.setInputStream(new DataInputStream(new ByteArrayInputStream(data)));
				owner.setPacketLength(len);
			}
		}
		catch (Exception e)
		{
			disconnect();
		}
		return prot;
	}

	private void disconnect()
	{
		open = false;
		try {close();} catch (Exception e) {}
		owner.reset();
	}
}
