/*
 * A yes/no dialog that asks the user whether to accept a peer request from the named user and
 * sends the answer through the WorldPanel's UI controller before the base dialog closes itself.
 */
import java.awt.Event;
import java.awt.Frame;

class PeerAnswerDialog extends ButtonDialog {

    protected PeerAnswerDialog(Frame parent, WorldPanel controller,
                                   String userName) {
        super(parent, controller,
              UiStrings.messages[74],
              userName + UiStrings.messages[75],
              UiStrings.messages[76], UiStrings.messages[77]);
    }

    public boolean action(Event event, Object arg) {
        if (event.target == okButton) {
            // accept
			controller.getUiController().sendPeerAnswer((short) 1);
	    }
		else if (event.target == cancelButton) {
            // decline
			controller.getUiController().sendPeerAnswer(GameClient.ANSWER_DENY);
	    }
        // The base class closes the dialog for either button, after the answer has been sent.
        return super.action(event, arg);
	}
}
