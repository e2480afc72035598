/*
 * An event wrapping one Avatar; each getter reads the avatar when called and exposes its bounds,
 * index, status code, avatar name, name and ignored flag.
 */
import java.util.EventObject;

class RoomObjectEvent extends EventObject
{
	private Avatar avatar;

	public RoomObjectEvent(Object source, Avatar avatar)
	{
		super(source);
		this.avatar = avatar;
	}

	public int[] getObjectCoordinates()
	{
		return avatar.getBounds();
	}

	public Integer getObjectId()
	{
		return avatar.getIndex();
	}

	public int getAttributes()
	{
		return avatar.getStatusCode();
	}

	public String getUrl()
	{
		return avatar.getAvatarName();
	}

	public String getName()
	{
		return avatar.getName();
	}
	
	public boolean getIgnored()
	{
		return avatar.isIgnored();
	}
}
