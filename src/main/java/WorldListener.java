/*
 * Declares the callbacks a world view receives: adding a ClientApi listener, setup and clearing,
 * font, colour and background settings, text output, avatar beam, change, delete, move and URL
 * events, member, object and room checks, object-delete results, peer request, answer and close
 * events, progress messages, room opening, server loss, incoming text and timer ticks.
 */
import java.util.Enumeration;

interface WorldListener
{

	void addUiListener(ClientApi uiListen);
	
	void askForName(ClientApi logoffRequestor);
	
	void init();
	
	void clear();
	
	boolean hasWorld();
	
	boolean isWorld3D();
	
	void setFSAndColor(String fontSize, String foreground, String background, String prefix);

	void setWorldBackground(String worldBGImage);
	
	void appendText(String text);
	
	void sendText(String whisperTarget);
	
	void onAvatarBeamTo(Avatar av);
	
	void onAvatarChanged(Avatar av);
	
	void onAvatarDelete(Avatar av);
	
	void onAvatarMoved(Avatar av);
	
	void onAvatarUrl(Avatar av);
	
	void onCheckMembers(ChatSession sourceSession, Avatar myAvatar);
	
	void onCheckObjects(int result, Avatar av);

	void onCheckRooms(Enumeration rooms);
	
	void onAvObjectDelete(int result, Avatar requestor);
	
	void onMyObjectDelete(int result);
	
	void onPbObjectDelete(int result);
	
	void onPeerClose(Avatar requestor, Avatar peer);
	
	void onPeerRequest(Avatar requestor);
	
	void onPeerRequestAnswer(Avatar peer, short answer);
	
	void onProgress(String message);
	
	void onRoomOpen(Identity room, Enumeration members, Avatar owner);

	void onServerLost();
	
	void onText(Avatar av, int chatType, String message, String prefix);
	
	void onTimerTick(long time);
}
