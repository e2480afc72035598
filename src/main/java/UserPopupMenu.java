import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

class UserPopupMenu extends PopupMenu {

	public static final boolean FLAG_OFF = false, FLAG_ON = true;	// utility convenience constants

	public static final String EXTRA_ITEM_PREFIX = "_xtra_", MENU_PARAM_PREFIX = "menu",
	                           USERDATA_URL_KEY = "U", USERDATA_TARGET_KEY = "T";

	private ChatPanel parent;
	private BXApplet applet;
	private Vector commandTable; // table which maps action commands to miscellaneous data
	private boolean locked;		// set from the b_lock parameter


	protected UserPopupMenu(ChatPanel par, BXApplet applet) {
		super();
		this.parent = par;
		this.applet = applet;
		this.locked = this.applet.readBoolean("b_lock", false);

		// add this menu to the window specified in the constructor
		parent.add(this);

		// add the parent as an ActionListener to this menu if it is one
		if (parent instanceof ActionListener)
			super.addActionListener(parent);

	} // UserPopupMenu(ChatPanel, BXApplet)


	public void create(int flags) {

		// add plain items
		addMenuItem(UiStrings.messages[61], "whisper");
		if (applet.readInt("nochatinvite", 0) == 0) {
			addMenuItem(UiStrings.messages[54], "private");
		}
		addMenuItem(UiStrings.messages[53], "ignore");

		// Either world view, 2D or 3D, is enough to add the beam-to item; the object panels below add
		// the object-list item after its own separator.
		if ((flags & (WorldPanel.FLAG_WORLD_VIEW | WorldPanel.FLAG_3D)) != 0) // show the beam to menu
			addMenuItem(UiStrings.messages[67], "beamto");

		if ((flags & WorldPanel.FLAG_OBJECT_PANELS) != 0) {
			addSeparator();
			addMenuItem(UiStrings.messages[60], "reqobjlst");
		}

		// if there are params menu1, menu1Url, menu2, menu2Url, ... in that order, then put a
		// separator before them and add an item for each pair
		Vector extras = null;
		int i = 1;

		String extra = new StringBuffer(MENU_PARAM_PREFIX)
		.append(i).toString();
		String extraName = applet.getParameter(extra);

		// Parameters are read as menu1, menu2, ... and reading stops at the first missing or empty
		// name, so a gap in the numbering hides every later entry.
		while (extraName != null && extraName.length() > 0) {

			String extraUrl = applet.getParameter(new StringBuffer(extra)
			                                      .append("Url").toString());

			// A name without a Url parameter ends the scan there, and the entries already
			// collected are kept.
			if (extraUrl == null || extraUrl.length() <= 0) // there must be a corresponding Url param for each extra
				break;

			// create the vector if it wasn't already
			if (extras == null) extras = new Vector(4,4);

			// The vector holds name and url in alternating slots; the loop below reads them back
			// two at a time and relies on that pairing.
			extras.addElement(extraName); // add the name to the vector
			extras.addElement(extraUrl);  // add the url after the name

			i++;
			extra = new StringBuffer(MENU_PARAM_PREFIX)
			        .append(i).toString();
			extraName = applet.getParameter(extra);

		} // while (extraName != null && extraName.length() > 0)

		if (extras == null) return; // no extras specified

		// start the extras deal off
		i = 1;
		// Extra items get the action commands _xtra_1, _xtra_2, ... in the order of the
		// parameters, and their user data is stored under those commands.
		String extraActionCommand = new StringBuffer(EXTRA_ITEM_PREFIX)
		                            .append(i).toString();
		addSeparator(); // for the extras we add a separator before we add them


		// add each extra to the menu
		for (Enumeration e = extras.elements(); e.hasMoreElements();) {

			extraName = (String)e.nextElement();

			if (!e.hasMoreElements()) break; // something wrong with the vector

			// add the menu entry with the parsed action command
			String extraUrl = (String)e.nextElement();
			addMenuItem(extraName, extraActionCommand);

			// the url may be preceded by a target name and a space
			String targetName = null;
			// Only the first space splits the value, so "frame a b" gives the target "frame" and
			// the url "a b"; a value with no space has no target.
			int space = extraUrl.indexOf(' ');
			if (space != -1) {
				targetName = extraUrl.substring(0, space);
				extraUrl = extraUrl.substring(space + 1); // add one to skip the space
			}

			addUserdata(extraActionCommand, USERDATA_URL_KEY, extraUrl);
			if (targetName != null)
				addUserdata(extraActionCommand, USERDATA_TARGET_KEY, targetName);

			// increment the subscript on the EXTRA_ITEM_PREFIX
			i++;
			extraActionCommand = new StringBuffer(EXTRA_ITEM_PREFIX).append(i).toString();

		} // for (Enumeration e = extras.elements(); e.hasMoreElements();)

	} // create()


	public void addMenuItem(String name, String actionCommand) {
		MenuItem mItem = new MenuItem(name);
		mItem.setActionCommand(actionCommand);
		mItem.addActionListener(parent);
		super.add(mItem);

		// commandTable alternates each action command with its own user-data Vector, so a command
		// at index n has its data at n + 1.
		if (commandTable == null) commandTable = new Vector(5,5);
		// A repeated action command adds a second menu item but shares the first one's user-data
		// entry.
		if (!commandTable.contains(actionCommand)) {
			commandTable.addElement(actionCommand);
			commandTable.addElement(new Vector(2,2));
		}

	} // addMenuItem(String, String)


	/** @return the index where the MenuItem is, or -1 if an item whose action command is <code>command</code> isn't found */
	public int getItemIndex(String command) {

		for (int i = 0; i < super.getItemCount(); i++) {
			if (getItem(i).getActionCommand().equals(command))
				return i;
		}

		return -1;

	} // getItemIndex(String)


	/** @return the MenuItem at <code>index</code>, or <code>null</code> if there isn't an item at <code>index</code> */
	public MenuItem getItem(int index) {
		// An index below -1 is not rejected here and goes to super.getItem.
		if (index == -1 || super.getItemCount() <= index) return null;
		return super.getItem(index);
	}

	/** @param index if the menu item at <code>index</code> isn't found, then nothing is done */
	public void setEnabled(int index, boolean enabled) {
		if (index == -1) return; // allows callers to not have to check for -1 when a command might not be available to/from getItemIndex()
		MenuItem mItem = getItem(index);
		if (mItem != null) mItem.setEnabled(enabled);
	}

	/** @param index if the menu item at <code>index</code> isn't found, then nothing is done */
	public void setItemLabel(String newName, int index) {
		if (index == -1) return; // allows callers to not have to check for -1 when a command might not be available to/from getItemIndex()
		MenuItem mItem = getItem(index);
		if (mItem != null) mItem.setLabel(newName);
	}


	/** @param index allows callers to not have to check for -1 when a command might not be available to/from getItemIndex() */
	public void removeItem(int index) {

		// remove the action command from the table if it is in there
		if (index == -1) return; // allows callers to not have to check for -1 when a command might not be available to/from getItemIndex()
		MenuItem mItem = getItem(index);
		if (mItem != null) {
			String rmActionCommand = mItem.getActionCommand();

			// Both the command and its data Vector are taken out, which keeps the command/data
			// pairing in commandTable for the entries after them.
			if (commandTable.contains(rmActionCommand)) {
				int subscript = commandTable.indexOf(rmActionCommand);
				if (subscript != -1) {
					try {
						Object userData = commandTable.elementAt(subscript + 1);
						if (userData instanceof Vector) {
							((Vector)commandTable.elementAt(subscript + 1)).removeAllElements();
							commandTable.removeElementAt(subscript + 1); // by place: empty data Vectors are equal
						}
						commandTable.removeElement(rmActionCommand);
					} catch (Exception ignored) {}
				}
			} // if (commandTable.contains(rmActionCommand))
		} // if (mItem != null)

		// The menu item is removed even when its command had no entry in commandTable.
		super.remove(index);

	} // removeItem(int)


	public void show(int x, int y) {
		super.show(parent, x, y);
	}


	public void show(Avatar toView, int x, int y, boolean chatDisabled) {

		if (toView == null)
			return;

		// Any of these indexes may be -1 when that item was not created; setEnabled and
		// setItemLabel ignore -1.
		int whisperMnuIdx = getItemIndex("whisper");
		int privateMnuIdx = getItemIndex("private");
		int ignoreMnuIdx = getItemIndex("ignore");
		int beamToMnuIdx = getItemIndex("beamto");

		// if the avatar is from the profile, then don't allow the user to do anything with it
		if (toView.isFromProfile()) {
			setItemLabel(UiStrings.messages[61], whisperMnuIdx); // whisper
			setEnabled(whisperMnuIdx, FLAG_OFF);
			setEnabled(privateMnuIdx, FLAG_OFF);
			setEnabled(ignoreMnuIdx,  FLAG_OFF);
			setEnabled(beamToMnuIdx,  FLAG_OFF);
		}

		else {

			// choose the whisper label by the avatar's state
			if (toView.isWhisperTarget()) {
				setItemLabel(UiStrings.messages[62], whisperMnuIdx);
			}
			else {
				setItemLabel(UiStrings.messages[61], whisperMnuIdx); // whisper
			}

			// determine whether whispering and privating is allowed based on its ignore flag
			if (toView.isIgnored()) {
				setEnabled(whisperMnuIdx, FLAG_OFF);
				setEnabled(privateMnuIdx, FLAG_OFF);
				setEnabled(ignoreMnuIdx,  FLAG_ON);
				setEnabled(beamToMnuIdx,  FLAG_OFF);

				setItemLabel(UiStrings.messages[56], ignoreMnuIdx);
			}
			else {
				setEnabled(whisperMnuIdx, !chatDisabled);
				setEnabled(privateMnuIdx, !chatDisabled);
				setEnabled(ignoreMnuIdx,  !chatDisabled);

				setItemLabel(UiStrings.messages[53], ignoreMnuIdx);
				setEnabled(beamToMnuIdx,  FLAG_ON);
			}

			// with the lite status code, private can't be used
			if (toView.getStatusCode() == Avatar.STATUS_LITE)
				setEnabled(privateMnuIdx, FLAG_OFF);

			// outside the status codes from 3D to bot, BEAM TO can't be used
			if (toView.getStatusCode() < Avatar.STATUS_3D || toView.getStatusCode() > Avatar.STATUS_BOT)
				setEnabled(beamToMnuIdx, FLAG_OFF);

			// if the applet was locked, then nobody can use whisper/private on anybody else
			if (locked) {
				setEnabled(whisperMnuIdx, FLAG_OFF);
				setEnabled(privateMnuIdx, FLAG_OFF);
			}

		} // else not from profile

		show(x, y);

	} // show(Avatar toView, int x, int y, boolean chatDisabled)


	public void addUserdata(String actionCommand, String key, Object data) {

		if (commandTable == null || !commandTable.contains(actionCommand)) return;
		int subscript = commandTable.indexOf(actionCommand);

		if (subscript != -1) {
			try {
				// get the vector since we know it contains something at this point
				if (!(commandTable.elementAt(subscript + 1) instanceof Vector))
					return; // something wrong with this command's vector

				Vector userDataTable = (Vector)commandTable.elementAt(subscript + 1);
				int keyPos = userDataTable.indexOf(key);

				if (keyPos != -1) { // this key has already been set in the vector
					// An existing key is only overwritten when its current value is a String; any
					// other value stays as it is.
					if (!(userDataTable.elementAt(keyPos + 1) instanceof String))
						return; // something wrong with this key's value
					userDataTable.setElementAt(data, keyPos + 1);
				}
				else {
					userDataTable.addElement(key);
					userDataTable.addElement(data);
				}
			} catch (Exception ignored) {}
		} // if (subscript != -1)

	} // addUserdata(String, String, Object)


	public Object getUserdata(String actionCommand, String key) {

		if (commandTable != null && commandTable.contains(actionCommand)) {
			int subscript = commandTable.indexOf(actionCommand);

			if (subscript != -1) {
				try {
					// get the vector since we know it contains something at this point
					if (commandTable.elementAt(subscript + 1) instanceof Vector) {

						Vector userDataTable = (Vector)commandTable.elementAt(subscript + 1);
						int keyPos = userDataTable.indexOf(key);

						// Only String values are returned, so data stored under another type reads
						// back as null.
						if (keyPos != -1 && userDataTable.elementAt(keyPos + 1) instanceof String)
							return (String)userDataTable.elementAt(keyPos + 1);
					}
				} catch (Exception ignored) {}
			} // if (subscript != -1)

		} // if (commandTable != null && commandTable.contains(actionCommand))

		return null; // key not found

	} // getUserdata(String, String)

} // class UserPopupMenu
