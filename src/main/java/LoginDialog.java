/*
 * A modal login form that collects a display name and, in account mode, also a user id (checked
 * for an e-mail-like shape) and a password, and writes them into the ClientApi session. Every
 * component is added through addLabel and addTextField, which change one shared GridBagConstraints
 * object, so the order of those calls sets the layout. Enter and Tab key presses, and the submit
 * button, are routed to handleFieldEvent, which checks the fields, moves focus and finally calls
 * submit. submit hides and disposes the dialog.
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
import java.awt.TextField;

class LoginDialog extends Dialog {
    private final static boolean FLAG_FALSE = false;
    private final static boolean FLAG_TRUE = true;

	private ClientApi session;
    /**
     * Set once in the constructor; it decides whether the user id and password fields exist, so
     * both fields stay null when it is false.
     */
    private boolean withAccount = false;
    
    private TextField nameField, userIdField, passwordField;
    private Button submitButton;

	/**
	 * Shared by addLabel and addTextField: each call overwrites gridwidth and insets on this
	 * constraints object before the next component is added.
	 */
	private GridBagLayout gridLayout;
	private GridBagConstraints constraints;
	private Panel formPanel;



    protected LoginDialog(Frame parent, ClientApi session, boolean withAccount) {
		super(parent, "Chat Client"+UiStrings.messages[0], true);

		this.session = session;
		this.withAccount = withAccount;

		Font bfont = new Font(getFont().getName(), Font.BOLD, getFont().getSize());
        Insets titleLeft = new Insets(10,0,5,10), nextLeft = new Insets(0,0,5,10);

		formPanel = new Panel();
        gridLayout = new GridBagLayout();
		constraints = new GridBagConstraints();

        constraints.insets = new Insets(10, 10, 20, 15);
        formPanel.setLayout(gridLayout);
        gridLayout.setConstraints(formPanel, constraints);

        setLayout(gridLayout);
        gridLayout.setConstraints(this, constraints);


        // field
        constraints.gridheight = 2;
		constraints.fill = GridBagConstraints.HORIZONTAL;

        if (withAccount) {
            addLabel(UiStrings.messages[1], GridBagConstraints.REMAINDER, titleLeft, bfont);
        }
        else {
            addLabel(UiStrings.messages[2], GridBagConstraints.REMAINDER, titleLeft, bfont);
        }

        addLabel(UiStrings.messages[3], GridBagConstraints.RELATIVE, nextLeft, bfont);
        nameField = addTextField(null);

        if (withAccount) {
			// The session's scene name is added to the heading text.
			addLabel(UiStrings.messages[90] + session.get_sceneName(), GridBagConstraints.REMAINDER, titleLeft, bfont);
            addLabel(UiStrings.messages[4], GridBagConstraints.RELATIVE, nextLeft, bfont);
            // The user id field starts with the session's current user id; the password field
            // starts empty and shows '*' for each typed character.
            userIdField = addTextField(session.get_userId());
            addLabel(UiStrings.messages[5], GridBagConstraints.RELATIVE, nextLeft, bfont);
            passwordField = addTextField(null);
            passwordField.setEchoChar('*');
        }

        // buttons
        submitButton = new Button(UiStrings.messages[8]);
        constraints.fill = GridBagConstraints.NONE;
        submitButton.setFont(bfont);
        // The titleLeft Insets object is reused, so top += 3 changes that shared object from 10 to
        // 13. gridwidth is still REMAINDER from the last addTextField call, so the button sits on
        // its own row.
        constraints.insets = titleLeft;
        constraints.insets.top += 3;
        gridLayout.setConstraints(submitButton, constraints);
        formPanel.add(submitButton);

        add(formPanel);

        setResizable(FLAG_FALSE);
        pack();

        // show centered
        setLocation(getToolkit().getScreenSize().width/2 - getSize().width/2,
                    getToolkit().getScreenSize().height/2 -getSize().height/2);
        setVisible(true);
		
		// initial focus request is skipped on Mac OS
		boolean isMac = false;
		String os = System.getProperty("os.name");
		if (os != null && os.startsWith("Mac")) {
			isMac = true;
		}
		if (!isMac) {
			if (userIdField != null) {
	            userIdField.requestFocus();
	        }
	        else
			if (nameField != null) {
	            nameField.requestFocus();
	        }
		}
	}


    /**
     * Sets gridwidth and insets for this label only; fill and gridheight keep whatever values they
     * already have.
     */
    private void addLabel(String label, int gridwidth, Insets insets, Font font) {
        Label l = new Label(label);
        l.setFont(font);
        constraints.gridwidth = gridwidth;
        constraints.insets = insets;
        gridLayout.setConstraints(l, constraints);
        formPanel.add(l);
    }

    /**
     * A 15-column field that always ends its row (REMAINDER), so a RELATIVE label followed by a
     * field makes one row.
     */
    private TextField addTextField(String text) {
        TextField field = new TextField(15);
        if (text != null) {
			field.setText(text);
		}
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 0, 5, 10);
        gridLayout.setConstraints(field, constraints);

        formPanel.add(field);
        
        return field;
    }


    /**
     * In account mode the user id and password have already been written to the session by
     * handleFieldEvent before this is called.
     */
    private void submit() {
		if (withAccount) {
			// Logs off in account mode before the name is set: the login waits for the name, so
			// the next one carries the account.
			session.logoff();
		}
		// set name
		session.set_name(nameField.getText());

        setVisible(false);
        dispose();
        
    }
    
    /**
     * Works out which field or button the event belongs to and returns true for any of the four;
     * it returns false for every other target so the caller passes the event on to the superclass.
     */
    private boolean handleFieldEvent(Event event) {
	    if (event.target == nameField) {
            if (validateName()) {
                if (withAccount) {
                    userIdField.requestFocus();
                }
                else {
                    submit();
                }
            }
            return true;
		}
        else if (event.target == userIdField) {
            String text = userIdField.getText();
            boolean valid = false;
            if (text.length() > 0) {
                int split = text.indexOf("@");
                if (split > 0 && split < text.length() - 3) {
                    split = text.lastIndexOf(".");
                    if (split > text.indexOf("@") + 1 && split < text.length() - 1) {
                        valid = true;
                    }
                }
            }
            else {
                valid = true;
            }

			// The submit button stays disabled while the user id is invalid; an invalid id keeps
			// focus in its field and is not written to the session.
			submitButton.setEnabled(valid);
            if (valid) {
                // set userId
                session.set_userId(text);
                
                passwordField.requestFocus();
            }
            else {
                userIdField.requestFocus();
            }
            return true;
        }
        else if (event.target == passwordField) {
            session.set_passwd(passwordField.getText());

            // An empty name is refused as on the submit button: validateName puts the default text
            // into the field.
            if (validateName())
                submit();

            return true;
        }
        else if (event.target == submitButton) {
            // On the button the user id and password are read straight from the fields, so values
            // typed without pressing Enter are still stored.
            if (validateName()) {
                if (withAccount) {
		            session.set_userId(userIdField.getText());
		            session.set_passwd(passwordField.getText());
                }

				submit();
		    }
            return true;
        }

        return false;
    }


    /**
     * When the name is empty, the default text is put into the field and false is returned, so the
     * next Enter or click finds a non-empty name and submits it.
     */
    private boolean validateName() {
		String text = nameField.getText();
        if (text.length() <= 0) {
			nameField.setText(UiStrings.messages[9]);
			return false;
        }

        return true;
	}


    public boolean action(Event event, Object arg) {
	    if (event.target == submitButton) {
   	     	handleFieldEvent(event);
            return true;
	    }
		return super.action(event, arg);
    }

     public boolean handleEvent(Event event) {
	    switch (event.id) {
	      case Event.KEY_PRESS:
	      	// When Enter is pressed on a component that handleFieldEvent does not know, the event
	      	// falls through to the superclass.
	      	if (event.key == Event.ENTER && handleFieldEvent(event)) {
	      		return true;
	      	}
	    	else if (event.key == Event.TAB) {
                // In account mode Tab moves focus name -> user id -> password -> submit. Without
                // an account, Tab from any field goes to the submit button.
                if (withAccount) {
                    if (event.target == nameField) {
                        userIdField.requestFocus();
                    }
		    	    if (event.target == userIdField) {
                        passwordField.requestFocus();
		    	    }
					if (event.target == passwordField) {
                        submitButton.requestFocus();
                    }
                }
                else {
					submitButton.requestFocus();
				}

				// Tab on the submit button sends focus back to the name field, so focus cycles.
				if (event.target == submitButton) {
				    nameField.requestFocus();
                }
   	     	    return true;
	    	}
			break;
		}
		return super.handleEvent(event);
    }

    // request focus of text field
    public boolean gotFocus(Event event, Object arg) {
		if (event.target == this) {
		    nameField.requestFocus();
	    }
		// Returns true for every target, even though focus is redirected only when the dialog
		// itself gets focus.
		return true;
	}
}
