/*
 * Holds the fields shared by avatars, channels, contact lists and identities. These are an
 * optional Integer index used as a table key, a name and a rank that rank lookups match only when
 * positive. A property table is created on first use.
 */
import java.util.Hashtable;

/** Base entity with an index, a name, a rank and optional properties*/


/*-------------------------------------------------------------------------------------*/class BaseEntity {
/* Static Code =========================================================================*/
	public static final boolean DEBUG=false;
/*-------------------------------------------------------------------------------------*/
	private String name;
	private Integer index; 

	/**
	 * Starts at -1; rank lookups in ContactList skip values below 1, so a new entity matches none
	 * of them.
	 */
	private int rank=-1;
	private Hashtable properties;

	private String label;
	private String title;

	private boolean stale=false;

	protected int getRank() { return rank; }
	protected String getLabel() { return label; }
	protected String getTitle() { return title; }
	protected String getName() { return name; }
	protected boolean isStale() { return stale; }
	protected Hashtable getProperties() { return properties; }
	protected Integer getIndex() { return index; }
	/**
	 * Gives 0 for an entity without an index, so callers can look up or compare without a null
	 * check.
	 */
	protected int getIndexOrZero() { return (index!=null?index.intValue():0); }

	protected void setRank(int rank) { this.rank=rank; }
	protected void setLabel(String label) { this.label=label; }
	protected void setTitle(String title) { this.title=title; }
	protected void setStale(boolean stale) { this.stale=stale; }
	protected void setIndexObject(Integer index) { this.index=index; }
	protected void setIndex(int index) { this.index=new Integer(index); }
	protected void setName(String name) { this.name=(name!=null?new String(name):null); }

	protected BaseEntity() { }
	protected BaseEntity(int index, String name) { setIndex(index); setName(name); }
	protected boolean hasIndex() { return (index!=null); }
	protected void putProperty( String name, String value) { 
		if (properties==null) properties=new Hashtable();
		// Hashtable rejects null keys and values with NullPointerException. The exception is
		// swallowed, so such a pair is silently dropped.
		try { properties.put(name,value); } catch (NullPointerException f) { }
	}
/*=====================================================================================*/}
