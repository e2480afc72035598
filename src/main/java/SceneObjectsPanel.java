import java.awt.event.MouseEvent;

class SceneObjectsPanel
        extends ObjectPanel
{

    protected SceneObjectsPanel(WorldPanel parent, BXApplet ui, int opt)
    {
        super(parent, ui, "u_obp", UiStrings.messages[57]);

        // disable controls if necessary
        if ((opt & WorldPanel.FLAG_AVATARS) != 0 || (opt & WorldPanel.FLAG_ROOMS) != 0)
            setVisible(false);
    }

    /**
     * Overrides the superclass method to request latest scene when the list is empty.
     */
    protected void setControl()
    {
        super.setControl();
        if (rowCount == 0) // list is empty
        {
            // Without a current room the request is sent with a null roster.
            Identity room = client.get_curRoom();
            ContactList cl = null;
            if (room != null)
                cl = room.getActiveRoster();
            client.requestSceneObjects(cl);
        }
    }

    protected void refreshSceneObjects()
    {
        super.addItems(client.get_curScene().sceneObjects.elements());
        // update the control
        if (isVisible())
            setControl();
    }

    public void mousePressed(MouseEvent evt)
    {
        int row = getRowIdAt(evt.getX(), evt.getY());
        // show object menu
        showMenu(evt.getX(), evt.getY(), client.get_curScene().findSceneObject(row));
    }
}
