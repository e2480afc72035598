import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class GameClient implements Runnable, ClientApi {
	public static final boolean TRACE_ENABLED = false;
	public static final boolean DUMP_ENABLED = false;
	public static final boolean STRICT_CHECKS = true;
	public static final boolean VERBOSE_ENABLED = false;
	public static final boolean CLIENT_ENABLED = true;
	public static final boolean SHOW_ENABLED = true;
	public static final int ZERO_CODE = 0;
	public static final short CODE_ONE = 1;
	public static final short ANSWER_DENY = 2;
	public static final short ANSWER_BUSY = 3;
	public static final short PEER_REQUESTED = 1;
	public static final short PEER_ASKED = 3;
	public static final short PEER_CONNECTED = 2;
	public static final short STATE_BASE = 1;
	public static final short STATE_NONE = 0;
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_FOUR = 4;
	public static final int MAX_PACKET_SIZE = 32000;
	public static final char MSG_FRAME_START = '\u0001';
	public static final char MSG_NO_SENDER = '\u0002';
	public static final char MSG_SHARED_SYNC = '\u0004';
	public static final char MSG_SHARED_EVENT = '\u0005';
	public static final char MSG_OPEN_DOCUMENT = '\u0006';
	public static final char MSG_ROOM_LINK = '\u0007';
	public static final char MSG_BACKGROUND = '\u000b';
	public static final char MSG_OBJECT_BASE = '\u0010';
	public static final char MSG_OBJECT_ALT = '\u0011';
	public static final char MSG_OBJECT_ALT2 = '\u0012';
	public static final char MSG_OBJECT_ALT3 = '\u0013';
	public static final char MSG_OBJECT_ALT4 = '\u0014';
	public static final char MSG_OBJECT_REQUEST = '\u001a';
	public static final char MSG_OBJECT_ANSWER = '\u001b';
	public static final char MSG_MODERATION = '\u001f';
	protected static Avatar myAvatar;
	private boolean historyEnabled;
	private boolean tcpEnabled;
	private boolean suspended;
	private boolean stalled;
	private boolean httpEnabled;
	private boolean namesEnabled;
	private int allSceneMembers;
	private String userId;
	private String passwd;
	private Identity curRoom;
	private Identity pendingRoom;
	private ContactList curScene;
	private ContactList pendingScene;
	private Hashtable scenes;
	private Hashtable rooms;
	private AppletBridge applet;
	private ProtocolClient session;
	private WorldListener listener;
	private int peerSequence;
	private int peerCode;
	private short peerRequestType;
	private Avatar peer;
	private short peerState;
	private boolean worldReady;
	protected boolean connecting;
	private long connectDeadline;
	private long leaveDeadline;
	private long progressDeadline;
	private long secondDeadline;
	protected Identity pendingLink;
	private int idleTimeout;
	private long sceneListNextTime;
	private int retryCount;
	private static boolean roomsEnabled;
	private static boolean scenesEnabled;
	private static boolean countEnabled;
	private boolean membersEnabled;
	private boolean running;
	private Thread thread;
	private Vector sharedEvents;
	private String openRoomReplace;
	private String redirectUrl;
	private String redirectTarget;
	private Vector pendingMessages;
	private static long lastSerial;

	protected void setSuspended(final boolean enabled) {
		suspended = enabled;
	}

	protected void setTcpEnabled(final boolean enabled) {
		tcpEnabled = enabled;
	}

	protected void setHttpEnabled(final boolean enabled) {
		httpEnabled = enabled;
	}

	protected boolean isTcpEnabled() {
		return tcpEnabled;
	}

	protected boolean isHttpEnabled() {
		return httpEnabled;
	}

	@Override
	public void set_userId(final String s) {
		userId = s;
	}

	@Override
	public void set_passwd(final String s) {
		passwd = s;
	}

	@Override
	public int get_allSceneMembers() {
		return allSceneMembers;
	}

	@Override
	public ContactList get_curScene() {
		return curScene;
	}

	@Override
	public Identity get_curRoom() {
		return curRoom;
	}

	@Override
	public String get_userId() {
		return userId;
	}

	public String get_passwd() {
		return passwd;
	}

	@Override
	public void set_name(final String value) {
		myAvatar.setName(value);
	}

	@Override
	public String get_name() {
		return myAvatar.getName();
	}

	@Override
	public String get_sceneName() {
		if (curScene != null) {
			return curScene.getName();
		}
		if (pendingScene != null) {
			return pendingScene.getName();
		}
		return null;
	}

	@Override
	public boolean peerEstablished() {
		return peerState == PEER_CONNECTED;
	}

	protected GameClient(final AppletBridge appletBridge, final WorldListener worldListener) throws Exception {
		tcpEnabled = false;
		suspended = false;
		stalled = false;
		httpEnabled = false;
		peerSequence = 67174656;
		peerState = STATE_NONE;
		worldReady = false;
		connecting = false;
		idleTimeout = 15000;
		running = false;
		applet = appletBridge;
		listener = worldListener;
		listener.addUiListener(this);
		myAvatar = new Avatar(applet, worldListener.isWorld3D());
		userId = applet.readString("userid", null);
		passwd = applet.readString("password", null);
		openRoomReplace = applet.readString("openroomreplace", null);
		countEnabled = applet.readBoolean("b_count", true);
		scenesEnabled = applet.readBoolean("b_scenes", true);
		roomsEnabled = applet.readBoolean("b_rooms", true);
		membersEnabled = applet.readBoolean("b_members", true);
		historyEnabled = applet.readBoolean("b_hist", true);
		tcpEnabled = applet.readBoolean("b_tcp", false);
		httpEnabled = applet.readBoolean("b_http", false);
		namesEnabled = applet.readBoolean("b_names", true);
	}

	protected static synchronized void log(final String s) {
	}

	protected static synchronized void logFrom(final Object object, final String s) {
		log(new StringBuffer("[").append(object.getClass().getName()).append("] ").append(s).toString());
	}

	public void start(final String host, final int port, final String csServer, final int csPort) {
		rooms = new Hashtable();
		scenes = new Hashtable();
		if (session == null) {
			try {
				session = new ProtocolClient(this, host, port, csServer, csPort);
			} catch (Exception ex) {
			}
		}
		worldReady = false;
		listener.init();
		if (thread != null) {
			thread.stop();
		}
		thread = new Thread(this, "SessionThread");
		running = true;
		thread.start();
		final String nickname = get_name();
		if (nickname == null || nickname.length() == 0) {
			listener.askForName(this);
		}
		final Identity startRoom = loadRoom("startroom");
		storeRoom(startRoom);
		final Vector roomList = new Vector();
		int number = 1;
		for (Identity room = loadRoom("room1"); room != null; room = loadRoom(new StringBuffer("room").append(number).toString())) {
			roomList.addElement(room);
			++number;
		}
		try {
			for (int i = 0; i < roomList.size(); ++i) {
				storeRoom((Identity) roomList.elementAt(i));
			}
		} catch (ArrayIndexOutOfBoundsException ex2) {
		}
		connect2Room(startRoom);
	}

	private Identity loadRoom(final String name) {
		final String value = applet.getParameter(name);
		if (value == null) {
			return null;
		}
		final Vector<String> targets = new Vector<String>();
		int number = 0;
		for (String target = applet.getParameter(new StringBuffer(String.valueOf(name)).append("target").append(number).toString()); target != null; target = applet.getParameter(new StringBuffer(String.valueOf(name)).append("target").append(number).toString())) {
			targets.addElement(target);
			++number;
		}
		return new Identity(value, targets);
	}

	@Override
	public void run() {
		long nextMembersRefresh = System.currentTimeMillis();
		long nextTick = System.currentTimeMillis();
		while (running && session != null) {
			if (pollServer()) {
				if (updateConnection()) {
					if (membersEnabled && nextMembersRefresh <= System.currentTimeMillis()) {
						nextMembersRefresh += 40000L;
						releaseMembers(getChannel(curRoom));
					}
					flushSharedEvents();
				}
				if (session.getState() > STATE_NONE) {
					session.processTimeouts();
				}
			}
			if (nextTick <= System.currentTimeMillis()) {
				if (session.getState() <= STATE_NONE && leaveDeadline != 0L && leaveDeadline <= System.currentTimeMillis()) {
					leaveDeadline = 0L;
					if (redirectUrl != null && redirectUrl.length() > 0) {
						openDocument(redirectUrl, redirectTarget);
						running = false;
					}
				}
				onTimerTick(System.currentTimeMillis());
				while (nextTick <= System.currentTimeMillis()) {
					nextTick += 500L;
				}
			}
			try {
				Thread.sleep(500L);
			} catch (InterruptedException ex) {
			}
		}
		logoff();
		resetHandles();
		if (scenes != null) {
			scenes.clear();
		}
		if (rooms != null) {
			rooms.clear();
		}
		if (session != null) {
			session.setKeepAlive(true);
			session.stop();
			session = null;
		}
		worldReady = false;
		connecting = false;
		if (listener != null) {
			listener.clear();
		}
	}

	@Override
	public void stop() {
		running = false;
	}

	public void join(final int millis) {
		try {
			thread.join(millis);
		} catch (InterruptedException ex) {
		}
	}

	private void onTimerTick(final long now) {
		listener.onTimerTick(System.currentTimeMillis());
		if (peerState == PEER_REQUESTED && connectDeadline <= now) {
			listener.onProgress(new StringBuffer(String.valueOf(peer.getDisplayName())).append(UiStrings.messages[30]).toString());
			resetPeer();
		}
		if (progressDeadline != 0L && progressDeadline <= now) {
			progressDeadline = 0L;
			listener.onProgress(UiStrings.messages[47]);
			secondDeadline = now + 15000L;
		}
		if (secondDeadline != 0L && secondDeadline <= now) {
			secondDeadline = 0L;
			listener.onProgress(UiStrings.messages[48]);
			pendingLink = null;
		}
	}

	private void flushSharedEvents() {
		if (sharedEvents != null && !sharedEvents.isEmpty()) {
			synchronized (sharedEvents) {
				final Enumeration<NetPacket> elements = (Enumeration<NetPacket>) sharedEvents.elements();
				while (elements.hasMoreElements()) {
					final NetPacket netPacket = elements.nextElement();
					final String name = netPacket.getName();
					switch (netPacket.getObjectId()) {
					case 0: {
						sendChatText(new StringBuffer(String.valueOf(MSG_FRAME_START)).append(MSG_SHARED_EVENT).append(name).append(MSG_FRAME_START).toString());
						break;
					}
					case 1: {
						sendChatText(new StringBuffer(String.valueOf(MSG_FRAME_START)).append(MSG_SHARED_SYNC).append(name).append(MSG_FRAME_START).toString());
						break;
					}
					case 2: {
						sendChatText(new StringBuffer(String.valueOf(MSG_FRAME_START)).append(MSG_ROOM_LINK).append(name).append(MSG_FRAME_START).toString());
						break;
					}
					case 3: {
						sendChatText(new StringBuffer(String.valueOf(MSG_FRAME_START)).append(MSG_OPEN_DOCUMENT).append(name).append(MSG_FRAME_START).toString());
						break;
					}
					case 4: {
						listener.appendText(name);
						break;
					}
					case 5: {
						listener.setFSAndColor(name, null, null, null);
						break;
					}
					case 6: {
						listener.setFSAndColor(null, name, null, null);
						break;
					}
					case 7: {
						listener.setFSAndColor(null, null, name, null);
						break;
					}
					case 8: {
						listener.setFSAndColor(null, null, null, name);
						break;
					}
					case 9: {
						listener.sendText(name);
						break;
					}
					case 10: {
						sendChatText(new StringBuffer(String.valueOf(name)).append(MSG_FRAME_START).append(MSG_NO_SENDER).append(MSG_FRAME_START).toString());
						break;
					}
					case 11: {
						listener.setWorldBackground(name);
						sendChatText(new StringBuffer(String.valueOf(MSG_FRAME_START)).append(MSG_BACKGROUND).append(name).append(MSG_FRAME_START).toString());
						break;
					}
					}
				}
				sharedEvents.removeAllElements();
			}
		}
	}

	private boolean updateConnection() {
		if (worldReady) {
			return true;
		}
		if (!connecting && get_name() != null) {
			connecting = true;
			connectDeadline = System.currentTimeMillis() + 3000L;
			try {
				if (session.startSession() != 0) {
					connecting = false;
				}
			} catch (Exception ex) {
				connecting = false;
			}
		} else if (connectDeadline != 0L && connectDeadline <= System.currentTimeMillis()) {
			connectDeadline = 0L;
			if (session.getState() > STATE_NONE || session.isTcpEnabled()) {
				if (retryCount++ == 0) {
					reportStatus(UiStrings.messages[93]);
					if (session.isTcpEnabled()) {
						connectDeadline = System.currentTimeMillis() + 5000L;
					}
				} else if (!tcpEnabled && !suspended) {
					session.stop();
				} else if (!suspended && !stalled) {
					if (leaveDeadline == 0L) {
						leaveDeadline = System.currentTimeMillis() + idleTimeout;
					}
					session.stop();
				}
			} else if (!suspended && !stalled && leaveDeadline == 0L) {
				leaveDeadline = System.currentTimeMillis() + idleTimeout;
			}
		}
		return false;
	}

	private boolean pollServer() {
		final int connect = session.connect(tcpEnabled, httpEnabled);
		if (connect == -1) {
			connectDeadline = 1L;
			connecting = true;
			return false;
		}
		if (connect == 0 || connect == -3) {
			connecting = false;
		}
		return true;
	}

	@Override
	public void logoff() {
		if (session != null) {
			session.closeSession();
		}
	}

	@Override
	public boolean connect2Room(final Identity identity) {
		final boolean firstRoom = curRoom == null;
		resetHandles();
		if (!firstRoom && openRoomReplace != null) {
			int index = openRoomReplace.indexOf("'");
			if (index > 0) {
				final String find = openRoomReplace.substring(0, index);
				String replacement = openRoomReplace.substring(index + 1);
				String target = "_self";
				if ((index = replacement.indexOf("'")) > 0) {
					target = replacement.substring(index + 1);
					replacement = replacement.substring(0, index);
				}
				final String server = identity.getServer();
				if ((index = server.indexOf(find)) >= 0) {
					String url = new StringBuffer(String.valueOf(server.substring(0, index))).append(replacement).toString();
					if (server.length() > index + find.length()) {
						url = new StringBuffer(String.valueOf(url)).append(server.substring(index + find.length())).toString();
					}
					openDocument(url, target);
					return true;
				}
			}
		}
		final boolean switchRoom = switchRoom(identity);
		if (switchRoom && identity != null && !firstRoom) {
			final Vector entries = identity.getEntries();
			if (entries != null) {
				for (int i = 0; i < entries.size(); ++i) {
					try {
						final String entry = (String) entries.elementAt(i);
						final StringTokenizer tokens = new StringTokenizer(entry, "`");
						final String document = tokens.nextToken();
						String documentTarget = null;
						if (tokens.hasMoreTokens()) {
							documentTarget = tokens.nextToken();
						}
						openDocument(document, documentTarget);
					} catch (ArrayIndexOutOfBoundsException ex) {
					}
				}
				return switchRoom;
			}
		}
		return switchRoom;
	}

	protected boolean switchRoom(final Identity identity) {
		if (identity == null) {
			return false;
		}
		if (identity.getServer() == null) {
			if (identity.getRoster() == null) {
				return false;
			}
			session.sendSceneDataRequest(identity.getRoster().getIndexOrZero(), FLAG_TWO);
			progressDeadline = System.currentTimeMillis() + 3000L;
			secondDeadline = 0L;
			pendingLink = identity;
			return true;
		} else {
			progressDeadline = 0L;
			secondDeadline = 0L;
			pendingLink = null;
			if (curRoom == identity && curRoom.hasIndex()) {
				return true;
			}
			if (!rooms.contains(identity)) {
				storeRoom(identity);
			}
			pendingRoom = identity;
		}
		if (!worldReady) {
			return false;
		}
		if (pendingScene == null || pendingScene != pendingRoom.getRoster()) {
			final String server = pendingRoom.getServer();
			boolean otherScene = curScene == null;
			if (!otherScene) {
				otherScene = (!curScene.getRosterName().equals(server));
			}
			if (!otherScene) {
				pendingScene = null;
			} else {
				pendingScene = pendingRoom.getRoster();
				if (pendingScene == null) {
					final Enumeration enumeration = (scenes != null) ? scenes.elements() : null;
					if (enumeration != null) {
						while (enumeration.hasMoreElements()) {
							final ContactList scene = (ContactList) enumeration.nextElement();
							if (scene.getRosterName().equals(server)) {
								pendingScene = scene;
								break;
							}
						}
					}
					if (pendingScene == null) {
						pendingScene = new ContactList(pendingRoom.getUserName(), server);
					}
				}
			}
		}
		if (pendingScene != null) {
			if (curScene != null) {
				curScene.clear();
				if (session != null) {
					session.cleanupSession();
				}
				curScene = null;
			}
			if (session != null) {
				session.sendRoomEntry(pendingScene, listener.hasWorld());
			}
		} else {
			requestScene(pendingRoom.getScope());
		}
		return true;
	}

	protected void handlePendingLink(final Identity identity) {
		connect2Room(identity);
	}

	protected void reportStatus(final String s) {
		listener.onProgress(s);
	}

	@Override
	public void requestMyObjects() {
		requestAvatarObjects(myAvatar);
	}

	@Override
	public void requestAvatarObjects(final Avatar avatar) {
		if (session != null) {
			session.sendObjectListRequest(avatar);
		}
	}

	@Override
	public void requestSceneObjects(final ContactList list) {
		if (session != null) {
			session.sendObjectListRequest(list);
		}
	}

	@Override
	public void requestObjects(final BaseEntity entity, final String action, final String prompt) {
		if (session != null) {
			session.sendObjectAction(entity, action, prompt);
		}
	}

	@Override
	public void requestPosition(final int avatarId) {
		if (session != null) {
			session.sendLocationRequest(avatarId);
		}
	}

	@Override
	public void sendPosition(final int[] bounds) {
		if (session != null) {
			session.sendPosition(bounds);
		}
	}

	@Override
	public boolean sendText(final String text, final Avatar avatar) {
		if (text == null) {
			return true;
		}
		int id = 0;
		if (avatar != null) {
			id = avatar.getIndexOrZero();
		} else {
			final Enumeration<Avatar> enumeration = (Enumeration<Avatar>) ((curScene != null) ? curScene.getMembers() : null);
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					final Avatar member = enumeration.nextElement();
					if (member.isWhisperTarget()) {
						id = member.getIndexOrZero();
						break;
					}
				}
			}
		}
		if (peerState == PEER_CONNECTED && peer != null && id == 0) {
			if (session != null) {
				session.sendPrivateText(peer.getIndexOrZero(), peerCode, text);
			}
			dispatchText(myAvatar, 0, text);
			return true;
		}
		return sendToChat(text, id);
	}

	protected synchronized boolean sendChatText(final String text) {
		return sendToChat(text, 0);
	}

	private synchronized boolean sendToChat(final String text, int targetId) {
		if (curRoom == null || !curRoom.hasIndex()) {
			return false;
		}
		final ChatSession channel = getChannel(curRoom);
		if (channel == null) {
			return false;
		}
		if (channel.canSpeak()) {
			targetId = 0;
		}
		if (text.length() != 0 && session != null) {
			session.sendChatLine(channel.getIndexOrZero(), targetId, text);
		}
		return true;
	}

	@Override
	public boolean requestPeer(final Avatar peer) {
		if (peerState != STATE_NONE) {
			return false;
		}
		peerState = PEER_REQUESTED;
		peerRequestType = CODE_ONE;
		this.peer = peer;
		connectDeadline = System.currentTimeMillis() + 32000L;
		if (session != null) {
			session.sendPeerRequest(this.peer.getIndexOrZero(), ++peerSequence, CODE_ONE);
		}
		return true;
	}

	@Override
	public void sendPeerAnswer(final short answer) {
		if (peer == null) {
			return;
		}
		if (answer == CODE_ONE) {
			++peerSequence;
		}
		if (session != null) {
			session.sendPeerAnswer(peer.getIndexOrZero(), peerSequence, peerCode, answer);
		}
	}

	@Override
	public void onPeerClosedByMe() {
		closePeer(peer, myAvatar);
	}

	private void closePeer(final Avatar avatar, final Avatar closer) {
		if (avatar != null && avatar.equals(peer)) {
			avatar.setInPrivateChat(false);
			listener.onPeerClose(avatar, closer);
			session.sendPeerClose(avatar.getIndexOrZero(), peerSequence);
			resetPeer();
		}
	}

	private void resetPeer() {
		peerCode = 0;
		peerRequestType = 0;
		peer = null;
		peerState = STATE_NONE;
	}

	protected void handlePeerAnswer(final int id, final int sequence, final int peerCode, final short answer) {
		if (sequence != peerSequence || this.peerCode != 0 || peer == null) {
			return;
		}
		final Avatar peer = this.peer;
		this.peerCode = peerCode;
		if (id == this.peer.getIndexOrZero()) {
			switch (answer) {
			case 1: {
				peerState = PEER_CONNECTED;
				break;
			}
			case 2:
			case 3: {
				resetPeer();
				break;
			}
			}
		}
		listener.onPeerRequestAnswer(peer, answer);
	}

	protected void handlePeerRequest(final int senderId, final short requestType, final int peerCode) {
		if (requestType != CODE_ONE) {
			session.sendPeerAnswer(senderId, peerSequence, peerCode, ANSWER_DENY);
			return;
		}
		if (peerState == STATE_NONE) {
			peer = findAvatar(senderId);
			if (peer != null) {
				peerState = PEER_ASKED;
				this.peerCode = peerCode;
				peerRequestType = requestType;
				listener.onPeerRequest(peer);
			}
			return;
		}
		session.sendPeerAnswer(senderId, peerSequence, peerCode, ANSWER_BUSY);
	}

	protected void handlePeerMessage(final int senderId, final int sequence, final String text) {
		if (peer == null) {
			return;
		}
		if (peer.getIndexOrZero() == senderId && sequence == peerSequence) {
			dispatchText(peer, 1, text);
		}
	}

	protected void closePeerFor(final int id, final int sequence) {
		final Avatar avatar = findAvatar(id);
		if (avatar != myAvatar) {
			closePeer(avatar, avatar);
		}
	}

	protected void handlePeerResult(final int id, final int code, final short answer) {
		if (peer != null && id == peer.getIndexOrZero() && code == peerCode) {
			if (answer == CODE_ONE) {
				peerState = PEER_CONNECTED;
				listener.onPeerRequestAnswer(peer, CODE_ONE);
			} else {
				resetPeer();
			}
		}
	}

	@Override
	public void resetWhisperState() {
		final Enumeration<Avatar> enumeration = (Enumeration<Avatar>) ((curScene != null) ? curScene.getMembers() : null);
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				enumeration.nextElement().setWhisperTarget(false);
			}
		}
	}

	private void storeScene(final ContactList scene) {
		try {
			scenes.put(scene.getIndex(), scene);
		} catch (NullPointerException ex) {
		}
	}

	private void storeRoom(final Identity identity) {
		try {
			rooms.put(identity.getName(), identity);
		} catch (NullPointerException ex) {
		}
	}

	private Enumeration getSceneAvatars() {
		if (curScene != null) {
			return curScene.getMembers();
		}
		return null;
	}

	private ChatSession getChannel(final Identity identity) {
		if (identity != null) {
			return identity.getChannel();
		}
		return null;
	}

	private Enumeration getSceneEnumeration() {
		if (scenes != null) {
			return scenes.elements();
		}
		return null;
	}

	public Avatar findAvatar(final int id) {
		if (curScene == null) {
			return null;
		}
		return curScene.getMemberById(id);
	}

	public Avatar findAvatarByHandle(final int rank) {
		if (curScene != null) {
			return curScene.findMemberByRank(rank);
		}
		return null;
	}

	private ChatSession getChannel(final int n) {
		if (curScene == null) {
			return null;
		}
		return curScene.getChannelById(n);
	}

	private boolean hasRoom(final String name, final String server) {
		if (name == null || server == null) {
			return false;
		}
		final Enumeration<Identity> keys = (Enumeration<Identity>) rooms.elements();
		while (keys.hasMoreElements()) {
			final Identity identity = keys.nextElement();
			if (server.equals(identity.getServer()) && name.equals(identity.getName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Identity findRoomByHandle(final int rank) {
		if (rank < 1) {
			return null;
		}
		final Enumeration<Identity> keys = (Enumeration<Identity>) rooms.elements();
		while (keys.hasMoreElements()) {
			final Identity identity = keys.nextElement();
			if (identity.getRank() == rank) {
				return identity;
			}
		}
		return null;
	}

	protected ContactList getSceneByHandle(final Integer id) {
		if (scenes != null && scenes.containsKey(id)) {
			return (ContactList) scenes.get(id);
		}
		return null;
	}

	private void resetHandles() {
		if (myAvatar != null) {
			myAvatar.setRank(-1);
		}
		final Enumeration<Avatar> enumeration = (Enumeration<Avatar>) ((curScene != null) ? curScene.getMembers() : null);
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				enumeration.nextElement().setRank(-1);
			}
		}
	}

	protected void handleEvents(final Vector avatars) {
		if (avatars == null) {
			return;
		}
		for (int i = 0; i < avatars.size(); ++i) {
			try {
				handleAvatarEvent((NetPacket) avatars.elementAt(i));
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
	}

	protected Avatar handleAvatarEvent(final NetPacket netPacket) {
		Avatar avatar = findAvatar(netPacket.getObjectId());
		int nameChanged = 0;
		int statusChanged = 0;
		if (avatar == null) {
			avatar = new Avatar(netPacket);
			if (curScene != null) {
				curScene.putMember(avatar);
			}
			if (avatar.getName() != null) {
				nameChanged = 1;
			}
		} else {
			avatar.setStale(false);
			if (netPacket.getName() != null && avatar.getName() != netPacket.getName()) {
				avatar.setName(netPacket.getName());
				nameChanged = 1;
			}
			if (avatar.getStatusCode() == 0 && avatar.getStatusCode() != netPacket.getType()) {
				avatar.setStatusBits(netPacket.getType());
				statusChanged = 1;
			}
		}
		if (nameChanged != 0) {
			updateAvatarOrdinal(avatar);
			flushDeferred(avatar);
		}
		if (nameChanged != 0 || statusChanged != 0) {
			final ChatSession channel = getChannel(curRoom);
			if (channel != null && channel.getMember(avatar.getIndex()) != null) {
				listener.onAvatarChanged(avatar);
			}
		}
		if (listener.hasWorld() && avatar.getAvatarName() == null) {
			if ((avatar.getRequestedFields() & FLAG_TWO) == 0x0) {
				avatar.setRequestedFields(avatar.getRequestedFields() | FLAG_TWO);
				int fields = FLAG_TWO;
				if (avatar.getStatusBits() == 0 && (avatar.getRequestedFields() & 0x20) == 0x0) {
					fields |= 0x20;
				}
				if (session != null) {
					session.sendAvatarDataRequest(avatar.getIndexOrZero(), fields);
				}
			}
		}
		return avatar;
	}

	private void updateAvatarOrdinal(final Avatar avatar) {
		if (!namesEnabled) {
			return;
		}
		final Enumeration<Avatar> enumeration = (Enumeration<Avatar>) ((curScene != null) ? curScene.getMembers() : null);
		if (enumeration != null) {
			String ordinals = ";";
			short sameName = 0;
			while (enumeration.hasMoreElements()) {
				final Avatar other;
				if ((other = enumeration.nextElement()) == avatar) {
					continue;
				}
				final String name = other.getName();
				if (name == null || !name.equals(avatar.getName())) {
					continue;
				}
				ordinals = new StringBuffer(String.valueOf(ordinals)).append(other.getOrdinal()).append(";").toString();
				++sameName;
			}
			// the lowest ordinal not yet used by a member with the same name
			int i = 0;
			while (i < sameName) {
				if (ordinals.indexOf(new StringBuffer(";").append(i).append(";").toString()) == -1) {
					avatar.setOrdinal((short)i);
					return;
				}
				++i;
			}
			avatar.setOrdinal(sameName);
		}
	}

	protected void setAvatarUrl(final int avatarId, final String avatarName) {
		final Avatar avatar = findAvatar(avatarId);
		if (avatar != null && (avatar.getRequestedFields() & FLAG_TWO) != 0x0) {
			avatar.setRequestedFields(avatar.getRequestedFields() & ~FLAG_TWO);
			avatar.setAvatarName(avatarName);
			listener.onAvatarUrl(avatar);
		}
	}

	protected void removeAvatars(final Vector ids) {
		if (ids == null || curScene == null) {
			return;
		}
		final Enumeration<Integer> enumeration = (Enumeration<Integer>) ids.elements();
		while (enumeration.hasMoreElements()) {
			final int id = enumeration.nextElement();
			if (id != myAvatar.getIndexOrZero()) {
				final Avatar member = curScene.removeMember(id);
				closePeer(member, member);
				listener.onAvatarDelete(member);
			}
		}
	}

	protected void moveAvatars(final Vector moves) {
		if (curScene == null || moves == null) {
			return;
		}
		for (int i = 0; i < moves.size(); ++i) {
			try {
				final NetPacket netPacket = (NetPacket) moves.elementAt(i);
				final Avatar avatar;
				if ((avatar = findAvatar(netPacket.getObjectId())) == null) {
					continue;
				}
				avatar.setBounds(netPacket.getValues());
				listener.onAvatarMoved(avatar);
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
	}

	protected void beamAvatar(final int avatarId, final int[] bounds) {
		final Avatar avatar = findAvatar(avatarId);
		if (avatar != null) {
			avatar.setBounds(bounds);
			listener.onAvatarBeamTo(avatar);
		}
	}

	private void disconnectAll() {
		if (session != null) {
			final Enumeration<Avatar> enumeration = (Enumeration<Avatar>) ((curScene != null) ? curScene.getMembers() : null);
			if (enumeration != null) {
				while (enumeration.hasMoreElements()) {
					enumeration.nextElement().setStale(true);
				}
			}
			session.sendSceneMembersRequest();
		}
	}

	protected void processVectorUpdate(final Vector members, final int remaining) {
		if (remaining < 0) {
			return;
		}
		if (members != null) {
			final Enumeration<NetPacket> elements = (Enumeration<NetPacket>) members.elements();
			while (elements.hasMoreElements()) {
				handleAvatarEvent(elements.nextElement());
			}
		}
		if (remaining == 0) {
			removeAvatars(collectStaleIds((curScene != null) ? curScene.getMembers() : null));
			if (pendingRoom != null) {
				requestScene(pendingRoom.getScope());
			}
		}
	}

	protected void handleServerLost() {
		logoff();
		resetHandles();
		closePeer(peer, myAvatar);
		scenes.clear();
		final Enumeration<Identity> keys = (Enumeration<Identity>) rooms.elements();
		while (keys.hasMoreElements()) {
			keys.nextElement().reset();
		}
		if (session != null) {
			session.clearPending();
		}
		worldReady = false;
		connecting = false;
		pendingScene = null;
		curScene = null;
		if (pendingRoom == null && curRoom != null) {
			pendingRoom = curRoom;
			curRoom = null;
		}
		listener.onServerLost();
	}

	protected void handleLoginResult(final int result, final String message) {
		connectDeadline = 0L;
		retryCount = 0;
		connecting = false;
		if (result == 0) {
			worldReady = true;
			connect2Room(pendingRoom);
		} else {
			reportError(result, message);
		}
	}

	protected void reportProgress(final String message, final int result) {
		if (result >= 0) {
			listener.onProgress(message);
		}
	}

	protected void handleSceneEnter(final int sceneId, final int avatarId, final int result) {
		if (result >= 0) {
			curRoom = null;
			curScene = pendingScene;
			pendingScene = null;
			curScene.setIndex(sceneId);
			GameClient.myAvatar.setIndex(avatarId);
			curScene.addMember(GameClient.myAvatar);
			if (getSceneByHandle(curScene.getIndex()) == null) {
				storeScene(curScene);
			}
			registerRoomsForScene(curScene);
			if (session != null) {
				disconnectAll();
			}
		} else {
			reportError(result, "");
			if (result == ProtocolClient.ERR_AUTH_FAILED && worldReady && session != null) {
				session.sendQuery(pendingScene.getRosterName());
			}
		}
	}

	@Override
	public void requestSceneList() {
		if (session != null && sceneListNextTime <= System.currentTimeMillis() && (GameClient.countEnabled || GameClient.scenesEnabled)) {
			sceneListNextTime = System.currentTimeMillis() + 30000L;
			releaseAvatars((scenes != null) ? scenes.elements() : null);
			allSceneMembers = 0;
			session.sendSceneListRequest();
		}
	}

	protected void updateScenes(final Vector sceneList, final int remaining) {
		if (remaining >= 0) {
			if (sceneList != null) {
				try {
					final Enumeration elements = sceneList.elements();
					while (elements.hasMoreElements()) {
						final NetPacket netPacket = (NetPacket) elements.nextElement();
						ContactList scene;
						if ((scene = getSceneByHandle(new Integer(netPacket.getObjectId()))) == null) {
							scene = new ContactList(netPacket);
							storeScene(scene);
						} else {
							scene.setCount(netPacket.getType());
						}
						scene.setStale(false);
						allSceneMembers += netPacket.getType();
						registerRoomsForScene(scene);
					}
				} catch (Exception ex) {
				}
			}
			if (remaining == 0) {
				sceneListNextTime = 0L;
				final Vector staleIds = collectStaleIds((scenes != null) ? scenes.elements() : null);
				if (staleIds != null) {
					final Enumeration enumeration = staleIds.elements();
					while (enumeration.hasMoreElements()) {
						final Integer handle = (Integer) enumeration.nextElement();
						final ContactList scene = getSceneByHandle(handle);
						if (scene != curScene && scenes != null) {
							scenes.remove(handle);
						}
					}
				}
			}
			final Enumeration<Identity> keys = (Enumeration<Identity>) rooms.elements();
			if (keys != null) {
				synchronized (rooms) {
					listener.onCheckRooms(keys);
					while (keys.hasMoreElements()) {
						final Identity identity = keys.nextElement();
						if (identity.getRosterIndex() <= 0) {
							rooms.remove(identity.getName());
						}
					}
				}
			}
		} else {
			sceneListNextTime = 0L;
		}
	}

	private void registerRoomsForScene(final ContactList scene) {
		boolean found = false;
		final Enumeration<Identity> keys = (Enumeration<Identity>) rooms.elements();
		while (keys.hasMoreElements()) {
			final Identity identity = keys.nextElement();
			if (scene.getRosterName().equals(identity.getServer())) {
				found = true;
				if (identity.getRoster() != null) {
					continue;
				}
				identity.setRoster(scene);
			}
		}
		if (GameClient.roomsEnabled && !found) {
			storeRoom(new Identity(scene));
		}
	}

	private void releaseMembers(final ChatSession channel) {
		if (channel == null) {
			return;
		}
		final Enumeration enumeration = channel.getMembers();
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				((BaseEntity) enumeration.nextElement()).setStale(true);
			}
		}
		if (session != null && worldReady) {
			session.sendChannelMembersRequest(channel.getIndexOrZero());
		}
	}

	protected void updateMembers(final int channelId, final Vector members, final int remaining) {
		final ChatSession channel = (curScene == null) ? null : curScene.getChannelById(channelId);
		if (channel == null || members == null || remaining < 0) {
			return;
		}
		for (int i = 0; i < members.size(); ++i) {
			try {
				final NetPacket netPacket = (NetPacket) members.elementAt(i);
				Avatar avatar;
				if ((avatar = findAvatar(netPacket.getObjectId())) == null) {
					avatar = new Avatar(netPacket);
					if (curScene != null) {
						curScene.putMember(avatar);
					}
				}
				channel.addMember(avatar);
				avatar.setStale(false);
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
		if (remaining == 0) {
			final Vector staleIds = collectStaleIds(channel.getMembers());
			if (staleIds != null) {
				final Enumeration enumeration = staleIds.elements();
				while (enumeration.hasMoreElements()) {
					removeMember(channel, ((Integer) enumeration.nextElement()).intValue());
				}
			}
			if (channel == getChannel(curRoom)) {
				listener.onCheckMembers(channel, GameClient.myAvatar);
			}
		}
	}

	protected void removeMembers(final int channelId, final Vector members) {
		final ChatSession channel = (curScene == null) ? null : curScene.getChannelById(channelId);
		if (members != null && channel != null) {
			try {
				for (int i = 0; i < members.size(); ++i) {
					removeMember(channel, ((NetPacket)members.elementAt(i)).getObjectId());
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
		}
	}

	protected void addMembers(final int channelId, final Vector members) {
		final ChatSession channel = (curScene == null) ? null : curScene.getChannelById(channelId);
		if (members != null && channel != null) {
			try {
				for (int i = 0; i < members.size(); ++i) {
					final NetPacket netPacket = (NetPacket) members.elementAt(i);
					Avatar avatar;
					if ((avatar = findAvatar(netPacket.getObjectId())) == null) {
						avatar = new Avatar(netPacket);
						if (curScene != null) {
							curScene.putMember(avatar);
						}
					}
					channel.addMember(avatar);
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
			}
			if (channel == getChannel(curRoom)) {
				listener.onCheckMembers(channel, GameClient.myAvatar);
			}
		}
	}

	private void removeMember(final ChatSession channel, final int id) {
		if (id != GameClient.myAvatar.getIndexOrZero()) {
			if (channel == getChannel(curRoom)) {
				listener.onAvatarDelete(findAvatar(id));
			}
			channel.removeMember(new Integer(id));
		}
	}

	private void requestScene(final String channelName) {
		ChatSession channel = null;
		if (curScene != null) {
			channel = curScene.findChannelByName(channelName);
		}
		if (channel != null && channel.isStarted()) {
			return;
		}
		if (session != null) {
			session.sendJoinChannel(channelName);
		}
	}

	protected void enterRoom(final int channelId, final String channelName, final int result) {
		ChatSession channel = (curScene == null) ? null : curScene.getChannelById(channelId);
		if (result >= 0) {
			if (channel == null) {
				channel = new ChatSession(channelId, channelName, this);
				channel.addMember(GameClient.myAvatar);
				curScene.addChannel(channel);
				pendingRoom.setChannel(channel);
			}
			channel.start();
			requestSceneList();
			final ChatSession oldChannel = getChannel(curRoom);
			if (oldChannel != null) {
				oldChannel.stop();
				if (session != null) {
					session.sendLeaveChannel(oldChannel.getIndexOrZero());
				}
			}
			curRoom = pendingRoom;
			pendingRoom = null;
			final Enumeration<Identity> keys = (Enumeration<Identity>) rooms.elements();
			while (keys.hasMoreElements()) {
				final Identity identity;
				final ContactList roster;
				if ((roster = (identity = keys.nextElement()).getRoster()) == null || roster != curScene || !identity.getScope().equals(channel.getName()) || identity.getChannel() != null) {
					continue;
				}
				identity.setChannel(channel);
			}
			releaseMembers(channel);
			listener.onRoomOpen(curRoom, rooms.elements(), GameClient.myAvatar);
		} else {
			reportError(result, new StringBuffer(String.valueOf(UiStrings.messages[84])).append((channel != null) ? channel.getName() : "null").toString());
		}
	}

	private void releaseAvatars(final Enumeration enumeration) {
		if (enumeration != null) {
			while (enumeration.hasMoreElements()) {
				((BaseEntity) enumeration.nextElement()).setStale(true);
			}
		}
	}

	// entities still flagged after a refresh were not reported again
	private Vector collectStaleIds(final Enumeration enumeration) {
		if (enumeration == null) {
			return null;
		}
		final Vector vector = new Vector();
		while (enumeration.hasMoreElements()) {
			final BaseEntity baseEntity = (BaseEntity) enumeration.nextElement();
			if (!baseEntity.isStale()) {
				continue;
			}
			vector.addElement(baseEntity.getIndex());
		}
		return vector;
	}

	private void openDocument(final String url, final String target) {
		if (applet != null) {
			applet.showDocument(url, target);
		}
	}

	private void queueDeferred(final int senderId, final int flags, final String text) {
		if (pendingMessages == null) {
			pendingMessages = new Vector();
		}
		final Vector vector = new Vector(3);
		vector.addElement(new Integer(senderId));
		vector.addElement(new Integer(flags));
		vector.addElement(text);
		pendingMessages.addElement(vector);
	}

	private void flushDeferred(final Avatar avatar) {
		if (pendingMessages == null) {
			return;
		}
		final int id = avatar.getIndexOrZero();
		for (int i = pendingMessages.size() - 1; i >= 0; --i) {
			final Vector vector = (Vector)pendingMessages.elementAt(i);
			if (((Integer) vector.elementAt(0)).intValue() == id) {
				if (!avatar.isIgnored()) {
					dispatchText(avatar, ((Integer) vector.elementAt(1)).intValue(), (String)vector.elementAt(2));
				}
				pendingMessages.removeElementAt(i);
			}
		}
	}

	protected void handleMessage(final int channelId, final int senderId, final int flags, final String text) {
		if (peerState == PEER_CONNECTED) {
			return;
		}
		if ((flags & FLAG_TWO) != 0x0 && !historyEnabled) {
			return;
		}
		final ChatSession channel = (curScene == null) ? null : curScene.getChannelById(channelId);
		if (channel == null || channel != getChannel(curRoom)) {
			return;
		}
		Avatar sender;
		if ((sender = findAvatar(senderId)) == null) {
			sender = new Avatar(senderId, null);
			if ((flags & FLAG_TWO) == 0x0) {
				if (curScene != null) {
					curScene.putMember(sender);
				}
				channel.addMember(sender);
			}
		}
		if (sender.isIgnored()) {
			return;
		}
		if (sender.getName() == null && (flags & FLAG_TWO) == 0x0) {
			queueDeferred(senderId, flags, text);
			return;
		}
		dispatchText(sender, flags, text);
	}

	private void dispatchText(Avatar avatar, final int flags, final String text) {
		final Vector segments = splitText(text);
		if (segments.isEmpty()) {
			return;
		}
		String lineText = new String();
		String prefix = new String();
		final ChatSession channel = getChannel(curRoom);
		final Enumeration elements = segments.elements();
		while (elements.hasMoreElements()) {
			final String segment = (String) elements.nextElement();
			switch (segment.charAt(0)) {
			case MSG_NO_SENDER: {
				avatar = null;
				continue;
			}
			case MSG_OBJECT_ANSWER: {
				if ((flags & FLAG_TWO) == 0x0) {
					try {
						parseObjects(segment.substring(1));
					} catch (NumberFormatException ex) { // a length that is not hex ends the list, not the line
					}
					continue;
				}
				continue;
			}
			case MSG_SHARED_SYNC:
			case MSG_SHARED_EVENT: {
				final int kind = segment.charAt(0) == MSG_SHARED_EVENT ? 0 : 1;
				if ((flags & FLAG_TWO) == 0x0 && (flags & FLAG_ONE) != 0x0 && applet != null) {
					applet.onSharedEvt(kind, segment.substring(1));
					continue;
				}
				continue;
			}
			case MSG_OPEN_DOCUMENT: {
				if ((flags & FLAG_TWO) == 0x0 && segment.length() > 3) {
					final char mode;
					if ((mode = segment.charAt(1)) == '0' || mode == '1') {
						if (segment.charAt(2) == ' ' && (mode != '1' || (flags & FLAG_ONE) == 0x0)) {
							String url = null;
							String target = null;
							final int index = segment.indexOf(32, 3);
							if (index > 3) {
								url = segment.substring(3, index);
								if (segment.length() > index + 1) {
									target = segment.substring(index + 1);
								}
							} else {
								url = segment.substring(3);
							}
							// a member's line opens web documents only: no other scheme is followed
							if (!url.matches("(?i)[a-z][a-z0-9+.-]*:.*") || url.matches("(?i)https?:.*")) {
								openDocument(url, target);
							}
						}
					}
					continue;
				}
				continue;
			}
			default: {
				if (segment.charAt(0) >= ' ') {
					String line = segment;
					if (channel != null && flags == 0 && channel.canSpeak()) {
						line = new StringBuffer(String.valueOf(UiStrings.messages[94])).append(segment).toString();
					}
					lineText = new StringBuffer(String.valueOf(lineText)).append(line).toString();
					continue;
				}
				continue;
			}
			case MSG_MODERATION: {
				if (channel != null && segment.length() == 2 && (flags & FLAG_TWO) == 0x0) {
					channel.handleCommand(segment.charAt(1), avatar);
					continue;
				}
				continue;
			}
			case MSG_ROOM_LINK: {
				if ((flags & FLAG_TWO) == 0x0 && segment.length() > 3) {
					final char mode;
					if ((mode = segment.charAt(1)) == '0' || mode == '1') {
						if (segment.charAt(2) == ' ' && (mode != '1' || (flags & FLAG_ONE) == 0x0)) {
							final String rosterName = segment.substring(3);
							final Identity identity = new Identity(rosterName, null);
							if (!hasRoom(identity.getName(), identity.getServer())) {
								storeRoom(identity);
							}
							connect2Room(identity);
						}
					}
					continue;
				}
				continue;
			}
			case MSG_BACKGROUND: {
				if ((flags & FLAG_TWO) == 0x0 && (flags & FLAG_ONE) != 0x0) {
					listener.setWorldBackground(segment.substring(1));
					continue;
				}
				continue;
			}
			case '\u0010':
			case '\u0011':
			case '\u0012':
			case '\u0013': {
				prefix = new StringBuffer(String.valueOf(prefix)).append(segment).toString();
				continue;
			}
			}
		}
		if (lineText.length() > 0 || prefix.length() > 0) {
			listener.onText(avatar, flags, lineText, prefix);
		}
	}

	// splits at '\u0001' markers, taking segments pairwise
	private Vector splitText(final String text) {
		int start = 0;
		int marker = 0;
		final Vector<String> vector = new Vector<String>(2, 2);
		if (text.length() == 0) {
			return vector;
		}
		while (start < text.length() && marker != -1) {
			if ((marker = text.indexOf(1, start)) != -1) {
				if (start < marker) {
					vector.addElement(text.substring(start, marker));
				}
				start = ++marker;
				if ((marker = text.indexOf(1, marker)) != -1) {
					if (start < marker) {
						vector.addElement(text.substring(start, marker));
					}
					start = ++marker;
				}
			} else {
				vector.addElement(text.substring(start));
			}
		}
		return vector;
	}

	// fields are hex length-prefixed; 'l' lists object properties, 'd' deletes objects
	private void parseObjects(final String s) {
		if (s == null || s.length() <= 0) {
			return;
		}
		int n = 0;
		int n2 = 0;
		final int length = s.length();
		final char char1 = s.charAt(n++);
		BaseEntity removedObject = null;
		Avatar avatar = null;
		if (n + 2 > length) {
			return;
		}
		final int int1 = Integer.valueOf(s.substring(n, n + 2), 16);
		n += 2;
		if (n + int1 > length) {
			return;
		}
		if (char1 == 'l') {
			final char char2 = s.charAt(n++);
			if (int1 > 1) {
				n2 = Integer.valueOf(s.substring(n, n + int1 - 1), 16);
			}
			n += int1 - 1;
			if (n + 2 > length) {
				return;
			}
			if (char2 == 'm') {
				avatar = ((n2 != 0) ? findAvatar(n2) : GameClient.myAvatar);
				n2 = (avatar == GameClient.myAvatar) ? 1 : 0; // the own objects, or a peer's
			}
			final int int2 = Integer.valueOf(s.substring(n, n + 2), 16);
			n += 2;
			int i = 0;
			int n3 = 0;
			while (i++ < int2 && n + 2 < length) {
				final int int3 = Integer.valueOf(s.substring(n, n + 2), 16);
				n += 2;
				if (n + int3 > length) {
					return;
				}
				final char char3 = s.charAt(n++);
				if (int3 > 1) {
					n3 = Integer.valueOf(s.substring(n, n + int3 - 1), 16);
				}
				BaseEntity baseEntity = (n2 != 0) ? curScene.getMyObjectById(n3) : curScene.getCurrentObjectById(n3);
				n += int3 - 1;
				if (n + 2 > length) {
					return;
				}
				final int int4 = Integer.valueOf(s.substring(n, n + 2), 16);
				n += 2;
				int j = 0;
				while (j++ < int4 && n + 2 < length) {
					if (n + 2 > length) {
						return;
					}
					final int int5 = Integer.valueOf(s.substring(n, n + 2), 16);
					n += 2;
					if (n + int5 > length) {
						return;
					}
					final String substring = s.substring(n, n + int5);
					n += int5;
					if (n + 2 > length) {
						return;
					}
					final int int6 = Integer.valueOf(s.substring(n, n + 2), 16);
					n += 2;
					if (n + int6 > length) {
						return;
					}
					final String substring2 = s.substring(n, n + int6);
					n += int6;
					if (char3 != 'o') {
						continue;
					}
					if (char2 == 'm') {
						if (baseEntity != null) {
							if (substring.equals("NAM")) {
								baseEntity.setName(substring2);
							} else {
								baseEntity.putProperty(substring, substring2);
							}
							continue;
						}
						if (substring.equals("NAM")) {
							baseEntity = new BaseEntity(n3, substring2);
						} else {
							baseEntity = new BaseEntity(n3, null);
							baseEntity.putProperty(substring, substring2);
						}
						if (n2 != 0) {
							curScene.myObjects.put(baseEntity.getIndex(), baseEntity);
						} else {
							curScene.currentObjects.put(baseEntity.getIndex(), baseEntity);
						}
					} else {
						if (char2 != 'p') {
							continue;
						}
						if ((baseEntity = curScene.getSceneObjectById(n3)) != null) {
							if (substring.equals("NAM")) {
								baseEntity.setName(substring2);
							} else {
								baseEntity.putProperty(substring, substring2);
							}
						} else {
							if (substring.equals("NAM")) {
								baseEntity = new BaseEntity(n3, substring2);
							} else {
								baseEntity = new BaseEntity(n3, null);
								baseEntity.putProperty(substring, substring2);
							}
							if (baseEntity == null) {
								return;
							}
							curScene.sceneObjects.put(baseEntity.getIndex(), baseEntity);
						}
					}
				}
			}
		} else if (char1 == 'd') {
			final char char4 = s.charAt(n++);
			if (int1 > 1) {
				n2 = Integer.valueOf(s.substring(n, n + int1 - 1), 16);
			}
			n += int1 - 1;
			if (char4 == 'm') {
				avatar = ((n2 != 0) ? findAvatar(n2) : GameClient.myAvatar);
				n2 = (avatar == GameClient.myAvatar) ? 1 : 0;
			}
			int n5 = 0;
			while (n + 2 < length) {
				final int int7 = Integer.valueOf(s.substring(n, n + 2), 16);
				n += 2;
				if (n + int7 > length) {
					return;
				}
				final char char5 = s.charAt(n++);
				if (int7 > 1) {
					n5 = Integer.valueOf(s.substring(n, n + int7 - 1), 16);
				}
				n += int7 - 1;
				if (char5 != 'o') {
					continue;
				}
				if (char4 == 'm') {
					removedObject = (n2 != 0) ? curScene.getMyObjectById(n5) : curScene.getCurrentObjectById(n5);
					if (removedObject != null) {
						final int rank = removedObject.getRank();
						if (n2 != 0) {
							curScene.myObjects.remove(new Integer(n5));
							listener.onMyObjectDelete(rank);
						} else {
							curScene.currentObjects.remove(new Integer(n5));
							listener.onAvObjectDelete(rank, avatar);
						}
					}
				} else {
					if (char4 != 'p') {
						continue;
					}
					removedObject = curScene.getSceneObjectById(n5);
					curScene.sceneObjects.remove(new Integer(n5));
					if (removedObject != null) {
						listener.onPbObjectDelete(removedObject.getRank());
					}
				}
			}
		}
		listener.onCheckObjects(n2, avatar);
	}

	@Override
	public void sendSharedEvent(final int action, final String value) {
		if (sharedEvents == null) {
			sharedEvents = new Vector(5);
		}
		synchronized (sharedEvents) {
			if (sharedEvents.size() >= 5) {
				sharedEvents.removeElementAt(0);
			}
			sharedEvents.addElement(new NetPacket(action, 0, value));
		}
	}

	private void reportError(final int code, final String text) {
		String description = null;
		switch (code) {
		case ProtocolClient.ERR_AUTH_FAILED: {
			description = UiStrings.messages[85];
			break;
		}
		case ProtocolClient.ERR_TIMEOUT: {
			description = UiStrings.messages[86];
			break;
		}
		case ProtocolClient.ERR_AUTH_REQUIRED: {
			description = UiStrings.messages[90];
			break;
		}
		case ProtocolClient.ERR_ILLEGAL_NICKNAME: {
			description = UiStrings.messages[88];
			break;
		}
		case -205: {
			description = UiStrings.messages[89];
			break;
		}
		case ProtocolClient.ERR_ILLEGAL_URL: {
			description = UiStrings.messages[91];
			break;
		}
		case ProtocolClient.ERR_UNKNOWN_SCENE: {
			description = UiStrings.messages[92];
			break;
		}
		default: {
			description = UiStrings.messages[87];
			break;
		}
		}
		listener.onProgress(new StringBuffer("ERROR ").append(code).append(": ").append(description).append('\n').append(text).toString());
	}
}
