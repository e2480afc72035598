import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

/**
 * Helper structure to hold content of and 
 * rendering information about specific areas 
 * of ChatMessageListPanel rows.
 */

class MessageSegment
{
	public final static boolean DEBUG = false;

	/**
	 * Horizontal bounds of the segment in pixels, set once by the constructor.
	 */
	private int startX, endX;
	private int imageHeight;
	/**
	 * How far an image is raised above the row's baseline; it is set by the row layout.
	 */
	private int verticalOffset;
	private int leading;
	/**
	 * Either a String or an Image; other types are neither drawn nor measured.
	 */
	private Object content;
	private Font font;
	private Color color;
	private boolean underlined = false;
	
	protected final int getStartX() { return startX; } 
	protected final int getEndX() { return endX; } 
	protected final int getImageHeight(){ return imageHeight; }
	protected final int getVerticalOffset(){ return verticalOffset; }
	protected final int getLeading(){ return leading; }
	protected final Object getContent(){ return content; }
	protected final Font getFont(){ return font; }
	protected final Color getColor(){ return color; }
	protected final boolean isUnderlined(){ return underlined; }
	protected final void setVerticalOffset( int offset ){ verticalOffset = offset; }
	protected final void setLeading( int val ){ leading = val; }
	protected final void setUnderlined( boolean val ){ underlined = val; }

	protected final void updateImageHeight()
	{ 
		if( content instanceof Image )
		{
			// Uses a null observer, so this can be -1 while the image is still loading.
			imageHeight = ((Image)content).getHeight(null);
		}
	} 

	/**
	  * Creates a MessageSegment object used to draw text in
     * different colors, emphasis or strings and images together.
	  *
	  * @param	startX      where to start drawing
	  * @param	endX        where to end the segment
	  * @param	content       content to draw: string or image
	  * @param	font			font to use
	  * @param  color			color of text
	  */
	protected MessageSegment( int startX, int endX, Object content, Font font, Color color )
	{
		this.startX = startX;
		this.endX = endX;
		this.content = content;
		this.font = font;
		this.color = color;
	}
}
