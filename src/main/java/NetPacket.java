/*
 * Carries one object's network message. It holds an object id, type, name, payload and int values,
 * a primary and a backup IPv4 address with ports, an expiry computed from a timeout, a counter and
 * a per-packet sequence. Several constructors pass through the nine-argument one, which copies the
 * primary into the backup, or the backup into the primary, when only one is given.
 * toDatagramPacket builds a DatagramPacket for sending, setFromPacket fills the fields from a
 * received one, and packets are equal when their object ids match.
 */
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** An object's internal network packet*/

class NetPacket {

    private int objectId;
    private int type;
    private int counter;
    private String name;
    private byte[] data;
    private int[] values;
    private byte[] address;
    private byte[] backupAddress;
    private int port;
    private int backupPort;
    /**
     * Absolute time in milliseconds, set by resetExpiry.
     */
    private long expiryTime;
    private int timeout;
    private short sequence;

    private boolean active;


/*=====================================================================================*/
    protected final int getType()
    {
        return type;
    }
    protected final boolean isActive()
    {
        return active;
    }
    protected final int getCounter()
    {
        return counter;
    }
    protected final int getObjectId()
    {
        return objectId;
    }
    protected final String getName()
    {
        return name;
    }
    protected final long getExpiryTime()
    {
        return expiryTime;
    }
    protected byte[] getData()
    {
        return data;
    }
    protected int[] getValues()
    {
        return values;
    }
    protected byte[] getAddress()
    {
        return address;
    }
    protected byte[] getBackupAddress()
    {
        return backupAddress;
    }
    protected int getPort()
    {
        return port;
    }
    protected int getBackupPort()
    {
        return backupPort;
    }

    protected final void resetExpiry()
    {
        // With a timeout of 5000 the packet expires five seconds after the call; a packet built
        // without a timeout expires at once.
        expiryTime = (System.currentTimeMillis() + timeout);
    }
    protected final void setActive(boolean on)
    {
        active = on;
    }
    protected final void setType(int type)
    {
        this.type = type;
    }
    protected final void addCounter(int count)
    {
        // Adds to the running total; a negative count lowers it.
        this.counter += count;
    }

    /**
     * Only the id is set, with no address, port, type or payload.
     */
    protected NetPacket(int objectId)
    {
        active = true;
        this.objectId = objectId;
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(int objectId, int[] values)
    {
        this.objectId = objectId;
        this.values = values;
        active = true;
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(int objectId, int type, String name)
    {
        this(objectId, type, 0, name, null, null, 0, null, 0);
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(byte[] data)
    {
        this(0, 0, 0, null, data, null, 0, null, 0);
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(byte[] data, int port)
    {
        // The same port becomes both the primary and the backup port, with no address.
        this(0, 0, 0, null, data, null, port, null, port);
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(NetPacket packet)
    {
        // counter, values and sequence are not copied and start at their defaults. The byte arrays
        // are duplicated, so the copy does not share them with the source.
        this.active = true;
        objectId = packet.objectId;
        type = packet.type;
        name = ((packet.name == null)?null:packet.name);

        if (packet.data != null)
        {
            data = new byte[packet.data.length];
            System.arraycopy(packet.data, 0, data, 0, packet.data.length);
        }
        expiryTime = packet.expiryTime;
        timeout = packet.timeout;
        if (packet.address != null)
        {
            address = new byte[packet.address.length];
            System.arraycopy(packet.address, 0, address, 0, packet.address.length);
        }
        if (packet.backupAddress != null)
        {
            backupAddress = new byte[packet.backupAddress.length];
            System.arraycopy(packet.backupAddress, 0, backupAddress, 0, packet.backupAddress.length);
        }
        port = packet.port;
        backupPort = packet.backupPort;
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(int objectId, int type, int timeout, DatagramPacket packet)
    {
        // The sender's address and port become both primary and backup, because no backup is given
        // and the constructor below copies the primary into it.
        this(objectId, type, timeout, null, packet.getData(), packet.getAddress().getAddress(), packet.getPort(), null, 0);
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(int objectId, int type, int timeout, byte[] data, byte[] address, int port)
    {
        // The -1 backup port survives only when address is null; otherwise both ports take port.
        this(objectId, type, timeout, null, data, address, port, null, -1);
    }
/*-------------------------------------------------------------------------------------*/
    protected NetPacket(int objectId, int type, int timeout, String name, byte[] data, byte[] address, int port, byte[] backupAddress, int backupPort)
    {
        active = true;
        this.objectId = objectId;
        this.type = type;
        this.timeout = timeout;
        this.name = name;
        this.data = data;
        // With exactly one address given, that address and its port fill both slots: address A on
        // port 9000 with no backup gives backup A on 9000. With neither address, the ports are
        // stored as given and the addresses stay null.
        if ((address == null) ^ (backupAddress == null))
        {
            this.address = this.backupAddress = ((address == null)?backupAddress:address);
            this.port = this.backupPort =  ((address == null)?backupPort:port);
        }
        else if (address != null && backupAddress != null)
        {
            this.address = address;
            this.backupAddress = backupAddress;
            this.port = port;
            this.backupPort = backupPort;
        }
        else {this.port = port; this.backupPort = backupPort;}


    }
/*-------------------------------------------------------------------------------------*/
    protected short nextSequence()
    {
        // Pre-increments, so the first call returns 1; after 32767 the short wraps to -32768.
        return ++sequence;
    }
/*-------------------------------------------------------------------------------------*/
    protected DatagramPacket toDatagramPacket()  throws UnknownHostException
    {
        // Without an address the datagram has no destination, the form Java uses for receiving.
        if (address == null) return new DatagramPacket(data, data.length);

        // Each byte is masked with 255 to undo sign extension, so -64 prints as 192; only the
        // first four bytes form the dotted address.
        return new DatagramPacket(data, data.length,
		InetAddress.getByName( new StringBuffer( String.valueOf( address[0] & 255 ) ).append( "." ).append( address[1] & 255 ).append( "." ).append( address[2] & 255 ).append( "." ).append( address[3] & 255 ).toString() ),
		port);
    }
/*-------------------------------------------------------------------------------------*/
    protected final void setFromPacket(DatagramPacket packet)
    {

        // The datagram's own buffer is kept, and the sender becomes both the primary and the
        // backup address and port.
        data = packet.getData();
        port = backupPort = packet.getPort();
        address = backupAddress = packet.getAddress().getAddress();
    }
/*-------------------------------------------------------------------------------------*/
    public boolean equals(Object o)
    {
        // Only objectId decides equality; type, payload and addresses are ignored.
        if (o instanceof NetPacket && ((NetPacket)o).objectId == objectId) return true;
        return false;
    }
/*-------------------------------------------------------------------------------------*/

}
/*=====================================================================================*/
