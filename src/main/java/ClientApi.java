/**
 * Declares the operations a client front end calls: setting the name, user id and password,
 * reading the current scene and room, connecting to a room, stopping and logging off, requesting
 * and answering peers, finding avatars and rooms by handle or id, requesting objects, positions
 * and the scene list, and sending text, shared events and positions.
 */
interface ClientApi
{
	public void set_name(String UserName);
	public String get_name();

	public void set_userId(String userId);
	public String get_userId();

	public void set_passwd(String passwd);

	public String get_sceneName();
	public ContactList get_curScene();
	public Identity get_curRoom();
	
	public boolean connect2Room(Identity targetRoom);
	
	public void stop();
	public void logoff();
	
	public void sendPeerAnswer(short answer);
	
	public Avatar findAvatarByHandle(int rank);

	public Avatar findAvatar(int id);
		
	public Identity findRoomByHandle(int rank);

	public boolean peerEstablished();
	
	public int get_allSceneMembers();
	
	public void requestMyObjects();

	public void requestAvatarObjects(Avatar avatar);
	
	public void requestObjects(
		BaseEntity requestee, String action, String prompt);

	public void requestPosition(int avatarId); 

	public void requestSceneObjects(ContactList scene);

	public void resetWhisperState();
	
	public void onPeerClosedByMe();

	public void requestSceneList();

	public boolean sendText(String msg, Avatar targetAvatar);

	public void sendSharedEvent(int action, String value);
	
	public boolean requestPeer(Avatar target);

	public void sendPosition(int[] objectBounds);

}
