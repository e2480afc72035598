/*
 * A yes/no dialog that, on OK, asks the WorldPanel's UI controller to request objects using the
 * stored entity's label and title; cancel only closes the dialog.
 */
import java.awt.Event;
import java.awt.Frame;

class RequestObjectsDialog extends ButtonDialog {
    /**
     * The entity passed in at construction; its label and title go into the request.
     */
    private BaseEntity request;

    protected RequestObjectsDialog(Frame parent, WorldPanel controller,
                                   BaseEntity request, String userName) {
        super(parent, controller,
              UiStrings.messages[70],
              UiStrings.messages[71] + userName + UiStrings.messages[72] + "?",
              UiStrings.messages[68], UiStrings.messages[69]);
        this.request = request;
    }

    public boolean action(Event event, Object arg) {
        if (event.target == okButton) {
            // request the clients
			controller.getUiController().requestObjects(request, request.getLabel(), request.getTitle());
	    }
        // The base class closes the dialog for both buttons, so cancel sends nothing.
        return super.action(event, arg);
	}
}
