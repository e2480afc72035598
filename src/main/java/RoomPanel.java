import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Lists the scenes; the current scene gets its own icon and a bold font.
 */
class RoomPanel
        extends ChatMessageListPanel
{

    // images used to represent-
    private Image sceneImage, // current scene
            defaultImage; // other scenes

    // scene which is currently selected (right-clicked)
    private Identity selectedRoom;

    public RoomPanel(WorldPanel world, BXApplet applet, int opt)
    {
        super(world, applet, "i_room", 300, "u_room", UiStrings.messages[49]);

        sceneImage =
                applet.loadImageParam("u_scme");
        defaultImage =
                applet.loadImageParam("u_scdef");

        // continue popup menu, display 'open scene' command
        menu.addMenuItem(UiStrings.messages[63], "o");
        // optional scene objects command
        if ((opt & WorldPanel.FLAG_OBJECTS) != 0)
        {
            menu.addSeparator();
            menu.addMenuItem(UiStrings.messages[60], "r"); // scene objects
        }

        // optionally hidden
        if ((opt & WorldPanel.FLAG_AVATARS) != 0)
            setVisible(false);
    }

    /**
     * Handles user commands from the popup menu. The selected scene
     * is subject to a single command.<br>
     * <code>client</code> is notified to handle the command.
     * 
     * @param e
     *            object describing the user action event
     */
    public void actionPerformed(ActionEvent e)
    {
        if (selectedRoom == null)
            return;

        String cmd = e.getActionCommand();
        // handle room request
        if (cmd.equals("o"))
        {
            // The open-scene order is: close the peer, switch tab, then connect to the selected
            // room.
            client.onPeerClosedByMe();
            parent.clearPanelsFrom(2);
            client.connect2Room(selectedRoom);
        }
        else if (cmd.equals("r"))
        {
            // close the panel
            setPanelVisible(false);
            // request scene objects
            client.requestSceneObjects(selectedRoom.getActiveRoster());
            parent.refreshObjectPanel();
        }
    }

    protected void setControl()
    {
        super.setControl();
        // Each refresh of the control also requests a fresh scene list.
        client.requestSceneList();
    }

    protected void addItems(Enumeration e)
    {
        if (e == null)
            return;

        while (e.hasMoreElements())
        {
            Identity room = (Identity) e.nextElement();
            int rank = room.getRank();
            // A roster index of 0 or less means the scene has gone, so its row is removed.
            if (room.getRosterIndex() > 0)
            {
                Image img = defaultImage;
                Font f = plainFont;
                if (room == client.get_curRoom())
                {
                    img =
                            sceneImage;
                    f =
                            boldFont;
                }
                // format "(id) name"
                String text =
                        new StringBuffer(" (").append(room.getRosterIndex()).append(") ").
                         append(room.getName()).toString();

                if (rank < 1)
                    room.setRank(addRow(text, img, foreground, f));
                else
                    updateRow(rank, text, f, img);
            }
            else
            {
                removeRow(rank);
                room.setRank(-1);
            }
        }

        repaint();
    }

    public void mousePressed(MouseEvent evt)
    {
        // check the selected row
        int id = getRowIdAt(evt.getX(), evt.getY());
        selectedRoom = client.findRoomByHandle(id);
        if (selectedRoom != null)
        {
            // show the popup menu, disabling any item which applies
            // to the currently entered scene
            int itemIndex = menu.getItemIndex("o");
            int objectIndex = menu.getItemIndex("r");
            // "Open" is enabled only for other scenes and "scene objects" only for the current
            // scene.
            boolean current = (selectedRoom == client.get_curRoom());
            menu.setEnabled(itemIndex, !current);
            menu.setEnabled(objectIndex, current);
            menu.show(evt.getX(), evt.getY());
        }
    }
}
