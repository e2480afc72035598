interface ClientApi
{
	public void set_name(String UserName);
	public String get_name();

	public void set_userId(String UserName);
	public String get_userId();

	public void set_passwd(String passwd);

	public String get_sceneName();
	public ContactList get_curScene();
	public Identity get_curRoom();
	
	public boolean connect2Room(Identity targetRoom);
	
	public void stop();
	public void logoff();
	
	public void sendPeerAnswer(short accept);
	
	public Avatar findAvatarByHandle(int ourHandle);

	public Avatar findAvatar(int handle);
		
	public Identity findRoomByHandle(int ourHandle);

	public boolean peerEstablished();
	
	public int get_allSceneMembers();
	
	public void requestMyObjects();

	public void requestAvatarObjects(Avatar avatar);
	
	public void requestObjects(
		BaseEntity requestee, String path, String hashedId);

	public void requestPosition(int type); 

	public void requestSceneObjects(ContactList scene);

	public void resetWhisperState();
	
	public void onPeerClosedByMe();

	public void requestSceneList();

	public boolean sendText(String msg, Avatar targetAvatar);

	public void sendSharedEvent(int id, String msg);
	
	public boolean requestPeer(Avatar target);

	public void sendPosition(int[] objectBounds);

}
