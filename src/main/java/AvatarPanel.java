import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Handles the display of users in the current world.
 */
class AvatarPanel
        extends ChatMessageListPanel
{

    // private images
    private Image[] icons;

    // configurable items
    private boolean showCount, showEvents;

    // avatar which is currently selected (right-clicked)
    private Avatar selected;

    /**
     * FLAG_ROOMS in opt allows the member count to be shown together with b_count.
     */
    protected AvatarPanel(WorldPanel world, BXApplet applet, int opt)
    {
        super(world, applet, "i_name", 300, "u_name", applet

        .readString("namelst", null));

        // load avatar status icons
        final String[] s =
            { "u_ignore", "u_me", "u_pro", "u_bx3d", "u_std", "u_bot", "u_lite" };
        icons =
                new Image[s.length];

        for (int i =
                0; i < s.length; i++)
            icons[i] =
                    applet.loadImageParam(s[i]);

        // read/override configuration settings
        showCount =
                applet.readBoolean("b_count", true) && (opt & WorldPanel.FLAG_ROOMS) != 0;
        showEvents =
                this.applet.readBoolean("b_events", false);

        menu.create(opt);
    }

    /**
     * Handles user commands from the popup menu. Any selected avatar
     * is effected.
     * 
     * @param e
     *            object describing the user action event
     */
    public void actionPerformed(ActionEvent e)
    {
        if (selected != null)
        {
            parent.handleAvatarAction(e, selected.getIndexOrZero());
        }
    }

    public void mousePressed(MouseEvent evt)
    {
        // check the selected row
        int row = getRowIdAt(evt.getX(), evt.getY());
        // A click outside any row selects nothing, so actions from the popup are ignored.
        selected = client.findAvatarByHandle(row);
        if (selected != null)
        {
            // show the popup menu
            menu.show(selected, evt.getX(), evt.getY(), client.peerEstablished());
        }
    }

    protected void setControl()
    {
        // show avatar count
        String count =
                String.valueOf(rowCount);

        // optionally show the number of all scene members
        if (showCount)
            count +=
                    "/" + client.get_allSceneMembers();

        // set control
        String text =
                (controlValue != null) ? controlValue : client.get_sceneName();
        super.setText(count, text);
    }

    protected void showAvatar(Avatar av)
    {
        clear();
        addAvatar(av);

        // update the control
        if (isVisible())
            setControl();
    }

    protected void setAvatars(ChatSession scene)
    {
        // check if avatar list is null
        Enumeration e = scene.getMembers();
        // A null member list leaves the current rows unchanged.
        if (e == null)
            return;

        while (e.hasMoreElements())
        {
            Avatar av = (Avatar) e.nextElement();

            // valid avatar
            if (av.isFromProfile() || av.getName() == null)
                continue;

            addAvatar(av);
        }
        repaint();

        // update the control
        if (isVisible())
            setControl();
    }

    /**
     * Adds a new entry in the presence list for this avatar.
     * 
     * @param avatar
     *            avatar object to add
     */
    private void addAvatar(Avatar avatar)
    {
        // already listed
        Font f;
        // A rank of 1 or more means the avatar already has a row, so it is never added twice.
        if (avatar.getRank() >= 1)
            return;

// User is ignored.
if(avatar.isIgnored()){
f = boldFont;
}// end if user is ignored.

// User is not ignored.
else{
// Regular, plain font.
f = plainFont;
}// end else if user is not ignored.

        // render the entry as a row
        avatar.setRank(addRow(avatar.getDisplayName(), iconFor(avatar),
                foreground, f));
        repaint();

        if (showEvents)
            if (!avatar.isFromProfile()) // not for local user
                parent.onProgress(avatar.getDisplayName() +
                        UiStrings.messages[45]);
    }

    /**
     * Updates the corresponding row and text of the specified avatar.
     * It the row is not found, the avatar is added to the list.The icon
     * is updated based on current relationship and style.
     * 
     * @param avatar
     *            <code>Avatar</code> object to update
     */
    protected void updateAvatar(Avatar avatar)
    {
        if (avatar == null)
            return;

        // select the row of the whisper target, deselect the others
        if (avatar.isWhisperTarget())
            selectAvatar(avatar);
        else
            setRowSelected(avatar.getRank(), false);

        // highlight the text if appropriate
        boolean highlight =
                avatar.isInPrivateChat() || avatar.isIgnored();
        int rank =
                avatar.getRank();

        // A rank of 0 or less means no row yet, so the avatar is added instead.
        if (rank > 0)
            updateRow(rank, avatar.getDisplayName(), getFontForStyle(highlight
                    ? 1 : 0), iconFor(avatar));
        else
            addAvatar(avatar);

        repaint();
    }

    /**
     * Removes the corresponding row and text of the specified avatar.
     * If the row is not found, no action is taken.
     * 
     * @param avatar
     *            <code>Avatar</code> object to remove
     */
    protected void removeAvatar(Avatar avatar)
    {
        if (avatar == null)
            return;

        int rank =
                avatar.getRank();

        if (rank > 0)
        {
            removeRow(rank);
            avatar.setRank(-1);

            if (showEvents)
                parent.onProgress(avatar.getDisplayName() +
                        UiStrings.messages[46]);

            // update the control
            if (isVisible())
                setControl();
        }
    }

    private Image iconFor(Avatar av)
    {
        Image r;
        int status = av.getStatusCode();

        // The checks run in order, so the ignore flag outranks the profile flag, which outranks the
        // status code. Unlisted codes show no icon.
        if (av.isIgnored())
        {
            r =
                    icons[0];
        }
        else if (av.isFromProfile())
        {
            r =
                    icons[1];
        }
        else if (status == Avatar.STATUS_PRO)
        {
            r =
                    icons[2];
        }
        else if (status == Avatar.STATUS_3D)
        {
            r =
                    icons[3];
        }
        else if (status == Avatar.STATUS_STANDARD)
        {
            r =
                    icons[4];
        }
        else if (status == Avatar.STATUS_BOT)
        {
            r =
                    icons[5];
        }
        else if (status == Avatar.STATUS_LITE)
        {
            r =
                    icons[6];
        }
        else
        {
            r =
                    null;
        }

        return r;
    }

    protected void selectAvatar(Avatar av)
    {
        if (av == null)
            return;

        // set only one avatar selected at a time
        clearSelection();
        setRowSelected(av.getRank(), true);
        repaint();
    }
}
