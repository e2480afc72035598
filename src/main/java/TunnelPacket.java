/*
 * Models one tunnel frame and converts it to and from the char form that HttpTunnel sends in "t="
 * lines. setPacket prepares a data or setup frame for writeTo, which writes the header and an
 * optional address, port and payload as one char per byte. decode reverses HttpTunnel.encode, and
 * readPacket parses a decoded answer; for start and reply frames it updates the tunnel's session
 * id, port and URL directly.
 */
import java.io.CharArrayWriter;
import java.net.MalformedURLException;
import java.net.URL;

class TunnelPacket 
{
	/**
	 * setPacket stores frame size minus 2, while readPacket adds the 2 back and stores the full
	 * frame size.
	 */
	int length  = -1;
	int type;
	/**
	 * Static, so the ids read from any answer go into the header of every later packet.
	 */
	static int clientId = 1;
	static int serverId = 0;
	byte[] address;				// destination address
	int port;					// destination port
	int unused;
	NetPacket payload;

	final static int ADDR_LENGTH =  8;
	final static int HEADER_LENGTH = 14;
	final static int PAYLOAD_OFFSET = HEADER_LENGTH;
	final static int ANSWER_LENGTH = 12;
	
	final static int TYPE_DATA = 10;
	final static int TYPE_SETUP_ACK = 11;
	final static int TYPE_REPLY = 20;
	final static int TYPE_START = 21;
	
	final static String REQUEST_PREFIX = "t=";
	final static String REQUEST_TERMINATOR = "v=\r\n";
	final static String CHAR_TABLE = "öäüÖÄÜßæðøþµªºàáâãåçèéêëìíîïñòóôõùúûý";
	final static String SPECIAL_CHARS = "^#',.-!\"$%/()`*;:_{[]}~@|";
	final static boolean DEBUG  = false;
	
	public TunnelPacket()
	{
		super();
	}

	public void setPacket(int type, NetPacket p)
	{
		this.type  = type;
		if (this.type == TYPE_DATA)
		{
			// For example, 3 data bytes give 14 + 3 - 2 = 15.
			length = HEADER_LENGTH + p.getData().length - 2;
			address = p.getAddress();
			port = p.getPort();
			payload = p;
		}
		else if (this.type == TYPE_SETUP_ACK)
		{
			length = ANSWER_LENGTH;
			port = 0;
			payload = null;
		}
		else
		{
			// An unknown type is sent as a setup frame without payload, so writeTo emits only the
			// 8 header chars.
			this.type = TYPE_SETUP_ACK;
			length = ANSWER_LENGTH;
			port = 0;
			payload = null;
		}		
	}
	
	public void readPacket(char data[], HttpTunnel owner)
	{
		char[] msg = decode(data);
		// Each decoded char holds one byte, so pairs combine big-endian.
		length = (((msg[0] << 8) | msg[1]) + 2);
		clientId = (msg[2] << 8) | msg[3];
		serverId = (msg[4] << 8) | msg[5];
		type = (msg[6] << 8) | msg[7];
		if (type == TYPE_START)
		{
			// Read little-endian from the four chars after the header, so 0x01 0x00 0x00 0x00
			// gives 1; the URL is then rebuilt so that its path carries the new id.
			owner.set_proxySid(msg[PAYLOAD_OFFSET] & 0xff | msg[PAYLOAD_OFFSET + 1] << 8 & 0xffff |
			 msg[PAYLOAD_OFFSET + 2] << 16 & 0xffffff | msg[PAYLOAD_OFFSET + 3] << 24 & 0xffffffff);
			try 
			{
				owner.set_urlTunnel( new URL("http", owner.get_adrTo().getHostName(),
					owner.get_portTo(), owner.buildPath()) );			
			}
			catch (MalformedURLException me)
			{
				GameClient.log("[BXSockHTTP:_Packet:readPacket]got a MalformedURLException while trying to create URL for new session_id");
			}
		}
		else if (type == TYPE_REPLY)
		{
			address = new byte[4];
			for (int i = 0; i < 4; i++)
			{
				address[i] = (byte)(msg[8 + i] & 0x00ff);
			}
			// Big-endian, so 0x1F 0x90 gives 8080; it becomes the tunnel's port and is written
			// into its URL.
			port = ((msg[12] << 8) & 0xff00) | (msg[13] & 0x00ff);
			owner.set_portTo(port);
			try 
			{
				owner.set_urlTunnel( new URL("http", owner.get_adrTo().getHostName(),
					owner.get_portTo(), owner.buildPath()) );			
			}
			catch (MalformedURLException me)
			{
				GameClient.log("Could not create Url: " + me.getMessage()); 
			}			
		}
		else
		{
			address = new byte[4];
			for (int i = 0; i < 4; i++)
			{
				address[i] = (byte)(msg[8 + i] & 0x00ff);
			}
			port = ((msg[12] << 8) & 0xff00) | (msg[13] & 0x00ff);
			// Everything after the 14 header chars is the payload.
			byte[] payload = new byte[msg.length - HEADER_LENGTH];
			for (int i = HEADER_LENGTH; i < msg.length; i++)
			{
				payload[i - HEADER_LENGTH] = (byte)(msg[i] & 0x00ff);
			}
			this.payload = new NetPacket(payload);
		}		
	}
	
	byte[] getPayload()
	{
		return payload.getData();
	}
	
	/**
	 * writes the packet header and, if present, the payload to the given writer
	 */
	CharArrayWriter writeTo(CharArrayWriter msg)
	{	
		msg.write(length >>> 8);
		msg.write(length & 0x00ff);
		msg.write(clientId >>> 8);
		msg.write(clientId & 0x00ff);
		msg.write(serverId >>> 8);
		msg.write(serverId & 0x00ff);
		msg.write(type >>> 8);
		msg.write(type & 0x00ff);
		// Setup frames carry no payload, so the address and port are written only for data frames.
		if (null != payload)
		{
			for (int i = 0; i < 4; i++)
			{
				msg.write(address[i] & 0x00ff);
			}
			msg.write(port >>> 8);
			msg.write(port & 0x00ff);
			byte[]payloadBytes = payload.getData(); 
			for (int i = 0; i < payloadBytes.length; i++)
			{
				msg.write(payloadBytes[i] & 0x00ff);
			}
			return msg;
		}
		return msg;
	}
	
	/**
	 * Drops a leading "t=" and then reverses encode: '+' becomes a space, Q to X give back their
	 * mapped chars, other letters from 'G' to 'Z' subtract 71, and lowercase letters and
	 * SPECIAL_CHARS pass through. Anything else starts a two-digit hex pair, so "41" gives 'A'.
	 */
	char[] decode(char[] msg)
	{
		boolean skip = false;
		int i = 0;
		CharArrayWriter decoded = new CharArrayWriter();	
		// find out start position
		if (new String(msg).startsWith(REQUEST_PREFIX))
		{
			i = REQUEST_PREFIX.length();
		}
		for ( ; i < msg.length; i++)
		{
			char c = msg[i];
			switch (c)
			{
				case 0x0D:
				case 0x0A:
					break;
				case ' ':
					// A space is dropped rather than copied.
					skip = true;
					break;
				case '+':
					c = ' ';
					break;
				case '=':
					c = '=';
					break;
				case 'Q':
					c = '&';
					break;				
				case 'R':
					c = '?';
					break;
				case 'S':
					c = '+';
					break;
				case 'T':
					c = (char)0xff;
					break;
				case 'U':
					c = '\\';
					break;
				case 'V':
					c = '<';
					break;
				case 'W':
					c = '>';
					break;
				case 'X':
					c = '=';
					break;
				default:				
					if (! Character.isLowerCase(c))
					{
						if (c >= 'G' && c <= 'Z')
						{
							c-= 71;							// letters from 'G' on stand for low control codes
						}
						else
						{
							if (!(-1 != SPECIAL_CHARS
								.indexOf(String.valueOf(c))))
							{
								String tableIndex = ""; 
								tableIndex += c; 
								tableIndex += msg[++i];
								c = (char)Integer.decode("0x" + tableIndex)
									.intValue();				// two hex digits encode one character
							}
						}
					}
			}			
			if (! skip)
			{
				decoded.write(c);
			}
			else
			{
				skip = false;
			}
		}
		return decoded.toCharArray();
	}
}
