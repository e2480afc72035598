/*
 * Draws a 2D room map in which avatar images are laid over a centred background image and painted
 * through an offscreen buffer. Room events from SceneObjectListener add, move, hide and remove
 * AvatarImageView entries in a Vector whose order is the drawing order. Mouse motion marks label
 * areas as dirty, and dragging or clicking moves the user's own avatar and reports the move to the
 * world listener. paint redraws the whole panel when needsRepaint is true; otherwise it redraws
 * only the rectangle built up by addDirtyRect, and after each paint it resets to a full repaint.
 * The buffer exists only after placeAt has been called with a positive size.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.Vector;

class Map2DPanel extends ChatPanel implements MouseMotionListener, SceneObjectListener {
  public static final boolean FLAG_FALSE = false, FLAG_TRUE = true;

  /**
   * Rebuilt by placeAt at the panel's size; paint draws nothing while it is null.
   */
  private Image offscreenImage;
  private Graphics offscreenGraphics;
  /**
   * The union of the areas changed since the last paint; paint sets it back to null after drawing.
   */
  private Rectangle dirtyRect;

  /**
   * Later entries are painted after earlier ones, so the last element appears on top and objectAt
   * picks it first.
   */
  private Vector objects;                        // objects displayed in Room (impl. general z-ordering)
  private AvatarImageView hoveredObject;
  private AvatarImageView avatarObject;
  private AvatarImageView selectedObject;

  /**
   * True means paint redraws the full panel. Partial updates set it to false just before calling
   * repaint, and paint sets it back to true afterwards.
   */
  private boolean needsRepaint = true;

  private BXWorldListener worldListener;
  /**
   * Horizontal offset that centres the background image when it is narrower than the panel.
   */
  private int imageOffsetX;
  /**
   * The id of the object the popup menu was opened on, kept so actionPerformed can pass it on
   * later.
   */
  private int selectedId;


 /**
  * Constructor
  */
  protected Map2DPanel(WorldPanel worldPanel, BXApplet applet, 
                       BXWorldListener worldListener, int flags) {
    // init variables                   
    super(worldPanel, applet, true, "cb_2d", "cf_2d", "u_2d");
    // init font
    setFont(new Font(getFont().getName(), Font.PLAIN, applet.readIntInRange("fs_2d",12,0,99)));

    this.worldListener = worldListener;
    // image and height are inherited from ChatPanel; height follows the background image when one
    // is already set.
    if (image != null) {
      height = image.getHeight(null);
    }

	menu.create(flags);

    addMouseMotionListener(this);
  }


  public void clear() {
    if (objects != null) {
      objects.removeAllElements();
    }
    selectedObject = null;
    hoveredObject = null;
    avatarObject = null;
    repaint();
  }

  public void start() {
  }

  public void stop() {
  }

  public void objectStatus(RoomObjectEvent e) {
    AvatarImageView avatarView = findObjectById(e.getObjectId().intValue());
    if (avatarView != null) {
      // The view's ignore flag is set straight from the event's.
      avatarView.setIgnored(e.getIgnored());
      needsRepaint = FLAG_TRUE;
      repaint();
    }
  }
  
  public void objectBeamTo(RoomObjectEvent e) {
    // Uses the x coordinate (index 0) and the z coordinate (index 2), each shifted by 10, and
    // moves only the user's own avatar.
    moveAvatar(e.getObjectCoordinates()[0] + 10,
               e.getObjectCoordinates()[2] + 10);
  }
  
  public void objectDeleted(RoomObjectEvent e) {
    removeObject(e.getObjectId().intValue());
  }
  
  public void objectMoved(RoomObjectEvent e) {
    updateObject(e, FLAG_FALSE);
  }
  
  /**
   * Views are created in updateObject, called from objectMoved and myAvatarAdded, so an add event
   * alone draws nothing.
   */
  public void objectAdded(RoomObjectEvent e) {
  }
  
  public void objectReceivedUrl(RoomObjectEvent e) {
    AvatarImageView avatarView = findObjectById(e.getObjectId().intValue());
    if (avatarView != null) {
      avatarView.loadImage(e.getUrl());
    }
  }

  public void myAvatarAdded(RoomObjectEvent e) {
    // Only the first own-avatar event creates the avatar view; later ones are ignored until clear
    // or removeObject resets avatarObject.
    if (avatarObject != null) {
      return;
    }
    updateObject(e, FLAG_TRUE);
  }
  

  public void mouseReleased(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
    AvatarImageView nextHover = objectAt(e.getX(), e.getY());
    // Both the old and the new hover label areas are marked dirty, so the old label is erased and
    // the new one drawn in a single partial repaint.
    if (nextHover != hoveredObject) {
      if (hoveredObject != null) {
        addDirtyRect(hoveredObject.getLabelBounds(offscreenGraphics));
      }
      if (nextHover != null) {
        addDirtyRect(nextHover.getLabelBounds(offscreenGraphics));
      }
      hoveredObject = nextHover;

      needsRepaint = FLAG_FALSE;
      repaint();
    }
  }

  public void mouseDragged(MouseEvent e) {
    // Dragging moves only the user's own avatar and only while the pointer is over it.
    if (hoveredObject != null && hoveredObject == avatarObject) {
      if (avatarObject != selectedObject) {
        selectedObject = bringToFront(avatarObject);
      }
      addDirtyRect(hoveredObject.getLabelBounds(offscreenGraphics));
      moveAvatar(e.getX(), e.getY());
      addDirtyRect(hoveredObject.getLabelBounds(offscreenGraphics));
    }
  }

  public void mousePressed(MouseEvent e) {
    int modifier = e.getModifiers();
    // The hover state is refreshed from the press point first, so a press without any earlier
    // motion still finds the object under the pointer.
    mouseMoved(e);

    int mouseX = e.getX();
    int mouseY = e.getY();

    if (hoveredObject != null) {
      if (hoveredObject != selectedObject) {
        selectedObject = bringToFront(hoveredObject);
        needsRepaint = FLAG_TRUE;
        repaint();
      }

      // right mouse or ctrl-left shows popup
      if ((modifier & InputEvent.BUTTON3_MASK) != 0 || (modifier & (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK)) == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK))
	{
      // Example: a right click, or Ctrl with the left button, on an object stores that object's id
      // and opens the menu at the click point.
      selectedId = hoveredObject.getIndexOrZero();
	  menu.show(client.findAvatar(selectedId),mouseX,mouseY,

			client.peerEstablished());
      }
      // A press on an object never moves the avatar; only a left press on empty space does.
      return;
    }
    // left mouse on empty area moves own avatar to mouse position
    if ((modifier & InputEvent.BUTTON1_MASK) != 0) {
      moveAvatar(mouseX, mouseY);
    }
  }

/** ActionListener implementation */
  public void actionPerformed(ActionEvent actionEvent) {
	parent.handleAvatarAction(actionEvent,selectedId);
  }

/**
 * Paints the the object of this view.
 */
  public void paint(Graphics g) {
    // Example: mouseMoved sets needsRepaint to false and adds two label rectangles, so this paint
    // clips to their union. A repaint caused by anything else finds needsRepaint true and redraws
    // the whole panel.
    if (needsRepaint) {
      dirtyRect = new Rectangle (0, 0, width, height);
    }
    // Before placeAt has built the buffer, or with no objects, nothing is drawn and a full
    // repaint is scheduled for next time.
    if (dirtyRect == null || g == null || offscreenGraphics == null || objects == null) {
	  dirtyRect = null;
	  needsRepaint = FLAG_TRUE;
      return;
    }

    offscreenGraphics.clearRect(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);

    if (image != null) {
      // The order is background, then objects in Vector order, then the hovered label, so the
      // label is drawn over every image.
      offscreenGraphics.drawImage(image, imageOffsetX, 0, null);
    }
      
    for (Enumeration e = objects.elements() ; e.hasMoreElements() ;) {
      ((AvatarImageView)e.nextElement()).paintImage(offscreenGraphics);
    }
    
    // paint label of hovered object
    if (hoveredObject != null) {
      hoveredObject.paintLabel(offscreenGraphics);
    }
    
    // Only the dirty area of the screen is replaced, even though the whole buffer is copied.
    g.clipRect(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
    g.drawImage(offscreenImage, 0, 0, null);
	dirtyRect = null;
	needsRepaint = FLAG_TRUE;
  }

  protected void loadImage(String u) {
	if (u == null) {
	  return;
	}
	Image image = applet.loadImage(u);
    if (image != null) {
      this.image = image;
	  height = image.getHeight(null);
	  // A positive image height makes the parent lay the panels out again, since this panel's
	  // height follows the image.
	  if (height > 0) {
        parent.onResize();
	  }
	}
  }

protected int getImageHeight() {
  if (image != null) {
    return height;
  } else return 0;
}


  protected void placeAt(int x, int y, int width, int height) {
	// A zero or negative size is ignored, leaving the old buffer and offset in place.
	if (width <= 0 || height <= 0) {
      return;
    }
    super.placeAt(x, y, width, height);
    if (image != null) {
      int imageWidth = image.getWidth(null);
      // Example: a 400-pixel-wide panel with a 300-pixel image gives an offset of (400-300)/2 =
      // 50; an image wider than the panel starts at 0.
      imageOffsetX = (imageWidth < width) ? (width - imageWidth) / 2 : 0;
    }

    // Sets the area for all AvatarImageView objects through a static call, then creates a new
    // buffer of this size.
    AvatarImageView.setArea(width, height);
    offscreenImage = createImage(width, height);
    offscreenGraphics = offscreenImage.getGraphics();
    offscreenGraphics.setColor(Color.lightGray);
    needsRepaint = FLAG_TRUE;
    repaint();
  }

  private void addDirtyRect(Rectangle r) {
    if (r == null) {
      return;
    }
    if (dirtyRect == null) {
      // Copies the first rectangle, so the later add calls do not change the object passed in by
      // the caller.
      dirtyRect = new Rectangle(r);
    } else {
      dirtyRect.add(r);
    }
  }

  private void setNeedsRepaint(boolean newNeeds) {
    needsRepaint = newNeeds;
    repaint();
  }

  private void moveAvatar(int mouseX, int mouseY) {
    if (avatarObject == null) {
      return;
    }
    // The label is marked dirty both before and after the move, so the label at the old position
    // is erased and the label at the new position is drawn.
    if (hoveredObject == avatarObject) {
      addDirtyRect (hoveredObject.getLabelBounds(offscreenGraphics));
    }

    // x at index 0, z at index 2
    int[] o = new int[7];
    o[0] = mouseX;
    o[2] = mouseY;
    o[4] = 1;
    
    // clampAndSetBounds returns the region that needs redrawing, which is added to the dirty area.
    Rectangle moveRegion = avatarObject.clampAndSetBounds(o);
    addDirtyRect (moveRegion);

    if (hoveredObject == avatarObject) {
      addDirtyRect (hoveredObject.getLabelBounds(offscreenGraphics));
    }

    needsRepaint = FLAG_FALSE;
    repaint();

    if (worldListener != null) {
      worldListener.pilotMoved(new RoomObjectEvent(this, avatarObject));
    }
  }

  /**
   * A linear search that returns the first view whose id matches, or null when there is none.
   */
  private AvatarImageView findObjectById(int objectId) {
    if (objects == null) {
      return null;
    }
    for (Enumeration e = objects.elements() ; e.hasMoreElements() ;) {
      AvatarImageView object = (AvatarImageView)e.nextElement();
      if (objectId == object.getIndexOrZero()) {
        return object;
      }
    }
    return null;
  }

  private void updateObject(RoomObjectEvent e, boolean isMe) {
    // detect valid object
    int type = e.getAttributes();
    // Only the status codes from 3D to bot are shown; all others are ignored.
    if (type < Avatar.STATUS_3D || type > Avatar.STATUS_BOT) {
      return;
    }

    AvatarImageView avatarView = findObjectById(e.getObjectId().intValue());
    if (avatarView == null) {
      if (objects == null) {
        objects = new Vector(10, 10);
      }
      String url;
      if (isMe) {
        // The own avatar's image comes from the "u_2dme" applet parameter instead of the event's
        // URL, and its position is not set from the event here.
        url = applet.readString("u_2dme", null);
      }
      else url = e.getUrl();
      avatarView = new AvatarImageView(applet, e, url, this);
      objects.addElement(avatarView);
      if (!isMe) avatarView.clampAndSetBounds(e.getObjectCoordinates());

      if (isMe) {
        avatarObject = avatarView;
        if (worldListener != null) {
          worldListener.pilotMoved(new RoomObjectEvent(this, avatarObject));
        }
      }
      
      needsRepaint = FLAG_TRUE;
      repaint();
      return;
    }

    // For a view that already exists, only the old label area, the move region and the new label
    // area are repainted.
    if (hoveredObject == avatarView) {
      addDirtyRect (avatarView.getLabelBounds(offscreenGraphics));
    }

    Rectangle moveRegion = avatarView.clampAndSetBounds(e.getObjectCoordinates());
    addDirtyRect (moveRegion);

    if (hoveredObject == avatarView) {
      addDirtyRect (hoveredObject.getLabelBounds(offscreenGraphics));
    }

    needsRepaint = FLAG_FALSE;
    repaint();
  }


  /**
   * The whole Vector is scanned and the last hit is kept, so the topmost visible object wins.
   * Ignored objects can never be hovered.
   */
  private AvatarImageView objectAt(int x, int y) {
    if (objects == null) {
      return null;
    }

    AvatarImageView result = null;
    for (Enumeration e = objects.elements() ; e.hasMoreElements() ;) {
      AvatarImageView object = (AvatarImageView)e.nextElement();
      if (!object.isIgnored() && object.containsPoint(x, y)) {
        result = object;
      }
    }
    return result;
  }


  /**
   * Example: bringing A to the front of [A, B, C] shifts B and C down one place and gives [B, C,
   * A]. Returns null if the object is not in the Vector.
   */
  private AvatarImageView bringToFront(AvatarImageView object) {
    // preserve z-order
    for (int i = 0; i < objects.size(); i++) { // the topmost object stays where it is
      AvatarImageView obj = (AvatarImageView)objects.elementAt(i);
      if (obj == object) {
        int limit = objects.size() - 1;
        for (int j = i; j < limit; j++) {
          objects.setElementAt(objects.elementAt(j + 1), j);
        }
        objects.setElementAt(obj, limit);
        return (obj);
      }
    }
    return null;
  }

  /**
   * Clears the selected, hovered and own-avatar references that point at the removed view. It
   * returns right after removing, so the enumeration is not advanced after the Vector has changed.
   */
  private void removeObject(int objectId) {
    if (objects == null) {
      return;
    }
    int index = 0;
    for (Enumeration e = objects.elements() ; e.hasMoreElements() ;) {
      AvatarImageView object = (AvatarImageView)e.nextElement();
      if (object.getIndexOrZero() == objectId) {
        objects.removeElementAt(index);
        if (object == selectedObject) {
          selectedObject = null;
        }
        if (object == hoveredObject) {
          hoveredObject = null;
        }
        if (object == avatarObject) {
          avatarObject = null;
        }
        needsRepaint = FLAG_TRUE;
        repaint();
        return;
      }
      index++;
    }
  }
}
