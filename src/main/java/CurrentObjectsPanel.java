/*
 * Shows the current scene's objects in a list titled with an avatar's name. refreshObjects loads
 * the rows and, while visible, showObject records the avatar and sets the count and title; a click
 * opens the inherited object menu for that row.
 */
import java.awt.event.MouseEvent;

class CurrentObjectsPanel
        extends ObjectPanel
{

    // avatar whose objects are shown
    private Avatar selected;

    protected CurrentObjectsPanel(WorldPanel page, BXApplet ui)
    {
        super(page, ui, "u_oba", null);
        setVisible(false);
    }

    protected void refreshObjects(Avatar selected)
    {
        super.addItems(client.get_curScene().currentObjects.elements());

        // update the control
        if (isVisible())
            showObject(selected);
    }

    protected void updateObject(int row, Avatar obj)
    {
        // Changes for any avatar other than the one last shown are ignored; the check compares
        // references.
        if (selected != obj)
            return;

        removeRow(row);
        if (isVisible())
            showObject(obj);
    }

    protected void showObject(Avatar obj)
    {
        if (obj == null)
            return;

        // Kept so updateObject can tell whether a change concerns the shown avatar.
        this.selected =
                obj;
        // show all current objects
        setText(String.valueOf(rowCount),
                new StringBuffer(UiStrings.messages[64]).append(obj.getName()).toString());
    }

    public void mousePressed(MouseEvent evt)
    {
        int row = getRowIdAt(evt.getX(), evt.getY());
        // show object menu
        showMenu(evt.getX(), evt.getY(), client.get_curScene().findCurrentObject(row));
    }
}
