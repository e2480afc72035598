/*
 * Draws one line of text on an AWT canvas that adds itself to its WorldPanel when built, with
 * colors and an optional background image taken from applet parameters. setText puts the user name
 * in brackets and cuts the message from the front, using an ellipsis, until it fits the width.
 * paint draws the image or a plain fill, then the text. placeAt or placeWithFontHeight must be
 * called first, because width and height stay zero until then. A popup menu with a cancel entry is
 * built, and the mouse handlers are empty.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

class ChatPanel extends Canvas implements MouseListener, ActionListener
{
	protected final static boolean SHOW_BORDER = false;
	protected final static boolean ACCEPT_INPUT = true;
	
	protected final static int TEXT_MARGIN = 4;
	protected UserPopupMenu menu;
	protected BXApplet applet;	
	protected WorldPanel parent;
	protected Image image;
	protected Color background;
	protected Color foreground;	
	/**
	 * These copy the last placeAt size; paint and setText use them, not getSize().
	 */
	protected int width;
	protected int height;	
	protected ClientApi client;		
	
	private String text;	

	protected ChatPanel(WorldPanel parent, BXApplet applet, boolean acceptInput, String cbAttrName, String cfAttrName, String imageAttrName)
	{
		this.parent = parent;
		this.applet = applet;
		client = this.parent.getUiController();
		// loadImage blocks until the image loads and gives null if the parameter is missing or
		// loading fails.
		image       = applet.loadImageParam(imageAttrName);
		background  = applet.readColor(cbAttrName, Color.white);
		foreground  = applet.readColor(cfAttrName, Color.black);
		setBackground(background);
		setForeground(foreground);
		this.parent.add(this);
		menu = new UserPopupMenu(this, applet);
		menu.addMenuItem(UiStrings.messages[59],"cancel");
		menu.addSeparator();
		if (acceptInput)
			addMouseListener(this);
	}

	/**
	 * Calls paint directly and skips the default clear, which paint makes up for by filling the
	 * area whenever there is text.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		if (image != null)
			g.drawImage(image, 0, 0, width, height, background, null);
		if (text != null)
		{
			if (image == null)
			{
				g.setColor(background);
				g.fillRect(0, 0, width, height);
			}
			g.setColor(foreground);
			// The baseline sits at ascent plus 5, which leaves the 5-pixel top margin that
			// placeWithFontHeight adds.
			g.drawString(text, TEXT_MARGIN,
				getFontMetrics(getFont()).getAscent() + 5);
		}
	}

	public void actionPerformed(ActionEvent actionEvent) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent event) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	
	protected int measureText(String text, Font font)
	{
		return getFontMetrics(font).stringWidth(text);
	}


	protected void setText(String user, String message)
	{
		if (user == null)
			user = "";
		if (!user.equals(""))
			user = "(" + user + ") ";
		text = user + message;
		Font theFont = getFont();
		// The limit width - 8 keeps TEXT_MARGIN free on both sides.
		if (measureText(text, theFont) > width - 8)
		{
			String replacement = "...";
			int charsToRemove = 0;
			// Leading chars are removed one at a time, but at least three always stay; a message
			// of eight chars can lose at most five. Any message of three chars or fewer leaves the
			// loop at once and is kept whole.
			while (charsToRemove < message.length() - replacement.length()
					&& measureText(user + replacement + message.substring(charsToRemove), theFont) > width - 8)
			{
				charsToRemove++;
			}
			if (charsToRemove == 0)
				replacement = "";
			text = user + replacement + message.substring(charsToRemove);
		}
		repaint();
	}

	protected void clear()
	{
		// empty, not null: paint then fills the old text over
		text = "";
		repaint();
	}

	protected void placeWithFontHeight(int x, int y, int width)
	{

		// Height is the font height plus 10, so 5 pixels above and below the line.
		placeAt(x, y, width, 10 + getFontMetrics(getFont()).getHeight());
	}

	protected void placeAt(int x, int y, int w, int h)
	{
		width = w;
		height = h;
		setLocation(x, y);
		setSize(w,h);
	}

}
