import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is a fast drawing panel list that can hold text and images,
 * e.g. as a chatbox. It features automatic scrollbar handling.
 * Rows can be added, updated and removed; once the maximum number
 * of rows is reached the oldest row is overwritten.
 * A row can be marked as 'selected' and its background will be
 * drawn accordingly to this state.
 * 
 * attention: this panel needs the drawY variable
 * which is only initialized in the paint method;
 * paint and the row changes are synchronized, as the
 * client thread adds and clears rows while the AWT thread paints.
 */
class ChatMessageListPanel extends ChatPanel implements AdjustmentListener
{
   /**
    * Compile-time switches; they are never read inside this class.
    */
   public final static boolean DEBUG = false;
   public final static boolean ENABLED = true;

   /**
    * Ring buffers of capacity maxRows indexed by physical slot; a logical row lives at the same
    * index in every array.
    */
   protected Vector rowElements[];
   private int rowBaselines[];
   private int rowHeights[];
   private int rowIds[];
   /**
    * Reused by findVisibleRow, so each result is only valid until the next call.
    */
   private int lookupResult[] = new int[2];
   private boolean rowSelected[];
   /**
    * Pre-incremented before use, so ids start at 1 and 0 never names a row.
    */
   private int nextRowId; // provides unique row identifiers.
   protected Font plainFont;
   protected Font boldFont;
   protected Font italicFont;
   protected int textLeft = 4;
   /**
    * Advanced row by row during paint; only meaningful while a paint is in progress.
    */
   private int drawY; // y position of the row currently being painted
   protected int rowCount;
   private ChatPanel chatSink;
   protected String controlValue; // command sent together with the row count.
   private Scrollbar verticalScrollbar;
   private Scrollbar horizontalScrollbar;
   private boolean verticalScrollVisible = false;
   private boolean horizontalScrollVisible = false;
   private int maxRows;
   private int horizontalOverflow; // pixels of text overflowing to the right.
   /**
    * Starts at 4 for the top border, matching the 4 pixels that rowIndexAt and paint add before
    * the first row.
    */
   private int usedHeight = 4; // total height of all rows
   private int maxAdvance;
   private int lineHeight;
   private int hiddenLineCount;
   private int visibleLineCount;
   /**
    * Zero or negative; painting starts this many pixels above the top edge.
    */
   private int scrollPixels; // vertical scroll position in pixels.
   /**
    * -1 means the panel holds no rows; paint, findVisibleRow and appendRow test for that value.
    */
   private int lastRow = -1; // the row inserted most recently.
   private int firstRow; // the oldest row.
   private int wrapCount;
   /**
    * True while the user has scrolled away from the bottom; it stops new rows from auto-scrolling
    * the view.
    */
   private boolean manualScroll = false;
   /**
    * Set whenever row content or width changes, so the next paint re-measures every row for
    * horizontal overflow.
    */
   private boolean needsRelayout = false;
   private int textWidth;
   private static boolean isNetscape;
   private static boolean isNewJvm;

   protected ChatMessageListPanel(
      WorldPanel world,
      BXApplet props,
      boolean useControls,
      String maxRowsPropName,
      int defaultMaxRows,
      String bgPropName,
      String fgPropName,
      String fontSizePropName,
      String controlTagName)
   {
      super(world, props, useControls, bgPropName, fgPropName, controlTagName);
      chatSink = world.getControlBar(); // for setting controls.

      // The scrollbars are 15 pixels wide; sizes below are relative to that value.
      horizontalScrollbar = createScrollbar(Scrollbar.HORIZONTAL);
      verticalScrollbar = createScrollbar(Scrollbar.VERTICAL);

      // A missing or non-positive size falls back to 10 inside createFonts.
      createFonts(props.readInt(fontSizePropName, 10));

      // maxRows sizes every ring array; 0 would leave them empty, so it gives the default.
      maxRows = props.readIntInRange(maxRowsPropName, defaultMaxRows, 1, Integer.MAX_VALUE);
      rowIds = new int[maxRows];
      rowHeights = new int[maxRows];
      rowBaselines = new int[maxRows];
      rowSelected = new boolean[maxRows];
      rowElements = new Vector[maxRows];

      String str = System.getProperty("browser");

      if (str != null)
      {
         if (str.indexOf("Netscape") >= 0)
         {
            isNetscape = true;
         }
      }

      str = System.getProperty("java.version");

      if (str != null)
      {
         // The scrollbar maximum is computed differently for these runtimes; see
         // measureRowOverflow and updateVerticalScrollbar.
         if ((!isNetscape) && (str.compareTo("1.1") > 0))
         {
            isNewJvm = true;
         }
      }
   }

   protected ChatMessageListPanel(
      WorldPanel world,
      BXApplet props,
      String maxRowsPropName,
      int defaultMaxRows,
      String controlTagName,
      String cmd)
   {
      this(world, 
         props, 
         true, 
         maxRowsPropName, 
         defaultMaxRows, 
         "cb_list", 
         "cf_list", 
         "fs_list", 
         controlTagName);
      controlValue = cmd;
   }

   protected void createFonts(int size)
   {
      if (size < 1)
         size = 10;
      String name = getFont().getName();

      plainFont = new Font(name, Font.PLAIN, size);
      boldFont = new Font(name, Font.BOLD, size);
      italicFont = new Font(name, Font.ITALIC, size);
      setFont(plainFont);
      FontMetrics fm = getFontMetrics(plainFont);
      Dimension dim = getSize();

      maxAdvance = fm.getMaxAdvance();
      lineHeight = fm.getMaxAscent() + fm.getMaxDescent() + fm.getLeading();
      // This uses the width, not the height; placeAt later replaces it with height / lineHeight.
      visibleLineCount = dim.width / lineHeight;
   }

   protected void setControl()
   {
      // called when rowCount has changed and a control value is specified.
      setText(String.valueOf(rowCount), controlValue);
   }

   protected void setText(String param, String cmd)
   {
      if (chatSink != null)
      {
         chatSink.setText(param, cmd);
      }

      // Sending a command brings a hidden panel back into view together with its scrollbars.
      if (!isVisible())
      {
         // move me visible and adjust scrollbars.
         setPanelVisible(true);
      } // if
   } // setText

   protected void setPanelVisible(boolean visible)
   {
      setVisible(visible);
      // A scrollbar is shown only when both the panel and that bar's own flag are on.
      verticalScrollbar.setVisible(visible && verticalScrollVisible);
      horizontalScrollbar.setVisible(visible && horizontalScrollVisible);
   }

   protected int measureText(String text)
   {
      return measureText(text, plainFont);
   }

   protected void placeAt(int x, int y, int width, int height)
   {
      // Scrollbars sit in the right and bottom 15-pixel strips of the given area, and the text
      // area shrinks by each visible bar.
      verticalScrollbar.setLocation(x + width - 15, y);
      horizontalScrollbar.setLocation(x, y + height - 15);

      if (verticalScrollVisible)
         width -= 15;

      if (horizontalScrollVisible)
         height -= 15;

      verticalScrollbar.setSize(15, height);
      horizontalScrollbar.setSize(width, 15);
      needsRelayout = true;
      super.placeAt(x, y, width, height);
      // 4 pixels of border on each side, matching textLeft = 4.
      textWidth = width - 8; // account for left and right border.

      // adjust to new width!
      horizontalOverflow = 0;
      visibleLineCount = height / lineHeight;
      textLeft = 4;
      updateVerticalScrollbar();
      repaint();
   } // placeAt

   // let the layout helper object handle us like a component
   // that can be hidden and conditionally show it's scrollbars.
   public Rectangle getBounds()
   {
      Rectangle bounds = super.getBounds();
      // Adds the scrollbar strips back so the layout helper sees the full area, including the
      // bars.
      int w = verticalScrollVisible ? bounds.width + 15 : bounds.width;
      int h = horizontalScrollVisible ? bounds.height + 15 : bounds.height;

      return new Rectangle(bounds.x, bounds.y, w, h);
   }

   public void adjustmentValueChanged(AdjustmentEvent e)
   {
      Adjustable source = e.getAdjustable();
      int value = e.getValue();

      if (source instanceof Scrollbar)
      {
         if (((Scrollbar)source).getOrientation() == Scrollbar.VERTICAL)
         {
            scrollVertical(value);
         }
         else
         {
            scrollHorizontal(value);
         }
      }
   }

   protected synchronized void clear()
   {
      // remove all rows and reset all fields to
      // initial status.
      if (verticalScrollVisible)
         width += 15;

      if (horizontalScrollVisible)
         height += 15;

      setSize(width, height);
      horizontalScrollbar.setVisible(false);
      verticalScrollbar.setVisible(false);
      verticalScrollVisible = false;
      horizontalScrollVisible = false;
      needsRelayout = false;
      manualScroll = false;
      textLeft = 4;
      usedHeight = 4;
      horizontalOverflow = 0;
      hiddenLineCount = 0;
      scrollPixels = 0;
      wrapCount = 0;
      rowCount = 0;
      lastRow = -1;
      nextRowId = 0;

      for (int i = 0; i < maxRows; i++)
      {
         rowHeights[i] = 0;
         rowBaselines[i] = 0;
         rowIds[i] = 0;
         rowSelected[i] = false;

         if (rowElements[i] != null)
         {
            rowElements[i].removeAllElements();
            rowElements[i] = null;
         }
      }

      repaint();
   }

   /**
    * value is in maxAdvance steps. Example: overflow 25 px with maxAdvance 10 caps value at 3, so
    * textLeft = 4 - 30 = -26.
    */
   protected synchronized void scrollHorizontal(int value)
   {
      if (value > 0)
      {
         if ((value * maxAdvance) > horizontalOverflow)
         {
            // clamp to the number of steps covering the overflow.
            value = (horizontalOverflow + maxAdvance - 1) / maxAdvance;
         }
      }
      else
      {
         value = 0;
      }

      textLeft = 4 - (value * maxAdvance);
      repaint();
   } // scrollHorizontal

   /**
    * value counts hidden lines from the top and is clamped to 0..hiddenLineCount.
    */
   protected synchronized void scrollVertical(int value)
   {
      if (value > 0)
      {
         if (value > hiddenLineCount)
            value = hiddenLineCount;
      }
      else
      {
         value = 0;
      }

      // value is the line number to start with.
      manualScroll = value != hiddenLineCount;
      scrollPixels = -(value * lineHeight);
      repaint();
   } // scrollVertical

   protected void setRowSelected(int rowId, boolean status)
   {
      // This scans physical indices 0..rowCount-1, not the ring order from firstRow.
      for (int i = 0; i < rowCount; i++)
      {
         if (rowIds[i] == rowId)
         {
            rowSelected[i] = status;

            return;
         }
      }
   } // setRowSelected

   protected int getRowIdAt(int x, int y)
   {
      // returns the rowId of the row at y-pos or -1
      int index = rowIndexAt(x, y);

      if (index >= 0)
         return rowIds[index];

      return -1;
   } // getRowIdAt


   /**
    * Walks rows in paint order from firstRow, wrapping at maxRows, and returns the physical slot
    * whose bottom lies below y after scrolling; -1 if y is below the last row.
    */
   protected int rowIndexAt(int x, int y)
   {
      int sumHeight = 4, row = firstRow;

      for (int i = 0; i < rowCount; i++)
      {
         if (row == maxRows)
            row = 0;

         sumHeight += rowHeights[row];

         if (y < sumHeight + scrollPixels) // paint order
         {
            return row;
         }

         row++;
      } // for

      return -1;
   } // rowIndexAt

   protected void clearSelection()
   {
      for (int i = 0; i < maxRows; i++)
         rowSelected[i] = false;
   }

   // Renders the panel if visible and paints all rows
   // from the first visible one up to the last one.
   // To determine whether there is an horizontal
   // overflow the whole text of each row is measured
   // when a relayout is pending.
   public synchronized void paint(Graphics g)
   {
      // A hidden panel paints nothing, including its background.
      if (!isVisible())
         return;

      super.paint(g);

      // fill the background which is not covered by rows.
      if (image == null) // background not used?
      {
         g.setColor(background);

         if (lastRow == -1)
         {
            g.fillRect(0, 0, width, height);

         }
         else
         {
             // top border
             g.fillRect(0, 0, width, 4);
         } // if else
      } // if bg panel

      int row;
      // A null result means there are no rows or none is visible; the bottom fill is then skipped.
      int[] rowInfo = findVisibleRow();

      if (rowInfo == null)
         return;

      row = rowInfo[0];
      drawY = 4 + rowInfo[1];

      boolean overflow = false;

      // This is always true, because lastRow is at least -1.
      if (lastRow + 1 >= 0)
      {
         do
         {
            if (row == maxRows)
               row = 0;

            // clear row
            // if there is no background: set active or normal color.
            if ((image == null) || rowSelected[row]) 
            {
               // A selected row swaps colors: its background uses the foreground color, and
               // drawRowElements draws its text in background.
               g.setColor((rowSelected[row] == false) ? background : foreground);
               g.fillRect(0, drawY, width, rowHeights[row]);
            }

            // draw string and image if present.
            drawY += rowBaselines[row];

            drawRowElements(textLeft, row, g);

            // Every row is measured even once overflow is found, so horizontalOverflow ends up as
            // the widest row.
            if (needsRelayout && measureRowOverflow(row))
            {
               overflow = true;
            }

            drawY += rowHeights[row] - rowBaselines[row];
            row++;
         }
         while (row != lastRow + 1);
      } // if

      if (needsRelayout)
      {
         setHorizontalScrollVisible(overflow);
      }

      needsRelayout = false;

      // Fill the area beneath the last line if necessary.
      if ((rowCount > 0) && (image == null)) // are there areas?
      {
         g.setColor(background);
         g.fillRect(0, drawY, width, height);
      }
   } // paint


   /**
    * x advances by each segment's width; images add a 2-pixel gap. This must match the width sum
    * in measureRowOverflow.
    */
   private final void drawRowElements(int x, int row, Graphics g)
   {
      // Draws all elements of the specified row at 'drawY'.
      if ((g == null) || (rowElements[row] == null))
         return;

      int startX;

      Enumeration e = rowElements[row].elements();

      while (e.hasMoreElements())
      {
         MessageSegment elem = (MessageSegment)e.nextElement();

         if (elem.getContent() instanceof String)
         {
            String text = (String)elem.getContent();

            // Use the color of the segment or in case the row
            // is selected the background color
            g.setColor((rowSelected[row] == false) ? elem.getColor() : background);
            g.setFont(elem.getFont());
            g.drawString(text, x, drawY);

            startX = x;
            x += measureText(text, elem.getFont());

            if (elem.isUnderlined())
            {
               FontMetrics fm = getFontMetrics(elem.getFont());
               int lineY = drawY + fm.getMaxDescent() - 1;
               g.drawLine(startX, lineY, x, lineY);
            }
         }
         else if (elem.getContent() instanceof Image)
         {
            Image image = (Image)elem.getContent();

            // Images are raised by their vertical offset so they sit centred on the text baseline.
            g.drawImage(image, x, drawY - elem.getVerticalOffset(), background, this);
            x += image.getWidth(this) + 2;
         }
      } // while
   } // drawRowElements


   /**
    * Ids at or below 0 are ignored because row ids start at 1. Later rows shift one slot toward
    * the removed one to keep the ring packed.
    */
   protected synchronized void removeRow(int rowId)
   {
      if (rowId <= 0)
         return;

      int i = firstRow;
      int j = firstRow + 1;
      boolean found = false;

      for (int k = 0; k < rowCount; k++)
      {
         if (i == maxRows)
            i = 0;

         if (j == maxRows)
            j = 0;

         if (rowIds[i] == rowId)
         {
            found = true;
            usedHeight -= rowHeights[i];
         }

         if (found)
         {
            rowIds[i] = rowIds[j];
            rowHeights[i] = rowHeights[j];
            rowBaselines[i] = rowBaselines[j];
            rowSelected[i] = rowSelected[j];
            rowElements[i] = rowElements[j];
         }

         i++;
         j++;
      } // for

      if (!found)
         return;

      if (i == maxRows)
         i = 0;

      // After the loop, i points at the slot past the old newest row, which is emptied. In a full
      // ring that slot is the oldest row, whose copy now fills the newest slot: that slot is emptied.
      if (rowCount == maxRows)
      {
         i = lastRow;
         rowElements[i] = null; // shared with the oldest row, which keeps them
      }
      rowIds[i] = 0;
      rowHeights[i] = 0;
      rowBaselines[i] = 0;
      rowSelected[i] = false;

      if (rowElements[i] != null)
      {
         rowElements[i].removeAllElements();
         rowElements[i] = null;
      }

      if (found)
      {
         if (rowCount > 0)
            rowCount--;

         // Moves lastRow back and wraps it to the end of the ring when it reaches the start.
         if ((lastRow <= 0) && (rowCount != 0))
         {
            lastRow = maxRows - 1;
         }
         else
         {
            lastRow--;
         }

         updateVerticalScrollbar();
         needsRelayout = true;
         repaint();
      }
   } // removeRow

   /**
    * Like setRowSelected, this searches physical slots 0..rowCount-1. If the row's height changes,
    * usedHeight and the scrollbar are adjusted.
    */
   protected synchronized void updateRow(
      int rowId,
      String text,
      Font font,
      Image image)
   {
      // replaces the content of the row with the given id.
      for (int i = 0; i < rowCount; i++)
      {
         if (rowIds[i] == rowId)
         {
            if (rowElements[i] != null)
            {
               rowElements[i].removeAllElements();
            } // if

            if (font == null)
            {
               font = plainFont;
            } // if

            int prevHeight = rowHeights[i];

            // The new segments are positioned from the current textLeft and carry no color, so the
            // foreground is not applied.
            rowElements[i] = createRowElements(image, text, null, font);
            layoutRow(i);

            if (prevHeight != rowHeights[i])
            {
               // usedHeight shifts by the height difference; no row was added, so the view stays.
               usedHeight += rowHeights[i] - prevHeight;
               updateVerticalScrollbar();
            }

            needsRelayout = true;

            return;
         } // if
      } // for
   } // updateRow

   protected int addRow(String text, Image image, Color color, Font font)
   {
      return appendRow(createRowElements(image, text, color, font));
   }

   // Simply adds a new row at the end.
   // Returns a unique number of the new row.
   protected synchronized int appendRow(Vector elements)
   {
      if (lastRow == -1)
      {
         firstRow = 0;
      } // if

      lastRow++;

      // On the first wrap the newest row takes slot 0, so the oldest becomes slot 1.
      if (lastRow == maxRows)
      {
         lastRow = 0;
         firstRow = 1;
      }
      else if (firstRow != 0)
      {
         // Uses maxRows rather than maxRows - 1 as the limit; the loops that read firstRow turn
         // maxRows back into 0.
         firstRow = (firstRow < maxRows) ? firstRow + 1 : 0;
      }

      // row id's start at 1 to allow zero as 
      // an error identifier.
      rowIds[lastRow] = ++nextRowId;
      rowSelected[lastRow] = false; // the overwritten row may have been selected

      if (rowCount < maxRows)
      {
         rowCount++;
      }
      else
      {
         // subtract the height of the overwritten row.
         usedHeight -= rowHeights[lastRow];
      }

      rowElements[lastRow] = elements;
      layoutRow(lastRow);
      onRowAdded(lastRow);
      needsRelayout = true;

      return nextRowId;
   } // appendRow

   /**
    * Returns the slot of the first row whose bottom is at or below y 0 after scrolling, plus that
    * row's top y relative to the 4-pixel border.
    */
   private int[] findVisibleRow()
   {
      // Returns the first row which can be seen at current
      // scroll offset position and it's top y-position.
      if (lastRow == -1)
         return null;

      int rowIdx, rowTop;

      rowTop = scrollPixels;
      rowIdx = firstRow;

      do {
         if (rowIdx == maxRows)
            rowIdx = 0;

         if (rowHeights[rowIdx] >= 0) // has height?
         {
            rowTop += rowHeights[rowIdx];

            if (rowTop >= 0) // visible?
            {
               lookupResult[0] = rowIdx;
               lookupResult[1] = rowTop - rowHeights[rowIdx];

               return lookupResult;
            }
         }
      }
      while (rowIdx++ != lastRow); // the newest row is tested too

      return null;
   }

   private Scrollbar createScrollbar(int orientation)
   {
      // Range and visible amount start at 0; the real values are set once content overflows.
      Scrollbar sb = new Scrollbar(orientation, 0, 0, 0, 0);

      sb.setBackground(Color.lightGray);
      sb.setBlockIncrement(10);
      sb.setVisible(false);
      sb.addAdjustmentListener(this);
      parent.add(sb);

      return sb;
   } // createScrollbar

   /**
    * Showing the bar takes 15 pixels from height and hiding it gives them back; nothing
    * happens if the state is unchanged.
    */
   private void setHorizontalScrollVisible(boolean status)
   {
      // turns the horizontal scrollbar on or off.
      if (((!status) && horizontalScrollVisible) 
      || (status && (!horizontalScrollVisible)))
      {
         if ((!status) && horizontalScrollVisible)
         {
            // remove a bar.
            horizontalScrollbar.setVisible(false);
            horizontalScrollVisible = false;
            height += 15; // to bottom of component

            // reset it.
            textLeft = 4;
         }
         else
         {
            horizontalScrollVisible = true;

            if (isVisible())
               horizontalScrollbar.setVisible(true);
            height -= 15;
         }

         verticalScrollbar.setSize(15, height);
         setSize(width, height);
         updateVerticalScrollbar();
      }
   }

   /**
    * Overflow is the row width minus textWidth. Example: a 530-pixel row in a 500-pixel text width
    * with maxAdvance 10 gives 3 steps.
    */
   private boolean measureRowOverflow(int row)
   {
      // measures the width of the row, updates the horizontal
      // scrollbar range and returns whether the row overflows.
      int width = 0;

      if (rowElements[row] == null)
         return false;

      Enumeration e = rowElements[row].elements();

      while (e.hasMoreElements())
      {
         MessageSegment elem = (MessageSegment)e.nextElement();

         if (elem.getContent() instanceof String)
         {
            width += measureText((String)elem.getContent(), elem.getFont());
         }
         else if (elem.getContent() instanceof Image)
         {
            width += ((Image)elem.getContent()).getWidth(this) + 2;
         }
      } // while

      if (width > textWidth)
      {
         int val = width - textWidth;

         if (val > horizontalOverflow)
         {
            horizontalOverflow = val;

            int overflowSteps = (horizontalOverflow + maxAdvance - 1) / maxAdvance;
            int scrollValue = 0;
            int visible = (textWidth / maxAdvance);
            int maximum = overflowSteps;

            // On these runtimes the maximum includes the visible amount so the full range can be
            // scrolled.
            if (isNetscape || isNewJvm)
               maximum += visible;

            if (horizontalScrollVisible)
               scrollValue = horizontalScrollbar.getValue();

            horizontalScrollbar.setValues(scrollValue, visible, 0, maximum);
         }

         return true;
      }

      return false;
   } // measureRowOverflow


   private synchronized void updateVerticalScrollbar()
   {
      int hidden = 0;
      // Adding lineHeight - 1 makes the division round up. Example: 5 px over with a 12 px line
      // gives 16 / 12 = 1 hidden line.
      int overHeight = usedHeight - height + lineHeight - 1; // force round up in division

      if (overHeight < 1)
      {
         hidden = 0;
      }
      else
      {
         hidden = overHeight / lineHeight;
      }

      if (hidden != hiddenLineCount)
      {
         // automatic scrolling behaviour.
         if (!manualScroll)
            scrollPixels -= ((hidden - hiddenLineCount) * lineHeight);

         int maximum = hidden;
         int linesDisplayed = visibleLineCount;

         if (isNetscape || isNewJvm)
            maximum += linesDisplayed;

         // Showing the vertical bar takes 15 pixels from the width; hiding it gives them back
         // further down.
         if ((!verticalScrollVisible) && (hidden > 0))
         {
            textWidth -= 15;
            width -= 15;
            setSize(width, height);
            horizontalScrollbar.setSize(width, 15);

            if (isVisible())
               verticalScrollbar.setVisible(true);
            verticalScrollVisible = true;
            // Setting the value to the maximum jumps to the bottom.
            verticalScrollbar.setValues(maximum, linesDisplayed, 0, maximum);
         }
         else if (verticalScrollVisible && (hidden > 0))
         {
            if (!manualScroll)
            {
               verticalScrollbar.setValues(maximum, linesDisplayed, 0, maximum);
            }
            else
            {
               verticalScrollbar.setValues(
                  verticalScrollbar.getValue(), 
                  linesDisplayed, 
                  0, 
                  maximum);
            }
         }
         else if (verticalScrollVisible && (hidden <= 0))
         {
            verticalScrollbar.setVisible(false);
            verticalScrollVisible = false;
            manualScroll = false;
            scrollPixels = 0;

            textWidth += 15;
            width += 15;
            setSize(width, height);
            horizontalScrollbar.setSize(width, 15);
         }

         hiddenLineCount = hidden;
      }
   } // updateVerticalScrollbar

   private void onRowAdded(int row)
   {
      // adjust scrollbar-area and current scroll offset
      // when maximum has been exceeded.
      usedHeight += rowHeights[row];
      updateVerticalScrollbar();

      // Runs only after the ring is full, when each new row replaces the oldest one.
      if (rowCount == maxRows)
      {
         wrapCount++;

         // Manual scrolling is active and the oldest line is overwritten:
         // keep the manually scrolled view by moving one line up.
         if (manualScroll && (wrapCount > 1) && (verticalScrollbar.getValue() > 0))
         {
            scrollPixels += lineHeight;
            verticalScrollbar.setValue(verticalScrollbar.getValue() - 1);
         }
      }
   } //  onRowAdded

   /**
    * A row's height is the tallest ascent plus descent among its segments, or its tallest image if
    * that is larger, plus the largest leading.
    */
   private void layoutRow(int row)
   {
      // Take any segment into account, since there can be
      // different fonts, sizes etc. in the same row.
      int maxAscent = 0;
      int maxDescent = 0;
      int maxLeading = 0;
      int maxHeight = 0;
      int imageHeight = 0;
      int baseline;

      Enumeration e = rowElements[row].elements();

      while (e.hasMoreElements())
      {
         MessageSegment elem = (MessageSegment)e.nextElement();

         if (elem.getContent() instanceof String)
         {
            FontMetrics fm = getFontMetrics(elem.getFont());

            if (maxAscent < fm.getMaxAscent())
               maxAscent = fm.getMaxAscent();

            if (maxDescent < fm.getMaxDescent())
               maxDescent = fm.getMaxDescent();

            if (maxLeading < fm.getLeading())
               maxLeading = fm.getLeading();
         }
         else if (elem.getContent() instanceof Image)
         {
            elem.updateImageHeight();

            if (imageHeight < elem.getImageHeight())
               imageHeight = elem.getImageHeight();
         }
      } // while

      if (imageHeight > (maxAscent + maxDescent))
      // an image overwrites the plain text height requirements?
      {
         maxHeight = imageHeight + maxLeading;
         // Centres the text baseline within the image height.
         baseline = (imageHeight + maxAscent - maxDescent) / 2;
      }
      else
      {
         maxHeight = maxAscent + maxDescent + maxLeading;
         baseline = maxAscent;
      }

      // Determine leading and vertical offset of each element.
      e = rowElements[row].elements();

      while (e.hasMoreElements())
      {
         MessageSegment elem = (MessageSegment)e.nextElement();

         elem.setLeading(maxLeading);

         if (elem.getContent() instanceof Image)
         {
            elem.setVerticalOffset((elem.getImageHeight() + maxAscent - maxDescent) / 2);
         }
      } // while

      rowHeights[row] = maxHeight;
      rowBaselines[row] = baseline;
   } // layoutRow

   private Vector createRowElements(
      Image image,
      String text,
      Color color,
      Font font)
   {
      // creates all text segments to hold the font, color 
      // and position of every part
      int offset = textLeft;
      Vector elements = new Vector(2);

      if (image != null)
      {
         // The image takes its width plus 1 pixel before the text starts.
         offset += image.getWidth(this) + 1;
         elements.addElement(new MessageSegment(textLeft, offset, image, null, null));
      }

      if (text != null)
      {
         if (font == null)
         {
            font = plainFont;
         }

         if (color == null)
         {
            color = foreground;
         }

         elements.addElement(new MessageSegment(
            offset, 
            measureText(
               text, 
               font), 
            text, 
            font, 
            color));
      }

      return elements;
   }

   /**
    * 1 selects bold, 2 italic, and any other value plain.
    */
   protected Font getFontForStyle(int emphasis)
   {
      Font target = plainFont;

      switch (emphasis)
      {
         case 1:
            target = boldFont;
            break;

         case 2:
            target = italicFont;
            break;

         default:
            break;
      }

      return target;
   }
}
