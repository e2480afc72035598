/*
 * Keeps a user's contact list: members and chat channels keyed by Integer index, plus three object
 * tables for the scene, the user's own objects and the current objects. Entries are found by index
 * through direct table lookups, or by rank through linear scans where ranks below 1 never match.
 * Removing a member also removes it from every channel. A count field is kept next to the members
 * but adjusted apart from the table's size.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/** Contact list with its members, channels and the scene's, own and current avatar's object tables*/

/*-------------------------------------------------------------------------------------*/class ContactList extends BaseEntity {
/*=====================================================================================*/
	public static final boolean FLAG_OFF=false;
	public static final boolean FLAG_ON=true;
	public static final boolean FLAG_HIDDEN=false;
	public static final byte TYPE_USER=1;
	public static final byte TYPE_GROUP=2;
/*-------------------------------------------------------------------------------------*/
	private Hashtable members,channels;
	protected Hashtable myObjects,currentObjects,sceneObjects;

	private int count;
	private String rosterName;

	protected ContactList(String userName, String serverName)
	{
		this.setName(userName);
		// serverName must be non-null here, or the constructor fails before the tables exist.
		rosterName=new String(serverName);

		initTables();
	}

/*-------------------------------------------------------------------------------------*/
	protected ContactList(NetPacket p)
	{
		setIndex(p.getObjectId());
		String serverName=p.getName();
		if (serverName!=null)
		{
			// Text before the first space is the roster name and the rest is the name: srv ann
			// gives roster srv and name ann. Without a space the whole text is the name.
			int index=serverName.indexOf(' ');
			if (index >= 0 )
			{
				rosterName=new String(serverName.substring(0, index));
				serverName= serverName.substring(index+1);
			}
			setName(serverName);
		}
		// The packet type becomes the initial count.
		this.count=p.getType();
		initTables();
	}
/* Accessors */
	protected Enumeration getMembers() { return members.elements(); }
	protected int getCount() { return count; }
	protected void setCount(int count) { this.count=count; }
	/**
	 * Falls back to the list's own name when no roster name was set.
	 */
	protected String getRosterName() { return (rosterName!=null?rosterName:super.getName()); }
	protected void setRosterName(String s) { if (s!=null) rosterName=new String(s); }
/*-------------------------------------------------------------------------------------*/
/* Inits */
	private void initTables() { members=new Hashtable(); channels=new Hashtable(); sceneObjects=new Hashtable(); currentObjects=new Hashtable(); myObjects=new Hashtable();
	}
/*-------------------------------------------------------------------------------------*/
	protected void addMember(Avatar avatar)
	{
		putMember(avatar);
		// The count rises even when putMember skips a duplicate or an avatar without an index.
		count++;
	}
/*-------------------------------------------------------------------------------------*/
	protected void clear()
	{
		// Only one is taken off the count, never going below zero, while every table is emptied.
		if (count>0) count--;
		members.clear();
		channels.clear();
		if (myObjects!=null) myObjects.clear();
		if (currentObjects!=null) currentObjects.clear();
		if (sceneObjects!=null) sceneObjects.clear();
	}
/*-------------------------------------------------------------------------------------*/
	protected void putMember(Avatar avatar)
	{
		try
		{
			// An existing entry for the same index is kept. An avatar without an index looks up id
			// 0 and then throws on the null key, so the catch leaves it unadded, as it does a null
			// avatar.
			synchronized (members) { if (getMemberById(avatar.getIndexOrZero())==null) members.put(avatar.getIndex(), avatar); }
		}
		catch (NullPointerException e) { }
	}
/*-------------------------------------------------------------------------------------*/
	protected Avatar removeMember(int id)
	{
		Avatar removedMember=null;
		synchronized (members)
		{
		removedMember=(Avatar) members.remove(new Integer(id));
		}
		// The channel lock is taken only after the members lock is released. Each channel may
		// disconnect if the removed avatar was its current one.
		synchronized (this.channels)
		{
		Enumeration elements=channels.elements();

		while (elements.hasMoreElements())
		{
		ChatSession channel=(ChatSession) elements.nextElement();
		channel.removeMember(new Integer(id));
		}
		}
		return removedMember;
	}
/*-------------------------------------------------------------------------------------*/
	protected Avatar getMemberById(int id) {  return (Avatar) members.get(new Integer(id)); }	
/*-------------------------------------------------------------------------------------*/
	protected Avatar findMemberByRank(int rank)
	{
	if (rank < 1) return null;
	Avatar avatar=null;
	Enumeration members=getMembers();
	// Returns the first match in Hashtable order, which is unspecified, so duplicate ranks give no
	// stable choice.
	while (members.hasMoreElements())
	{
	avatar=(Avatar)members.nextElement();
	if (avatar.getRank()==rank)
	 return avatar;
	}
	
	return null;
	}

/*-------------------------------------------------------------------------------------*/
	protected ChatSession getChannelById(int id) { return (ChatSession)channels.get(new Integer(id)); }

/*-------------------------------------------------------------------------------------*/
	protected ChatSession findChannelByName(String name) 

	{ 
	// name must be non-null, since equals is called on it.
	synchronized (channels)
	{
		Enumeration elements=channels.elements();
		while (elements.hasMoreElements())
		{
			ChatSession channel=(ChatSession)elements.nextElement();
			if (name.equals(channel.getName())) return channel;
		}
	}
		return null; 

	}

/*-------------------------------------------------------------------------------------*/
	protected void addChannel(ChatSession channel) { synchronized (this.channels){ this.channels.put(channel.getIndex(),channel); } }
/*-------------------------------------------------------------------------------------*/
	private BaseEntity findByRank(Hashtable table, int rank)
	{
		// A null table or a rank below 1 yields null without scanning.
		if (table!=null && rank>0)
		{
	BaseEntity entity=null;;
	Enumeration cursor=table.elements();
	while (cursor.hasMoreElements())
	{
	entity=(BaseEntity) cursor.nextElement();
	if (entity.getRank()==rank)
	 return entity;
	}
	}
return null;
	}
/*-------------------------------------------------------------------------------------*/
	protected BaseEntity findSceneObject(int rank)
	{
	return findByRank(sceneObjects,rank);
	}

/*-------------------------------------------------------------------------------------*/
	protected BaseEntity findMyObject(int rank)
	{
	return findByRank(myObjects,rank);
	}
/*-------------------------------------------------------------------------------------*/
	protected BaseEntity findCurrentObject(int rank)
	{
	return findByRank(currentObjects,rank);
	}

/*-------------------------------------------------------------------------------------*/
	protected BaseEntity getMyObjectById(int id) { return (BaseEntity)myObjects.get(new Integer(id)); }
/*-------------------------------------------------------------------------------------*/
	protected BaseEntity getCurrentObjectById(int id) { return (BaseEntity)currentObjects.get(new Integer(id)); }
/*-------------------------------------------------------------------------------------*/
	protected BaseEntity getSceneObjectById(int id) { return (BaseEntity)sceneObjects.get(new Integer(id)); }
}
