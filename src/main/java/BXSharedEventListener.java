/**
 * Callback pair for sending and receiving shared events, each identified by an int and a string.
 */
public interface BXSharedEventListener
{
	public abstract void sendSharedEvt(int action, String value);
	public abstract void onSharedEvt(int action, String value);
}
