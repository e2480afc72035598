import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

class ProtocolClient implements Runnable {

    public static final boolean DEBUG_ENABLED = false;
    public static final boolean VERBOSE_LOG = false;
    public static final boolean ALLOW_TCP = true;
    public static final boolean ALLOW_HTTP_RETRY = false;
    public static final boolean TEST_MODE = false;

    /** Command codes. */
    public static final byte MSG_CONNECT = (byte) 0x01;
    public static final byte MSG_PING = (byte) 0x02;
    public static final byte MSG_REGISTER = (byte) 0x03;
    public static final byte MSG_PONG = (byte) 0x04;
    public static final byte MSG_CHANNEL_MEMBERS = (byte) 0x06;
    public static final byte MSG_LEAVE_CHANNEL = (byte) 0x08;
    public static final byte MSG_CHANGE_NAME = (byte) 0x0A;
    public static final byte MSG_SAVE = (byte) 0x0B;
    public static final byte MSG_DATA_BLOCK = (byte) 0x0D;
    public static final byte MSG_LOAD_STATE = (byte) 0x14;
    public static final byte MSG_CANCEL = (byte) 0x15;
    public static final byte MSG_REQUEST = (byte) 0x16;
    public static final byte MSG_CHANNEL_MEMBERS_REPLY = (byte) 0x1D;
    public static final byte MSG_LEAVE_REPLY = (byte) 0x1E;
    public static final byte MSG_MOVE = (byte) 0x1F;
    public static final byte MSG_SELECT = (byte) 0x20;
    public static final byte MSG_SUBSCRIBE = (byte) 0x23;
    public static final byte MSG_SCENE_DATA = (byte) 0x25;

    /** Flag bits. */
    public static final int FLAG_TCP_PORT = 0x01;
    public static final int FLAG_HTTP_PORT = 0x02;
    public static final int FLAG_RELIABLE = 0x08;
    public static final int FLAG_ENCRYPTED = 0x10;

    /** Error kinds reported by the server. */
    public static final byte PACKET_ACK = (byte) 0x02;
    /**
     * PACKET_POSITION is the leading byte of every position packet built by sendPosition, and
     * handleAck's case 6 matches that byte when a redirect moves the position port.
     */
    public static final byte PACKET_LOGIN_RESULT = (byte) 0x04;
    public static final byte PACKET_POSITION = (byte) 0x06;
    public static final byte PACKET_STATUS = (byte) 0x07;
    public static final byte PACKET_LIST = (byte) 0x09;
    public static final byte PACKET_TEXT = (byte) 0x0A;
    public static final byte PACKET_COUNT = (byte) 0x0B;
    public static final byte PACKET_NAME = (byte) 0x0C;
    public static final byte PACKET_ENTER = (byte) 0x0F;

    /** Error codes handed to the client callbacks. */
    public static final int ERR_TIMEOUT = -140;
    public static final int ERR_DEFAULT = -141;
    public static final int ERR_LOGOUT = -142;
    public static final int ERR_AUTH_REQUIRED = -202;
    public static final int ERR_BAD_TARGET = -203;
    public static final int ERR_UNKNOWN_SCENE = -204;
    public static final int ERR_BAD_ACTION = -205;
    public static final int ERR_AUTH_FAILED = -206;
    public static final int ERR_ILLEGAL_URL = -207;
    public static final int ERR_ILLEGAL_NICKNAME = -208;
    public static final int ERR_BAD_LOGIN = -401;

    /** Packet kinds. */
    public static final byte MSG_HELLO = (byte) 0x01;
    public static final byte MSG_ACK = (byte) 0x02;
    public static final byte MSG_SYNC_REQUEST = (byte) 0x06;
    public static final byte MSG_ERROR = (byte) 0x09;
    public static final byte MSG_PLAYER_LEAVE = (byte) 0x0A;
    public static final byte MSG_CHAT_LINE = (byte) 0x0C;
    public static final byte MSG_MOVE_RESULT = (byte) 0x0D;
    public static final byte MSG_RECEIPT = (byte) 0x0E;
    public static final byte MSG_CLOSE = (byte) 0x0F;
    public static final byte MSG_TRADE_OPEN = (byte) 0x10;
    public static final byte MSG_CHANNEL_JOINED = (byte) 0x11;
    public static final byte MSG_PUBLIC_LINE = (byte) 0x12;
    public static final byte MSG_LOGIN = (byte) 0x13;
    public static final byte MSG_SCENE_LIST = (byte) 0x14;
    public static final byte MSG_SCENE_MEMBERS = (byte) 0x15;
    public static final byte MSG_PEER_REQUEST = (byte) 0x16;
    public static final byte MSG_REQUEST_REPLY = (byte) 0x17;
    public static final byte MSG_CHANNEL_REQUEST = (byte) 0x1C;
    public static final byte MSG_AVATAR_DATA = (byte) 0x1D;
    public static final byte MSG_SKILL = (byte) 0x1E;
    public static final byte MSG_PEER = (byte) 0x1F;
    public static final byte MSG_PRIVATE = (byte) 0x20;
    public static final byte MSG_SCENE_MEMBERS_CHANGED = (byte) 0x34;
    public static final byte MSG_QUERY_TEXT = (byte) 0x35;
    public static final byte MSG_QUERY_ANSWER = (byte) 0x36;
    public static final byte MSG_HISTORY_LINE = (byte) 0x37;
    public static final byte MSG_CHANNEL_MEMBERS_CHANGED = (byte) 0x38;
    public static final byte MSG_WHISPER = (byte) 0x39;
    public static final byte MSG_FORWARD = (byte) 0x3A;

    /** Timeouts (ms). */
    public static final int TIMEOUT_SHORT = 3000;
    public static final int TIMEOUT_LONG = 8000;
    public static final int TIMEOUT_HTTP = 8000;

    /** How long a received packet key stays in {@link #recentRequests}. */
    public static final int BLOCK_DURATION_MS = 180000;

    /** Maximum number of resends of a reliable packet. */
    public static final int MAX_RETRIES = 20;

    /**
     * FLAG_TWO is what readSessionInfo passes to sendSessionFlags, where bit 2 selects the
     * avatar-name field.
     */
    public static final short FLAG_NONE = 0x0000;
    public static final short FLAG_ONE = 0x0001;
    public static final short FLAG_TWO = 0x0002;
    public static final short FLAG_FOUR = 0x0004;

    /** Id field of the login packet (0x6e). */
    public static final int LOGIN_CMD = 0x006e;

    /** Maximum packet size (1 KB). */
    public static final int MAX_PACKET_SIZE = 1024;

    /** Counts failed attempts to start the connect thread. */
    private int retryCounter = 0;

    /** Receive loop thread. */
    private Thread networkThread = null;
    /** Background connect thread. */
    Thread connectThread = null;

    /** Connection state bitmask. */
    private int state = 0;
    /** Receive loop keeps running while true. */
    private boolean running = false;
    /**
     * When true, stop leaves the client's TCP flag alone; when false and the UDP transport was
     * chosen, stop turns the client's TCP flag back on if it was off.
     */
    private boolean keepAlive = false;
    /** Use the UDP transport when true. */
    private boolean sure = true;

    /** Active UDP/TCP/HTTP transport. */
    private Transport connection = null;

    /** Sequence number for outbound packets. */
    protected int sequenceNumber = 0;

    /** True while the background connect thread is in flight. */
    private boolean connecting = false;
    /** Millis timestamp when the background connect started. */
    private long connectSince = -1;

    /** Remote host and port as given to the constructor. */
    private int port = -1;
    /**
     * Host name from the constructor; it is looked up again each time a TCP or HTTP transport is
     * created, while ip keeps the address written into every NetPacket.
     */
    private String host = null;

    /** Raw 4-byte IPv4 address of the server. */
    protected byte[] ip = null;
    /**
     * Port paired with ip: the explicit ipPort when an address string was given, otherwise the
     * constructor's port; startSession copies it into targetId and httpTargetId.
     */
    private int ipPort = -1;

    /**
     * Destination port for login, player requests, room entry, peer forwarding and session closes,
     * and therefore also the port half of their pendingPackets keys.
     */
    protected int targetId = 0;
    /**
     * Destination port for channel joins, channel commands, chat lines and sync packets;
     * readRedirect replaces it when a join (leading byte 16) or a channel request (leading byte
     * 28) is redirected.
     */
    private int httpTargetId = 0;

    /** Input stream the received packets are read from. */
    protected DataInputStream in;

    /**
     * Port handed to TcpTransport and HttpTunnel; connect fills it from port while it is still
     * zero, and reset sets it back to zero.
     */
    private int connectPort = 0;

    /** Port the received packet came from, which the answers go to. */
    private int replyPort = 0;

    /** Length of the received packet; negative when the connection is gone. */
    private int packetLength;

    /**
     * Callback target: every reader reports what it parsed through this object, and its TCP, HTTP
     * and suspended flags are switched when a connection attempt fails.
     */
    protected GameClient client;

    /** Player id assigned by the login reply. */
    private int playerId = 0;
    /** Character id assigned when entering a scene. */
    private int characterId = 0;

    /**
     * Set from the session reply; zero means no session, and the session-level senders return
     * without sending while it is zero.
     */
    protected int sessionId = 0;

    /** The avatar name did not fit into the room entry packet. */
    private boolean overflowFlag = false;

    /** Packets awaiting an answer, keyed by 8 hex chars of sequence and port. */
    protected Hashtable pendingPackets = null;

    /** Keys of recently received packets, used to drop duplicates. */
    private Hashtable recentRequests = null;

    /** Time of the next sweep of expired duplicate keys. */
    private long nextCleanupTime = 0;

    public static final byte PACKET_SUBSCRIBE_OK = (byte) 0x07;
    public static final byte PACKET_SIGNAL = (byte) 0x19;
    public static final byte OBJECT_REQUEST = (byte) 0x1A;

    public static final int TIMEOUT_MEDIUM = 8000;

    /**
     * Destination port for position and location packets; startSession sets it equal to targetId
     * and handleAck moves it when a position packet is redirected.
     */
    private int ackTargetId = 0;

    /**
     * cipherSeed, keyA and keyB are appended in that order to the end of every position packet
     * that sendPosition builds, cipherSeed as a compact int and the two keys as single bytes.
     */
    private int cipherSeed = 56754;
    private byte keyA;
    private byte keyB = (byte) 0x06;

    /**
     * Set by the constructor when os.name starts with Mac; then takePending, storePending and
     * checkRecent key every packet with port 0, and dispatchReliable picks the answer port from
     * the inner packet type instead of the arrival port.
     */
    private boolean isMac = false;

    /** Getter for the state bitmask. */
    protected int getState() {
        return this.state;
    }

    /**
     * runThread passes this port to dispatchPacket, so each reply is matched against pending
     * entries keyed by the port its request was sent to.
     */
    protected int getReplyPort() {
        return replyPort;
    }

    /** Getter for the UDP transport flag. */
    protected boolean isTcpEnabled() {
        // Returns the sure field, which selects the UDP transport in connect, not the client's own
        // TCP flag.
        return sure;
    }

    protected void setKeepAlive(boolean flag) {
        keepAlive = flag;
    }

    /** Setter for the length of the received packet. */
    protected void setPacketLength(int len) {
        // runThread reads this after each receive: a positive length dispatches the packet, a
        // negative one tears the connection down, and zero does nothing for that pass.
        packetLength = len;
    }

    protected void setReplyPort(int port) {
        replyPort = port;
    }

    /** Thread-safe swap of the input stream. */
    protected synchronized void setInputStream(DataInputStream newIn) {
        // Locking the old stream before replacing it waits for a dispatchPacket that is still
        // parsing, since dispatchPacket holds that stream's lock for the whole packet; the method
        // lock keeps two swaps from interleaving.
        if (in == null) {
            in = newIn;
        } else {
            synchronized (in) {
                in = newIn;
            }
        }
    }

    /** Setter for the connect port. */
    protected void setConnectPort(int port) {
        connectPort = port;
    }

    /**
     * Parses the given IP into a 4-byte array (or resolves the host) and seeds the sequence
     * counter.
     */
    protected ProtocolClient(GameClient client, String host, int port, String ip, int ipPort)
            throws SocketException, UnknownHostException {
        this.connection = null;
        this.client = client;
        this.host = host;
        this.port = port;
        this.connecting = false;
        if (ip != null) {
            StringTokenizer tokens = new StringTokenizer(ip, ".");
            int count = tokens.countTokens();
            // Any part count other than four, such as "10.0.1", is rejected before parsing, and a
            // non-numeric part is rejected below; both surface as UnknownHostException.
            if (count != 4) {
                throw new UnknownHostException(
                        new StringBuffer("Invalid Ip-format for host ").append(ip).toString());
            }
            this.ip = new byte[4];
            this.ipPort = ipPort;
            int idx = 0;
            try {
                while (idx < 4) {
                    this.ip[idx] = (byte) (Integer.parseInt(tokens.nextToken()) & 0xff);
                    idx++;
                }
            } catch (NumberFormatException e) {
                throw new UnknownHostException(
                        new StringBuffer("csserver == ").append(ip).append(" is NaN").toString());
            }
        } else {
            // Without an explicit address the host is resolved here, which can throw
            // UnknownHostException, and the constructor's port doubles as ipPort.
            InetAddress addr = InetAddress.getByName(host);
            this.ip = addr.getAddress();
            this.ipPort = port;
        }
        // The first sequence number is random in 0..65535; every sender then takes
        // sequenceNumber++ masked to 16 bits, so the numbers wrap from 65535 back to 0 in keys and
        // on the wire.
        this.sequenceNumber = new Random().nextInt() & 0xffff;
        // Both tables start empty with room for 30 entries and use the 8-hex-character id-and-port
        // keys built in storePending and checkRecent.
        this.pendingPackets = new Hashtable(30);
        this.recentRequests = new Hashtable(30);
        this.retryCounter = 0;
        // Only the Mac prefix of os.name is checked; a missing property leaves isMac false.
        String osName = System.getProperty("os.name");
        if (osName != null && osName.startsWith("Mac")) {
            this.isMac = true;
        }
    }

    /** Stops both threads, closes the transport, and resets the client's tcp flag. */
    public void stop() {
        // Clearing running first makes the receive loop end at its next check even if the network
        // thread is not stopped below.
        this.running = false;
        this.state = 0;
        // Dropping every pending and recent entry means no request made before stop is resent or
        // reported as timed out afterwards.
        clearPending();
        // Only an HttpTunnel is closed explicitly; any other transport is just dropped when
        // connection is set to null at the end.
        if (this.connection != null && this.connection instanceof HttpTunnel) {
            try {
                ((HttpTunnel) this.connection).close();
            } catch (Exception ignored) {
            }
        }
        Thread network;
        synchronized (this) {
            /* A thread stopped while it exits takes the VM down, so run() clears this field
             * under the same lock before the network thread leaves. */
            network = this.networkThread;
            if (network != null) {
                network.stop();
            }
        }
        // Joining for at most 100 ms gives the network thread a moment to finish its finally block
        // in run before the reference is cleared here.
        if (network != null) {
            try {
                network.join(100L);
            } catch (InterruptedException ignored) {
            }
            this.networkThread = null;
        }
        // The connect thread is stopped without taking the lock, because run clears only
        // networkThread on its way out.
        if (this.connectThread != null) {
            this.connectThread.stop();
            try {
                this.connectThread.join(100L);
            } catch (InterruptedException ignored) {
            }
            this.connectThread = null;
        }
        // Only when the UDP transport was chosen and keepAlive is off is the client's TCP flag
        // turned back on, and only if it was off.
        if (!this.keepAlive && this.sure && !this.client.isTcpEnabled()) {
            this.client.setTcpEnabled(true);
        }
        this.connection = null;
    }

    /**
     * Thread entry point. The network thread runs {@link #runThread()}; the connect thread builds
     * the {@link TcpTransport}.
     */
    public void run() {
        // One Runnable serves both threads; the branch is chosen by comparing the running thread
        // with the two stored Thread fields, so connect assigns each field before calling start on
        // it.
        Thread current = Thread.currentThread();
        try {
            if (current == this.networkThread) {
                try {
                    runThread();
                } finally {
                    // The identity check leaves the field alone when connect has already stored a
                    // newer network thread.
                    synchronized (this) {
                        if (this.networkThread == current) {
                            this.networkThread = null;
                        }
                    }
                }
                return;
            }
            // The connectSince == -1 guard lets only one connect attempt run at a time; the start
            // time set here is what runThread measures its five-second limit against.
            if (current == this.connectThread && this.connectSince == -1) {
                this.connectSince = System.currentTimeMillis();
                try {
                    // The last argument passes the client's TCP flag through; on success state
                    // becomes 1 and connectSince goes back to -1, which lets runThread stop
                    // waiting and start receiving.
                    this.connection = new TcpTransport(this,
                            InetAddress.getByName(this.host), this.connectPort, this.client.isTcpEnabled());
                    if (this.connection != null) {
                        this.state = 1;
                    }
                    this.connectSince = -1;
                    return;
                } catch (Exception e2) {
                    /* Fall back to the HTTP tunnel. */
                    this.client.setHttpEnabled(true);
                    // Any failure while opening TCP, including a failed lookup of host, switches
                    // the client to HTTP and builds an HttpTunnel on the same connectPort; if that
                    // also throws, the outer catch swallows it, connection stays null and
                    // runThread ends after waiting out its five-second limit.
                    GameClient.log("[BXNetwork.run] http generation after tcp error");
                    this.connection = new HttpTunnel(this,
                            InetAddress.getByName(this.host), this.connectPort);
                    return;
                } finally {
                    /* The connect thread is no longer in flight. */
                    this.connecting = false;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Receive loop. Pulls packets off the transport, dispatches them, and tears down when the
     * connection is gone.
     */
    private void runThread() throws Exception {
        // Each pass either waits for the connect thread, or does one receive and dispatch under
        // the transport's lock followed by a 100 ms sleep; the loop ends when running is cleared
        // or when there is no transport and no connect in flight.
        while (this.running) {
            if (this.connection == null && (this.connectSince > 0 || this.connecting)) {
                /* Waiting for the connect thread, also before it has noted its start; give up
                 * on it after five seconds. */
                synchronized (this) {
                    try {
                        // Before the connect thread records its start, connectSince is -1 and
                        // elapsed means nothing, which is why the limit also requires connectSince
                        // != -1. Example: started at time t, at t + 5001 ms the limit fires, the
                        // client gets both its HTTP and TCP flags set and the connect thread gets
                        // 100 ms before its reference is dropped.
                        long elapsed = System.currentTimeMillis() - this.connectSince;
                        if (elapsed > 5000L && this.connectSince != -1) {
                            this.connectSince = -1;
                            GameClient.log(
                                    "[BXNetwork.runThread: setting http true, because tcpstarted  got to big");
                            this.client.setHttpEnabled(true);
                            this.client.setTcpEnabled(true);
                            this.connection = null;
                            try {
                                if (this.connectThread != null) {
                                    this.connectThread.join(100L);
                                }
                            } catch (InterruptedException ie3) {
                                if (this.connectThread != null) {
                                    this.connectThread.stop();
                                }
                            }
                            this.connectThread = null;
                        }
                    } catch (Exception ex) {
                        throw (Exception) ex.fillInStackTrace();
                    }
                    // Goes to the next pass straight away, without the 100 ms sleep at the bottom
                    // of the loop.
                    continue;
                }
            }
            // Reached with no transport and nothing connecting, for example after a UDP receive
            // failure or a teardown below, so the loop ends and the pending tables are cleared.
            if (this.connection == null) {
                break;
            }
            // The transport object's lock is held for the receive and the whole dispatch, so any
            // other code locking the same transport waits until the packet is parsed.
            synchronized (this.connection) {
                try {
                    byte resultTag = -1;
                    try {
                        // receive returns the type byte; the length and port used below are the
                        // values last stored in packetLength and replyPort through their setters.
                        resultTag = this.connection.receive();
                    } catch (Exception ex) {
                        // A UDP receive failure resets the state, re-enables TCP and clears
                        // connecting on the client and drops the transport; the continue skips the
                        // sleep, and the next pass ends the loop because nothing is connecting.
                        // Other transports only print the trace and fall through with the tag
                        // still -1.
                        if (this.connection instanceof UdpTransport) {
                            this.connectSince = -1;
                            this.state = 0;
                            this.client.setSuspended(false);
                            this.client.setTcpEnabled(true);
                            this.client.connecting = false;
                            this.connection = null;
                            continue;
                        }
                        ex.printStackTrace();
                    }
                    // Zero length means nothing to handle this pass; a tag of -1 left by a failed
                    // receive reaches dispatchPacket's default and is ignored.
                    if (this.packetLength > 0) {
                        dispatchPacket(resultTag, this.replyPort);
                    } else if (this.packetLength < 0) {
                        clearPending();
                        this.running = false;
                        this.state = 0;
                        if (this.connection != null) {
                            if (this.connecting) {
                                this.connectSince = -1;
                                this.connecting = false;
                                try {
                                    if (this.connectThread != null) {
                                        this.connectThread.join(100L);
                                    }
                                } catch (InterruptedException ie3) {
                                    if (this.connectThread != null) {
                                        this.connectThread.stop();
                                    }
                                }
                            }
                            try {
                                this.connection.close();
                            } catch (Exception e3) {
                            }
                            this.connection = null;
                        }
                    }
                } catch (Exception ex) {
                }
            }
            /* 100ms pause before the next receive. */
            Thread.sleep(100L);
        }
        // Leaves both tables empty when the loop ends normally; an exception thrown out of the
        // loop skips this.
        clearPending();
    }

    /** Forwards an incoming packet to the handler for its type. */
    private void dispatchPacket(int resultTag, int port) {
        // Locks the current input stream for the whole parse so setInputStream cannot swap it
        // mid-packet; every reader gets offset 0 because the stream starts at the packet's type
        // byte.
        synchronized (this.in) {
            switch (resultTag) {
                case 0x02:
                    readSessionInfo(this.in, port, 0);
                    break;
                case 0x07:
                    readMoves(this.in, port, 0);
                    break;
                case MSG_ERROR:
                    readError(this.in, port, 0);
                    break;
                case 0x0a:
                    readRedirect(this.in, port, 0);
                    break;
                // A data block carries another packet inside and goes through dispatchReliable,
                // which acknowledges it, drops duplicates and dispatches on the inner type.
                case MSG_DATA_BLOCK:
                    dispatchReliable(this.in, port, 0);
                    break;
                case MSG_RECEIPT:
                    readReceipt(this.in, port, 0);
                    break;
                case MSG_CLOSE:
                    readClear(this.in, port, 0);
                    break;
                case MSG_CHANNEL_JOINED:
                    readChannelJoined(this.in, port, 0);
                    break;
                // All three chat kinds share one reader; the whisper flag is false here, and
                // readChatLine derives the history and whisper bits from the kind byte itself.
                case MSG_PUBLIC_LINE:
                case MSG_HISTORY_LINE:
                case MSG_WHISPER:
                    readChatLine(this.in, this.packetLength, port, 0, false);
                    break;
                case 0x14:
                    readLoginReply(this.in, port, 0);
                    break;
                case MSG_REQUEST_REPLY:
                    readRequestReply(this.in, port, 0);
                    break;
                case 0x1a:
                    readPlayerLocation(this.in, port, 0);
                    break;
                case MSG_CHANNEL_MEMBERS_REPLY:
                    readChannelMembers(this.in, port, 0);
                    break;
                case MSG_LEAVE_REPLY:
                    readSkip(this.in, port, 0);
                    break;
                case MSG_SCENE_MEMBERS_CHANGED:
                    readSceneMembers(this.in, port, 0);
                    break;
                case MSG_QUERY_ANSWER:
                    readQuery(this.in, port, 0);
                    break;
                case MSG_CHANNEL_MEMBERS_CHANGED:
                    readRoomInfo(this.in, port, 0);
                    break;
                case MSG_FORWARD:
                    readForward(this.in, port, 0);
                    break;
                // Unknown tags, including the -1 left by a failed receive, are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Resends or expires the pending packets that timed out and sweeps expired duplicate keys.
     */
    protected int processTimeouts() {
        // Each pending entry is checked against its own expiry time, and the NetPacket type bits
        // decide what happens to an expired entry.
        long now = System.currentTimeMillis();
        try {
            if (!this.pendingPackets.isEmpty()) {
                Enumeration en = this.pendingPackets.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    NetPacket resendPkt = (NetPacket) this.pendingPackets.get(key);
                    if (now > resendPkt.getExpiryTime()) {
                        // Bit 2, the type used by sync, login-alive and position packets, resends
                        // on expiry; the entry is removed once send returns non-zero and otherwise
                        // stays queued for the next call.
                        if ((resendPkt.getType() & 2) != 0) {
                            if (this.connection.send(resendPkt) != 0) {
                                this.pendingPackets.remove(key);
                            }
                        }
                        // Bit 4 is set by readRequestReply and readChannelMembers on a paged
                        // request that still expects pages; its expiry is only reset, so it is
                        // neither resent nor timed out while pages arrive.
                        if ((resendPkt.getType() & 4) != 0) {
                            resendPkt.resetExpiry();
                        } else if ((resendPkt.getType() & 1) != 0) {
                            // Bit 1, the ordinary request type, is resent while nextSequence stays
                            // below MAX_RETRIES (20); at the limit the entry is dropped and
                            // handleResponse reports ERR_TIMEOUT (-140) through the client
                            // callback that matches the request's leading byte.
                            if (resendPkt.nextSequence() < MAX_RETRIES) {
                                if (this.connection.send(resendPkt) != 0) {
                                    this.pendingPackets.remove(key);
                                }
                            } else {
                                this.pendingPackets.remove(key);
                                handleResponse(resendPkt, ERR_TIMEOUT);
                            }
                        } else if (resendPkt.getType() == 0) {
                            /* Fire-and-forget - remove after the first resend. */
                            this.connection.send(resendPkt);
                            // Type 0, used by sendReceipt, is removed right after that single
                            // resend whatever send returns.
                            this.pendingPackets.remove(key);
                        }
                    }
                }
            }
            // The duplicate-key sweep runs at most once every TIMEOUT_SHORT (3000 ms); keys are
            // given 180000 ms by checkRecent, so a key can stay up to three seconds past its
            // expiry before it is removed.
            if (now > this.nextCleanupTime) {
                this.nextCleanupTime = now + TIMEOUT_SHORT;
                if (!this.recentRequests.isEmpty()) {
                    Enumeration en = this.recentRequests.keys();
                    while (en.hasMoreElements()) {
                        String key = (String) en.nextElement();
                        Long exp = (Long) this.recentRequests.get(key);
                        if (now > exp.longValue()) {
                            this.recentRequests.remove(key);
                        }
                    }
                    return 0;
                }
            }
            // Returns 0 on a normal pass and -1 when anything threw, for example a null transport
            // during a resend; an exception also stops the scan for the rest of this call.
            return 0;
        } catch (Exception ex) {
        }
        return -1;
    }

    /** Resets the connection state and tells the client the server is lost. */
    protected void reset() {
        // packetLength -1 is the value runThread treats as a lost connection; clearing running and
        // connection ends the receive loop at its next check, and the client is told the server is
        // gone.
        this.packetLength = -1;
        this.connectPort = 0;
        this.running = false;
        this.state = 0;
        this.connection = null;
        this.client.handleServerLost();
    }

    /**
     * Creates the transport and starts the network thread. Returns -3 when the TCP connection is
     * being made asynchronously.
     */
    protected int connect(boolean useTcp, boolean useHttp) {
        // Return codes: -2 when a transport already exists, -3 when TCP is being opened on the
        // connect thread, 0 when a UDP transport or an HTTP tunnel was set up here and the network
        // thread started, -1 when that setup threw.
        if (this.connection != null) {
            return -2;
        }
        try {
            // TCP or HTTP is used when useTcp is set or sure is false; only useTcp false with sure
            // true gives the UDP transport.
            if (useTcp || !this.sure) {
                if (this.connectPort == 0) {
                    this.connectPort = this.port;
                }
                // With useHttp the tunnel is built here on connectPort, and the network thread is
                // started below.
                if (useHttp) {
                    this.client.reportStatus(UiStrings.messages[100]);
                    this.connection = new HttpTunnel(this,
                            InetAddress.getByName(this.host), this.connectPort);
                } else if (this.connectSince == -1 && !this.connecting) {
                    try {
                        // connecting is set before either thread starts, so the network thread
                        // started right after already waits even before the connect thread has
                        // recorded connectSince.
                        this.connectThread = new Thread(this, "CreateThread");
                        this.connecting = true;
                        this.connectThread.start();
                        this.state = 1;
                        this.networkThread = new Thread(this, "Network-Thread");
                        if (this.networkThread != null) {
                            this.running = true;
                            this.networkThread.start();
                        }
                        return -3;
                    } catch (Exception ex) {
                        // retryCounter wraps at 500: failures 1 to 4 report two status messages,
                        // the fifth a different one, and later ones nothing until the counter
                        // wraps; in every case HTTP is turned on and a tunnel is built instead.
                        this.retryCounter = (this.retryCounter + 1) % 500;
                        if (this.retryCounter < 5) {
                            this.client.reportStatus(UiStrings.messages[101]);
                            this.client.reportStatus(UiStrings.messages[100]);
                        } else if (this.retryCounter == 5) {
                            this.client.reportStatus(UiStrings.messages[111]);
                        }
                        this.client.setHttpEnabled(true);
                        this.connection = new HttpTunnel(this,
                                InetAddress.getByName(this.host), this.connectPort);
                    }
                }
            } else {
                // The UDP transport is built here, so the network thread can start receiving at
                // once.
                this.connection = new UdpTransport(this);
            }
            this.state = 1;
            this.networkThread = new Thread(this, "Network-Thread");
            if (this.networkThread != null) {
                this.running = true;
                this.networkThread.start();
            }
            return 0;
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Starts the handshake: either through the transport's proxy connect or with a direct login.
     */
    protected int startSession() throws Exception {
        // Returns -1 without sending anything when there is no address or no transport, 0 once a
        // proxy connect was started, and sendLogin's result otherwise, which is -1 when building
        // the login packet threw.
        int result = -1;
        if (this.ip != null && this.connection != null) {
            // All destination ports start at the address's port; later redirects may move
            // httpTargetId and ackTargetId away from targetId.
            this.targetId = this.ipPort;
            this.httpTargetId = this.ipPort;
            result = 0;
            // Pending entries from an earlier session are dropped so none of them is resent to the
            // new target.
            clearPending();
            // The client's TCP flag selects the transport's proxyConnect; otherwise the login
            // packet is queued directly.
            if (this.client.isTcpEnabled()) {
                this.connection.proxyConnect();
            } else {
                result = sendLogin();
            }
        }
        // Runs even when nothing was started, so ackTargetId always ends equal to targetId here.
        this.ackTargetId = this.targetId;
        return result;
    }

    protected void sendSceneListRequest() {
        // Scene requests ride on the player login, so they need a player id but no session.
        if (this.playerId != 0) {
            sendRequestCode(MSG_SCENE_LIST, 0, 0);
        }
    }

    protected void sendSceneDataRequest(int sceneId, int flags) {
        // A zero scene id or zero flags sends nothing, although sendRequestCode writes only the
        // scene id for this command.
        if (this.playerId == 0 || sceneId == 0 || flags == 0) {
            return;
        }
        sendRequestCode(MSG_SCENE_DATA, sceneId, flags);
    }

    /** Room-entry request carrying the local avatar's data. */
    protected void sendRoomEntry(ContactList area, boolean setFlag) {
        // Nothing is sent before the login reply has set playerId.
        if (this.playerId == 0) {
            return;
        }
        String areaName = area.getRosterName();
        // The area label is the roster name, followed by a space and the list's own name when that
        // is set and differs; roster "Lobby" with name "East" gives "Lobby East".
        if (area.getName() != null && !areaName.equals(area.getName())) {
            areaName = new StringBuffer(String.valueOf(areaName)).append(" ")
                    .append(area.getName()).toString();
        }
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        Avatar self = GameClient.myAvatar;
        String mailName = self.getName();
        String mailAddress1 = self.getPrefix();
        String mailAddress2 = self.getSuffix();
        try {
            // Layout: byte 1, player id, 16-bit sequence, byte 4, status bits, length-prefixed
            // area label, the name block, the optional avatar name and two zero ints. Each length
            // is one byte counting the bytes of getBytes in the platform charset, not characters.
            dos.writeByte(1);
            dos.writeInt(this.playerId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(4);
            dos.writeInt(self.getStatusBits());
            int areaLen = areaName == null ? 0 : areaName.getBytes().length;
            dos.writeByte(areaLen);
            if (areaLen > 0) {
                dos.write(areaName.getBytes());
            }
            int strLen = mailName == null ? 0 : mailName.getBytes().length;
            strLen += mailAddress1 == null ? 0 : mailAddress1.getBytes().length;
            strLen += mailAddress2 == null ? 0 : mailAddress2.getBytes().length;
            // The name-block length covers name, prefix and suffix plus the two separator bytes
            // written between them; the closing zero byte is not counted. Name "abc", prefix "de"
            // and an empty suffix give 3 + 2 + 0 + 2 = 7.
            strLen += 2;
            dos.writeByte(strLen);
            if (mailName != null && mailName.getBytes().length > 0) {
                dos.write(mailName.getBytes());
            }
            dos.writeByte(1);
            if (mailAddress1 != null && mailAddress1.getBytes().length > 0) {
                dos.write(mailAddress1.getBytes());
            }
            dos.writeByte(1);
            if (mailAddress2 != null && mailAddress2.getBytes().length > 0) {
                dos.write(mailAddress2.getBytes());
            }
            dos.writeByte(0);
            if (setFlag) {
                String prefix = self.getAvatarName();
                int prefLen = prefix == null ? 0 : prefix.getBytes().length;
                // With 900 bytes already written and a 120-byte name, the check below gives 900 +
                // 120 + 1 + 8 = 1029 > 1024, counting the length byte and the two trailing ints,
                // so a zero length is written and overflowFlag makes readSessionInfo send the name
                // later through sendSessionFlags.
                if (prefLen > 0) {
                    /* The name is only sent when the packet still fits. */
                    if (dos.size() + prefLen + 1 + 8 <= MAX_PACKET_SIZE) {
                        dos.writeByte(prefLen);
                        dos.write(prefix.getBytes());
                    } else {
                        this.overflowFlag = true;
                        dos.writeByte(0);
                    }
                } else {
                    dos.writeByte(0);
                }
            } else {
                dos.writeByte(0);
            }
            dos.writeInt(0);
            dos.writeInt(0);
            dos.flush();
            // Queued as a type-1 request to targetId under its own sequence number;
            // readSessionInfo finds it by the ack id in the reply, and handleResponse maps its
            // leading byte 1 to a failed scene entry.
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                    this.ip, this.targetId);
            storePending(assigned, this.targetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Closes the session on all ports it was opened on. */
    protected void cleanupSession() {
        // Pending work is dropped first, so the packets queued below are the only ones left to
        // retry.
        clearPending();
        // State bit 4 is set once the login reply arrived, and a login-alive packet is queued
        // again while it is set.
        if ((this.state & 4) != 0) {
            sendLoginAlive(this.playerId);
        }
        // The session is closed first on httpTargetId when that differs from targetId, clearing
        // state bit 2, then on targetId; afterwards sessionId is zero while playerId and the ports
        // stay set, unlike closeSession.
        if (this.sessionId != 0 && this.httpTargetId != this.targetId) {
            sendClose(this.sessionId, this.httpTargetId);
            this.state &= ~2;
        }
        if (this.sessionId != 0) {
            sendClose(this.sessionId, this.targetId);
            this.sessionId = 0;
        }
        if (this.sessionId != 0 && this.ackTargetId != this.targetId) {
            sendClose(this.sessionId, this.ackTargetId);
        }
    }

    /** Closes the session and the player login, resetting the ports. */
    protected void closeSession() {
        // Same order as cleanupSession, but the player id is also closed on targetId and targetId,
        // playerId and state bit 4 are cleared, so a later session needs startSession and a new
        // login; httpTargetId is zeroed only when it was closed separately.
        clearPending();
        if (this.sessionId != 0 && this.httpTargetId != this.targetId) {
            sendClose(this.sessionId, this.httpTargetId);
            this.httpTargetId = 0;
            this.state &= ~2;
        }
        if (this.sessionId != 0) {
            sendClose(this.sessionId, this.targetId);
            this.sessionId = 0;
        }
        if (this.playerId != 0) {
            sendClose(this.playerId, this.targetId);
            this.targetId = 0;
            this.playerId = 0;
            this.state &= ~4;
        }
        if (this.sessionId != 0 && this.ackTargetId != this.targetId) {
            sendClose(this.sessionId, this.ackTargetId);
            this.ackTargetId = 0;
        }
    }

    protected void sendSceneMembersRequest() {
        // Session-level requests return without sending while sessionId is zero.
        if (this.sessionId != 0) {
            sendRequestCode(MSG_SCENE_MEMBERS, 0, 0);
        }
    }

    /**
     * avatarId and fields become the value and flag bits of a command-29 request; readRequestReply
     * parses the reply only when its sub id equals our character id.
     */
    protected void sendAvatarDataRequest(int avatarId, int fields) {
        if (this.sessionId != 0) {
            sendRequestCode(MSG_AVATAR_DATA, avatarId, fields);
        }
    }

    protected void sendChannelMembersRequest(int channelId) {
        if (this.sessionId != 0) {
            // The reply comes back to readChannelMembers, which tracks the member-list pages.
            sendChannelRequest(MSG_CHANNEL_MEMBERS, channelId);
        }
    }

    /** Paginated member-list reader. Returns the count read when more pages remain. */
    private int readChannelMemberList(DataInputStream dis, int curLen) {
        // Reads start index, total and count, then count entries of an id and an ignored int.
        // Returns count only while the entries received so far are below total: total 30, curLen
        // 10 and a page of 10 give 20 < 30, so 10 is returned; a count of 0 hands updateMembers a
        // null list.
        int nextLen = 0;
        Vector items = null;
        try {
            int start = dis.readInt();
            int total = dis.readInt();
            int count = dis.readUnsignedByte();
            if (count > 0) {
                items = new Vector(count);
            }
            if (count + curLen < total) {
                nextLen = count;
            }
            while (count-- > 0) {
                int a = dis.readInt();
                dis.readInt();
                items.addElement(new NetPacket(a));
            }
            this.client.updateMembers(start, items, nextLen);
            return nextLen;
        } catch (Exception ex) {
        }
        return nextLen;
    }

    protected void sendLeaveChannel(int channelId) {
        if (this.sessionId != 0) {
            sendChannelCommand(MSG_LEAVE_CHANNEL, channelId, 0, 0);
        }
    }

    /**
     * Only marker 8, used by sendLeaveChannel, has a body; any other marker returns before
     * anything is queued. storePending's rule for leading byte 29 lets a newer leave for the same
     * channel replace a queued one.
     */
    private void sendChannelCommand(int marker, int channelId, int extra1, int extra2) {
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(29);
            dos.writeInt(this.sessionId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(marker);
            switch (marker) {
                case 8:
                    dos.writeInt(channelId);
                    dos.writeInt(extra1);
                    dos.writeInt(extra2);
                    dos.flush();
                    NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                            this.ip, this.httpTargetId);
                    storePending(assigned, this.httpTargetId, pkt);
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    protected void sendJoinChannel(String channelName) {
        if (this.sessionId != 0) {
            // chatKey 1 selects the 0x1b int in the join packet, and no confirmation token is
            // sent.
            buildJoinChannelPacket(channelName, (String) null, 1);
        }
    }

    /**
     * Body: byte 16, session id, sequence, an int that is 0x1b for chatKey 1 and 0x13 otherwise,
     * then the channel name and an optional token, each prefixed by a one-byte length; a null
     * token is sent as length 0. readRedirect and handleResponse recognise this packet by its
     * leading byte 16.
     */
    private void buildJoinChannelPacket(String channelName, String confirmToken, int chatKey) {
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(16);
            dos.writeInt(this.sessionId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeInt(chatKey == 1 ? 0x1b : 0x13);
            dos.writeByte(channelName.getBytes().length);
            dos.write(channelName.getBytes());
            if (confirmToken != null) {
                dos.writeByte(confirmToken.getBytes().length);
                dos.write(confirmToken.getBytes());
            } else {
                dos.writeByte(0);
            }
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                    this.ip, this.httpTargetId);
            storePending(assigned, this.httpTargetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Room entry reply; reports the room to the client. */
    private void readChannelJoined(DataInputStream dis, int port, int offset) {
        String msg = null;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            // Header: type byte, an ignored int and the 16-bit ack id; then an id, a value and an
            // ignored int before the length-prefixed room name, whose trailing zero byte is
            // dropped when present.
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            int someId = dis.readInt();
            int someVal = dis.readInt();
            dis.readInt();
            int len = dis.readUnsignedByte();
            if (len > 0) {
                byte[] raw = new byte[len];
                dis.read(raw, 0, len);
                if (raw[len - 1] == 0) {
                    len--;
                }
                msg = new String(raw, 0, len);
            }
            // A reply with no matching pending entry, because it was already answered, timed out
            // or came from another port, is ignored.
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            // State bit 2 makes the sync packet go out only once per session; readChannelMembers
            // checks the same bit.
            if ((this.state & 2) == 0) {
                this.state |= 2;
                sendSync(this.sessionId);
            }
            // A non-zero value reaches the client as 0, and zero as 1.
            this.client.enterRoom(someId, msg, someVal != 0 ? 0 : 1);
        } catch (IOException ex) {
        }
    }

    protected void sendPeerRequest(int avatarId, int sequence, short requestType) {
        if (this.sessionId != 0) {
            // All three peer messages are built by sendPeerPacket; the arguments a message does
            // not use are passed as zero.
            sendPeerPacket(avatarId, MSG_PEER_REQUEST, requestType, sequence, 0, (short) 0);
        }
    }

    protected void sendPeerAnswer(int avatarId, int sequence, int peerCode, short answer) {
        if (this.sessionId != 0) {
            sendPeerPacket(avatarId, MSG_PEER, (short) 0, sequence, peerCode, answer);
        }
    }

    protected void sendPeerClose(int avatarId, int sequence) {
        if (this.sessionId != 0) {
            sendPeerPacket(avatarId, MSG_PRIVATE, (short) 0, sequence, 0, (short) 0);
        }
    }

    protected void sendPrivateText(int avatarId, int peerCode, String text) {
        if (this.sessionId != 0) {
            sendPrivateLine(avatarId, peerCode, text);
        }
    }

    /** Zero-padded lowercase hex of the given width (1 to 8). */
    protected static String toHexPadded(int value, int width) {
        // Widths outside 1..8 give an empty string. The value is padded by prefixing eight zeros
        // and keeping the last width characters, so toHexPadded(9, 2) is "09",
        // toHexPadded(0x12345, 4) keeps only "2345", and -1 at width 4 gives "ffff".
        if (width <= 0 || width > 8) {
            return "";
        }
        String hex = new StringBuffer("00000000").append(Integer.toHexString(value)).toString();
        return hex.substring(hex.length() - width);
    }

    /** Wipes both pendingPackets and recentRequests. */
    protected void clearPending() {
        // Each table is locked separately around its clear, the same locks storePending,
        // takePending and checkRecent take when they change entries.
        synchronized (this.pendingPackets) {
            this.pendingPackets.clear();
        }
        synchronized (this.recentRequests) {
            this.recentRequests.clear();
        }
    }

    private void sendLoginAlive(int playerId) {
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            // Body is byte 21 and the playerId field; queued as type 2 with id 0, so storePending
            // gives it a fresh sequence number as its key and processTimeouts resends it until
            // send returns non-zero.
            dos.writeByte(21);
            dos.writeInt(this.playerId);
            dos.flush();
            NetPacket pkt = new NetPacket(0, 2, 8000, boStream.toByteArray(), this.ip, this.targetId);
            storePending(0, this.targetId, pkt);
        } catch (Exception ex) {
        }
    }

    /**
     * Byte 12 and the given id, queued as type 2 to httpTargetId with id 0, so storePending gives
     * it a fresh sequence number as its key.
     */
    private void sendSync(int curId) {
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(12);
            dos.writeInt(curId);
            dos.flush();
            NetPacket pkt = new NetPacket(0, 2, 8000, boStream.toByteArray(),
                    this.ip, this.httpTargetId);
            storePending(0, this.httpTargetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Sends the login packet with the client's credentials. */
    protected int sendLogin() {
        // Credentials are read from the client at call time; the result is 0 once queued and -1
        // when building the packet threw.
        return sendCredentials(this.client.get_userId(), this.client.get_passwd());
    }

    private int sendCredentials(String loginName, String loginPW) {
        int result = 0;
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        // The eight-byte tail is all zero except its last byte 0x0a and is appended unchanged
        // after the password.
        byte[] trailer = new byte[8];
        trailer[7] = 0x0a;
        byte[] trailerVar = trailer;
        try {
            // Layout: MSG_LOGIN, LOGIN_CMD as an int, sequence, length-prefixed name, a zero byte,
            // length-prefixed password, then the tail; a null or empty name or password is sent as
            // length 0.
            dos.writeByte(MSG_LOGIN);
            dos.writeInt(LOGIN_CMD);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            int nameLen = loginName == null ? 0 : loginName.getBytes().length;
            dos.writeByte(nameLen);
            if (nameLen > 0) {
                dos.write(loginName.getBytes());
            }
            dos.writeByte(0);
            nameLen = loginPW == null ? 0 : loginPW.getBytes().length;
            dos.writeByte(nameLen);
            if (nameLen > 0) {
                dos.write(loginPW.getBytes());
            }
            /* trailing 8-byte tail. */
            dos.write(trailerVar, 0, trailerVar.length);
            dos.flush();
            // handleResponse recognises the leading MSG_LOGIN byte (19) when this request fails or
            // times out and reports it through handleLoginResult together with host and port.
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                    this.ip, this.targetId);
            storePending(assigned, this.targetId, pkt);
        } catch (Exception ex) {
            result = -1;
        }
        return result;
    }

    /** Login reply; stores the player id. */
    private void readLoginReply(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            // Unlike most replies, the int before the ack id is used: it becomes playerId once the
            // reply is matched to the pending login.
            dis.readUnsignedByte();
            int id = dis.readInt();
            int ackId = dis.readUnsignedShort();
            dis.readInt();
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            this.playerId = id;
            // State bit 4 marks the login as confirmed, so the login-alive packet is queued once
            // here; closeSession clears the bit.
            if ((this.state & 4) == 0) {
                this.state |= 4;
                sendLoginAlive(id);
            }
            this.client.handleLoginResult(0, "");
        } catch (Exception ex) {
        }
    }

    /** Stores the session and character id assigned by the server. */
    private void readSessionInfo(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            // The two ints after the ack id become sessionId and characterId, which every
            // session-level sender and the scene readers compare against.
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            int sceneId = dis.readInt();
            int charId = dis.readInt();
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            this.sessionId = sceneId;
            this.characterId = charId;
            // When sendRoomEntry had no room for the avatar name, the name is sent now that the
            // character and session ids are known.
            if (this.overflowFlag) {
                sendSessionFlags(FLAG_TWO);
            }
            this.client.handleSceneEnter(this.characterId, this.sessionId, 0);
        } catch (Exception ex) {
        }
    }

    /** Sends the avatar name that did not fit into the room entry packet. */
    private void sendSessionFlags(int flags) {
        // Body: byte 23, player id, sequence, byte 29, character id and session id, then for flag
        // bit 2 a byte 2 and the length-prefixed avatar name. An empty name, or one that would
        // push the packet past MAX_PACKET_SIZE, returns without queuing anything.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        Avatar self = GameClient.myAvatar;
        try {
            dos.writeByte(23);
            dos.writeInt(this.playerId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(29);
            dos.writeInt(this.characterId);
            dos.writeInt(this.sessionId);
            if ((flags & 2) != 0) {
                String avatarName = self.getAvatarName();
                dos.writeByte(2);
                int nameLen = avatarName == null ? 0 : avatarName.getBytes().length;
                if (nameLen <= 0) {
                    return;
                }
                if (dos.size() + nameLen + 1 > MAX_PACKET_SIZE) {
                    return;
                }
                dos.writeByte(nameLen);
                dos.write(avatarName.getBytes());
            }
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(), this.ip, this.targetId);
            storePending(assigned, this.targetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Reply to a request; the type selects scene lists (0x14, 0x15), avatar data (0x1d) or a scene (0x25). */
    private void readRequestReply(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            // The type byte names the request this reply answers; it is read before takePending,
            // but only a reply with a pending request reaches the switch.
            int type = dis.readUnsignedByte();
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            switch (type) {
                // Pages accumulate in the pending entry's counter: with total 50 and pages of 20,
                // 20 and 10 the counter goes 0, 20, 40, and the last page returns 0 so the entry
                // is not stored again. While pages remain the entry is stored again under the same
                // key with type 4, so processTimeouts only refreshes its expiry.
                case 0x14: {
                    /* Keep the request pending while more pages remain. */
                    int nextLen = readSceneList(dis, pending.getCounter());
                    if (nextLen > 0) {
                        pending.addCounter(nextLen);
                        pending.setType(4);
                        storePending(ackId, port, pending);
                        return;
                    }
                    break;
                }
                case 0x15: {
                    // This list has an extra int before its total, which is skipped.
                    dis.readInt();
                    int nextLen = readSceneMemberList(dis, pending.getCounter());
                    if (nextLen > 0) {
                        pending.addCounter(nextLen);
                        pending.setType(4);
                        storePending(ackId, port, pending);
                        return;
                    }
                    break;
                }
                case 0x1d: {
                    int subId = dis.readInt();
                    int avatarId = dis.readInt();
                    // Only data about our own character's id is parsed; a reply for any other id,
                    // or one without field 3 or field 0x1e, ends without handleAvatarEvent.
                    if (subId == this.characterId) {
                        /* Walk the property fields up to the end of the packet. */
                        int scanLen = offset + 16;
                        // scanLen starts after the 16 bytes already read (type, int, ack id,
                        // request type and two ids) plus offset; each field adds 1 for its tag
                        // plus its body size, and the loop stops at packetLength. A tag not listed
                        // is counted as one byte with no body.
                        boolean hasValue = false;
                        int status = 0;
                        String label = null;
                        while (scanLen < this.packetLength) {
                            // These tags are the same field bytes sendRequestCode writes for the
                            // flag bits of command 29: 1, 2, 3, 4, 0x0a and 0x1e.
                            int field = dis.readUnsignedByte();
                            switch (field) {
                                case 0x01:
                                    dis.skipBytes(6);
                                    scanLen += 7;
                                    break;
                                case 0x02: {
                                    String str = null;
                                    int subLen = dis.readUnsignedByte();
                                    scanLen += subLen + 2;
                                    if (subLen > 0) {
                                        byte[] inner = new byte[subLen];
                                        dis.read(inner, 0, subLen);
                                        if (inner[subLen - 1] == 0) {
                                            /* Strip trailing null terminator. */
                                            subLen--;
                                        }
                                        str = new String(inner, 0, subLen);
                                    }
                                    this.client.setAvatarUrl(avatarId, str);
                                    break;
                                }
                                case 0x03: {
                                    int urlLen = dis.readUnsignedByte();
                                    scanLen += urlLen + 2;
                                    if (urlLen > 0) {
                                        byte[] raw = new byte[urlLen];
                                        dis.read(raw, 0, urlLen);
                                        if (raw[urlLen - 1] == 0) {
                                            urlLen--;
                                        }
                                        label = new String(raw, 0, urlLen);
                                    }
                                    hasValue = true;
                                    break;
                                }
                                case 0x04:
                                    dis.readInt();
                                    scanLen += 5;
                                    break;
                                case 0x0a: {
                                    int subLen = dis.readUnsignedByte();
                                    if (subLen > 0) {
                                        dis.skipBytes(subLen);
                                    }
                                    scanLen += subLen + 2;
                                    break;
                                }
                                // Field 0x1e carries a length byte; only a four-byte value is read
                                // as the status int, any other length is skipped.
                                case 0x1e: {
                                    int valueLen = dis.readUnsignedByte();
                                    if (valueLen == 4) {
                                        status = dis.readInt();
                                        hasValue = true;
                                    } else {
                                        dis.skipBytes(valueLen);
                                    }
                                    scanLen += valueLen + 2;
                                    break;
                                }
                                default:
                                    scanLen++;
                                    break;
                            }
                        }
                        if (hasValue) {
                            this.client.handleAvatarEvent(new NetPacket(avatarId, status, label));
                            return;
                        }
                    }
                    break;
                }
                case 0x25: {
                    // scanLen starts at offset + 12 for the header and the scene id; tag 3 sets
                    // the roster name and tag 35 the display name, each length-prefixed with a
                    // trailing zero removed. A scene handle unknown to the client drops the reply.
                    int sceneId = dis.readInt();
                    int scanLen = offset + 12;
                    ContactList scene = this.client.getSceneByHandle(
                            new Integer(sceneId));
                    if (scene == null) {
                        return;
                    }
                    while (scanLen < this.packetLength) {
                        int field = dis.readUnsignedByte();
                        switch (field) {
                            case 3:
                            case 35: {
                                String str = null;
                                int strLen = dis.readUnsignedByte();
                                scanLen += strLen + 2;
                                if (strLen > 0) {
                                    byte[] raw = new byte[strLen];
                                    dis.read(raw, 0, strLen);
                                    if (raw[strLen - 1] == 0) {
                                        strLen--;
                                    }
                                    str = new String(raw, 0, strLen);
                                }
                                if (field == 35) {
                                    scene.setName(str);
                                } else {
                                    scene.setRosterName(str);
                                }
                                break;
                            }
                            default:
                                scanLen++;
                                break;
                        }
                    }
                    // Once the names are in, a pending link waiting on this scene is resumed, but
                    // only if the scene now has a roster name.
                    Identity pendingInvite = this.client.pendingLink;
                    if (pendingInvite != null && pendingInvite.getActiveRoster() == scene
                            && scene.getRosterName() != null) {
                        this.client.handlePendingLink(pendingInvite);
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /** Paginated scene-list reader. Returns the count read when more pages remain. */
    private int readSceneList(DataInputStream dis, int curLen) {
        // Each entry is two ints and a length-prefixed name; the return value follows the same
        // total-versus-received rule as readChannelMemberList, and updateScenes gets null for an
        // empty page.
        int nextLen = 0;
        Vector items = null;
        try {
            int total = dis.readInt();
            int listSize = dis.readUnsignedByte();
            if (listSize > 0) {
                items = new Vector(listSize);
            }
            if (listSize + curLen < total) {
                nextLen = listSize;
            }
            while (listSize-- > 0) {
                int a = dis.readInt();
                int b2 = dis.readInt();
                String t6 = null;
                int len = dis.readUnsignedByte();
                if (len > 0) {
                    byte[] raw = new byte[len];
                    dis.read(raw, 0, len);
                    if (raw[len - 1] == 0) {
                        len--;
                    }
                    t6 = new String(raw, 0, len);
                }
                items.addElement(new NetPacket(a, b2, t6));
            }
            this.client.updateScenes(items, nextLen);
            return nextLen;
        } catch (Exception ex) {
        }
        return nextLen;
    }

    /** Paginated list where each name is followed by an optional int value. */
    private int readSceneMemberList(DataInputStream dis, int curLen) {
        // Each entry is an id, a length-prefixed name and a length-tagged value that is read as an
        // int only when its length is 4; other lengths are skipped and the value stays 0.
        int nextLen = 0;
        Vector items = null;
        try {
            int total = dis.readInt();
            int listSize = dis.readUnsignedByte();
            if (listSize > 0) {
                items = new Vector(listSize);
            }
            if (listSize + curLen < total) {
                nextLen = listSize;
            }
            while (listSize-- > 0) {
                int a = dis.readInt();
                String str = null;
                int len = dis.readUnsignedByte();
                if (len > 0) {
                    byte[] raw = new byte[len];
                    dis.read(raw, 0, len);
                    if (raw[len - 1] == 0) {
                        len--;
                    }
                    str = new String(raw, 0, len);
                }
                int t1 = 0;
                int t1_len = dis.readUnsignedByte();
                if (t1_len == 4) {
                    t1 = dis.readInt();
                } else {
                    dis.skipBytes(t1_len);
                }
                items.addElement(new NetPacket(a, t1, str));
            }
            this.client.processVectorUpdate(items, nextLen);
            return nextLen;
        } catch (Exception ex) {
        }
        return nextLen;
    }

    /** Clears the duplicate cache when the answer belongs to our player. */
    private void readClear(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            int tid = dis.readInt();
            int ackId = dis.readUnsignedShort();
            NetPacket pending = takePending(ackId, port);
            // A matched close whose id is our player id empties the duplicate cache, so packet
            // keys seen before are accepted again.
            if (pending == null || tid != this.playerId) {
                return;
            }
            synchronized (this.recentRequests) {
                this.recentRequests.clear();
            }
        } catch (Exception ex) {
        }
    }

    /** Chat message; the text runs to the end of the packet. */
    private void readChatLine(DataInputStream dis, int limit, int port, int offset, boolean whispered) {
        // target starts with bit 1; bit 2 marks a history line and bit 4 a whisper or forwarded
        // line, so a whisper gives 5.
        int target = 1;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
                // limit then counts the bytes from the type byte to the end of the packet.
                limit -= offset;
            }
            int kind = dis.readUnsignedByte();
            int senderId = dis.readInt();
            if (kind == MSG_HISTORY_LINE) {
                target |= 2;
            }
            if (whispered || kind == MSG_WHISPER) {
                target |= 4;
                if (kind == MSG_WHISPER) {
                    dis.readInt();
                }
            }
            int tid = dis.readInt();
            byte firstByte = dis.readByte();
            // The 9 bytes subtracted are the kind byte, the sender id and tid; with packetLength
            // 20 and offset 0 the text buffer is 11 bytes, the first of which was already read.
            limit -= 9;
            if (limit > 0) {
                byte[] raw = new byte[limit];
                raw[0] = firstByte;
                dis.read(raw, 1, limit - 1);
                // Trailing zero bytes are trimmed by walking back from the end.
                int t7 = limit - 1;
                while (raw[t7] == 0) {
                    /* Strip trailing zero bytes. */
                    t7--;
                }
                String txtMsg = new String(raw, 0, t7 + 1);
                // Lines that arrive with no session are parsed but not delivered.
                if (this.sessionId != 0) {
                    this.client.handleMessage(tid, senderId, target, txtMsg);
                }
            }
        } catch (Exception ex) {
        }
    }

    /** Member update for the current session: added and removed members. */
    private void readRoomInfo(DataInputStream dis, int port, int offset) {
        Vector hostList = null;
        Vector removals = null;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            int session = dis.readInt();
            // Updates for any other session are skipped. The body is an id, an ignored int, a list
            // of added members (id plus an ignored int) and a list of removed ids, each list led
            // by a one-byte count; a count of 0 hands the client null.
            if (session == this.sessionId) {
                int id = dis.readInt();
                dis.readInt();
                int remLen = dis.readUnsignedByte();
                if (remLen > 0) {
                    hostList = new Vector(remLen);
                }
                while (remLen-- > 0) {
                    int memberId = dis.readInt();
                    dis.readInt();
                    hostList.addElement(new NetPacket(memberId));
                }
                this.client.addMembers(id, hostList);
                remLen = dis.readUnsignedByte();
                if (remLen > 0) {
                    removals = new Vector(remLen);
                }
                while (remLen-- > 0) {
                    int removeId = dis.readInt();
                    removals.addElement(new NetPacket(removeId));
                }
                this.client.removeMembers(id, removals);
            }
        } catch (Exception ex) {
        }
    }

    /** Session request reply; reads a member list page and confirms the session once. */
    private void readChannelMembers(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            int type = dis.readUnsignedByte();
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            // Type 6 is the channel-member request; pages are tracked as in readRequestReply,
            // keeping the entry with type 4 while more remain.
            switch (type) {
                case 6: {
                    /* Keep the request pending while more pages remain. */
                    int nextLen = readChannelMemberList(dis, pending.getCounter());
                    if (nextLen > 0) {
                        pending.addCounter(nextLen);
                        pending.setType(4);
                        storePending(ackId, port, pending);
                    }
                    break;
                }
                default:
                    break;
            }
            // Any matched reply, whatever its type, sends the sync packet the first time and sets
            // state bit 2.
            if ((this.state & 2) != 0) {
                return;
            }
            this.state |= 2;
            sendSync(this.sessionId);
        } catch (Exception ex) {
        }
    }

    /** Drops the pending request that this reply answers. */
    private void readSkip(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            // Consumes the pending entry for the acknowledged request; nothing is reported.
            takePending(ackId, port);
        } catch (Exception ex) {
        }
    }

    /** Redirect: resends the request to the port given by the server. */
    private void readRedirect(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            // The reply names the original request's leading byte and, after an ignored int, the
            // new port to use.
            int requestType = dis.readUnsignedByte();
            dis.readInt();
            int newAckID = dis.readUnsignedShort();
            NetPacket pending = takePending(ackId, port);
            if (pending != null) {
                switch (requestType) {
                    // A redirected channel join (16) or channel request (28) moves httpTargetId to
                    // the new port and queues the same bytes again under the old id, keyed by the
                    // new port, so the request is resent there.
                    case 16:
                    case 28:
                        this.httpTargetId = newAckID;
                        storePending(ackId, this.httpTargetId, new NetPacket(ackId,
                                1, 3000, pending.getData(), this.ip, this.httpTargetId));
                        return;
                    default:
                        break;
                }
            } else {
                // With no pending entry for this id, handleAck looks for any queued packet with
                // the redirected leading byte instead; pending is always null on this path.
                handleAck(requestType, newAckID, ackId, pending);
            }
        } catch (Exception ex) {
        }
    }

    /** Query reply; forwards the returned text to the client. */
    private void readQuery(DataInputStream dis, int port, int offset) {
        String msg = null;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            dis.readInt();
            int ackId = dis.readUnsignedShort();
            int msgLen = dis.readUnsignedByte();
            if (msgLen > 0) {
                byte[] raw = new byte[msgLen];
                dis.read(raw, 0, msgLen);
                if (raw[msgLen - 1] == 0) {
                    msgLen--;
                }
                msg = new String(raw, 0, msgLen);
            }
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            // The original query text is read back from the pending packet, past its type, player
            // id and sequence, but only the reply text reaches the client.
            ByteArrayInputStream bin = new ByteArrayInputStream(pending.getData());
            DataInputStream din = new DataInputStream(bin);
            din.skipBytes(7);
            int length = din.readUnsignedByte();
            if (length > 0) {
                byte[] raw = new byte[length];
                din.read(raw, 0, length);
                new String(raw);
            }
            this.client.reportProgress(msg, 0);
        } catch (Exception ex) {
        }
    }

    /**
     * Error reply. Maps the error kind to an error code and reports it for the failed request.
     */
    private void readError(DataInputStream dis, int port, int offset) {
        int packetErr = 0;
        int ackId = 0;
        boolean canBroadcast = false;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            // The first byte after the type selects the error code and the second is the failed
            // request's leading byte; error 0x04 also tells the client the server is lost.
            int t1 = dis.readUnsignedByte();
            int t2 = dis.readUnsignedByte();
            switch (t1) {
                case 0x02:
                    packetErr = ERR_BAD_TARGET;
                    break;
                case 0x04:
                    packetErr = ERR_LOGOUT;
                    this.client.handleServerLost();
                    break;
                case 0x06:
                    packetErr = ERR_AUTH_FAILED;
                    break;
                case 0x07:
                    packetErr = ERR_BAD_LOGIN;
                    break;
                case 0x09:
                    packetErr = ERR_UNKNOWN_SCENE;
                    break;
                case 0x0a:
                    packetErr = ERR_AUTH_REQUIRED;
                    break;
                case 0x0b:
                    packetErr = ERR_ILLEGAL_URL;
                    break;
                case 0x0c:
                    packetErr = -205;
                    break;
                case 0x0f:
                    packetErr = ERR_ILLEGAL_NICKNAME;
                    break;
                default:
                    packetErr = ERR_DEFAULT;
                    break;
            }
            // Only these request types carry an ack id after a 4-byte field; they are the leading
            // bytes of room entry, channel join, login, player request, channel request, channel
            // command and query packets. For any other type the error is not tied to a request and
            // nothing is reported.
            switch (t2) {
                case 1:
                case 16:
                case 19:
                case 22:
                case 28:
                case 29:
                case 53:
                    dis.skipBytes(4);
                    ackId = dis.readUnsignedShort();
                    canBroadcast = true;
                    break;
                default:
                    canBroadcast = false;
                    break;
            }
            if (!canBroadcast) {
                return;
            }
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            // handleResponse picks the client callback from the pending packet's own bytes.
            handleResponse(pending, packetErr);
        } catch (Exception ex) {
        }
    }

    /** Reports a failed request to the client handler matching the request type. */
    private void handleResponse(NetPacket pending, int code) {
        // Only the request's stored bytes are inspected; a data block (13) is unwrapped by
        // skipping its sequence and target byte to reach the inner type.
        ByteArrayInputStream bin = new ByteArrayInputStream(pending.getData());
        DataInputStream din = new DataInputStream(bin);
        try {
            int type = din.readUnsignedByte();
            if (type == 13) {
                din.skipBytes(3);
                type = din.readUnsignedByte();
            }
            switch (type) {
                case 1: {
                    this.client.handleSceneEnter(0, 0, code);
                    return;
                }
                // For a channel join the 10 skipped bytes are the session id, sequence and the
                // 0x1b/0x13 int, landing on the name length, so the client gets back the channel
                // name it asked for.
                case 16: {
                    din.skipBytes(10);
                    String msg = null;
                    int msgLen = din.readUnsignedByte();
                    if (msgLen > 0) {
                        byte[] raw = new byte[msgLen];
                        din.read(raw, 0, msgLen);
                        msg = new String(raw);
                    }
                    this.client.enterRoom(0, msg, code);
                    return;
                }
                case 19:
                    this.client.handleLoginResult(
                            code, new StringBuffer(String.valueOf(this.host)).append(UiStrings.messages[37]).append(this.port).toString());
                    return;
                // A failed player request is reported only for the scene list (command 20), as
                // updateScenes with null and the code; other commands end silently.
                case 22: {
                    din.skipBytes(6);
                    switch (din.readUnsignedByte()) {
                        case 20:
                            this.client.updateScenes((Vector) null, code);
                            return;
                        default:
                            break;
                    }
                    break;
                }
                // A failed query reports the code with a null text; the query text is read but not
                // passed on.
                case 53: {
                    din.skipBytes(6);
                    int field3 = din.readUnsignedByte();
                    if (field3 > 0) {
                        byte[] raw = new byte[field3];
                        din.read(raw, 0, field3);
                        new String(raw);
                    }
                    this.client.reportProgress((String) null, code);
                    return;
                }
                // Other request types get no callback.
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /** Forwarded avatar action addressed to our character. */
    private void readPeerPacket(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            int senderId = dis.readInt();
            int characterId = dis.readInt();
            int type = dis.readUnsignedByte();
            // Actions for another character id are ignored. The action type matches the msgType
            // sendPeerPacket writes: 22 request, 31 answer, 32 close.
            if (characterId != this.characterId) {
                return;
            }
            switch (type) {
                case 22: {
                    int sequence = dis.readInt();
                    short requestType = dis.readShort();
                    this.client.handlePeerRequest(senderId, requestType, sequence);
                    return;
                }
                case 31: {
                    int sequence = dis.readInt();
                    int peerCode = dis.readInt();
                    short answer = dis.readShort();
                    this.client.handlePeerAnswer(senderId, sequence, peerCode, answer);
                    return;
                }
                case 32: {
                    int sequence = dis.readInt();
                    this.client.closePeerFor(senderId, sequence);
                    return;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /** Scene member list: avatars that joined and avatars that left. */
    private void readSceneMembers(DataInputStream dis, int port, int offset) {
        Vector additions = null;
        Vector removals = null;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            int iid = dis.readInt();
            int unitId = dis.readInt();
            // Both the session id and the character id in the header must match ours. Entries
            // whose id equals the session id are left out of both lists; each list's count is one
            // byte, and an empty list reaches the client as null.
            if (unitId != this.characterId || iid != this.sessionId) {
                return;
            }
            dis.readInt();
            int listLength = dis.readUnsignedByte();
            if (listLength > 0) {
                additions = new Vector(listLength);
            }
            while (listLength-- > 0) {
                int memberId = dis.readInt();
                String str = null;
                int length = dis.readUnsignedByte();
                if (length > 0) {
                    byte[] raw = new byte[length];
                    dis.read(raw, 0, length);
                    if (raw[length - 1] == 0) {
                        length--;
                    }
                    str = new String(raw, 0, length);
                }
                int listValue = 0;
                int length2 = dis.readUnsignedByte();
                if (length2 == 4) {
                    listValue = dis.readInt();
                } else {
                    dis.skipBytes(length2);
                }
                if (memberId != iid) {
                    additions.addElement(new NetPacket(memberId, listValue, str));
                }
            }
            this.client.handleEvents(additions);
            listLength = dis.readUnsignedByte();
            if (listLength > 0) {
                removals = new Vector(listLength);
            }
            while (listLength-- > 0) {
                int memberId = dis.readInt();
                if (memberId != iid) {
                    removals.addElement(new Integer(memberId));
                }
            }
            this.client.removeAvatars(removals);
        } catch (Exception ex) {
        }
    }

    /** Movement update: avatars that left and positions relative to a base point. */
    private void readMoves(DataInputStream dis, int port, int offset) {
        Vector moves = null;
        Vector leaves = null;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            int sid = dis.readInt();
            // After the session id come a base point as three compact ints, an ignored byte, the
            // leaving ids, another ignored byte, then per mover an id, three compact offsets,
            // three signed bytes and one unsigned byte; removals are delivered before moves, and
            // entries with the session id are skipped.
            if (sid == this.sessionId) {
                int baseX = readCompactInt(dis);
                int baseY = readCompactInt(dis);
                int baseZ = readCompactInt(dis);
                dis.readUnsignedByte();
                int listLength = dis.readUnsignedByte();
                if (listLength > 0) {
                    leaves = new Vector(listLength);
                }
                while (listLength-- > 0) {
                    int memberId = dis.readInt();
                    if (memberId != sid) {
                        leaves.addElement(new Integer(memberId));
                    }
                }
                this.client.removeAvatars(leaves);
                dis.readUnsignedByte();
                listLength = dis.readUnsignedByte();
                if (listLength > 0) {
                    moves = new Vector(listLength);
                }
                while (listLength-- > 0) {
                    int memberId = dis.readInt();
                    // Offsets are cast to short and added to the base, so base x 1000 with offset
                    // -5 gives x 995; the three signed bytes and the unsigned byte go unchanged
                    // into slots 3 to 6.
                    short smallX = (short) readCompactInt(dis);
                    short smallY = (short) readCompactInt(dis);
                    short smallZ = (short) readCompactInt(dis);
                    byte t17 = dis.readByte();
                    byte t18 = dis.readByte();
                    byte t19 = dis.readByte();
                    int t20 = dis.readUnsignedByte();
                    if (memberId != sid) {
                        int[] data = new int[7];
                        data[0] = baseX + smallX;
                        data[1] = baseY + smallY;
                        data[2] = baseZ + smallZ;
                        data[3] = t17;
                        data[4] = t18;
                        data[5] = t19;
                        data[6] = t20;
                        moves.addElement(new NetPacket(memberId, data));
                    }
                }
                this.client.moveAvatars(moves);
            }
        } catch (Exception ex) {
        }
    }

    /** Location reply for another avatar. */
    private void readPlayerLocation(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            int tid = dis.readInt();
            int ackId = dis.readUnsignedShort();
            dis.readUnsignedByte();
            NetPacket pending = takePending(ackId, port);
            if (pending == null) {
                return;
            }
            int thismapId = dis.readInt();
            int primaryType = dis.readUnsignedByte();
            // Only a reply whose kind byte is 11, the byte sendLocationRequest ends its request
            // with, and whose avatar id differs from the header id is used; its position is three
            // plain ints plus the same four bytes as a move entry.
            if (primaryType != 11 || thismapId == tid) {
                return;
            }
            int[] posData = new int[7];
            posData[0] = dis.readInt();
            posData[1] = dis.readInt();
            posData[2] = dis.readInt();
            posData[3] = dis.readByte();
            posData[4] = dis.readByte();
            posData[5] = dis.readByte();
            posData[6] = dis.readUnsignedByte();
            this.client.beamAvatar(thismapId, posData);
        } catch (Exception ex) {
        }
    }

    /** Reliable data packet: acknowledges it, drops duplicates and dispatches the payload. */
    private void dispatchReliable(DataInputStream dis, int port, int offset) {
        // The outer header is the type byte, the 16-bit sequence, a target byte and the inner
        // type, four bytes before the inner type, which become the offset the inner reader skips.
        try {
            dis.readUnsignedByte();
            int tid = dis.readUnsignedShort();
            dis.readUnsignedByte();
            int type = dis.readUnsignedByte();
            offset = offset + 4;
            int answerPort = port;
            if (this.isMac) {
                switch (type) {
                    case 17:
                    case 18:
                    case 29:
                    case 30:
                    case 55:
                    case 56:
                    case 57:
                        answerPort = this.httpTargetId;
                        break;
                    default:
                        answerPort = this.targetId;
                        break;
                }
            }
            // The receipt goes out before the duplicate check, so a resent packet whose first
            // receipt was lost is acknowledged again but not processed twice.
            sendReceipt(tid, answerPort);
            if (!checkRecent(tid, answerPort)) {
                return;
            }
            // reset rewinds to the stream's mark and the inner reader then skips offset bytes, so
            // it reads from the inner type byte as if that packet had arrived alone.
            dis.reset();
            switch (type) {
                case 2:
                    readSessionInfo(dis, answerPort, offset);
                    break;
                case MSG_ERROR:
                    readError(dis, answerPort, offset);
                    break;
                case 10:
                    readRedirect(dis, answerPort, offset);
                    break;
                case MSG_CHANNEL_JOINED:
                    readChannelJoined(dis, answerPort, offset);
                    break;
                case MSG_PUBLIC_LINE:
                case MSG_HISTORY_LINE:
                case MSG_WHISPER:
                    // Here the whisper flag comes from the inner type; readChatLine would also set
                    // bit 4 from the kind byte.
                    readChatLine(dis, this.packetLength, answerPort, offset,
                            type == MSG_WHISPER);
                    break;
                case MSG_REQUEST_REPLY:
                    readRequestReply(dis, answerPort, offset);
                    break;
                case MSG_CHANNEL_MEMBERS_REPLY:
                    readChannelMembers(dis, answerPort, offset);
                    break;
                case MSG_LEAVE_REPLY:
                    readSkip(dis, answerPort, offset);
                    break;
                case MSG_SCENE_MEMBERS_CHANGED:
                    readSceneMembers(dis, answerPort, offset);
                    break;
                case MSG_QUERY_ANSWER:
                    readQuery(dis, answerPort, offset);
                    break;
                case MSG_CHANNEL_MEMBERS_CHANGED:
                    readRoomInfo(dis, answerPort, offset);
                    break;
                case MSG_FORWARD:
                    readForward(dis, answerPort, offset);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /** Receipt for a sent packet; delivers sent chat messages and item drops back to the client. */
    private void readReceipt(DataInputStream dis, int port, int offset) {
        boolean isSkipped = false;
        int skipId = -1;
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            dis.readUnsignedByte();
            // A receipt carries only the 16-bit sequence, and the answer is built from the pending
            // packet's own bytes; a receipt with no pending entry, or for a packet marked
            // inactive, ends here.
            int ackId = dis.readUnsignedShort();
            NetPacket pending = takePending(ackId, port);
            if (pending == null || !pending.isActive()) {
                return;
            }
            ByteArrayInputStream bin = new ByteArrayInputStream(pending.getData());
            DataInputStream din = new DataInputStream(bin);
            int actorId = 0;
            // The 4 skipped bytes are the data-block header sendBuffered writes; a forwarded
            // payload is unwrapped once more, past its session id to the target avatar id and the
            // forwarded type.
            din.skipBytes(4);
            int kind = din.readUnsignedByte();
            if (kind == MSG_FORWARD) {
                isSkipped = true;
                din.skipBytes(4);
                actorId = din.readInt();
                kind = din.readUnsignedByte();
            }
            switch (kind) {
                // For chat the sent line is handed back to the client: 18 is a public line with
                // the session id in the first int, 57 a whisper whose second int, the target
                // avatar, replaces it and sets bit 4. A whisper to avatar 77 on channel 3 reaches
                // handleMessage as (3, 77, 4, text).
                case 18:
                case 57: {
                    int flags = din.readInt();
                    if (kind == 57) {
                        skipId = din.readInt();
                    }
                    int start = din.readInt();
                    byte[] raw = new byte[MAX_PACKET_SIZE];
                    int count = din.read(raw);
                    if (raw[count - 1] == 0) {
                        count--;
                    }
                    String msg = new String(raw, 0, count);
                    int prop = 0;
                    if (isSkipped || kind == 57) {
                        prop |= 4;
                        flags = kind == 57 ? skipId : actorId;
                    }
                    this.client.handleMessage(start, flags, prop, msg);
                    return;
                }
                // For a forwarded peer answer (31 inside 31), the first int after the action type,
                // written as peerCode by sendPeerPacket, and the answer short go to
                // handlePeerResult with the target avatar id.
                case 31: {
                    din.readInt();
                    din.readInt();
                    switch (din.readUnsignedByte()) {
                        case 31: {
                            int start = din.readInt();
                            din.readInt();
                            short target = din.readShort();
                            this.client.handlePeerResult(actorId, start, target);
                            return;
                        }
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /** Forwarded chat line addressed to our character. */
    private void readPrivateLine(DataInputStream dis, int limit, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
                limit -= offset;
            }
            dis.readUnsignedByte();
            int tid = dis.readInt();
            int characterId = dis.readInt();
            int type = dis.readInt();
            // The 13 header bytes are the type byte and three ints; a line for another character,
            // one starting with a zero byte, or one with no text is dropped, and nothing is
            // delivered without a session.
            if (characterId != this.characterId) {
                return;
            }
            byte firstByte = dis.readByte();
            if (firstByte == 0) {
                return;
            }
            int len = limit - 13;
            if (len <= 0) {
                return;
            }
            byte[] raw = new byte[len];
            raw[0] = firstByte;
            dis.read(raw, 1, len - 1);
            if (raw[len - 1] == 0) {
                len--;
            }
            String szMsg = new String(raw, 0, len);
            if (this.sessionId == 0) {
                return;
            }
            this.client.handlePeerMessage(tid, type, szMsg);
        } catch (Exception ex) {
        }
    }

    /** Forwarded packet for the current session; dispatches the inner packet. */
    private void readForward(DataInputStream dis, int port, int offset) {
        try {
            if (offset > 0) {
                dis.skipBytes(offset);
            }
            // The header is the type byte, an ignored int, the session id and the inner type;
            // offset grows by 9 so the inner reader, after reset, starts at the inner type byte.
            dis.readUnsignedByte();
            dis.readInt();
            int session = dis.readInt();
            int innerType = dis.readUnsignedByte();
            offset = offset + 9;
            if (session != this.sessionId) {
                return;
            }
            dis.reset();
            // A forwarded public line (18) is read as a chat line with the whisper bit, 31 as a
            // peer action and 32 as a private text line.
            switch (innerType) {
                case 18:
                    readChatLine(dis, this.packetLength, port, offset, true);
                    return;
                case 31:
                    readPeerPacket(dis, port, offset);
                    return;
                case 32:
                    readPrivateLine(dis, this.packetLength, port, offset);
                    return;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    /** Requests the location of the given avatar. */
    protected void sendLocationRequest(int avatarId) {
        // Body: byte 25, session id, sequence, byte 29, the avatar id and byte 0x0b; it goes to
        // ackTargetId through the longer NetPacket constructor, whose extra arguments are null and
        // 0 here.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(25);
            dos.writeInt(this.sessionId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(29);
            dos.writeInt(avatarId);
            dos.writeByte(0x0b);
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, null,
                    boStream.toByteArray(), this.ip, this.ackTargetId, null, 0);
            storePending(assigned, this.ackTargetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Sends the local avatar's movement data. */
    protected void sendPosition(int[] values) {
        // Needs at least seven values and a session; values 0 to 2 go out as compact ints and 3 to
        // 6 as single bytes, followed by the cipher seed and the two key bytes.
        if (values == null || values.length < 7 || this.sessionId == 0) {
            return;
        }
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(PACKET_POSITION);
            dos.writeInt(this.sessionId);
            writeCompactInt(dos, values[0]);
            writeCompactInt(dos, values[1]);
            writeCompactInt(dos, values[2]);
            dos.writeByte((short) values[3]);
            dos.writeByte((short) values[4]);
            dos.writeByte((short) values[5]);
            dos.writeByte((short) values[6]);
            writeCompactInt(dos, this.cipherSeed);
            dos.writeByte(this.keyA);
            dos.writeByte(this.keyB);
            dos.flush();
            // Type 2 with id 0: storePending assigns a fresh sequence number, and because its
            // default rule matches any queued packet with the same leading byte and port, a newer
            // position replaces one still queued.
            NetPacket pkt = new NetPacket(0, 2, 8000, boStream.toByteArray(),
                    this.ip, this.ackTargetId);
            storePending(0, this.ackTargetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Builds a hex-encoded property message for the entity and hands it to the client. */
    protected void sendObjectAction(BaseEntity entity, String name, String value) {
        // Builds a text command rather than a NetPacket: byte 1, OBJECT_REQUEST, byte 65, then
        // fields where each string is preceded by its length as two hex digits, so name "COL"
        // appears as "03COL" and entity index 255 as "o000000ff". Lengths count characters, which
        // matches writeBytes writing one byte per character.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(1);
            dos.writeByte(OBJECT_REQUEST);
            dos.writeByte(65);
            dos.writeBytes(toHexPadded(9, 2));
            dos.writeBytes(new StringBuffer("o").append(toHexPadded(entity.getIndexOrZero(), 8)).toString());
            dos.writeBytes(toHexPadded(name.length(), 2));
            dos.writeBytes(name);
            dos.writeBytes(toHexPadded(value.length(), 2));
            dos.writeBytes(value);
            dos.writeByte(1);
            dos.flush();
        } catch (Exception ex) {
        }
        this.client.sendChatText(boStream.toString());
    }

    /** Builds a hex-encoded name request for an avatar or a scene and hands it to the client. */
    protected void sendObjectListRequest(Object object) {
        // Same text format with byte 76: the local avatar or the current scene is named by "01"
        // and a marker byte (109 for avatars, 112 for scenes), any other avatar or scene by "09",
        // the marker and its index as eight hex digits; other object types add no target. The
        // request ends with the field "NAM" and argument "a".
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(1);
            dos.writeByte(OBJECT_REQUEST);
            dos.writeByte(76);
            if (object instanceof Avatar) {
                Avatar av = (Avatar) object;
                if (av == GameClient.myAvatar) {
                    /* local-avatar target. */
                    dos.writeBytes(toHexPadded(1, 2));
                    dos.writeByte(109);
                } else {
                    dos.writeBytes(toHexPadded(9, 2));
                    dos.writeByte(109);
                    dos.writeBytes(toHexPadded(av.getIndexOrZero(), 8));
                }
            } else if (object instanceof ContactList) {
                ContactList r = (ContactList) object;
                if (r == this.client.get_curScene()) {
                    /* current-scene target. */
                    dos.writeBytes(toHexPadded(1, 2));
                    dos.writeByte(112);
                } else {
                    dos.writeBytes(toHexPadded(9, 2));
                    dos.writeByte(112);
                    dos.writeBytes(toHexPadded(r.getIndexOrZero(), 8));
                }
            }
            dos.writeBytes(toHexPadded(3, 2));
            dos.writeBytes("NAM");
            dos.writeBytes(toHexPadded(1, 2));
            dos.writeBytes("a");
            dos.writeByte(1);
            dos.flush();
        } catch (Exception ex) {
        }
        this.client.sendChatText(boStream.toString());
    }

    /**
     * Redirect for a request that is no longer pending: resends the queued packet of that type to
     * the new port.
     */
    protected void handleAck(int packetQueueHandle, int ackPort, int packet_id, NetPacket withSrc) {
        NetPacket queued;
        // Type 16 is excluded; for any other type the first queued packet with that leading byte
        // is removed. Only type 6, the position packet, is then queued again as type 2 to the new
        // port, which also becomes ackTargetId; a match of any other type stays removed.
        if (packetQueueHandle != 16 && (queued = findFirstPending(packetQueueHandle)) != null) {
            switch (packetQueueHandle) {
                case 6:
                    this.ackTargetId = ackPort;
                    storePending(packet_id, this.ackTargetId,
                            new NetPacket(packet_id, 2, 8000, queued.getData(), this.ip, this.ackTargetId));
                    return;
                default:
                    break;
            }
        }
    }

    /** Removes and returns the first queued packet of the given type. */
    private NetPacket findFirstPending(int packetQueueHandle) {
        // With several matches, which one is returned follows the Hashtable's enumeration order,
        // not the order they were queued.
        if (!this.pendingPackets.isEmpty()) {
            Enumeration en = this.pendingPackets.keys();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                NetPacket pkt = (NetPacket) this.pendingPackets.get(key);
                if (pkt.getData()[0] == packetQueueHandle) {
                    NetPacket matched;
                    synchronized (this.pendingPackets) {
                        matched = (NetPacket) this.pendingPackets.remove(key);
                    }
                    return matched;
                }
            }
            return null;
        }
        return null;
    }

    /** Writes a variable-length signed integer (1 to 4 bytes, or a 0xF0 marker and 4 bytes). */
    protected void writeCompactInt(DataOutputStream dos, int value) throws IOException {
        // Non-negative ranges: 0..63 in one byte with top bits 00, up to 8191 in two bytes tagged
        // 100, up to 1048575 in three tagged 1100, up to 134217727 in four tagged 1110. For 100:
        // 100 / 256 = 0 gives 0x80, then 0x64.
        if (value >= 0) {
            if (value <= 63) {
                dos.writeByte(value & 0xff);
                return;
            }
            if (value <= 8191) {
                dos.writeByte(value / 256 | 0x80);
                dos.writeByte(value & 0xff);
                return;
            }
            if (value <= 1048575) {
                dos.writeByte(value / 65536 | 0x80 | 0x40);
                dos.writeByte(value / 256);
                dos.writeByte(value & 0xff);
                return;
            }
            if (value <= 134217727) {
                dos.writeByte(value / 16777216 | 0x80 | 0x40 | 0x20);
                dos.writeByte(value / 65536);
                dos.writeByte(value / 256);
                dos.writeByte(value & 0xff);
                return;
            }
        } else {
            // Negative values are shifted up by their range limit and tagged with an extra bit: -5
            // becomes 58 | 0x40 = 0x7A, and -100 becomes 8091, written as 0xBF then 155. Values
            // beyond plus or minus 134217727 fall through to the marker 240 and a plain int.
            if (value >= -63) {
                dos.writeByte(value + 63 | 0x40);
                return;
            }
            if (value >= -8191) {
                value += 8191;
                dos.writeByte(value / 256 | 0x80 | 0x20);
                dos.writeByte(value & 0xff);
                return;
            }
            if (value >= -1048575) {
                int shifted = value + 1048575;
                dos.writeByte(shifted / 65536 | 0x80 | 0x40 | 0x10);
                dos.writeByte(shifted / 256);
                dos.writeByte(shifted & 0xff);
                return;
            }
            if (value >= -134217727) {
                int shifted = value + 134217727;
                dos.writeByte(shifted / 16777216 | 0x80 | 0x40 | 0x20 | 8);
                dos.writeByte(shifted / 65536);
                dos.writeByte(shifted / 256);
                dos.writeByte(shifted & 0xff);
                return;
            }
        }
        dos.writeByte(240);
        dos.writeInt(value);
    }

    /** Reads an integer written by {@link #writeCompactInt(DataOutputStream, int)}. */
    protected int readCompactInt(DataInputStream dis) throws IOException {
        // The top two bits choose the form: 00 a positive byte, 01 a negative byte, 10 a two-byte
        // value whose bit 0x20 marks it negative, 11 a longer value decided by bits 0x30 and 0x08.
        // Decoding 0xBF, 155 gives 31 * 256 + 155 - 8191 = -100.
        int j = 0xff & dis.readUnsignedByte();
        switch (j & 0xc0) {
            case 0:
                return j & 0x3f;
            case 64:
                return (j & 0x3f) - 63;
            case 128: {
                int i;
                if ((j & 0x20) == 0) {
                    i = (j & 0x1f) * 256 + (dis.readUnsignedByte() & 0xff);
                } else {
                    i = (j & 0x1f) * 256 + (dis.readUnsignedByte() & 0xff) - 8191;
                }
                return i;
            }
            default:
                switch (j & 0x30) {
                    case 0:
                        return (j & 0xf) * 65536 + (dis.readUnsignedByte() & 0xff) * 256
                                + (dis.readUnsignedByte() & 0xff);
                    case 16:
                        return (j & 0xf) * 65536 + (dis.readUnsignedByte() & 0xff) * 256
                                + (dis.readUnsignedByte() & 0xff) - 1048575;
                    case 32: {
                        int i;
                        if ((j & 8) == 0) {
                            i = (j & 7) * 16777216 + (dis.readUnsignedByte() & 0xff) * 65536
                                    + (dis.readUnsignedByte() & 0xff) * 256 + (dis.readUnsignedByte() & 0xff);
                        } else {
                            i = (j & 7) * 16777216 + (dis.readUnsignedByte() & 0xff) * 65536
                                    + (dis.readUnsignedByte() & 0xff) * 256 + (dis.readUnsignedByte() & 0xff)
                                    - 134217727;
                        }
                        return i;
                    }
                    // Both 0x30 bits set, as in the 240 marker, mean a full four-byte int follows.
                    default:
                        return dis.readInt();
                }
        }
    }

    /** Sends a text query. */
    protected void sendQuery(String s) {
        // Body is MSG_QUERY_TEXT, player id, sequence and the length-prefixed text, queued to
        // targetId; readQuery matches the answer by this sequence, and handleResponse reports a
        // failure through reportProgress.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_QUERY_TEXT);
            dos.writeInt(this.playerId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(s.getBytes().length);
            dos.write(s.getBytes());
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, null,
                    boStream.toByteArray(), this.ip, this.targetId, null, 0);
            storePending(assigned, this.targetId, pkt);
        } catch (Exception ex) {
        }
    }

    /** Closes the given id on the given port; queued only if the first send did not succeed. */
    protected void sendClose(int id, int port) {
        // The close is sent at once, and only a zero return from send queues it for retries under
        // its sequence number; with no transport the send throws and the close is dropped by the
        // catch.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_CLOSE);
            dos.writeInt(id);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                    this.ip, port);
            if (this.connection.send(pkt) == 0) {
                storePending(assigned, port, pkt);
            }
        } catch (Exception ex) {
        }
    }

    protected void sendChatLine(int channelId, int targetId, String text) {
        if (this.sessionId != 0) {
            // Chat goes out as a data block marked active, so the receipt for it hands the line
            // back to the client.
            sendChatPacket(channelId, targetId, text, true);
        }
    }

    /** Chat message to the scene (targetId == 0) or to one avatar. */
    private void sendChatPacket(int channelId, int targetId, String text, boolean active) {
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            int destPort;
            // Both branches send to httpTargetId; a whisper adds the target avatar id after the
            // session id, and the text runs unprefixed to the end of the packet, which the readers
            // handle by using the packet length.
            if (targetId != 0) {
                destPort = this.httpTargetId;
                dos.writeByte(MSG_WHISPER);
                dos.writeInt(this.sessionId);
                dos.writeInt(targetId);
            } else {
                destPort = this.httpTargetId;
                dos.writeByte(MSG_PUBLIC_LINE);
                dos.writeInt(this.sessionId);
            }
            dos.writeInt(channelId);
            dos.write(text.getBytes());
            dos.flush();
            sendBuffered(destPort, 0, boStream, active);
        } catch (Exception ex) {
        }
    }

    /**
     * Only MSG_CHANNEL_MEMBERS has a body, the channel id; any other type returns without queuing.
     * storePending's rule for leading byte 28 lets a newer request for the same channel replace a
     * queued one.
     */
    private void sendChannelRequest(int msgType, int channelId) {
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_CHANNEL_REQUEST);
            dos.writeInt(this.sessionId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(msgType);
            switch (msgType) {
                case MSG_CHANNEL_MEMBERS:
                    dos.writeInt(channelId);
                    dos.flush();
                    NetPacket pkt = new NetPacket(assigned, 1, 3000,
                            boStream.toByteArray(), this.ip, this.httpTargetId);
                    storePending(assigned, this.httpTargetId, pkt);
                    break;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /** Wraps the given payload into a reliable data packet and queues it. */
    private void sendBuffered(int port, int targetInfo, ByteArrayOutputStream buf, boolean active) {
        // Prefixes the payload with MSG_DATA_BLOCK, a fresh 16-bit sequence and the target byte,
        // leaving the inner bytes unchanged; the active flag decides whether readReceipt hands
        // anything back when the receipt arrives.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_DATA_BLOCK);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(targetInfo);
            buf.writeTo(dos);
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                    this.ip, port);
            pkt.setActive(active);
            storePending(assigned, port, pkt);
        } catch (Exception ex) {
        }
    }

    /** Item action forwarded to another avatar. */
    private void sendPeerPacket(int avatarId, int msgType, short requestType, int sequence, int peerCode, short answer) {
        // Outer forward header: MSG_FORWARD, session id and the target avatar; inner part:
        // MSG_PEER, session id, character id and the action type with its fields, a request also
        // carrying our avatar name with a one-byte length. The data block goes to targetId.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_FORWARD);
            dos.writeInt(this.sessionId);
            dos.writeInt(avatarId);
            dos.writeByte(MSG_PEER);
            dos.writeInt(this.sessionId);
            dos.writeInt(this.characterId);
            dos.writeByte(msgType);
            switch (msgType) {
                case MSG_PEER_REQUEST:
                    dos.writeInt(sequence);
                    dos.writeShort(requestType);
                    dos.writeByte(GameClient.myAvatar.getName().getBytes().length);
                    dos.write(GameClient.myAvatar.getName().getBytes());
                    dos.writeShort(0);
                    break;
                case MSG_PEER:
                    dos.writeInt(peerCode);
                    dos.writeInt(sequence);
                    dos.writeShort(answer);
                    dos.writeShort(0);
                    break;
                case MSG_PRIVATE:
                    dos.writeInt(sequence);
                    break;
                default:
                    break;
            }
            dos.flush();
            sendBuffered(this.targetId, 0, boStream, true);
        } catch (Exception ex) {
        }
    }

    /** Text message forwarded to another avatar. */
    private void sendPrivateLine(int avatarId, int peerCode, String text) {
        // Same forward header, but the inner type is MSG_PRIVATE followed by the peer code and the
        // text to the end of the packet, matching the 13-byte header readPrivateLine reads.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_FORWARD);
            dos.writeInt(this.sessionId);
            dos.writeInt(avatarId);
            dos.writeByte(MSG_PRIVATE);
            dos.writeInt(this.sessionId);
            dos.writeInt(this.characterId);
            dos.writeInt(peerCode);
            dos.write(text.getBytes());
            dos.flush();
            sendBuffered(this.targetId, 0, boStream, true);
        } catch (Exception ex) {
        }
    }

    /** Retrieve + drop a pending packet by packet id + port pair. */
    private NetPacket takePending(int id, int port) {
        // Builds the same 8-character key as storePending: id 0x1a2b and port 8000 give
        // "1a2b1f40", and on Mac the port half is always "0000". Returns null when nothing is
        // queued under that key, which every reply reader treats as a reply to ignore.
        NetPacket pkt = null;
        if (this.isMac) {
            port = 0;
        }
        String key = new String(
                new StringBuffer(String.valueOf(toHexPadded(id, 4))).append(toHexPadded(port, 4)).toString());
        if (this.pendingPackets.containsKey(key)) {
            synchronized (this.pendingPackets) {
                pkt = (NetPacket) this.pendingPackets.remove(key);
            }
        }
        return pkt;
    }

    /**
     * Queues an outbound packet under an 8-hex-char key, first removing one queued packet that
     * the new one supersedes.
     */
    private void storePending(int id, int port, NetPacket pendingPacket) {
        // Before adding, one queued packet that the new one supersedes is removed. Two packets are
        // compared only while their bytes at the current index match and the queued key's port
        // equals this port; receipts (14) and public lines (18) never match, and a leading byte
        // without its own rule matches on the byte alone.
        byte[] data = pendingPacket.getData();
        if (this.isMac) {
            port = 0;
        }
        if (!this.pendingPackets.isEmpty()) {
            Enumeration en = this.pendingPackets.keys();
            while (en.hasMoreElements()) {
                String queuedKey = (String) en.nextElement();
                byte[] mapData = ((NetPacket) this.pendingPackets.get(queuedKey)).getData();
                int i8 = 0;
                int similar = 0;
                boolean duplicate = false;
                // The port half of the queued key is parsed back, so the comparison uses the same
                // 16 bits that went into the key.
                int mapSid = Integer.valueOf(queuedKey.substring(4), 16).intValue();
                /* Walk both packets while their types match, descending into wrapped packets. */
                do {
                    byte mapByte = mapData[i8];
                    byte packetByte = data[i8];
                    if (mapByte == packetByte && mapSid == port) {
                        switch (packetByte) {
                            // A data block skips its four header bytes, and the next pass compares
                            // the wrapped payloads from their own leading bytes.
                            case 13:
                                i8 += 4;
                                similar = 1;
                                break;
                            case 14:
                                similar = 0;
                                duplicate = false;
                                break;
                            case 18:
                                similar = 0;
                                duplicate = false;
                                break;
                            // For a player request the index moves to the command byte at 7;
                            // requests with the same command supersede each other, except that
                            // commands 13 and 21 also need the same character id and 29 the same
                            // character id and value.
                            case 22: {
                                similar = 0;
                                i8 += 7;
                                byte mapSub = mapData[i8];
                                byte packetSub = data[i8++];
                                if (mapSub == packetSub) {
                                    duplicate = true;
                                    switch (packetSub) {
                                        case 13:
                                        case 21:
                                            duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            break;
                                        case 29:
                                            duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            if (duplicate) {
                                                i8 += 4;
                                                duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Channel requests with command 6 need the same channel id; other
                            // commands match on the command alone.
                            case 28: {
                                similar = 0;
                                i8 += 7;
                                byte mapSub = mapData[i8];
                                byte packetSub = data[i8++];
                                if (mapSub == packetSub) {
                                    duplicate = true;
                                    switch (packetSub) {
                                        case 6:
                                            duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Channel commands with marker 8 need the same channel id; other
                            // markers match on the marker alone.
                            case 29: {
                                similar = 0;
                                i8 += 7;
                                byte mapSub = mapData[i8];
                                byte packetSub = data[i8++];
                                if (mapSub == packetSub) {
                                    duplicate = true;
                                    switch (packetSub) {
                                        case 8:
                                            duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Inside a forward the index moves 9 bytes to the action type;
                            // requests and closes need the same sequence, answers the same first
                            // and second ints.
                            case 31: {
                                similar = 0;
                                i8 += 9;
                                byte mapSub = mapData[i8];
                                byte packetSub = data[i8++];
                                if (mapSub == packetSub) {
                                    duplicate = true;
                                    switch (packetSub) {
                                        case 22:
                                        case 32:
                                            duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            break;
                                        case 31:
                                            duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            if (duplicate) {
                                                i8 += 4;
                                                duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // For a forward the target avatar id after the session id is compared:
                            // the same avatar counts as a match at once, otherwise the loop
                            // continues at the inner type byte.
                            case 58:
                                similar = 1;
                                i8 += 5;
                                duplicate = _areLocalSectionsSame(data, mapData, i8, 4);
                                i8 += 4;
                                break;
                            default:
                                duplicate = true;
                                break;
                        }
                    } else {
                        similar = 0;
                    }
                } while (!duplicate && similar != 0);
                if (duplicate) {
                    synchronized (this.pendingPackets) {
                        this.pendingPackets.remove(queuedKey);
                        break;
                    }
                }
            }
        }
        // Id 0, used by receipts, sync, login-alive and position packets, takes the next sequence
        // number so each such packet gets its own key.
        if (id == 0) {
            id = this.sequenceNumber++ & 0xffff;
        }
        String key = new String(new StringBuffer(String.valueOf(toHexPadded(id, 4))).append(toHexPadded(port, 4)).toString());
        // A packet stored again under an existing key, as readRequestReply does for a paged
        // request, replaces the old entry.
        synchronized (this.pendingPackets) {
            this.pendingPackets.put(key, pendingPacket);
        }
    }

    /** Compares two byte arrays over the given range. */
    private boolean _areLocalSectionsSame(byte[] byteArray1, byte[] byteArray2, int off, int cnt) {
        // Both arrays are read at the same positions, off to off + cnt - 1.
        for (int i = off; i < off + cnt; i++) {
            if (byteArray1[i] != byteArray2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for a packet already received; otherwise remembers it for 180 seconds.
     */
    private boolean checkRecent(int id, int port) {
        // The key is the sequence plus the answer port, built as in takePending; a key already
        // present means the packet was handled within the last 180000 ms (BLOCK_DURATION_MS) and
        // is refused. readClear and clearPending empty this table early.
        if (this.isMac) {
            port = 0;
        }
        String key = new String(
                new StringBuffer(String.valueOf(toHexPadded(id, 4))).append(toHexPadded(port, 4)).toString());
        if (this.recentRequests.containsKey(key)) {
            return false;
        }
        Long expiry = new Long(System.currentTimeMillis() + 180000L);
        synchronized (this.recentRequests) {
            this.recentRequests.put(key, expiry);
        }
        return true;
    }

    /** Acknowledges a received packet by its sequence number. */
    private void sendReceipt(int id, int port) {
        // Body is MSG_RECEIPT and the received sequence, queued as type 0 with id 0, so
        // processTimeouts sends it once its expiry passes and removes it, and storePending never
        // matches it against another packet.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_RECEIPT);
            dos.writeShort(id);
            dos.flush();
            NetPacket pkt = new NetPacket(0, 0, 3000, boStream.toByteArray(), this.ip, port);
            storePending(0, port, pkt);
        } catch (Exception ex) {
        }
    }

    /** Request packet for the player login; the command selects the body. */
    private void sendRequestCode(int cmd, int value, int flags) {
        // Commands 13 and 21 send our character id, 20 nothing, 37 the given value, and 29 our
        // character id, the value and one field byte per set flag bit: 1 gives 1, 2 gives 2, 4
        // gives 3, 8 gives 4, 16 gives 0x0a and 32 gives 0x1e, so flags 5 request fields 1 and 3.
        // Any other command returns without queuing.
        ByteArrayOutputStream boStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boStream);
        try {
            dos.writeByte(MSG_REQUEST);
            dos.writeInt(this.playerId);
            int assigned = this.sequenceNumber++ & 0xffff;
            dos.writeShort(assigned);
            dos.writeByte(cmd);
            switch (cmd) {
                case 13:
                case 21:
                    dos.writeInt(this.characterId);
                    break;
                case 20:
                    break;
                case 37:
                    dos.writeInt(value);
                    break;
                case 29:
                    dos.writeInt(this.characterId);
                    dos.writeInt(value);
                    if ((flags & 1) != 0) {
                        dos.writeByte(1);
                    }
                    if ((flags & 2) != 0) {
                        dos.writeByte(2);
                    }
                    if ((flags & 4) != 0) {
                        dos.writeByte(3);
                    }
                    if ((flags & 8) != 0) {
                        dos.writeByte(4);
                    }
                    if ((flags & 16) != 0) {
                        dos.writeByte(0x0a);
                    }
                    if ((flags & 32) != 0) {
                        dos.writeByte(0x1e);
                    }
                    break;
                default:
                    return;
            }
            dos.flush();
            NetPacket pkt = new NetPacket(assigned, 1, 3000, boStream.toByteArray(),
                    this.ip, this.targetId);
            storePending(assigned, this.targetId, pkt);
        } catch (Exception ex) {
        }
    }
}
