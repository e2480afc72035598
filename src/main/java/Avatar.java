/*
 * Models a room avatar on top of BaseEntity: a nickname with optional prefix and suffix, a
 * one-byte status code kept in the top byte of statusBits, target and ignore flags, and a
 * seven-slot bounds array. Constructors fill these from defaults, from AppletBridge parameters,
 * from a room index and raw nickname, or from a NetPacket. Moves go through setBounds, which
 * raises boundsChanged. Painting code then reads and clears that flag through
 * consumeBoundsChanged, so each move is reported to one caller.
 */
import java.awt.Rectangle;

/** An avatar with its name, status bits and bounds*/
/*-------------------------------------------------------------------------------------*/class Avatar extends BaseEntity {

/*-------------------------------------------------------------------------------------*/
 static final boolean TRACE=false;

 static final boolean STRICT=true;

  /**
   * Status codes are stored in the top byte of statusBits through setStatusCode and read back by
   * getStatusCode.
   */
  public static final int STATUS_OFFLINE=0;
  public static final int STATUS_PRO=17;
  public static final int STATUS_3D=18;
  public static final int STATUS_AWAY=19;
  public static final int STATUS_STANDARD=33;
  public static final int STATUS_BOT=49;
  public static final int STATUS_LITE=65;
  /**
   * Single-bit masks, so several flags can be combined with | and tested with &.
   */
  public static final byte FLAG_BIT_1=0x01;
  public static final byte FLAG_BIT_2=0x02;
  public static final byte FLAG_BIT_3=0x04;
  public static final byte FLAG_BIT_4=0x08;
  public static final byte FLAG_BIT_5=0x10;
  public static final byte FLAG_BIT_6=0x20;

/* Data Members */
    private int requestedFields;
    private boolean ignored=false;
    private boolean inPrivateChat=false;
    private boolean fromProfile=false;
    /**
     * Set by setBounds when any slot differs, and cleared only by consumeBoundsChanged.
     */
    protected boolean boundsChanged=false;
    /**
     * Has seven slots once a constructor has run; getBoundsX, getBoundsY and getBoundsZ read slots
     * 0, 1 and 2.
     */
    private int[] bounds;
    private boolean whisperTarget;
    private boolean shortcutTarget;
    private int statusBits;
    private short ordinal;
    private String avatarName;
    private String prefix;
    private String suffix;

/* Accessors */
    protected final boolean isWhisperTarget() { return whisperTarget; }
    protected final boolean isShortcutTarget() { return shortcutTarget; }
    protected final boolean isFromProfile() { return fromProfile; }
    protected final boolean isInPrivateChat() { return inPrivateChat; }
    protected final boolean isIgnored() { return ignored; }
    protected final short getOrdinal() { return ordinal; }
    protected final int getRequestedFields() { return requestedFields; }
    protected final int getStatusBits() { return statusBits; }
    protected final String getAvatarName() { return avatarName; }
    protected final String getPrefix() { return prefix; }
    protected final String getSuffix() { return suffix; }
    /**
     * The ordinal is shown one-based: ordinal 2 shows as "name (3)". Ordinal 0 adds nothing. A null
     * name yields the text "null (n)".
     */
    protected String getDisplayName()
    {
        String nickname=getName();
        if (this.ordinal>0) nickname+= (" ("+(ordinal+1)+")");
        return nickname;
    }
    protected int getStatusCode() 
    {
        // The mask undoes the sign extension of the shift: status 200 is stored as 0xC8000000,
        // shifts to 0xFFFFFFC8 and masks back to 200.
        return (0xFF & (statusBits >> 24));
    }

    protected final int getBoundsX(){ return bounds[0]; }
    protected final int getBoundsY(){ return bounds[1]; }
    protected final int getBoundsZ(){ return bounds[2]; }
    protected synchronized int[] getBounds(){ return bounds; }

    protected synchronized Rectangle setBounds(int[] newBounds) 
    { 
    // Arrays shorter than seven slots are ignored and leave the bounds and the flag unchanged; the
    // return value is null on every path.
    if (newBounds==null || newBounds.length<7 ) return null; 

    for (int i=0;i<newBounds.length;i++) if (newBounds[i]!=bounds[i])
    {
    boundsChanged=true;
    break;
    }
    // The caller's array itself is kept. Later writes to it by the caller alter these bounds
    // without raising boundsChanged.
    bounds=newBounds;
    return null;
    }

/* Accessor for specialized subclasses */
    protected final void setShortcutTarget(boolean on) { shortcutTarget=on; }
    protected final void setWhisperTarget(boolean on) { whisperTarget=on; }
    protected final void setInPrivateChat(boolean on) { inPrivateChat=on; }
    protected final void setRequestedFields(int requestedFields) { this.requestedFields=requestedFields; }
    protected final void setOrdinal(short ordinal) { this.ordinal=ordinal; }
    protected final void setIgnored(boolean on) { ignored=on; }
    protected final void setStatusBits(int v) { statusBits=v; }
/*-------------------------------------------------------------------------------------*/
    protected final void setStatusCode(int v) 
    { 
        // Example: v=33 gives 0x21000000. Bits above the low byte of v are dropped first, so
        // v=0x121 also stores 33.
        statusBits=	(v & 0xFF) << 24;
        // Only the top byte is kept, so setting the status code also clears any lower bits set
        // earlier through setStatusBits.
        statusBits &= (0xFFFFFFFF & ~0xFFFFFF);
    }

/*-------------------------------------------------------------------------------------*/
    protected final void setAvatarName(String avatarName)
    {
        if (avatarName!=null)
        this.avatarName=new String(avatarName);
    }

/** Strips the prefix and suffix, separated by char 1, from the name*/
/*-------------------------------------------------------------------------------------*/
    protected void setName(String nickname)
    {
        if (nickname==null) return;
        // Separators are char 1. For bob, char 1, [, char 1, ] the name is bob, the prefix [ and
        // the suffix ]. A third separator ends the suffix, and text after it is dropped.
        int index=nickname.indexOf(1);
	    if (index >= 0 )
        {
            int index2= nickname.indexOf(1, index+1);
            // With only one separator the prefix and suffix keep their earlier values, but the
            // name is still cut at it.
            if (index2 >= 0 )
            {
                int index3= nickname.indexOf(1, index2+1);
                if (index3 < 0 ) index3=nickname.length();
                prefix=nickname.substring(index+1, index2);
                suffix=nickname.substring(index2+1,index3);
            }
            nickname= nickname.substring(0, index);
        }
        super.setName(nickname);
    }
/*=====================================================================================*/
    protected Avatar()
    {
        // Fresh bounds get fixed defaults in slots 1, 4 and 6 and zero elsewhere; the other
        // constructors repeat the same values.
        bounds=new int[7];
        bounds[1]=170;
        bounds[4]=100;
        bounds[6]=90;
        whisperTarget=false;
        shortcutTarget=false;
	    statusBits=0;	
        
 }
/*-------------------------------------------------------------------------------------*/
    protected Avatar(AppletBridge conductor,boolean url3d)
    {
        bounds=new int[7];
        bounds[1]=170;
        bounds[4]=100;
        bounds[6]=90;
        whisperTarget=false;
        shortcutTarget=false;
	    statusBits=0;	

        fromProfile=true;
        // A missing prefix or suffix parameter becomes an empty string, while a missing nickname
        // leaves the name null.
        prefix=conductor.readString("prenickname","");
        suffix=conductor.readString("postnickname","");
        super.setName(conductor.readString("nickname",null));
        // The status is standard for a 2D profile and 3D for a 3D one. The prefix and suffix come
        // from parameters, not from splitting the nickname, so super.setName is called directly.
        int status=STATUS_STANDARD;

	    String avatarName=null;
        if (url3d)
        {
            status=STATUS_3D;
            avatarName=conductor.readString("u_3dme",null);
        }
        else
        {
            avatarName=conductor.readString("u_2dme",null);
	    }
	    // The avatar image name is stored only when the matching parameter exists; otherwise
	    // avatarName stays null.
	    if (avatarName!=null)
        this.avatarName=new String(avatarName);
        
	    // Called last, so statusBits holds only the chosen status code in its top byte.
	    setStatusCode(status);
    }
/*-------------------------------------------------------------------------------------*/
    protected Avatar(int roomObjectIndex, String nickname)
    {
	    bounds=new int[7];
	    bounds[1]=170;
	    bounds[4]=100;
	    bounds[6]=90;
        whisperTarget=false;
        shortcutTarget=false;
	    statusBits=0;
        setIndex(roomObjectIndex);
        // Goes through the overriding setName, so a nickname with char 1 separators is split here.
        setName(nickname);
    }

/*-------------------------------------------------------------------------------------*/
    protected Avatar(NetPacket p)
    {
        this(p.getObjectId(),p.getName());
        // Replaces the zero set by the delegated constructor with the packet's type, taken as raw
        // status bits.
        statusBits=p.getType();
    }
/*-------------------------------------------------------------------------------------*/
    protected synchronized boolean consumeBoundsChanged() 
    { 
    // Reading and clearing share the lock used by setBounds, so a change is neither lost nor
    // reported twice between calls.
    boolean changed=boundsChanged;
    boundsChanged=false;
    return changed;
    }
/*=====================================================================================*/
}
