/*
 * A small non-modal yes/no dialog that shows one bold message above two bold buttons, centres
 * itself on the screen and gives focus to the first button. Pressing either button, or Enter on a
 * focused button, hides and disposes the dialog and then reports it to the WorldPanel controller
 * through peerRequestFinished. Subclasses override action to act on the chosen button before
 * calling this class's action, which does the closing.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;

class ButtonDialog extends Dialog {
    protected WorldPanel controller;
    protected Button okButton, cancelButton;

    public ButtonDialog(Frame parent, WorldPanel controller,
                        String title, String infoStr, String okStr, String cancelStr)
    {
		// The third constructor argument is false, so the dialog is non-modal and the constructor
		// returns as soon as the dialog is shown.
		super(parent, "Chat Client" + title, false);

        this.controller = controller;

        // layout
		Panel formPanel = new Panel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(20, 10, 20, 20);
        formPanel.setLayout(layout);
        layout.setConstraints(formPanel, c);

        setLayout(layout);
        layout.setConstraints(this, c);
        
        Font bfont = new Font(getFont().getName(), Font.BOLD, getFont().getSize());

        Label l = new Label(infoStr, Label.CENTER);
        l.setFont(bfont);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(0, 0, 0, 0);
        layout.setConstraints(l, c);
        formPanel.add(l);

        // buttons
        c.insets = new Insets(20, 30, 10, 0);
        // RELATIVE followed by REMAINDER puts the OK button and the cancel button side by side on
        // the row under the label.
        c.gridwidth = GridBagConstraints.RELATIVE;
		okButton = new Button(okStr);
        okButton.setFont(bfont);
		layout.setConstraints(okButton, c);
        formPanel.add(okButton);

		c.gridwidth = GridBagConstraints.REMAINDER;
		cancelButton = new Button(cancelStr);
        cancelButton.setFont(bfont);
		layout.setConstraints(cancelButton, c);
        formPanel.add(cancelButton);

        add(formPanel);
        pack();


        // show centered
        setLocation(getToolkit().getScreenSize().width/2 - getSize().width/2,
                    getToolkit().getScreenSize().height/2 -getSize().height/2);

        // Focus goes to the OK button, so Enter right after the dialog opens picks OK.
        okButton.requestFocus();
        setVisible(true);
    }

    /**
     * The dialog is hidden and disposed before the controller is told, so the controller is passed
     * a dialog that has already closed.
     */
    protected void closeDialog() {
		setVisible(false);
        dispose();
    	controller.peerRequestFinished(this);
	}


    /**
     * Both buttons close the dialog in the same way; any difference between OK and cancel is
     * handled by subclasses before they call this method.
     */
    public boolean action(Event event, Object arg) {
        if (event.target == okButton || event.target == cancelButton) {
            closeDialog();
            return true;
    	}
		return super.action(event, arg);
	}

    public boolean handleEvent(Event event) {
        if (event.id == Event.KEY_PRESS) {
            // Enter acts like pressing the focused button; Tab moves focus
            // between the two buttons.
            if (event.key == Event.ENTER) {
                // The key event's target becomes the arg, so Enter closes the dialog only when one
                // of the two buttons has focus; for any other target the event goes on to the
                // superclass action.
                action(event, event.target);
                return true;
            } else if (event.key == Event.TAB) {
                if (event.target == okButton) {
                    cancelButton.requestFocus();
                }
                else
                if (event.target == cancelButton) {
                    okButton.requestFocus();
                }
            }
        }
        return super.handleEvent(event);
    }

    /**
     * Focus given to the dialog window itself is passed on to the OK button; focus events for
     * other targets return false and are not handled.
     */
    public boolean gotFocus(Event event, Object arg) {
		if (event.target == this) {
			okButton.requestFocus();
			return true;
		}
		return false;
	}
}
