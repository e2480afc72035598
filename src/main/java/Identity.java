/*
 * Describes a user on a server, either parsed from a roster string of the form name@server#scope
 * or taken from a ContactList. Once an indexed roster and a channel are both attached, in either
 * order, the identity gets a new index from a counter shared by all instances. getChannel returns
 * the channel only after that. Roster and channel values, when present, take precedence over the
 * parsed name, server and scope.
 */
import java.util.Vector;

/** A user identity on a server, parsed from a roster name, with its roster and channel*/
/*-------------------------------------------------------------------------------------*/class Identity extends BaseEntity {
/*-------------------------------------------------------------------------------------*/
	protected final static boolean DEBUG_ENABLED=false,
		TRACE_ENABLED=true;

/*-------------------------------------------------------------------------------------*/
	public final static char CHANNEL_SEPARATOR='#';
/*-------------------------------------------------------------------------------------*/
	private static int sequence=0;

/*-------------------------------------------------------------------------------------*/
/* Default to Public scope if not indicated */
		private String defaultScope="Public";
		private String server;
		private ContactList roster;
		private ChatSession channel;
		private Vector entries;

/* Accessors */
		protected Vector getEntries() { return entries; }
		protected ContactList getRoster() { return roster; }
		protected ContactList getActiveRoster() { return ( (roster!=null && roster.getIndexOrZero()!=0) ?roster:null); }
		protected ChatSession getChannel() { return ( hasIndex()?channel:null); }
		protected String getUserName() { return (roster!=null?roster.getName():getName()); }
		protected String getServer() { return (roster!=null?roster.getRosterName():server); }
		protected int getRosterIndex() { return (roster==null?0:roster.getCount()); }
		protected String getScope() { return (channel==null?defaultScope:channel.getName()); }
		/**
		 * A roster without an index is ignored, and a null roster throws. A fresh index is taken
		 * only if a channel is already set.
		 */
		protected void setRoster(ContactList roster) { if (roster.hasIndex()) {this.roster=roster;
			if (this.channel!=null) setIndex(++sequence);}
		}

		protected void setChannel(ChatSession channel) { this.channel=channel;
			// A fresh index needs an indexed channel and a roster already in place, so each new
			// pairing yields a new number.
			if (channel!=null) {if (channel.hasIndex() && roster!=null) {setIndex(++sequence);} 
			}
		}
	protected Identity(String rosterName, Vector entries)
	{
/* passing in the raw roster name */ 
		setName(decodeEscapes(parseName(rosterName)));
		server=parseServer(rosterName);
		this.entries=entries;
	}
	protected Identity(ContactList newRoster)
	{
		setName(newRoster.getName());
		server=new String(newRoster.getRosterName());
		setRoster(newRoster);
	}

	protected void reset()
	{
		// The index is kept, so a later roster and channel pairing draws another number.
		setRank(-1);
		roster=null;
		channel=null;
	}
/*=====================================================================================*/
	private String parseServer(String rosterName)
	{
		// Example: ann@host#Room gives server host and scope Room. With no @ the start is 0, so
		// ann#Room gives server ann. A # with nothing after it leaves the scope as Public.
		int start= rosterName.indexOf('@')+1;
		int end=rosterName.length();
		String serverName="";
		// An @ at the very end, or an empty string, leaves the server empty.
		if (start<end)
		{
			int index=rosterName.lastIndexOf(Identity.CHANNEL_SEPARATOR);
			if (index < 0 || index < start) serverName=rosterName.substring(start);
			else if (index >= start)
			{
			serverName=rosterName.substring(start, index);
			if (index+1 < end) defaultScope=rosterName.substring(index+1);
			}
		}
		return serverName;
	}
/*-------------------------------------------------------------------------------------*/
	private String parseName(String rosterName)
	{
		int delim=0;
		if ((delim=rosterName.indexOf('@'))!=-1)
		{
			return rosterName.substring(0,delim);
		}
		else if ((delim=rosterName.indexOf("http://"))!=-1)
		{
			int start=delim+"http://".length();
			int end=rosterName.lastIndexOf(Identity.CHANNEL_SEPARATOR);
			return ((end!=-1 &&start<=end)?rosterName.substring(start,end):rosterName.substring(start));
		}
		else if ((delim=rosterName.lastIndexOf(Identity.CHANNEL_SEPARATOR))!=-1)
		{
			return rosterName.substring(0,delim);
		}
		else return rosterName;

	}
/*-------------------------------------------------------------------------------------*/
  private  String decodeEscapes(String source)
  {
	int size=0;
	// The output never grows, so a buffer of the input's length is enough; a null source yields an
	// empty string.
	char [] translateBuffer=new char[ (size=(source!=null?source.length():0))];
	int i=0;

	int u=0;
	while (i < size)
	{
	try
	{
	if (i+3 < size && source.charAt(i)=='%' &&
	Character.isDigit(source.charAt(i+1)) &&
	Character.isDigit(source.charAt(i+2)) &&
	source.charAt(i+3)=='%')
	{
	// The two decimal digits are read as hexadecimal, so %41% becomes char 0x41, while %4A% is
	// copied unchanged.
	int v=Integer.parseInt(source.substring(i+1,i+3),16);
	translateBuffer[u++]=(char)v;
	i+=4;
	}
	else translateBuffer[u++]=(char)source.charAt(i++);
	}catch (Exception e) { }
	}
	return new String(translateBuffer,0,u);
  }
/*-------------------------------------------------------------------------------------*/



}
