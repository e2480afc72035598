import java.util.Vector;

/**
 * STAND-IN for the 3D world viewer, which can't be had: WorldPanel.initWorld3D builds it by name
 * through BXFactory when i_ui has FLAG_3D. It draws nothing; it prints one line for each world and
 * shared event it gets (and keeps them in `events`), and reports its pilot position when its own
 * avatar is added, as the 2D view does.
 */
public class BX3DController implements SceneObjectListener, BXSharedEventListener
{
	private final BXWorldListener world;
	final Vector<String> events = new Vector<>();

	public BX3DController(BXApplet applet, BXWorldListener world, BXSharedEventListener shared)
	{
		this.world = world;
	}

	private void print(String event, RoomObjectEvent e)
	{
		String line = "[3D] " + event + (e == null ? "" : " " + e.getObjectId() + " " + e.getName());
		events.addElement(line);
		System.out.println(line);
	}

	public void objectStatus(RoomObjectEvent e) { print("status", e); }
	public void objectDeleted(RoomObjectEvent e) { print("deleted", e); }
	public void objectMoved(RoomObjectEvent e) { print("moved", e); }
	public void objectAdded(RoomObjectEvent e) { print("added", e); }
	public void objectReceivedUrl(RoomObjectEvent e) { print("url", e); }
	public void objectBeamTo(RoomObjectEvent e) { print("beam to", e); }
	public void clear() { print("clear", null); }
	public void start() { print("start", null); }
	public void stop() { print("stop", null); }

	public void myAvatarAdded(RoomObjectEvent e)
	{
		print("own avatar added", e);
		world.pilotMoved(e);
	}

	public void sendSharedEvt(int action, String value) { print("send shared event " + action + " " + value, null); }
	public void onSharedEvt(int action, String value) { print("shared event " + action + " " + value, null); }
}
