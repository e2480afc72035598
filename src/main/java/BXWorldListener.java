/*
 * Callbacks for clicks on room objects and for pilot movement.
 */
import java.util.EventListener;

public interface BXWorldListener extends EventListener
{

	public abstract void mouseClicked(RoomObjectEvent event);

	public abstract void pilotMoved(RoomObjectEvent event);

}
