import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Lays out chat messages as rows of text, link and image segments, parsing inline control
 * sequences from the prefix string. The parsing fields are shared across calls, so layout is not
 * reentrant.
 */
class ChatPanel2
    extends ChatMessageListPanel
{
    // constants
    public static final String INDENT = "      ";

    public static final String LABEL_SEPARATOR = ":    ";

    // configurable attribites
    private boolean linkEnabled,
            wrapEnabled,
            preEnabled,
            postEnabled;

    // private state
    private boolean lineDone = false;

    // parsing state
    private String linkChars;

    private Vector imageCache;

    /**
     * pendingFontStyle: -1 means no change is pending.
     */
    private int segStart, parsePos, segEnd, fontSize, maxFontSize, wrapWidth,
         pendingFontStyle = -1, sysFont, histFont, wspFont, chatFont;

    private Image pendingImage;

    private Font font;

    private Color pendingColor, currentColor, linkColor, sysColor, histColor, wspColor, avColor, preColor, postColor;

    // alternate timestamp
    private int intervalMs;

    /**
     * Starts at construction, so the first timestamp line appears one full interval after the
     * panel is created.
     */
    private long lastTick = System.currentTimeMillis();

    protected ChatPanel2(WorldPanel parent, BXApplet applet, String title,
            String command)
    {
        super(parent, applet, true, title, 1200, "cb_chat", "cf_chat",
                "fs_chat", command);

        // image cache
        imageCache = applet.readChatNames("u_chat");

        // link characters
        linkChars = applet.readString("link", " ,;!");

        // Defaults to 0, which clips every requested size to 0 so that embedded size changes are
        // ignored unless fs_max is set.
        maxFontSize = applet.readInt("fs_max", 0);

        // set alternate timestamp interval
        intervalMs = applet.readInt("i_time", 10) * 60000;

        // set attributes from parms
        wrapEnabled = applet.readBoolean("b_break", true);
        linkEnabled = applet.readBoolean("b_link", false);
        postEnabled = applet.readBoolean("b_post", false);
        preEnabled = applet.readBoolean("b_pre", false);

        // colors 
        avColor = applet.readColor("c_av", Color.blue);
        histColor = applet.readColor("c_hist", Color.blue);
        linkColor = applet.readColor("c_link", Color.blue);
        postColor = applet.readColor("c_post", Color.lightGray);
        preColor = applet.readColor("c_pre", Color.lightGray);
        sysColor = applet.readColor("c_sys", Color.black);
        wspColor = applet.readColor("c_wsp", Color.red);
        chatFont = applet.readFontStyle("f_chat", 0);
        sysFont = applet.readFontStyle("f_sys", 1);
        histFont = applet.readFontStyle("f_hist", 2);
        wspFont = applet.readFontStyle("f_wsp", 2);
    }

    /**
     * Applies a pending font size and style to the current font.
     */
    private void applyFontSize()
    {
        // clip font size
        if (fontSize > maxFontSize)
            fontSize = maxFontSize;

        // apply new font size
        if (fontSize > 0)
        {
            // Only a positive clipped size rebuilds the font; a pending style waits until a size
            // is applied with it.
            int style =
                    (pendingFontStyle != -1) ? pendingFontStyle :
                            font.getStyle();
            font = new Font(font.getName(), style, fontSize);
            // Cleared only when a font is built, so a style set while fontSize is 0 stays pending
            // for the next size change.
            pendingFontStyle = -1;
        }
    }

    protected void applyStyle(String fstr, String cstr, String bstr)
    {
        // apply new font size to chat
        if (fstr != null)
            try
            {
                // A non-numeric size is ignored and the current fonts are kept.
                createFonts(Integer.parseInt(fstr));
            }
            catch (NumberFormatException e)
            {
            }

        // apply new chat foreground color
        if (cstr != null)
        {
            foreground =
                    BXApplet.parseColor(cstr, foreground);
            setForeground(foreground);
        }

        // apply new chat background color
        if (bstr != null)
        {
            background =
                    BXApplet.parseColor(bstr, background);
            setBackground(background);
        }
    }

    /**
     * Adds a chat message to the panel. Applies special styling based on
     * the supplied flags bitmap.
     * 
     * @param avatar the owner of the avatar, or null if none (i.e. system messages)
     * @param flags presentation mechanism and special flags:
     * <ul>
     * <li>0x0004 whisper
     * <li>0x0002 history
     * </ul>
     * @param text text to be added
     * @param prefix text prefix
     */
    protected void addMessage(Avatar avatar, int flags,
            String text, String prefix)
    {
        Color color = foreground;
        int font = -1;

        // The history bit (2) wins over the whisper bit (4) when both are set; flags of 0 or 1
        // keep the default color and font.
        if (flags > 1)
        {
            if ((flags & 2) > 0)
            {
                color = histColor;
                font = histFont;
            }
            else if ((flags & 4) > 0)
            {
                color = wspColor;
                font = wspFont;
            }
        }

        // name and optional profile information
        String name = null,
                pre = null,
                suf = null;

        if (avatar != null)
        {
            name = avatar.getDisplayName();
            if (name == null)
                name = UiStrings.messages[78];

            // The profile color replaces any history or whisper color, but the font set by those
            // flags is kept.
            if (avatar.isFromProfile())
            {
                // display id color and optional font
                color = avColor;
                if (font == -1)
                    font = chatFont;
            }

            // optionally display profile information
            if (preEnabled)
            {
                pre = avatar.getPrefix();
            }

            if (postEnabled)
            {
                suf = avatar.getSuffix();
            }
        }

        // layout text
        layoutLines(pre, name, suf, text, prefix, color, font, flags);
    }

    /**
     * Controls the addition of dated log entries based on current time.
     * 
     * @param sysTime
     *            current time (milliseconds)
     */
    public void onTimerTick(long sysTime)
    {
        // log alternate timestamp
        if ((intervalMs > 0) && (lastTick + intervalMs <= sysTime))
        {
            // An empty line still carries the timestamp prefix added by printLine, so this logs a
            // timestamp alone.
            printLine("");

            // update tick count
            while (lastTick + intervalMs <= sysTime)
                lastTick +=
                        intervalMs;
        }
    }

    /**
     * Sets the alternate timestamp interval from the specified command.
     * 
     * @param command
     *            the specified command (may be an extended user command)
     */
    protected void updateInterval(String command)
    {
        try
        {
            // Reads the number after the first nine characters of the command as minutes. A short
            // command, a non-number or a value of 0 or less is ignored or turns timestamps off; a
            // failed parse leaves the interval unchanged.
            intervalMs =
                    Integer.parseInt(command.substring(9)) * 60000;
            printLine("");
        }
        catch (Exception e)
        {
        }
    }

    protected void printLine(String text)
    {
        // The timestamp is added only while timestamps are enabled, so with an interval of 0 the
        // line is printed bare.
        String timestamp =
                (intervalMs > 0) ? new StringBuffer("[").append(
                        new Date().toLocaleString()).append(
                        "]  ").toString() : "";
        text = timestamp + text;
        layoutLines(null, null, null, text, "", sysColor, sysFont, -1);
    }

    /**
     * text is the author name. After the first row it is replaced by INDENT so that continuation
     * rows are indented and carry no labels.
     */
    private void layoutLines(String pre, String text, String suf,
            String content, String prefix, Color color, int font, int flags)
    {
        // initialize parsing state
        segStart = parsePos = fontSize = segEnd = 0;
        pendingColor = null;
        currentColor = color;
        this.font = getFontForStyle(font);
        lineDone = false;
        // Leaves a 4-pixel margin on the right edge.
        wrapWidth = width - 4;

        // construct a new line
        while (!lineDone)
        {
            appendRow(buildLine(pre, text, suf, content, prefix, flags));
            text = INDENT;
        }

        // repaint the panel
        repaint();
    }

    private Vector buildLine(String pre, String text,
            String suf, String content, String prefix, int flags)
    {
        Vector line = null;
        int curX = textLeft;

        // create line vector
        line = new Vector(2, 2);

        // labels shown in front of or after the author name
        String recipient = null,
                whisper = null;

        // Labels, prefix and suffix are only drawn on the first row of a message, which still has
        // the real name.
        if (text != null && !text.equals(INDENT))
        {
            if (flags > 1)
            {
                if ((flags & 2) > 0)
                {
                    // history label
                    whisper =
                            new StringBuffer(UiStrings.messages[24]).append(
                                    LABEL_SEPARATOR).toString();
                }
                else if ((flags & 4) > 0)
                {
                    // A whisper without bit 1 shows a recipient label before the name; with bit 1
                    // it shows the whisper label after the name.
                    if ((flags & 1) == 0)
                        recipient = UiStrings.messages[44];
                    else
                        // whisper label
                        whisper =
                                new StringBuffer(UiStrings.messages[25]).append(
                                        LABEL_SEPARATOR).toString();
                }
            }

            // no label and no suffix: the separator follows the name
            if (whisper == null && suf == null)
                text += LABEL_SEPARATOR;

            // no label: the separator follows the suffix
            else if (whisper == null)
            {
                // Only reached when a suffix exists, so the separator never attaches to null.
                suf += LABEL_SEPARATOR;
            }

            // add text elements that do not wrap
            curX +=
                    addTextItem(line, recipient, curX, font, currentColor, false);
            curX +=
                    addTextItem(line, pre, curX, font, preColor, false);
        }

        curX += addTextItem(line, text, curX, font, currentColor, false);

        if (text != null && !text.equals(INDENT))
        {
            curX +=
                    addTextItem(line, suf, curX, font, postColor, false);
            curX +=
                    addTextItem(line, whisper, curX, font, currentColor, false);
        }

        // update segment ending position if necessary
        if ((curX = wrapSegment(content, line, curX)) == -1)
            return line;

        // see if there's an image to add
        if ((curX = addImageItem(line, pendingImage, curX)) == -1)
            return line;

        // Cleared only after the image fit; a -1 return keeps the image pending for the next row.
        pendingImage = null;

        // apply pending color (if any)
        if (pendingColor != null)
        {
            currentColor =
                    pendingColor;
            pendingColor = null;
        }

        // apply pending font size (if any)
        applyFontSize();

        // retrieve embedded intra-message control sequences
        int commandStart;
        boolean abort = false;

        // Every control sequence has the form: marker, three-digit decimal length to the next
        // sequence, then a fixed-size argument. A malformed number stops parsing and the rest of
        // the text is laid out as one segment.
        try
        {
            while (parsePos < prefix.length())
            {
                // switch on command character
                switch (prefix.charAt(parsePos++))
                {
                // Image marker. The argument is a key that runs up to the next marker of any kind,
                // found by taking the earliest of the five marker positions.
                case 0x12:
                    // extract length to next control sequence
                    segEnd =
                            Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 3), 10);
                    parsePos += 3;

                    // index next control sequence
                    commandStart = prefix.length();
                    int index = -1;
                    if ((index = prefix.indexOf((char) 0x10, parsePos)) != -1)
                        commandStart =
                                index;
                    if ((index = prefix.indexOf((char) 0x13, parsePos)) != -1)
                        if (index < commandStart)
                            commandStart =
                                    index;
                    if ((index = prefix.indexOf((char) 0x11, parsePos)) != -1)
                        if (index < commandStart)
                            commandStart =
                                    index;
                    if ((index = prefix.indexOf((char) 0x14, parsePos)) != -1)
                        if (index < commandStart)
                            commandStart =
                                    index;
                    if ((index = prefix.indexOf((char) 0x12, parsePos)) != -1)
                        if (index < commandStart)
                            commandStart =
                                    index;

                    // look up the image for this key
                    if (imageCache != null)
                    {
                        // imageCache holds key, value pairs in adjacent slots; the value is an
                        // Image or a String to fetch.
                        int pos =
                                imageCache.indexOf(prefix.substring(parsePos,
                                        commandStart));
                        if (pos > -1 && pos + 1 < imageCache.size())
                        {
                            // load image
                            Object o = imageCache.elementAt(++pos);
                            if (o instanceof Image)
                                pendingImage =
                                        (Image) o;
                            else if (o instanceof String)
                            {
                                // A fetched image replaces its String in the cache so that later
                                // messages reuse it. A failed fetch leaves the String so the fetch
                                // is retried.
                                pendingImage =
                                        applet.loadImage((String) o);
                                if (pendingImage != null)
                                    imageCache.setElementAt(pendingImage, pos);
                            }
                        }
                    }

                    // update parser position
                    parsePos =
                            commandStart;
                    break;

                case 0x10:
                    // extract length to next control sequence
                    segEnd =
                            Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 3), 10);
                    parsePos += 3;

                    // decode rgb and update pending text color
                    pendingColor =
                            new Color(Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 6), 16));
                    parsePos += 6;
                    break;

                case 0x11:
                    // extract length to next control sequence
                    segEnd =
                            Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 3), 10);
                    parsePos += 3;

                    // set new font size
                    fontSize =
                            Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 2), 10);
                    parsePos += 2;
                    break;

                case 0x13:
                    // extract length to next control sequence
                    segEnd =
                            Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 3), 10);
                    parsePos += 3;

                    // update pending font style
                    pendingFontStyle =
                            Integer.parseInt(prefix.substring(parsePos,
                                    parsePos + 1), 10);
                    fontSize =
                            font.getSize();
                    parsePos++;
                    break;

                default:
                    // An unknown marker stops parsing; the text that follows is laid out as plain
                    // content.
                    abort =
                            true;
                    break;
                }

                // stop at an unknown command
                if (abort)
                    break;

                // update segment ending position if necessary
                if ((curX = wrapSegment(content, line, curX)) == -1)
                    return line;

                // see if there's an image to add
                if ((curX = addImageItem(line, pendingImage, curX)) == -1)
                    return line;

                pendingImage = null;

                // apply pending color (if any)
                if (pendingColor != null)
                {
                    currentColor =
                            pendingColor;
                    pendingColor = null;
                }

                // apply pending font size (if any)
                applyFontSize();
            }
        }
        catch (NumberFormatException e)
        {
        }

        // segment ends at end of text string
        segEnd =
                content.length();

        // update segment ending position if necessary
        if (wrapSegment(content, line, curX) == -1)
            return line;

        // Set only when the content is fully laid out; any -1 return above leaves it false so
        // layoutLines builds another row.
        lineDone =
                true;
        return line;
    }

    /**
     * Updates the current segment ending position if necessary.
     * 
     * @param x
     *            the starting x-offset
     * @return the updated x-offset, or -1 if the text wrapped
     */
    private int wrapSegment(String content, Vector line, int x)
    {
        int carriage, width;

        // any more text to render on this line?
        if (segStart < segEnd && segEnd <= content.length())
        {
            // search for a carriage return
            carriage =
                    content.indexOf((char) 0x0A, segStart);
            // A line feed inside the segment always ends the row; the line feed itself is skipped
            // by advancing one past it.
            if (carriage != -1 && carriage < segEnd)
            {
                // determine width
                width =
                        measureText(content.substring(segStart, carriage), font);

                // must we break word-wise?
                if (x + width > wrapWidth && wrapEnabled)
                {
                    // segStart is advanced by breakWord, so the row continues from the break
                    // point.
                    breakWord(content.substring(segStart, carriage), line, x);
                }
                else
                {
                    // add the text up to the carriage return
                    addText(content.substring(segStart, carriage), line, x);

                    // update character position
                    segStart =
                            carriage + 1;
                }

                // line filled up
                return -1;
            }

            // determine width
            width =
                    measureText(content.substring(segStart, segEnd), font);

            // must we break word-wise?
            if (x + width > wrapWidth && wrapEnabled)
            {
                breakWord(content.substring(segStart, segEnd), line, x);
                return -1;
            }

            // add the text up to the segment end
            x =
                    addText(content.substring(segStart, segEnd), line, x);

            // update character position
            segStart =
                    segEnd;
        }

        return x;
    }

    /**
     * Breaks the supplied text, adding portions word-wise until the wrap limit is reached.
     * 
     * @param text
     *            the pending text to be added
     * @param line
     *            current pending line
     * @param x
     *            current x-offset
     */
    private void breakWord(String text, Vector line, int x)
    {
        // Walks back through the spaces until the text up to and including a space fits in the
        // remaining width.
        int str, width = 0;
        str =
                text.length();

        do // drop words until the text fits
        {
            str =
                    text.lastIndexOf((char) 0x20, str - 1);
            if (str > -1)
                width =
                        measureText(text.substring(0, str + 1), font);
        }
        while (str > -1 && x + width > wrapWidth);

        // no whitespace
        if (str == -1)
        {
            // If no break fits, the first word is drawn whole even if it overflows. Searching from
            // index 1 skips a leading space.
            str =
                    text.indexOf((char) 0x20, 1);
            if (str == -1)
                str =
                        text.length();
        }

        // The post-increment also skips the space at the break.
        addText(text.substring(0, str++), line, x);

        // update character position; a word without a space ends the text, with nothing to skip
        segStart +=
                Math.min(str, text.length());
    }

    /**
     * Adds the supplied text to the composing line, breaking it up into links and plain text fragments
     * if link parsing is enabled. Assumes the text will not wrap. This routine cannot respect carriage
     * returns.
     * 
     * @param text
     *            the text to be added
     * @param line
     *            current pending line
     * @param x
     *            starting x-position
     * @return updated x-position
     */
    private int addText(String text, Vector line, int x)
    {
        int pos, addX;

        if (linkEnabled)
        {
            String protocol = null;
            int start, end, found;

            // Splits the text into plain pieces and links. Each link runs from its protocol to the
            // first link character or the end of the text.
            pos =
                    0;

            while (pos < text.length())
            {
                start =
                        -1;

                // check for an http link
                if ((found =
                        text.indexOf("http://", pos)) != -1)
                {
                    // found an http: link
                    protocol =
                            "http://";
                    start =
                            found;
                }

                // check for an ftp link
                if ((found =
                        text.indexOf("ftp://", pos)) != -1 &&
                        (found < start || start == -1))
                {
                    // found an ftp: link
                    protocol =
                            "ftp://";
                    start =
                            found;
                }

                // add up to first character of link
                if (start > pos)
                {
                    // add the text element
                    addX =
                            addTextItem(line, text.substring(pos, start), x,
                                    font, currentColor, false);
                    x +=
                            addX;
                    pos =
                            start;
                }

                // if we encountered a link, delimit it
                if (start > -1)
                {
                    // set starting and ending delimiters
                    end =
                            text.length();
                    start =
                            pos + protocol.length();

                    // search for link delimiters
                    for (int k = 0; k < linkChars.length(); k++)
                        if ((found =
                                text.indexOf(linkChars.charAt(k), start)) != -1)
                            if (found < end)
                                end =
                                        found;

                    // create a larger font for link
                    Font lf = new Font(font.getName(), 0, font.getSize() + 4);

                    // add link to line as underlined
                    addX =
                            addTextItem(line, text.substring(pos, end), x, lf,
                                    linkColor, true);
                    x +=
                            addX;
                    pos =
                            end;
                }
                else
                {
                    // no more links found
                    addX =
                            addTextItem(line, text.substring(pos), x, font,
                                    currentColor, false);
                    x +=
                            addX;
                    pos =
                            text.length();
                }
            }
        }
        else
        {
            // no link parsing: just add the text element
            addX =
                    addTextItem(line, text, x, font, currentColor, false);
            x +=
                    addX;
        }

        return x;
    }

    /**
     * Adds the specified element to the line.
     * 
     * @param line
     *            current pending line
     * @param text
     *            the portion of <code>content</code> for this element
     * @param x
     *            starting x-position
     * @param itemFont
     *            font of the text element
     * @param color
     *            color of the text element
     * @param underline
     *            whether the element is shown as a link
     * @return the total width of the element, or 0 if the text is null
     */
    private int addTextItem(Vector line, String text, int x,
            Font itemFont, Color color, boolean underline)
    {
        int w =
                0;

        if (text != null)
        {
            w =
                    measureText(text, itemFont);

            // create a segment
            MessageSegment ms = new MessageSegment(x, x + w, text, itemFont,
                    color);
            ms.setUnderlined(underline);
            line.addElement(ms);
        }

        return w;
    }

    /**
     * Adds the specified image to the line.
     * 
     * @param line
     *            current pending line
     * @param itemImage
     *            image to be added
     * @param x
     *            starting x-position
     * @return the updated x-position, or -1 if the image does not fit
     */
    private int addImageItem(Vector line, Image itemImage, int x)
    {
        int w =
                0;

        if (itemImage != null)
        {
            // wrap before an image that does not fit, unless the row holds no more than its indent
            if (wrapEnabled && x + itemImage.getWidth(this) + 1 > wrapWidth
                    && x > textLeft + measureText(INDENT, font))
                return -1;

            w =
                    itemImage.getWidth(this) + 1;

            // create a segment
            MessageSegment ms = new MessageSegment(x, x + w, itemImage, null,
                    null);
            line.addElement(ms);
        }

        return x + w;
    }

    /**
     * Opens the link under the click. The hit test uses the same x-offset for every segment in the
     * row.
     */
    public void mousePressed(MouseEvent evt)
    {
        // no mouse actions if disabled
        if (!linkEnabled)
            return;

        int row = rowIndexAt(evt.getX(), evt.getY());

        // row is within list
        if (row != -1)
        {
            // check all row elements for link hits
            for (Enumeration e = rowElements[row].elements(); e
                    .hasMoreElements();)
            {
                MessageSegment ms = (MessageSegment) e.nextElement();

                // check if x-coordinate within this element segment
                int x =
                        evt.getX() - textLeft + 4;
                if (x >= ms.getStartX() && x <= ms.getEndX() &&
                        ms.getContent() instanceof String)
                {
                    if (ms.isUnderlined())
                        applet.showDocument((String) ms.getContent(), null);
                }
            }
        }
    }
}
