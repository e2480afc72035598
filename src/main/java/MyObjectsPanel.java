import java.awt.event.MouseEvent;

class MyObjectsPanel
        extends ObjectPanel
{

    public MyObjectsPanel(WorldPanel parent, BXApplet ui, int opt)
    {
        super(parent, ui, "u_obo", UiStrings.messages[58]);

        // Hidden when the avatar, room or object list is shown.
        if ((opt & WorldPanel.FLAG_AVATARS) != 0 || (opt & WorldPanel.FLAG_ROOMS) != 0
                || (opt & WorldPanel.FLAG_OBJECTS) != 0)
            setVisible(false);
    }

    /**
     * Overrides the superclass method to request mycontent when the list is empty.
     */
    public void setControl()
    {
        super.setControl();
        // An empty list triggers a request for the user's objects; rows are added later through
        // onCheckObjects.
        if (rowCount == 0) // list is empty
            client.requestMyObjects();
    }

    public void onCheckObjects()
    {
        super.addItems(client.get_curScene().myObjects.elements());

        // update the control
        if (isVisible())
            setControl();
    }

    public void mousePressed(MouseEvent evt)
    {
        int row = getRowIdAt(evt.getX(), evt.getY());
        // show object menu
        showMenu(evt.getX(), evt.getY(), client.get_curScene().findMyObject(row));
    }
}
