/*
 * Draws an avatar in a room view as a centred image and a name label, keeping both inside an area
 * shared by all views and set by setArea. The constructor loads the image, places it at a random
 * spot and fits it through clampAndSetBounds. Later moves use the same method, which returns the
 * old and new image rectangles joined for repainting. loadImage falls back to a default image and
 * scales wide ones, and imageUpdate later supplies the scaled height and repaints the component.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/** A room view of an avatar: its image and its name label*/
/*-------------------------------------------------------------------------------------*/class AvatarImageView extends Avatar implements ImageObserver {
/*-------------------------------------------------------------------------------------*/
	private Image image;
	private BXApplet applet;
	private Component component;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Shared by every view. setArea must run before any view is built, since the constructor
	 * places images using these sizes.
	 */
	private static int areaWidth;
	private static int areaHeight;
	private String defaultImageName;
/*-------------------------------------------------------------------------------------*/
	protected AvatarImageView(BXApplet applet,RoomObjectEvent e, String imageName,Component component)
	{
		// Index 0 is horizontal, the image's centre; index 2 is the top edge.
		super(e.getObjectId().intValue(),e.getName());

		this.applet=applet;
		this.component=component;
		defaultImageName=this.applet.readString("u_2ddef",null);
		loadImage(imageName);
		int [] bounds=new int[7];
		// A random value below areaWidth-imageWidth is stored in slot 0 as the centre; the clamp
		// below then fits the image inside the area.
		bounds[0]= (int)(Math.random()*(areaWidth-imageWidth));
		bounds[2]= (int)(Math.random()*(areaHeight-imageHeight));
		// Slot 4 is set to 1 here instead of the default 100 used by Avatar.
		bounds[4]= 1;
		clampAndSetBounds(bounds);
	}

/*-------------------------------------------------------------------------------------*/
	protected synchronized Rectangle clampAndSetBounds(int[] bounds)
	{
		if (bounds==null) return null;
		if (bounds.length < 3 ) return null;
		// Captured before the move, so the returned rectangle covers both where the image was and
		// where it is now.
		Rectangle imageBounds=getImageBounds();
		// Clamped as a left edge, then shifted back to a centre. With imageWidth 40 and areaWidth
		// 300, centre 290 gives left 270, which clamps to 260 and is stored as 280.
		bounds[0]= clampCoordinate(bounds[0]-imageWidth/2, imageWidth, areaWidth)+imageWidth/2;
		bounds[2]= clampCoordinate(bounds[2], imageHeight, areaHeight);
		// The caller's array is changed in place and then stored; setBounds keeps it only when it
		// has at least seven slots.
		setBounds(bounds);
		imageBounds.add(getImageBounds());
		return imageBounds;
	}
/*-------------------------------------------------------------------------------------*/
	protected Rectangle paintImage(Graphics g)
	{
		// Draws only while the avatar is not ignored. Each call reports the image bounds once after a
		// move.
		if (image!=null && !isIgnored())
		{
			int x= getBoundsX()-imageWidth/2;
			int y= getBoundsZ();

			g.drawImage(image,x,y,null);
			// The new image bounds come back only on the first paint after a move, so the caller
			// can repaint that area.
			return (consumeBoundsChanged()?getImageBounds():null);
		}
		return null;
	}

/*-------------------------------------------------------------------------------------*/
	public boolean imageUpdate(Image img, int infoflags,
							   int x, int y, int width, int height)
	{
		// For a scaled image this replaces the provisional height of 80 set in loadImage.
		if ((infoflags & ImageObserver.HEIGHT) != 0) imageHeight = height;
		if ((infoflags & ImageObserver.ALLBITS) != 0) component.repaint();
		// Returning false once all bits have arrived or loading has failed stops further callbacks
		// for this image.
		if ((infoflags & (ImageObserver.ALLBITS|ImageObserver.ERROR)) != 0) return false;
		return true;
	}

/*=====================================================================================*/
	protected static void setArea(int areaWidth, int areaHeight)
	{
		AvatarImageView.areaWidth=areaWidth;
		AvatarImageView.areaHeight=areaHeight;
	}
/*-------------------------------------------------------------------------------------*/
	protected void loadImage(String imageName)
	{
		image=applet.loadImage(imageName);
		int imageWidth=-1;
		if (image!=null) 	imageWidth=image.getWidth(null);
		// Image.getWidth(null) gives -1 while the width is still unknown, so such an image is
		// replaced by the default one.
		if (image==null || imageWidth <=0) image=applet.loadImage(defaultImageName);
		if (image!=null) imageWidth=image.getWidth(null);
		else return;
		// If even the default image has no usable width, imageWidth and imageHeight keep their
		// previous values.
		if (imageWidth<=0) return;
		if (imageWidth> 80) 
		{
			// wide images are scaled down; the height arrives through imageUpdate
			image=image.getScaledInstance(80,-1, Image.SCALE_SMOOTH);
			this.imageWidth=80;
			imageHeight=80;
			image.getHeight(this);
			return;
		}
		this.imageWidth=imageWidth;
		// No observer is passed, so an unknown height is stored as -1.
		imageHeight=image.getHeight(null);


	}
/*-------------------------------------------------------------------------------------*/
	protected Rectangle paintLabel(Graphics g)
	{
		if (getDisplayName()!=null && !isIgnored())
		{
			Rectangle labelBounds=getLabelBounds(g);
			g.setColor(Color.white);
			g.fillRect(labelBounds.x, labelBounds.y, labelBounds.width-1, labelBounds.height-1);
			g.setColor(Color.black);
			// The text starts 2 pixels in, and its baseline lies one pixel plus the font's maximum
			// ascent below the box top.
			g.drawString(getDisplayName(), labelBounds.x+2, labelBounds.y+1+g.getFontMetrics().getMaxAscent());
			g.drawRect(labelBounds.x, labelBounds.y, labelBounds.width-1, labelBounds.height-1);
			return labelBounds;
		}
		return null;
	}
/*-------------------------------------------------------------------------------------*/
	protected Rectangle getLabelBounds(Graphics g)
	{
		if (getDisplayName()==null)
		return null;

		FontMetrics fontMetrics=g.getFontMetrics();
		// Padding is two pixels on each side and one above and below. Text 50 wide gives a box 54
		// wide, returned as 55 so the outline's last column is included.
		int boundsWidth=fontMetrics.stringWidth(getDisplayName())+4;
		int boundsHeight=fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent()+2;
		// The label's left edge starts at the image centre and its top at the image top, and each
		// is then clamped into the area.
		int newBoundsX=clampCoordinate(getBoundsX(), boundsWidth, areaWidth);
		int newBoundsY=clampCoordinate(getBoundsZ(), boundsHeight, areaHeight);

		return new Rectangle(newBoundsX, newBoundsY, boundsWidth+1, boundsHeight+1);

	}

/*-------------------------------------------------------------------------------------*/
	protected boolean containsPoint(int x, int y)
	{
		int actualLeft=imageWidth/2;
		// Half-open test: with imageWidth 40 and centre 100, x from 80 to 119 hits. An odd width
		// covers one column less, because the half is rounded down.
		if (x < getBoundsX()-actualLeft
			|| x >= getBoundsX()+actualLeft
			|| y < getBoundsZ()
			|| y >= getBoundsZ()+imageHeight)
			return false;
		return true;
	}

/*-------------------------------------------------------------------------------------*/

	private Rectangle getImageBounds()
	{
	int x=getBoundsX()-imageWidth/2;
	int y=getBoundsZ();
	int w=imageWidth;
	int h=imageHeight;
	return new Rectangle(x,y,w,h);
	}

	private int clampCoordinate(int position, int size, int range)
	{
	// Pushes a span back inside the range: -5 becomes 0, and 280 with size 40 and range 300
	// becomes 260.
	return (position<0)?0:((position+size>range)?range-size:position);
	}

/*=====================================================================================*/
}
