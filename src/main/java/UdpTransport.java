import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Datagram transport. receive() tries up to three times to read a packet;
 * after three failed tries the client is switched to tcp.
 */
class UdpTransport extends DatagramSocket implements Transport
{
	public final static boolean DEBUG = false;
	public final static boolean TRACE = false;
	public final static boolean VERBOSE = false;
	
	private ProtocolClient owner;

	UdpTransport(ProtocolClient owner) throws Exception
	{
		super();
		this.owner = owner;
	}

	/**
	 * sends a packet by using the socket. returns -1 if an error occurs.
	 */
	public int send(NetPacket p)
	{
		try 
		{
			// Expiry is reset only when the datagram went out.
			super.send(p.toDatagramPacket());
			p.resetExpiry();
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/** connecting is not implemented in UDP transport - this method is therefore a dummy */
	public int proxyConnect()
	{
		return 0;
	}

	/**
	 * receives a packet on the socket, hands it to the owner and
	 * returns its command code.
	 **/
	public byte receive()
	{
		int numBytes = 0;
		int tries = 0;
		byte inCmd = 0;
		owner.setPacketLength(0);
		while (numBytes == 0 && tries < 3)
		{
			try
			{
				DatagramPacket pack;
				// Datagrams longer than 1024 bytes are cut to fit; the stream spans the whole
				// buffer, so readers must stop at the packet length.
				byte[] inData = new byte[1024];
				pack = new DatagramPacket(inData, inData.length);
				super.receive(pack);
				numBytes = pack.getLength();
				if (numBytes > 0)
				{
					// The client is suspended only when data arrived.
					owner.client.setSuspended(true);
					DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(inData));
					owner.setInputStream(in);
					/*
					 * save port to send answers to correct port.
					 */
					owner.setReplyPort(pack.getPort());
					owner.setPacketLength(numBytes);
					inCmd = inData[0];
				}
				else
				{
					// An empty datagram counts as a failed try, like an IOException.
					tries++;
				}
			}
			catch (IOException ioe)
			{
				numBytes = 0;
				tries++;
			}	
		}
		// Reached only when all three tries failed; data on any try ends the loop with tries below
		// 3.
		if (tries == 3)
		{
			owner.setPacketLength(-1);
			// use tcp connection
			owner.client.setTcpEnabled(true);
		}
		return inCmd;
	}
}
