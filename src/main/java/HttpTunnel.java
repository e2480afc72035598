/*
 * Carries protocol packets over a series of HTTP requests. send only queues a packet in outgoing.
 * A background thread sleeps and calls poll, which opens one request and writes an encoded setup
 * line, one line per queued packet and a raw terminator; readAnswer then parses the response's
 * "t=" lines into incoming. receive hands the packet at the front of incoming to the owning
 * ProtocolClient as a data stream. proxyConnect does the first exchange, takes up any new port or
 * session id the server answers with, and then sends the login; the poll thread and callers share
 * both queues and the polling and answerPending flags.
 */
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

class HttpTunnel implements Transport, Runnable
{
	/**
	 * Third path segment of every tunnel URL; a start answer sets it through set_proxySid.
	 */
	int sessionId;
	long startTime;
	/**
	 * True while readAnswer is inside a "t=" line; poll skips its request while this or polling is
	 * set, so polls never overlap.
	 */
	boolean answerPending = false;
	boolean connected = false;
	boolean polling = false;
	boolean running = true;
	InetAddress address;
	int port = -1;
	Thread pollThread;
	/**
	 * Holds packets from send until the next poll writes them, while incoming holds parsed packets
	 * until receive takes them from index 0.
	 */
	Vector outgoing = new Vector();
	Vector incoming = new Vector();
	ProtocolClient owner;
	URL url;

	final static int MIN_POLL_MS = 500;
	final static int MAX_POLL_MS = 2000;
	final static int MAX_BACKOFF_STEPS = 40; 
	/**
	 * run sleeps 500 ms between polls for rounds 1 to 39 and 2000 ms from round 40 on; both values
	 * are static, so all instances share them, and any reset restarts the count for all.
	 */
	static int pollDelay = MIN_POLL_MS;
	static int pollCount = 0;

	final static boolean DEBUG = false;
	final static boolean TRACE = false;
	final static boolean VERBOSE = false;
	final static boolean STATS = false;
	final static boolean DUMP = false;
	final static boolean PROFILE = false;
	
	final static int SETUP_TYPE = 49;
	final static int DATA_TYPE = 13;
	final static int REPLY_TYPE = 14;
	
	final static String REQUEST_PREFIX = "t=";
	final static String REQUEST_TERMINATOR = "v=\r\n";
	final static String CHAR_TABLE = "öäüÖÄÜßæðøþµªºàáâãåçèéêëìíîïñòóôõùúûý";
	final static String SPECIAL_CHARS = "^#',.-!\"$%/()`*;:_{[]}~@|";	

	public void set_urlTunnel(URL url)
	{
		this.url = url;
	}

	public InetAddress get_adrTo()
	{
		return address;
	}

	public int get_portTo()
	{
		return port;
	}

	public void set_portTo(int port)
	{
		this.port = port;
	}

	public void set_proxySid(int sessionId)
	{
		this.sessionId = sessionId;
	}

	public HttpTunnel(ProtocolClient owner, InetAddress address, int port) 
	throws Exception
	{
		super();
		// init must come before the thread starts, because the thread's first poll, after one
		// sleep, uses url.
		init(owner, address, port);
		pollThread = new Thread(this, "SocketThread");
		pollThread.start();
	}

	private void init(ProtocolClient owner, InetAddress address, int port) 
	throws Exception
	{	
		// reset clears owner, address and port, so they are assigned only after it.
		reset();
		startTime = System.currentTimeMillis();
		this.owner = owner;
		this.address = address;
		this.port = port;
		running = true;		
		// The session id in this path is 0, since reset has just cleared it.
		url = new URL("http", address.getHostName(), port, buildPath());
	}
	
	public synchronized void reset()
	{
		pollDelay = MIN_POLL_MS;
		pollCount = 0;
		polling = false;
		connected = false;
		sessionId = 0;
		address = null;
		port = -1;
		running = true;
		owner = null;
		incoming = new Vector();
		answerPending = false;
		outgoing = new Vector();
	}

	public void close() throws Exception
	{
		reset();
		// running is cleared after reset because reset sets it back to true; the thread is then
		// stopped and given up to 100 ms to end.
		running = false;
		if (null != pollThread)
		{
			pollThread.stop(); 
			try {pollThread.join(100);} catch(InterruptedException ie) {}
			pollThread = null;
		}
	}

	public int send(NetPacket p)
	{
		// Returns -1 only when the packet has no data; otherwise it queues the packet for the next
		// poll and returns 0 without network I/O.
		int result = -1;
		if (null != p.getData())
		{
			outgoing.addElement(p);
			byte[] data = p.getData();
			// For a data packet a 3-byte reply, copying bytes 1 and 2 of the sent data, goes to
			// the front of incoming at once, so the next receive sees it before anything the
			// server sent.
			if (data[0] ==  DATA_TYPE)
			{
				byte[] ack = new byte[3];
				int port = p.getPort();
				ack[0] = REPLY_TYPE;
				ack[1] = data[1];
				ack[2] = data[2];
				synchronized (incoming)
				{
					TunnelPacket myPacket = new TunnelPacket();
					myPacket.setPacket(TunnelPacket.TYPE_DATA, new NetPacket(ack, port));
					incoming.insertElementAt(myPacket, 0);
				}
			}			
			p.resetExpiry();
			result = 0;
		}
		return result;
	}

	public byte receive()
	{
		TunnelPacket myPacket;
		byte[] payload;
		byte inCmd = 0;
		ByteArrayInputStream bArrayIn;
		try 
		{
			synchronized (incoming)
			{
				// Takes at most one packet per call; with none queued it reports length 0 and
				// returns 0. For a server packet the length is the stored frame size minus the 14
				// header bytes: a length field of 17 is stored as 19 and reported as 5.
				if (incoming.size() > 0)
				{
					myPacket = ((TunnelPacket)incoming.elementAt(0));
					incoming.removeElementAt(0);
					owner.setPacketLength(myPacket.length - TunnelPacket.HEADER_LENGTH);  
					owner.setReplyPort(myPacket.port);
					payload = myPacket.getPayload();
					inCmd  = payload[0];
					bArrayIn = new ByteArrayInputStream(payload); 
					owner.setInputStream(new DataInputStream(bArrayIn));
				}
				else
				{
					owner.setPacketLength(0);
				}
				// Runs on every call, whether or not a packet was taken.
				owner.client.setSuspended(false);
			}
		}
		catch (Exception se)
		{
			// Any exception is swallowed, and the command byte read so far, or 0, is returned.
			;
		}
		return inCmd;		
	}	
  
	public void run()
	{
		try
		{
			while (running)
			{
				pollCount++;
				if (pollCount == MAX_BACKOFF_STEPS)
				{
					pollDelay = MAX_POLL_MS;
				}
				Thread.sleep(pollDelay);
				poll();
			}
		}
		catch (InterruptedException ie)
		{
		}
	}

	public int proxyConnect()
	{
		int result = -1;
		URLConnection connection = null;
		OutputStreamWriter out = null;
		try 
		{
			connection = url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			out = new OutputStreamWriter(connection.getOutputStream());
			writePacket(out, TunnelPacket.TYPE_SETUP_ACK, null);
			// The terminator is written as raw chars, not through encode: "v=", the two fixed type
			// chars and a newline.
			out.write('v');
			out.write('=');
			out.write(SETUP_TYPE);
			out.write(DATA_TYPE);
			out.write('\n');
			out.flush();
			out.close();
			// If the stream ends without a start or reply line, readAnswer returns a fresh packet
			// of type 0, which matches neither branch.
			TunnelPacket answer = readAnswer(new DataInputStream(connection.getInputStream()));
			// A start answer keeps the current port, while a reply answer switches url to the port
			// the server named; either way the login result is returned, and any other outcome or
			// exception gives -1.
			if (answer.type == TunnelPacket.TYPE_START)
			{
				connected = true;
				result = owner.sendLogin();
			}
			else
				if (answer.type == TunnelPacket.TYPE_REPLY)
			{
				port = answer.port;
				url = new URL("http", address.getHostName(), port, buildPath());
				connected = true;
				result = owner.sendLogin();				
			}
		}
		catch (Exception e)
		{
		}    
		return result;
	}
	
	/**
	 * Builds "/random/time/session/httptunnel.pl" from three 8-digit hex fields that are
	 * left-padded with zeros, so session id 0x1a2b becomes "00001a2b"; a negative int already
	 * prints as 8 digits.
	 */
	String buildPath()
	{
		StringBuffer uriString = null;
		uriString = new StringBuffer("/");			
		long ranDouble = 0;
		String ran = "";
		ranDouble = randomId();
		ran = Integer.toHexString((int)ranDouble);
		if (ran.length() < 8)
		{
			String padChars = "00000000";
			ran = padChars.substring(0, 8 - ran.length()) + ran;
		}
		uriString.append(ran).append("/");
		long cTime = (int)System.currentTimeMillis() / 1000;
		String tid = Integer.toHexString((int)cTime);
		if (tid.length() < 8)
		{
			String padChars = "00000000";
			tid = padChars.substring(0, 8 - tid.length()) + tid;
		}
		uriString.append(tid).append("/");
		String sid = Integer.toHexString(sessionId);
		if (sid.length() < 8)
		{
			String padChars = "00000000";
			sid = padChars.substring(0, 8 - sid.length()) + sid;
		}
		uriString.append(sid).append("/");
		uriString.append("httptunnel.pl");
		String theUrl = uriString.toString();
		return theUrl;
	}
	
	private int randomId()
	{
		// 1 + Math.random() * 4294967295.0 truncates to 1..4294967295, so the result runs from
		// Integer.MIN_VALUE (2147483647 - 4294967295) to Integer.MAX_VALUE - 1.
		return (int)(Integer.MAX_VALUE -
			(long)(1 + Math.random() * 4294967295.0));
	}

	protected int poll()
	{
		URLConnection connection = null;
		OutputStreamWriter out = null;
		DataInputStream in = null;
		// Always returns -1, so a caller learns nothing from the result.
		if (!polling && !answerPending)
		{
			try 
			{
				polling = true;
				connection = url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				out = new OutputStreamWriter(connection.getOutputStream());
				writePacket(out, TunnelPacket.TYPE_SETUP_ACK, null);
				Enumeration e = ((Vector) outgoing.clone()).elements(); // a copy: each is removed as written
				while (e.hasMoreElements())
				{
					NetPacket p = ((NetPacket)e.nextElement());
					writePacket(out, TunnelPacket.TYPE_DATA, p);
					// If the request fails after this point, the removed packets are not queued
					// again; packets that send adds after the copy was taken wait for the next
					// poll.
					outgoing.removeElement(p);
				}
				out.write('v');
				out.write('=');
				out.write(SETUP_TYPE);
				out.write(DATA_TYPE);
				out.write('\n');
				out.flush();
				out.close();
				in = new DataInputStream(connection.getInputStream());
				// Data packets in the response are appended to incoming; the returned packet is
				// not needed here.
				readAnswer(in);
				polling = false;
				in.close();
			}
			catch (Exception e)
			{
				polling = false;
			}
		}
		return -1;
	}
	
	private void writePacket(OutputStreamWriter out, int type, NetPacket p)
	throws IOException 
	{
		CharArrayWriter msg = new CharArrayWriter();
		TunnelPacket myPacket = new TunnelPacket();
		myPacket.setPacket(type, p);
		// Each packet goes out as its own encoded "t=" line ending in CRLF.
		encode(myPacket.writeTo(msg).toCharArray()).writeTo(out);
	}

	private TunnelPacket readAnswer(DataInputStream in)
	throws IOException
	{
		byte b = -1;
		byte oldB = -1;
		TunnelPacket myPacket = new TunnelPacket();
		CharArrayWriter bArrayOut = new CharArrayWriter();
		try 
		{
			// Data lines are appended to incoming and scanning goes on, while a start or reply
			// line ends the scan only when not yet connected. EOF between lines returns normally,
			// and EOF inside a line becomes an IOException.
			while (true)
			{
				oldB = b;
				b = in.readByte();
				// Replaced on every byte, so the result is an empty packet unless the loop broke
				// right after a start or reply line.
				myPacket = new TunnelPacket();
				// an answer line starts with "t="
				if (b == (int)'=' && oldB == (int)'t')
				{
					answerPending = true;
					char c = (char)-1;
					char oldC = (char)-1; 
					bArrayOut = new CharArrayWriter();
					try 
					{ 
						while (answerPending) // up to the line end, which may arrive later
						{
							oldC = c;
							int i = in.readUnsignedByte();
							c = (char)i;							
							// The CR has already been written into the buffer when the LF arrives,
							// so it stays in the line text.
							if (oldC == 0x0D && c == 0x0A)
							{
								answerPending = false;
								continue;
							}
							bArrayOut.write(c); 
						}
					}
					catch (ArrayIndexOutOfBoundsException arEx)
					{
					}
					myPacket.readPacket(bArrayOut.toCharArray(), this);					
					if (myPacket.type == TunnelPacket.TYPE_START || myPacket.type == TunnelPacket.TYPE_REPLY)
					{
						if (connected)
						{
							answerPending = false;
							continue;
						}
						else
						{
							answerPending = false;
							break;
						}
					}
					else
					{
						incoming.addElement(myPacket);
					}				 
					answerPending = false;
				}
			}
		}
		catch (EOFException eof)
		{
			if (answerPending)
			{
				answerPending = false;
				throw new IOException(
					"BXSockHTTP.readAnswer: tried to read package, when InputStream ceased - \n\tincomplete answer from server or connection corrupted.");
			}
			else 
			{
				answerPending = false;
			}
		}
		catch (IOException ioe)
		{
			answerPending = false;
		}
		catch (Exception e)
		{
		}
		return myPacket;
	}
	
	/**
	 * Only the nine mapped characters and bytes 0 to 9 go out as single chars; every other byte,
	 * lowercase letters included, becomes two uppercase hex digits. For example, byte 5 becomes
	 * 'L' (5 + 71), 'a' becomes "61", 0x0B becomes "0B" and a space becomes '+'.
	 */
	public static CharArrayWriter encode(char[] msg)
	{
		boolean secondPart = false;
		char c = 0;
		CharArrayWriter decoded = new CharArrayWriter();
		decoded.write(REQUEST_PREFIX, 0, REQUEST_PREFIX.length());
		for (int i = 0; i < msg.length; i++)
		{
			// Only the low 8 bits of each char are encoded.
			c = (char)(msg[i] & 0xff);
			switch(c)
			{
			case '?':
				c = 'R';
				break;				
			case '<':
				c = 'V';
				break;
			case '>':
				c = 'W';
				break;
			case '+':
				c = 'S';
				break;
			case ' ':
				c = '+';
				break;
			case 255:
				c = 'T';
				break;
			case '\\':
				c = 'U';
				break;
			case '&':
				c = 'Q';
				break;
			case '=':
				c = 'X';
				break;
			default:
				{
					if (Character.isUpperCase(c) || Character.isDigit(c))
					{
						secondPart = true;
					}
					else if (c < 10)
					{
						c += 71;										// low control codes become letters from 'G' on
					}
					else
					{
						secondPart = true;
					}
				}
			}
			if (secondPart)
			{
				// written as two hex digits
				secondPart = false; 
				String hex = Integer.toHexString(c).toUpperCase();
				char[] hexChars = hex.toCharArray();
				if (hexChars.length == 1)
				{
					char[] tmp = new char[2];
					tmp[0] = '0';
					tmp[1] = hexChars[0];
					hexChars = tmp;
				}
				decoded.write(hexChars, 0, hexChars.length);
			}
			else
			{
				// printable ascii
				decoded.write(c);
			}
		}
		decoded.write('\r');
		decoded.write('\n');
		return decoded;
	}
}
