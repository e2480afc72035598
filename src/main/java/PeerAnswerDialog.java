import java.awt.Event;
import java.awt.Frame;

class PeerAnswerDialog extends ButtonDialog {

    protected PeerAnswerDialog(Frame parent, WorldPanel controller,
                                   String userName) {
        super(parent, controller,
              LocalizedText.strings[74],
              userName + LocalizedText.strings[75],
              LocalizedText.strings[76], LocalizedText.strings[77]);
    }

    public boolean action(Event event, Object arg) {
        if (event.target == okButton) {
            // accept
			controller.getUiController().sendPeerAnswer((short) 1);
	    }
		else if (event.target == cancelButton) {
            // decline
			controller.getUiController().sendPeerAnswer((short) 2);
	    }
        return super.action(event, arg);
	}
}
