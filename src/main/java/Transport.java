/**
 * Methods that every packet carrier implements for sending and receiving packets.
 */
interface Transport 
{
	public void close() throws Exception;

	public byte receive();
	
	public int send(NetPacket p);
	
	public int proxyConnect();
}
