import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Enumeration;

/**
 * Handles the display of objects inside the current scene,
 * objects for all scenes, and objects of the local user.
 */
class ObjectPanel
        extends ChatMessageListPanel
{

    // image used for object rows
    private Image objectImage;

    private BaseEntity selected;

    protected ObjectPanel(WorldPanel parent, BXApplet ui, String title,
            String command)
    {
        super(parent, ui, "i_obj", 100, title, command);

        // initialize default object image
        objectImage =
                ui.loadImageParam("u_obj");
    }

    protected void addItems(Enumeration e)
    {
        if (e == null)
            return;

        while (e.hasMoreElements())
        {
            BaseEntity oe = (BaseEntity) e.nextElement();

            // Entries without a row are added; the rest are refreshed in place.
            if (oe.getRank() < 1)
                oe.setRank(addRow(oe.getName(), objectImage,
                        foreground, plainFont));
            else
                updateRow(oe.getRank(), oe.getName(), plainFont, objectImage);
        }

        // refresh display
        repaint();
    }

    protected void removeRow(int row)
    {
        // delete the row and update control
        super.removeRow(row);

        // update the control
        if (isVisible())
            setControl();
    }

    /**
     * Rebuilds the popup menu for this object and remembers it for actionPerformed.
     */
    protected void showMenu(int x, int y, BaseEntity oe)
    {
        if (oe == null)
            return;

        selected =
                oe;

        // remove all items from index 2 on
        try
        {
            // Removes items until removeItem throws, keeping only the first two fixed entries.
            while (true)
                super.menu.removeItem(2);
        }
        catch (Exception ex)
        {
        }

        // add properties with 'a' command prefix to the menu
        for (Enumeration e = oe.getProperties().keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            // look up property label
            String value = (String) oe.getProperties().get(key);

            // skip movement as only used internally
            if (key.charAt(0) == 'a' && !key.equals("aMOV"))
                super.menu.addMenuItem(value, key);
        }
        super.menu.show(x, y);
    }

    /**
     * Handles popup menu commands by passing the matching property
     * of the selected object to the user interface.
     * 
     * @param evt
     *            object describing the user action.
     */
    public void actionPerformed(ActionEvent evt)
    {
        String key,
                value,
                command =
                        evt.getActionCommand();

        if (command.equals("cancel"))
            return;

        // context menu action
        if (selected != null)
        {
            for (Enumeration e = selected.getProperties().keys(); e
                    .hasMoreElements();)
            {
                key =
                        (String) e.nextElement();
                value =
                        (String) selected.getProperties().get(key);

                // The menu command is the property key, so the first key that matches triggers the
                // action.
                if (command.equals(key))
                {
                    parent.startRequest(selected, key, value);
                    return;
                }
            }
        }
    }

}
