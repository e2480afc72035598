/*
 * Tracks one chat channel: its members keyed by index, the avatar currently connected to and the
 * mute state. Each change is reported to the GameClient console. Members are added and removed
 * under the members table lock. Removing the connected member or stopping the session runs the
 * disconnect command.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/** A chat channel with its members and connection state*/

/*-------------------------------------------------------------------------------------*/class ChatSession extends BaseEntity {
/*=====================================================================================*/
	public static final boolean FLAG_OFF=false;
	public static final boolean FLAG_ON=true;
/*-------------------------------------------------------------------------------------*/
	private Hashtable members;

	private boolean connected=false;
	private boolean muted=false;
	private Avatar currentAvatar;
	private GameClient console;
	private boolean started=false;

/* Accessors */
	protected boolean isStarted() { return started; }
	protected void setStarted(boolean on) { started=on; }
	protected boolean canSpeak() { return (connected && !muted); }
	protected Enumeration getMembers() { return (members!=null?members.elements():null); }
	protected int getMemberCount() { return members.size(); }
	protected Avatar getMember(Integer id) { synchronized (members){ return (Avatar) members.get(id); } }
	/**
	 * The first avatar for an index is kept and duplicates are ignored. A new member's rank is
	 * reset to -1, so rank lookups skip it until a rank is set.
	 */
	protected void addMember(Avatar m) { synchronized (members) { if (members.get(m.getIndex())==null) {m.setRank(-1);members.put(m.getIndex(),m);} } }

/*-------------------------------------------------------------------------------------*/
	protected ChatSession(int index, String name, GameClient console)
	{
		super(index,name);
		this.console=console;
		members=new Hashtable();
	}

/*-------------------------------------------------------------------------------------*/
	protected void removeMember(Integer id)
	{
		Avatar member=null;
		synchronized (members) { member=(Avatar)members.remove(id); }
		// Losing the connected avatar disconnects the session and reports it.
		if (member!=null && member==currentAvatar) handleCommand('1',null);
	}
/*-------------------------------------------------------------------------------------*/
	protected void start()
	{
		started=true;
	}
/*-------------------------------------------------------------------------------------*/
	protected void stop()
	{
		started=false;
		// Disconnects before clearing, so the console gets a disconnect message if the session was
		// connected.
		handleCommand('1',null);
		synchronized (members) { members.clear(); }
	}
/*-------------------------------------------------------------------------------------*/
// '0' connects to the avatar, '1' disconnects, '2' mutes, '3' unmutes; the change is reported to the console
	protected void handleCommand(char command, Avatar avatar)
	{
		String message=null;
		switch (command)
		{
		case	'0':
			// Only a new connection is reported; switching avatars while connected changes
			// currentAvatar silently. The avatar must be non-null when not yet connected, because
			// its display name is read.
			if (!connected) message=UiStrings.messages[95] +avatar.getDisplayName()+UiStrings.messages[96];
			currentAvatar=avatar; connected=true; muted=false;
		break;
		case	'1':
			// Repeated disconnects report nothing. Mute and unmute report on every call, and any
			// other command changes nothing.
			if (connected) message=UiStrings.messages[97];
			connected=false; currentAvatar=null;
		break;
		case	'2':
			muted=true; message=UiStrings.messages[98];
		break;
		case	'3':
			muted=false; message=UiStrings.messages[99];
		break;
		}
		if (message!=null) console.reportStatus( message); 
	}

/*=====================================================================================*/}
