/*
 * Builds and runs the client's main panel: it shows an optional world view on top, a public or
 * private chat area with an input row below it, and a column of list panels on the right. The
 * constructor reads settings from the applet and installs the panel in its container. init then
 * creates only the parts selected by the flag bits and positions them all by hand in relayout.
 * World and network callbacks are routed to the chat panels, the list panels and the single
 * network object listener. User actions go to the ClientApi controller, which must be set through
 * addUiListener before init because the input field is built with it.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.MenuContainer;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

/**
 * Bit flags combined into the i_ui setting decide which parts init builds; the default of 97
 * (1|32|64) gives input, world view and chats.
 */
class WorldPanel extends Panel implements WorldListener, BXWorldListener {
   public static final boolean DEBUG = false;
   public static final boolean ENABLED = true;
   public final static boolean TRACE = false;
   
   public final static String NICKNAME_TAG = "%nickname%";

   /**
    * Action codes for startRequest: DRO, DEL and TAK open a confirmation dialog, while MOV and any
    * other code go straight to the controller.
    */
   public static final String REQUEST_DRO = "aDRO";
   public static final String REQUEST_DEL = "aDEL";
   public static final String REQUEST_TAK = "aTAK";
   public static final String REQUEST_MOV = "aMOV";

   /**
    * Time an incoming private-chat request stays open before onTimerTick answers busy for the
    * user.
    */
   public static final int TIMEOUT_MS = 30 * 1000;

   public static final int FLAG_INPUT = 1;
   public static final int FLAG_AVATARS = 2;
   public static final int FLAG_ROOMS = 4;
   public static final int FLAG_OBJECTS = 8;
   public static final int FLAG_OBJECT_PANELS = 16;
   public static final int FLAG_WORLD_VIEW = 32;
   public static final int FLAG_CHATS = 64;
   public static final int FLAG_LOCK = 128;
   public static final int FLAG_3D = 256;

   /**
    * Deadline for the open peer request dialog, in System.currentTimeMillis() time; it only
    * matters while peerRequest is non-null.
    */
   private long peerDeadline;
   private ButtonDialog peerRequest;

   private BXApplet applet;
   private ChatPanel2 activeChat;
   private ChatPanel2 publicChat;
   private ChatPanel2 privateChat;
   private ChatInputField inputField;
   private ChatPanel controlBar;
   private AvatarPanel avatarList;
   private RoomPanel roomList;
   private SceneObjectsPanel objectPanel;
   private MyObjectsPanel myObjectPanel;
   private CurrentObjectsPanel avatarObjectPanel;
   /**
    * Right-hand list panels in a fixed order (avatars, rooms, scene objects, own objects, avatar
    * objects), with null in the slot of each part that was not built.
    */
   private ChatMessageListPanel[] panels;

   private ClientApi uiController;

   /**
    * networkListener holds a single receiver for object events; each addNetworkObjectListener call
    * replaces the previous one.
    */
   private SceneObjectListener world3D, worldView, networkListener;

   private Button sendButton, hangupButton, nextPanelButton;
   private Container container;
   /**
    * Rectangle used by the last relayout; paint compares it with the current bounds to detect a
    * resize.
    */
   private Rectangle bounds;
   private Color frameColor;

   /**
    * border is the gap in pixels between the parts and also turns on frame drawing in paint when
    * it is above zero.
    */
   private int flags, border;

   // UI layout data

   private int inputWidthPercent;
   private int rowHeight;
   private int heightPercent;
   /**
    * Configured list column width, read from i_lwidth as pixels or as a percentage; 0 means size
    * it from the avatar list's font.
    */
   private int listWidth;
   private boolean listWidthIsPercent;
   private boolean showWelcome;
   private boolean initialized = false;
   private boolean privateMode = false;
   
   private String optionsPrefix, optionsUrl;


   static Class appletClass;
   static Class sharedEventListenerClass;

   /**
    * The null layout set here means nothing moves unless relayout places it. A heightPercent of 0
    * makes relayout use the background image height for the world view.
    */
   protected WorldPanel(BXApplet applet, Container container) {
      this.applet = applet; this.container = container;
      this.container.setLayout(new GridLayout(1, 1));
      this.container.add(this); this.container.validate();
      optionsPrefix = this.applet.readString("options", null);
      optionsUrl = this.applet.readString("optionsUrl", null);
      heightPercent = this.applet.readIntInRange("i_2dheight", 0, 1, 100);
      inputWidthPercent = this.applet.readIntInRange("i_iwidth", 100, 0, 100);
      border = this.applet.readIntInRange("i_border", 0, 0, 1000);
      flags = this.applet.readInt("i_ui", FLAG_INPUT | FLAG_WORLD_VIEW | FLAG_CHATS);
      this.setLayout(null);
      this.bounds = getBounds();
   }

   public void start() {
      if (networkListener != null) {
         networkListener.start();
      }
   }

   public void stop() {
      if (networkListener != null) {
         networkListener.stop();
      }
   }

   protected ChatPanel getControlBar() {
      return controlBar;
   }

   protected ClientApi getUiController() {
      return uiController;
   }

   /**
    * Clicks on empty space carry no object id and are ignored; a click on an object selects the
    * matching avatar in the list.
    */
   public void mouseClicked(RoomObjectEvent event) {
      Integer objectId = event.getObjectId();
      if (objectId == null) {
         return;
      }
      if (avatarList != null) {
         avatarList.selectAvatar(uiController.findAvatar(objectId));
      }
   }

   public void pilotMoved(RoomObjectEvent event) {
      uiController.sendPosition(event.getObjectCoordinates());
   }

   public void addUiListener(ClientApi controller) {
      this.uiController = controller;
   }

   /**
    * True once any object listener is registered, whether 3D or 2D.
    */
   public boolean hasWorld() {
      if (networkListener == null) {
         return(false);
      }
      return(true);
   }

   /**
    * Reports only the FLAG_3D setting, not whether the 3D controller was actually created.
    */
   public boolean isWorld3D() {
      if ((flags & FLAG_3D) == 0) {
         return(false);
      }
      return(true);
   }

   /**
    * Detaches the panel from its container; after this, applet and controller are null, so no
    * other method that uses them may be called.
    */
   public void clear() {
      uiController = null; applet = null;
      container.remove(this); container = null;
   }

   /**
    * Builds the parts in a fixed order: world views, chat, input, controls, then the list panels.
    * The panels array is filled afterwards and initialized is set last, so paint does nothing
    * until every part exists. Example for i_lwidth: "30%" gives listWidth 30 in percent mode,
    * "200" gives 200 pixels, and "120%" or a negative value falls back to 0 (auto). A value that
    * does not parse leaves listWidth at its previous value.
    */
   public void init() {
      frameColor = applet.readColor("c_frame", null);
      showWelcome = applet.readBoolean("b_welcome", true);
      { String s = applet.readString("i_lwidth", null);
         if (s != null) {
            int i = s.indexOf('%'); listWidthIsPercent = (i != -1);
            if (listWidthIsPercent) {
               s = s.substring(0, i);
            }
            try {
               listWidth = Integer.parseInt(s);
            } catch (NumberFormatException e) {
            }
            if (listWidth < 0 || (listWidthIsPercent && listWidth > 100)) {
               listWidth = 0;
            }
         }
      }
      this.setBackground(applet.readColor("cb_app", Color.lightGray));
      // number of list panels sharing the right-hand area
      int panelCount = 0;

      if ((flags & FLAG_ROOMS) != 0) {
         panelCount++;
      }
      if ((flags & FLAG_AVATARS) != 0) {
         panelCount++;
      }
      if ((flags & FLAG_OBJECTS) != 0) {
         panelCount++;
      }
      if ((flags & FLAG_OBJECT_PANELS) != 0) {
         panelCount++;
      }
      // With both FLAG_3D and FLAG_WORLD_VIEW set, the 2D view registers last, so it becomes the
      // network listener.
      if ((flags & FLAG_3D) != 0) {
         initWorld3D();
      }
      if ((flags & FLAG_WORLD_VIEW) != 0) {
         initWorldView();
      }
      if ((flags & FLAG_CHATS) != 0) {
         initChat();
      }
      if ((flags & FLAG_INPUT) != 0) {
         initInput();
      }
      // The control bar and the next-panel button are created only when at least one list panel is
      // enabled.
      if (panelCount > 0) {
         initControls(panelCount);
      }
      if ((flags & FLAG_AVATARS) != 0) {
         avatarList = new AvatarPanel(this, applet, flags);
      }
      if ((flags & FLAG_ROOMS) != 0) {
         roomList = new RoomPanel(this, applet, flags);
      }
      if ((flags & FLAG_OBJECTS) != 0) {
         objectPanel = new SceneObjectsPanel(this, applet, flags);
      }
      if ((flags & FLAG_OBJECT_PANELS) != 0) {
         initObjectPanels();
      }

      this.panels = new ChatMessageListPanel[] {
         avatarList, roomList, objectPanel, myObjectPanel, avatarObjectPanel,
      };

      initialized = true;
      onResize(); onProgress(UiStrings.messages[93]);
   }

   public void appendText(String text) {
      if (inputField != null) {
         inputField.insertText(text);
      }
   }

   public void setFSAndColor(String fontSize, String foreground, String background, String prefix) {
      if (publicChat != null) {
         publicChat.applyStyle(fontSize, foreground, background);
      }
      if (privateChat != null) {
         privateChat.applyStyle(fontSize, foreground, background);
      }
      if (inputField != null) {
         inputField.setPrefix(prefix);
      }
   }

   /**
    * worldView is always a Map2DPanel when it was built by initWorldView, which is what this cast
    * relies on.
    */
   public void setWorldBackground(String url) {
      if (worldView != null) {
         ((Map2DPanel)worldView).loadImage(url);
      }
   }

   /**
    * The avatar leaves the list first, then the world listener is told to drop its object.
    */
   public void onAvatarDelete(Avatar avatar) {
      if (avatar == null) {
         return;
      }
      if (avatarList != null) {
         avatarList.removeAvatar(avatar);
      }      
      if (networkListener != null) {
         networkListener.objectDeleted(new RoomObjectEvent(this, avatar));
      }
   }

   public void onAvatarMoved(Avatar avatar) {
      if (networkListener != null) {
         networkListener.objectMoved(new RoomObjectEvent(this, avatar));
      }
   }

   public void onAvatarChanged(Avatar avatar) {
      if (avatarList != null) {
         avatarList.updateAvatar(avatar);
      }
   }

   public void onAvatarBeamTo(Avatar avatar) {
      if (networkListener != null) {
         networkListener.objectBeamTo(new RoomObjectEvent(this, avatar));
      }
   }

   public void onAvatarUrl(Avatar avatar) {
      if (networkListener != null) {
         networkListener.objectReceivedUrl(new RoomObjectEvent(this, avatar));
      }
   }

   public void onCheckRooms(Enumeration rooms) {
      if (roomList != null) {
         roomList.addItems(rooms);
      }
   }

   /**
    * The scene object list is refreshed on every call; a non-zero type then updates the user's own
    * objects, and zero updates the given avatar's objects.
    */
   public void onCheckObjects(int type, Avatar avatar) {
      if (objectPanel != null) {
         objectPanel.refreshSceneObjects();
      }
      if (type != 0) {
         if (myObjectPanel != null) {
            myObjectPanel.onCheckObjects();
         }
      } else {
         if (avatarObjectPanel != null) {
            avatarObjectPanel.refreshObjects(avatar);
         }
      }
   }

   /**
    * Leaving private mode comes first so the public chat is active when the closing message is
    * printed. The message text depends on whether an incoming request dialog was still open, and
    * that dialog is closed. The closing avatar's display name is put in front of the message when
    * it is known.
    */
   public void onPeerClose(Avatar peer, Avatar me) {
      exitPrivateMode();
      if (avatarList != null) {
         avatarList.updateAvatar(peer);
      }
      String message = null;
      if (peerRequest != null) {
         peerRequest.closeDialog(); message = UiStrings.messages[32];
      } else {
         message = UiStrings.messages[33];
      }
      if (me != null) {
         message = me.getDisplayName() + message;
      }
      onProgress(message);
   }

   /**
    * Requests from ignored avatars, or when no private chat exists, are dropped without a dialog.
    * Otherwise the answer dialog opens and the 30-second deadline starts.
    */
   public void onPeerRequest(Avatar peer) {
      if (peer.isIgnored() || privateChat == null) {
         return;
      }
      peerRequest = new
         PeerAnswerDialog(applet.getFrame(), this, peer.getDisplayName());
      peerDeadline = System.currentTimeMillis() + TIMEOUT_MS;
   }

   /**
    * Only answer 1 starts a private chat; 2, 3 and the protocol timeout each print their own
    * message, and any other code prints a generic message with the numeric code added.
    */
   public void onPeerRequestAnswer(Avatar peer, short answer) {
      String name = peer.getDisplayName();
      switch (answer) {
         case 2: {
            onProgress(name + UiStrings.messages[28]);
            break;
         }
         case 3: {
            onProgress(name + UiStrings.messages[29]);
            break;
         }
         case ProtocolClient.ERR_TIMEOUT: {
            onProgress(name + UiStrings.messages[30]);
            break;
         }
         case 1: {
            enterPrivateMode(peer);
            break;
         }
         default: {
            onProgress(name + UiStrings.messages[31] + answer);
            break;
         }
      }
   }

   public void onProgress(String text) {
      if (activeChat != null) {
         activeChat.printLine(text);
      }
   }

   /**
    * Entering a room leaves private mode, clears both world views and reloads members and rooms.
    * The welcome line uses me, so me must be non-null whenever showWelcome is on.
    */
   public void onRoomOpen(Identity identity, Enumeration rooms, Avatar me) {
      if (identity == null) {
         return;
      }
      exitPrivateMode();
      if (avatarList != null) {
         avatarList.showAvatar(me);
      }
      if (world3D != null) {
         world3D.clear();
      }
      if (worldView != null) {
         worldView.clear();
      }
      if (inputField != null) {
         inputField.focusIfWanted();
      }
      onCheckMembers(identity.getChannel(), me);
      onCheckRooms(rooms);

      if (showWelcome) {
         onProgress(me.getName()+UiStrings.messages[26]+identity.getName()+"\"");
      }
   }

   /**
    * The user's own avatar goes to the listener through myAvatarAdded; members flagged as from the
    * profile are skipped. The avatar list is filled from the session even when no world listener
    * exists.
    */
   public void onCheckMembers(ChatSession session, Avatar me) {
      if (networkListener != null) {
         networkListener.myAvatarAdded(new RoomObjectEvent(this, me));
         Enumeration members = session.getMembers();
         if (members != null) {
            for (; members.hasMoreElements();) {
               Avatar peer = (Avatar) members.nextElement();
               if (peer.isFromProfile()) {
                  continue;
               }
               networkListener.objectAdded(new RoomObjectEvent(this, peer));
            }
         }
      }
      if (avatarList != null) {
         avatarList.setAvatars(session);
      }
   }

   /**
    * Clears the world objects and then every list panel, starting from index 0.
    */
   public void onServerLost() {
      if (networkListener != null) {
         networkListener.clear();
      }
      onProgress(UiStrings.messages[41]);
      onProgress(UiStrings.messages[42]);
      clearPanelsFrom(0);
   }

   public void onText(Avatar peer, int mode, String text, String prefix) {
      if (activeChat != null) {
         activeChat.addMessage(peer, mode, text, prefix);
      }
   }

   /**
    * Also closes an unanswered peer request once its deadline passes and answers busy for the
    * user. The deadline was taken from System.currentTimeMillis(), so upTime must be on that same
    * clock.
    */
   public void onTimerTick(long upTime) {
      if (activeChat != null) {
         activeChat.onTimerTick(upTime);
      }
      if (peerRequest != null && peerDeadline <= upTime) {
         peerRequest.closeDialog();
         uiController.sendPeerAnswer(GameClient.ANSWER_BUSY);
      }
   }

   /**
    * Send, hang-up and next-panel buttons are handled here; any other event goes to the AWT
    * superclass.
    */
   public boolean action(Event event, Object arg) {
      if (event.target instanceof Button) {
         Button target = (Button)event.target;
         if (target == nextPanelButton) {
            // hand control from the visible list panel to the next existing one
            int count = panels.length;
            for (int i = 0; i < count; i++) {
               if (panels[i] == null || !panels[i].isVisible()) {
                  continue;
               } else {
                  // The wrap length is 4 unless the visible panel is the last slot. Traced with 5
                  // slots: from slot 0 the search covers slots 1, 2, 3; from slot 3 it covers
                  // 4%4=0, 1, 2; from slot 4 it covers 5%5=0 through 3. The first non-null slot
                  // found takes control and the current panel is hidden.
                  int mod = i == count - 1 ? count : count - 1;
                  for (int k = i + 1; k < i + mod; k++) {
                     if (panels[k % mod] != null) {
                        panels[k % mod].setControl();
                        panels[i].setPanelVisible(false);
                        return(true);
                     }
                  }
               }
            }
         } else if (target == sendButton) {
            if (inputField != null) {
               sendText(inputField.getText());
            }
            return(true);
         } else if (target == hangupButton) {
            uiController.onPeerClosedByMe();
            return(true);
         }
      }
      return(super.action(event, arg));
   }

   public void onResize() {
      relayout(bounds);
   }

   // world view on top, chat area below on the left, list panels on the right
   private void relayout(Rectangle bounds) {
      this.bounds = bounds;
      int spaceLeft = border;
      int spaceRight = bounds.width - 2 * border;
      int heightTop = 0, heightBottom = 0;
      int baseLeftX = border, baseLeftY = 0;
      int baseRightT = 0, baseRightL = 0;
      int baseListX = border, baseListY = border;
      int listWidth = bounds.width - 2 * border;
      int listHeight = 0;

      if (worldView != null) {
         baseLeftY = heightTop = border;
         if (heightPercent == 0) {
            // An image height no larger than the border counts as "no image yet", and half the
            // panel height is used instead.
            if ((heightTop = ((Map2DPanel) worldView).getImageHeight()) <= border) {
               heightTop = (bounds.height / 2) - border;
            }
         } else {
            heightTop = bounds.height * heightPercent / 100 - border;
         }
      }
      baseLeftY += heightTop + border;
      heightBottom = bounds.height - border - baseLeftY;
      spaceRight = bounds.width - 2 * border;

      // The list column is reserved only when the avatar list exists. Otherwise the local
      // listWidth stays the full inner width and the list panels start at y = border.
      if (avatarList != null) {
         if (this.listWidth == 0) {
            // Auto width is the width of a sample string plus 57 pixels of padding, capped at half
            // the panel. For example, with a width of 800 and border 5 the cap is 400-10+2 = 392,
            // so a text width of 120 gives 177.
            int width = avatarList.measureText("Wwwwwwwwwwwwwwww");
            int BORDER_HACK = 15, ACTION_WIDTH = 10, comfort = 2, fudge = 30;
            width += BORDER_HACK + ACTION_WIDTH + comfort + fudge;
            int half = (bounds.width / 2) - 2 * border + 2;
            listWidth = width >= half ? half : width;
         } else {
            listWidth = listWidthIsPercent ? bounds.width * this.listWidth /
               100 - 2 * border : this.listWidth;
         }
         // The chat area shrinks by the column plus one border gap, and the column starts just
         // right of it.
         spaceRight -= listWidth + border;
         baseListX = baseLeftX + spaceRight + border; 
         baseListY = baseLeftY;
         listHeight = bounds.height - border - baseListY;
      }
      if (inputField != null) {
         // One input row plus a one-pixel gap is taken from the bottom of the chat area. The
         // buttons and the field sit on that row.
         heightBottom -= rowHeight + 1;
         if (hangupButton != null) {
            FontMetrics fontMetrics = hangupButton.getFontMetrics(hangupButton.getFont());
            // Each button is as wide as its label plus two "x" characters, so a label change needs
            // a relayout.
            hangupButton.setSize(fontMetrics.stringWidth(hangupButton.getLabel() + "xx"),
                rowHeight);
            hangupButton.setLocation(
               spaceLeft + spaceRight - hangupButton.getSize().width, baseLeftY + heightBottom + 1);
         }
         if (sendButton != null) {
            FontMetrics fontMetrics = sendButton.getFontMetrics(sendButton.getFont());
            sendButton.setSize(fontMetrics.stringWidth(sendButton.getLabel() + "xx"),
               rowHeight);
            // Send sits to the left of hang-up only while hang-up is visible; otherwise it takes
            // the right edge itself.
            if (hangupButton != null && hangupButton.isVisible()) {
               sendButton.setLocation(spaceLeft + spaceRight - hangupButton.getSize().width -
                  sendButton.getSize().width - 1, baseLeftY + heightBottom + 1);
            } else {
               sendButton.setLocation(
                  spaceLeft + spaceRight - sendButton.getSize().width, baseLeftY + heightBottom + 1);
            }
         }
         int space = 0;
         if (hangupButton != null && hangupButton.isVisible()) {
            space += 1 + hangupButton.getSize().width;
         }
         if (sendButton != null && sendButton.isVisible()) {
            space += 1 + sendButton.getSize().width;
         }
         // The field gets inputWidthPercent of whatever width the visible buttons leave free, plus
         // one pixel per button.
         int inputWidth = (spaceRight - space) * inputWidthPercent / 100;
         inputField.setLocation(spaceLeft, baseLeftY + heightBottom + 1);
         inputField.setSize(inputWidth, rowHeight);
      }
      if (nextPanelButton != null) {
         nextPanelButton.setSize(nextPanelButton.getMinimumSize());
         nextPanelButton.setLocation(
            baseListX + listWidth - nextPanelButton.getSize().width, baseListY);
      }
      if (controlBar != null) {
         if (nextPanelButton != null) {
             // With a next-panel button the control bar matches its height and ends one pixel to
             // its left.
             controlBar.placeAt(baseListX, baseListY, listWidth - nextPanelButton.getSize().width - 1, nextPanelButton.getSize().height);
         } else {
             controlBar.placeWithFontHeight(baseListX, baseListY, listWidth);
         }
         int controlHeight = controlBar.getSize().height;
         if (border > 0) {
            // The extra pixel leaves room for the frame line that paint draws between the bar and
            // the panels.
            controlHeight += 1;
         }
         baseListY += controlHeight;
         listHeight -= controlHeight;
      }
      // Both chat panels share one rectangle; only the active one is visible.
      if (publicChat != null) {
         publicChat.placeAt(spaceLeft, baseLeftY, spaceRight, heightBottom);
      }
      if (privateChat != null) {
         privateChat.placeAt(spaceLeft, baseLeftY, spaceRight, heightBottom);
      }
      if (worldView != null) {
         ((Map2DPanel) worldView).placeAt(baseLeftX, baseLeftY - heightTop - border, bounds.width - 2 * border, heightTop);
      }
      // Every list panel gets the same rectangle below the control bar; visibility decides which
      // one shows.
      if (panels != null) {
         for (int i = 0; i < panels.length; i++) {
            if (panels[i] == null) {
               continue;
            }
            panels[i].placeAt(baseListX, baseListY, listWidth, listHeight);
         }
      }
      repaint();
   }

   /**
    * Resizes are noticed here: when the bounds differ from the last layout, relayout runs before
    * anything is drawn. Frames are drawn only when both a frame colour and a positive border are
    * set.
    */
   public void paint(Graphics g) {
      if (!initialized) {
         return;
      }
      if (!bounds.equals(getBounds())) {
         relayout(getBounds());
      }
      if (frameColor == null || border <= 0) {
         return;
      }
      g.setColor(frameColor);
      g.drawRect(0, 0, getBounds().width - 1, getBounds().height - 1);
      drawFrame(g, inputField);
      drawFrame(g, nextPanelButton); drawFrame(g, sendButton); drawFrame(g, hangupButton);
      drawFrame(g, publicChat); drawFrame(g, privateChat);
      drawFrame(g, controlBar); 
      drawFrame(g, (Component)worldView);
      for (int i = 0; i < panels.length; i++) {
         drawFrame(g, panels[i]);
      }
   }

   /**
    * The field is cleared only when the finishing dialog is the current one, so a stale dialog
    * finishing late cannot drop a newer request.
    */
   protected void peerRequestFinished(ButtonDialog requestDialog) {
      if (requestDialog == peerRequest) {
         peerRequest = null;
      }
      if (inputField != null) {
         inputField.requestFocus();
      }
   }

   public void addNetworkObjectListener(SceneObjectListener listener) {
      if (listener != null) {
         this.networkListener = listener;
      }
   }

   /**
    * Clears the listener whichever argument is passed.
    */
   public void removeNetworkObjectListener(SceneObjectListener listener) {
      this.networkListener = null;
   }

   public void onPbObjectDelete(int id) {
      if (objectPanel != null) {
         objectPanel.removeRow(id);
      }
   }

   public void onMyObjectDelete(int id) {
      if (myObjectPanel != null) {
         myObjectPanel.removeRow(id);
      }
   }

   public void onAvObjectDelete(int id, Avatar avatar) {
      if (avatarObjectPanel != null) {
         avatarObjectPanel.updateObject(id, avatar);
      }
   }

   protected void refreshObjectPanel() {
      if (objectPanel != null) {
         objectPanel.setControl();
      }
   }

   /**
    * Delete, drop and take get the action and prompt stored on the entity before a confirmation
    * dialog opens; every other action is sent to the controller directly.
    */
   protected void startRequest(BaseEntity entity, String action, String prompt) {
      if (action.equals(REQUEST_DEL) || action.equals(REQUEST_DRO) || action.equals(REQUEST_TAK)) {
         entity.setLabel(action); entity.setTitle(prompt);
         new RequestObjectsDialog(applet.getFrame(), this, entity, prompt.toLowerCase());
      } else {
         uiController.requestObjects(entity, action, prompt);
      }
   }

   protected void clearPanelsFrom(int index) {
      for (int i = index; i < panels.length; i++) {
         if (panels[i] == null) {
            continue;
         }
         panels[i].clear();
      }
   }

   /**
    * Runs an avatar popup-menu command for the avatar with the given id. Unknown ids are ignored,
    * and after any command the avatar's list row is refreshed.
    */
   protected void handleAvatarAction(ActionEvent event, int peerId) {
      final String command = event.getActionCommand();
      Avatar peer = uiController.findAvatar(peerId);
      if (peer == null) {
         return;
      }
      // Toggles ignore. An ignored whisper target also resets the send button, and the world is
      // told so it can show the new status.
      if (command.equals("ignore")) {
         peer.setIgnored(!peer.isIgnored());
         if (peer.isWhisperTarget()) {
            setWhisperLabel(false);
         }
         if (networkListener != null) {
            networkListener.objectStatus(new RoomObjectEvent(this, peer));
         }
      } 
      else if (command.startsWith("whisper")) {
         // base index of the message pair: 103 or 107
         int i = 103;
         if (command.equals("whisper")) {
            // The old state is read before resetWhisperState so the toggle is based on this peer's
            // state before the reset.
            boolean whisperTarget = peer.isWhisperTarget();
            uiController.resetWhisperState();
            peer.setWhisperTarget(!whisperTarget); setWhisperLabel(!whisperTarget); 
            i = 103 + 4;
         } else if (command.equals("whisperShortcut")) {
            peer.setShortcutTarget(!peer.isShortcutTarget());
         }
         // Messages i and i+1 wrap the name when the target is set, and i+2 and i+3 when it is
         // cleared. When both parts of a pair are empty, nothing is printed.
         String text = "";
         if (peer.isWhisperTarget() || peer.isShortcutTarget()) {
            if (UiStrings.messages[i].length() > 0 ||
               UiStrings.messages[i + 1].length() > 0) {
               text = UiStrings.messages[i] + peer.getDisplayName() + UiStrings.messages[i + 1];
            }
         } else {
            if (UiStrings.messages[i + 2].length() > 0 ||
               UiStrings.messages[i + 3].length() > 0) {
               text = UiStrings.messages[i + 2] + peer.getDisplayName() + UiStrings.messages[i + 3];
            }
         }
         if (!text.equals("") && activeChat != null) {
            activeChat.printLine(text);
         }
      }
      else if (command.equals("private")) {
         // requestPeer reports whether the request could be sent, and one of two progress lines is
         // chosen from that.
         if (uiController.requestPeer(peer)) {
            onProgress(UiStrings.messages[79]+peer.getDisplayName());
         } else {
            onProgress(UiStrings.messages[80]);
         }
      }
      else if (command.equals("beamto")) {
         uiController.requestPosition(peer.getIndexOrZero());
      }
      else if (command.equals("reqobjlst")) {
         if (avatarList != null) {
            avatarList.setPanelVisible(false);
         }
         // Profile avatars stand for the user, so their objects come from the own-objects panel
         // instead of a server request.
         if (peer.isFromProfile()) {
            if (myObjectPanel != null) {
               myObjectPanel.setControl();
            }
         } else {
            if (avatarObjectPanel != null) {
               avatarObjectPanel.clear();
               uiController.get_curScene().currentObjects.clear(); // their rows are gone
               avatarObjectPanel.showObject(peer);
            }
            uiController.requestAvatarObjects(peer);
         }
      }
      else if (command.startsWith("_xtra_")) {
         MenuContainer menu = null;
         Object source = event.getSource();
         if (source instanceof MenuItem) {
            MenuItem item = (MenuItem) source; menu = item.getParent();
         }
         if (menu instanceof UserPopupMenu) {
            UserPopupMenu popupMenu = (UserPopupMenu) menu;
            String target = (String)
               popupMenu.getUserdata(command, "T"), url = 
               (String)popupMenu.getUserdata(command, "U");
            if (url != null) {
               // Example: for "a%nickname%b" (length 12, tag length 10) the first search starts at
               // 2 and finds the tag at 1; after the replacement the next start is -9, so the loop
               // ends.
               int i = url.length();
               // Replaces every occurrence of the nickname tag, scanning from the end. Each search
               // ends before the tag just replaced, so a nickname that itself contains the tag is
               // not picked up again.
               while ((i = url.lastIndexOf(NICKNAME_TAG, i - NICKNAME_TAG.length())) != -1) {
                  url = url.substring(0, i) + peer.getName() + url.substring
                     (i + NICKNAME_TAG.length());
               }
               applet.showDocument(url, target);
            }
         }
      }
      if (avatarList != null) {
         avatarList.updateAvatar(peer);
      }
   }

   /**
    * Switches the send button between its whisper and normal labels. Nothing happens when the
    * label already matches. Leaving whisper also resets the whisper state, and the relayout is
    * needed because the button width follows its label.
    */
   private void setWhisperLabel(boolean whisper) {
      if (sendButton == null) {
         return;
      }
      String data = whisper ? UiStrings.messages[43] : UiStrings.messages[21];
      if (!sendButton.getLabel().equals(data)) {
         if (!whisper) {
            uiController.resetWhisperState();
         }
         sendButton.setLabel(data); onResize();
      }
   }

   /**
    * Builds the 3D controller through reflection with a constructor that takes the applet, this
    * listener and the applet again as shared event listener. Looked-up classes are cached in the
    * static fields. A failure leaves world3D null, which addNetworkObjectListener ignores.
    */
   private void initWorld3D() {
      try {
         world3D = (SceneObjectListener) BXFactory.create(
               BXFactory.getClass("BX3DController"),
               new Class[] {
                  appletClass != null ? appletClass : (appletClass = loadClass("BXApplet")),
                  BXFactory.getClass("BXWorldListener"),
                  sharedEventListenerClass != null ? sharedEventListenerClass :
                     (sharedEventListenerClass = loadClass("BXSharedEventListener")),
               },
               new Object[] {
                  this.applet, this, this.applet,
               }
            );
      } catch (Exception x) {
      }
      this.addNetworkObjectListener(world3D);
      applet.addSharedEventListener((BXSharedEventListener)world3D);
   }

   private void initWorldView() {
      this.worldView = new Map2DPanel(this, applet, this, flags);
      this.addNetworkObjectListener(worldView);
   }

   /**
    * Both chats exist from the start; the private one stays hidden until enterPrivateMode.
    */
   private void initChat() {
      publicChat = new ChatPanel2(this, applet, "i_pub", "u_pub");
      privateChat = new ChatPanel2(this, applet, "i_pri", "u_pri");
      privateChat.setVisible(false);
      activeChat = publicChat;
   }

   private void initAvatarList() {
      avatarList = new AvatarPanel(this, applet, flags);
   }

   private void initRoomList() {
      roomList = new RoomPanel(this, applet, flags);
   }

   private void initObjectPanel() {
      objectPanel = new SceneObjectsPanel(this, applet, flags);
   }

   /**
    * The control bar can be turned off with b_control. Its font keeps the panel's font name and
    * takes its style and size from f_cntl and fs_cntl. The next-panel button appears only when
    * there is more than one list panel to cycle through.
    */
   private void initControls(int panelCount) {
      if (applet.readBoolean("b_control", true)) {
         controlBar = new ChatPanel(this, applet, false, "cb_cntl", "cf_cntl", "u_cntl");
         controlBar.setFont(new Font(this.getFont().getName(), applet.readFontStyle("f_cntl", Font.BOLD),
            applet.readIntInRange("fs_cntl", 12, 0, 99)));
      }
      if (panelCount > 1) {
         nextPanelButton = new Button(UiStrings.messages[65]);
         this.add(nextPanelButton);
      }
   }

   public void askForName(ClientApi controller) {
      new LoginDialog(applet.getFrame(), controller, applet.readBoolean("b_pwd", false));
   }

   private void initObjectPanels() {
      myObjectPanel = new MyObjectsPanel(this, applet, flags);
      avatarObjectPanel = new CurrentObjectsPanel(this, applet);
   }

   /**
    * Row height is the field's minimum height plus 1, but at least the font height plus 9. For
    * example, a font height of 15 gives minWanted 23, so a minimum field height of 18 (row 19) is
    * raised to 24. The hang-up button exists from the start but stays hidden until private mode. A
    * send button is created only with FLAG_LOCK, disabled when b_lock is set.
    */
   private void initInput() {
      inputField = new ChatInputField(applet, this, uiController);
      this.add(inputField);
      rowHeight = inputField.getMinimumSize().height + 1;

      int minWanted = getFontMetrics(getFont()).getHeight() + 8;
      if (rowHeight < minWanted) {
         rowHeight = minWanted + 1;
      }
      hangupButton = new Button(UiStrings.messages[22]);
      hangupButton.setVisible(false);
      this.add(hangupButton);
      if ((flags & FLAG_LOCK) != 0) {
         sendButton = new Button(UiStrings.messages[21]);
         sendButton.setEnabled(!applet.readBoolean("b_lock", false));
         this.add(sendButton);
      }
   }

   /**
    * Draws a rectangle one pixel outside a visible component so the frame surrounds it without
    * covering it.
    */
   private void drawFrame(Graphics g, Component component) {
      if (component == null || !component.isVisible()) { return; }
      Rectangle r = component.getBounds(); 
      g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
   }

   /**
    * The pending whisper target is read before the field is cleared. "getAppletInfo", "_logTime …"
    * and the options prefix are handled locally and never sent. A failed send, or a missing
    * controller, prints a failure line containing the text.
    */
   public void sendText(String message) {
      if (message == null || message.length() <= 0) {
         return;
      }
      Avatar peer = null;
      if (inputField != null) {
         peer = inputField.getPendingWhisper();
      }
      if (inputField != null) {
         inputField.setText(""); inputField.requestFocus();
      }
      if (message.equals("getAppletInfo")) {
         activeChat.printLine(applet.getAppletInfo()); return;
      } else if (message.startsWith("_logTime ")) {
         activeChat.updateInterval(message); return;
      }
      if (optionsPrefix != null && message.startsWith(optionsPrefix)) {
         applet.showDocument(optionsUrl, null); return;
      }
      boolean success = false;
      if (uiController != null) {
         success = uiController.sendText(message, peer);
      }
      if (!success && activeChat != null) {
         activeChat.printLine(UiStrings.messages[23] + message);
      }
   }

   /**
    * Runs only while the private chat is hidden. The layout is redone after the private chat is
    * shown and before the public one is hidden, so the hang-up button and the input row are placed
    * for private mode.
    */
   private void enterPrivateMode(Avatar peer) {
      if (activeChat == null) {
         return;
      }
      if (!privateChat.isVisible()) {
         setWhisperLabel(false);
         privateChat.clear();
         privateMode = true;
         hangupButton.setVisible(true);
         activeChat = privateChat;
         activeChat.setPanelVisible(true);
         relayout(bounds);
         publicChat.setPanelVisible(false);
         onProgress(UiStrings.messages[27]+peer.getDisplayName());
         peer.setInPrivateChat(true);
         if (avatarList != null) {
            avatarList.updateAvatar(peer);
         }
         if (inputField != null) {
            inputField.requestFocus();
         }
      }
   }

   /**
    * The reverse of enterPrivateMode; it does nothing while the public chat is already visible.
    * The private history is cleared on leaving.
    */
   private void exitPrivateMode() {
      if (activeChat == null) {
         return;
      }
      if (!publicChat.isVisible()) {
         privateMode = false;
         hangupButton.setVisible(false);
         activeChat = publicChat;
         activeChat.setPanelVisible(true); 
         relayout(bounds);
         privateChat.clear();
         privateChat.setPanelVisible(false);
      }
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError. That is an Error, so the catch of
    * Exception in initWorld3D does not stop it.
    */
   static Class loadClass(String name) {
      try {
         return(Class.forName(name));
      } catch (ClassNotFoundException x) {
         throw new NoClassDefFoundError(x.getMessage());
      }

   }

}
