import java.awt.Color;
import java.awt.Image;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

class ChatInputField extends TextField implements ActionListener {

	/**
	 * FLAG_DISABLED is false, and it is passed to setEnabled to turn the field off.
	 */
	private static final boolean FLAG_OFF = false, FLAG_ON = true, FLAG_DISABLED = false;

	public static final String WHISPER_COMMAND = "selectwhisper",
	                           WHISPER_TAG = "whisper",
	                           REPLACE_COMMAND = "replace",
	                           ZERO_ACTION = "0",
	                           ME_PLACEHOLDER = "%me%";

	private String
		fsStart,		// tag that starts a font size in chat
		fsStop,			// tag that ends a font size in chat
		linkDelimiters,	// These are the delimiters for separating words in links
		prefix;			// String that is prefixed to every sent line
	private int
		maxFieldSize;	// Maximum allowed font size
	private boolean
		linksEnabled,	// flag to indicate if links are enabled
		focusEnabled;	// flag to indicate if focus needs to be set on chat field upon a call to focusIfWanted()
	private Vector
		colorTags,		// String key/Color value pairs
		imageTags;		// String key/Image or image name value pairs

	private BXApplet applet;
	private WorldPanel sender;
	private ClientApi room;
	private String
		boldTag,
		italicTag,
		plainTag;

	private static final String TEXT_TAG_KEY = "textTag";
	private Vector tagTable = new Vector(4,4);
	private Avatar whisperTarget;		// current target selected by the whisper shortcut

	public ChatInputField(BXApplet applet, WorldPanel sender, ClientApi room) {
		// The argument is the number of columns of the TextField, not a limit on its length.
		super(255);
		setBackground(applet.readColor("cb_tf", Color.white));
		setForeground(applet.readColor("cf_tf",Color.black));
		linkDelimiters = applet.readString("link", " ,;!");
		fsStart = applet.readString("fs_start", null);
		fsStop = applet.readString("fs_stop", null);
		// An empty fs_stop counts as unset, so font sizes are then ended by the first non-digit.
		if (fsStop != null && fsStop.length() == 0) fsStop = null;
		plainTag = applet.readString("f_plain", null);
		boldTag = applet.readString("f_bold", null);
		italicTag = applet.readString("f_italic", null);
		prefix = applet.readString("prefix", null);
		maxFieldSize = applet.readInt("fs_max", 0);
		linksEnabled = applet.readBoolean("b_link", FLAG_OFF);
		focusEnabled = applet.readBoolean("b_focus", FLAG_ON);

		imageTags = applet.readChatNames("u_chat");
		colorTags = applet.readChatColors();

		this.applet = applet;
		this.sender = sender;
		this.room = room;

		// if the b_lock parameter is set, then turn off the input field
		if (applet.readBoolean("b_lock", FLAG_OFF)) {
			setText(UiStrings.messages[102]);
			setEnabled(FLAG_DISABLED);
		}

		// send the text when Enter is pressed
		addActionListener(this);

		// read the textTagN, textTagNAction, textTagNValidpos and textTagNReplace parameters
		int i = 1;
		String textKey = new StringBuffer(TEXT_TAG_KEY).append(i).toString();
		String pattern = applet.readString(textKey, null);

		// textTagN parameters are read until the first missing or empty pattern. An entry needs
		// both Action and Validpos to be stored, but skipping it does not end the scan.
		while (pattern != null && pattern.length() > 0) {

			String action = applet.readString(new StringBuffer(textKey).append("Action").toString(), null);
			if (action != null && action.length() > 0) {

				String validpos = applet.readString(new StringBuffer(textKey).append("Validpos").toString(), null);
				if (validpos != null && validpos.length() > 0) { // table entry must define where the text pattern is valid before adding it

					if (tagTable == null) tagTable = new Vector(4,4);

					// Each entry takes four slots in order: pattern, action, valid position and
					// replacement, which may be null; expandTags steps through them by 4.
					tagTable.addElement(pattern);
					tagTable.addElement(action.toLowerCase().trim());
					tagTable.addElement(validpos.trim()); // allow for case-insensitive action names, but not positions

					tagTable.addElement(applet.readString(new StringBuffer(textKey).append("Replace").toString(), null));
				}

			} // if (action != null && action.length() > 0)

			i++;
			textKey = new StringBuffer(TEXT_TAG_KEY).append(i).toString();
			pattern = applet.readString(textKey, null);
		} // while (pattern != null && pattern.length() > 0)

	} // ChatInputField(BXApplet, WorldPanel, ClientApi)


	/** expands the text tags read from the textTagN parameters */
	private String expandTags(String rec) {

		if (rec == null || rec.length() < 1) return rec;

		int tagCount = 0; // count how many tags have actually been expanded
		int pos = 0, shortestTag1 = 0, tagLength = -1, subscript = -1;
		String text = "", action1 = null, valPos1 = null, replace = null;
		// This is cleared on every call, so a whisper tag only counts for the text most recently
		// read through getText.
		pendingWhisper = null;

		// keep the leading spaces
		while (pos < rec.length() && rec.charAt(pos) == ' ') {
			pos++;
		}
		text = pos > 0 ? rec.substring(0, pos) : "";

		try {
			do {

				shortestTag1 = -1;
				tagLength = -1;
				subscript = -1;

				/*
				 * Find the tag that occurs first from pos on;
				 * if more than one starts there, take the longest
				 */
				for (int i = 0; i < tagTable.size(); i = i + 4) {

					String tPattern = (String)tagTable.elementAt(i);
					int tp_pos = rec.indexOf(tPattern, pos);

					// This takes the earliest match, and between matches at the same position the
					// longer pattern wins. For example, with "/w" and "/wh" both at position 0,
					// "/wh" is picked.
					if (tp_pos != -1 && (tp_pos <= shortestTag1 || shortestTag1 == -1)
					    && (tp_pos < shortestTag1 || tPattern.length() > tagLength)) {
						shortestTag1 = tp_pos;
						tagLength = tPattern.length();
						subscript = i;
					}

				} // for (int i = 0; i < tagTable.size(); i = i + 4)

				if (subscript == -1) { // pattern wasn't found
					text = new StringBuffer(text).append(rec.substring(pos)).toString();
					pos = rec.length();
				}
				else {
					String tPattern = (String)tagTable.elementAt(subscript);

					if (shortestTag1 > pos) { // keep text if stuff was found before desired text pattern
						text = new StringBuffer(text).append(rec.substring(pos, shortestTag1)).toString();
					}
					pos = shortestTag1 + tPattern.length();

					action1 = (String)tagTable.elementAt(subscript+1);
					valPos1 = (String)tagTable.elementAt(subscript+2);
					replace = (String)tagTable.elementAt(subscript+3);

					// Any valid position other than "0" only applies replace actions; other
					// actions keep the tag as literal text.
					if ( !ZERO_ACTION.equals(valPos1) ) { // replace tags are handled when valpos isn't 0

						if (action1.equals(REPLACE_COMMAND)) {
							if (replace != null) {
								// copy the replacement, putting the user's name in for each placeholder
								int replPlaceHolderLoc = 0, pos3 = 0;

								// Every %me% is replaced by the user's name. With replace "hi
								// %me%!" and the name "Bo", this gives "hi Bo!".
								while (pos3 != -1) {
									pos3 = replace.indexOf(ME_PLACEHOLDER, replPlaceHolderLoc);
									if (pos3 != -1) {
										if (pos3 > replPlaceHolderLoc) {
											text = new StringBuffer(text).append(replace.substring(replPlaceHolderLoc, pos3)).toString();
										}
										text = new StringBuffer(text).append(room.get_name()).toString();
										replPlaceHolderLoc = pos3 + ME_PLACEHOLDER.length();
									}
								} // while (pos3 != -1)

								if (replPlaceHolderLoc < replace.length())
									text = new StringBuffer(text).append(replace.substring(replPlaceHolderLoc)).toString();
								tagCount++;
							}
							else {
								text = new StringBuffer(text).append(rec.substring(shortestTag1, pos)).toString();
							}
						}

						else {
							text = new StringBuffer(text).append(rec.substring(shortestTag1, pos)).toString();
						}
					} // if ( !ZERO_ACTION.equals(valPos1) )

					// valpos 0: whisper commands, only while no other tag was expanded
					else if (tagCount == 0 && shortestTag1 <= pos) {

						if (action1.equals(WHISPER_COMMAND)) {

							tagCount++;

							while (pos < rec.length() && rec.charAt(pos) == ' ') {
								pos++;
							}

							// search for end of current word to know whom to whisper to
							int space = rec.indexOf(" ", pos);
							String targetName = null;

							if (space != -1) {
								targetName = rec.substring(pos, space);
								// pos is left on the space, so the space after the whisper name
								// stays in the sent text.
								pos = space;
							}
							else {
								targetName = rec.substring(pos);
								pos = rec.length();
							}

							Identity roomIdentity = room.get_curRoom();
							ChatSession cs = null;

							if (roomIdentity != null) {
								cs = roomIdentity.getChannel();
							}

							if (cs != null) {

								// -- match the input name to a member of the room --------------------------------------------
								Enumeration avatars = cs.getMembers();
								Avatar pwt = null;

								if(targetName != null && targetName.length() != 0) {
									if (avatars != null) {
										Avatar avatar = null;

										// scan for a member by that name
										while (avatars.hasMoreElements()) {
											avatar = (Avatar)avatars.nextElement();
											// The name is compared without case, and profile or
											// current shortcut targets are never chosen as the target.
											if (avatar.getDisplayName().equalsIgnoreCase(targetName) && !avatar.isFromProfile() && !avatar.isShortcutTarget()) {
												pwt = whisperTarget;
												whisperTarget = avatar;
												break;
											}
										}
									}
								} // if (targetName != null && targetName.length() != 0)
								else {
									pwt = whisperTarget;
									whisperTarget = null;
								}
								// -- end of matching --------------------------------------------

								if (pwt != null) {
									// The old target is signalled first and the new target second;
									// giving an empty name clears the target and only signals the
									// old one.
									sender.handleAvatarAction(new ActionEvent(this, 0, "whisperShortcut"), pwt.getIndexOrZero());
								}

								if(whisperTarget != null) {
									sender.handleAvatarAction(new ActionEvent(this, 0, "whisperShortcut"), whisperTarget.getIndexOrZero());
								}

							}

						} //(action1.equals(WHISPER_COMMAND))

						else if (action1.equals(WHISPER_TAG)) {

							// whisper to the selected target, or keep the tag as text if there is none
							if (whisperTarget != null) {
								pendingWhisper = whisperTarget;
							}
							else {
								text = new StringBuffer(text).append(rec.substring(shortestTag1, pos)).toString();
							}
							tagCount++;

						} // else if (action1.equals(WHISPER_TAG))

						else {
							text = new StringBuffer(text).append(rec.substring(shortestTag1, pos)).toString();
						}

					} // else if (tagCount == 0 && shortestTag1 <= pos)

					else {
						text = new StringBuffer(text).append(rec.substring(shortestTag1, pos)).toString();
					}

				} // else (pattern was found)

			} while (pos < rec.length());

		} catch (Exception chatEx) {
			// keep the text built so far; the rest is appended below
		}


		// After an exception, whatever text has not been handled yet is added unchanged.
		if (pos < rec.length()) {
			text = new StringBuffer(text).append(rec.substring(pos)).toString();
		}

		return text;

	} // expandTags()


	/* send the text when Enter is pressed in this field */
	public void actionPerformed(ActionEvent e) {
		// getText here is the overridden version, so the sent text already has its tags expanded
		// and its formatting applied.
		sender.sendText(getText());
	}

	protected Avatar getPendingWhisper() {
		return pendingWhisper;
	}


	private Avatar pendingWhisper;
	private boolean placingCaret; // TextComponent measures the caret through getText

	/** returns the field's text with the tags expanded and the formatting applied */
	public String getText() {
		if (placingCaret) return super.getText();
		// Each call expands the tags again and can change whisperTarget and pendingWhisper, so
		// calling it has side effects.
		return applyFormatting(expandTags(super.getText()));
	}

	protected void focusIfWanted() {
		if (focusEnabled) requestFocus();
	}

	// sets a new prefix to prepend to each sent line; null is ignored
	protected void setPrefix(String newPrefix) {
		if (newPrefix != null) prefix = newPrefix;
	}


	// appends text to the field if it is editable
	protected void insertText(String msg) {
		if (!isEditable()) return;

		String msg2Attach = new StringBuffer(super.getText()).append(msg).toString();
		setText(msg2Attach);
		// after the raw field text: expanded, the tags would change its length and act meanwhile
		placingCaret = true;
		setCaretPosition(msg2Attach.length());
		placingCaret = false;
		requestFocus();
	}


	/** helper method for applying formatting to chat messages: the tags are removed from the text and
	 *  a block of formatting codes is appended */
	private String applyFormatting(String chatInput) {

		// the codes block starts and ends with 0x01; each code is a marker char (0x10 color, 0x11 font size,
		// 0x12 image, 0x13 style), the 3-digit offset in the plain text and the code's value

		int chatLen = chatInput.length();
		// An empty line returns before the prefix is added, so an empty input is never sent as the
		// prefix alone.
		if (chatLen == 0) return chatInput;

		if (prefix != null) {
			chatInput = new StringBuffer(prefix).append(chatInput).toString();
			chatLen = chatInput.length();
		}

		String out = new String("");
		char formatIndicatorChar = (char)1, tagIndicatorChar = (char)0x12;
		String s = formatIndicatorChar + "";
		int i = 0;
		int fontLen, tPos;

		char fontTag1 = (char)0x11, fontTag2 = (char)0x13, bgColorTag = (char)0x10;

		// each pass handles the first tag found from i on
		while (i < chatLen) {

			int sizeEnd = -1, http1Pos = -1, imgPos1 = -1, color1Pos = -1, sizePos1 = -1, minPos = -1;
			String imageKey = null, colorKey = null, strHttpPrefix = null;
			Color tag1Color = null;

			// font size tag: fsStart followed by one or two digits (and fsStop if set)
			if (fsStart != null && (tPos = chatInput.indexOf(fsStart, i)) != -1) {
				int digitsStart = tPos + fsStart.length();
				int tPos2 = digitsStart;
				if (fsStop == null) {
					while (tPos2 < chatLen && Character.isDigit(chatInput.charAt(tPos2))) {
						tPos2++;
					}
				} else {
					int tPos3 = chatInput.indexOf(fsStop, digitsStart);
					if (tPos3 > digitsStart) {
						while (tPos2 < tPos3 && Character.isDigit(chatInput.charAt(tPos2))) {
							tPos2++;
						}
					}
				}
				if (tPos2 > digitsStart && tPos2 <= chatLen && tPos2 - digitsStart < 3 && (tPos < minPos || minPos == -1)) {
					sizePos1 = tPos;
					minPos = tPos;
					sizeEnd = tPos2;
				}
			}

			// links beginning with http:// or ftp://
			if (linksEnabled) {
				tPos = chatInput.indexOf("http://", i);
				if (tPos != -1 && (tPos < minPos || minPos == -1)) {
					strHttpPrefix = "http://";
					http1Pos = tPos;
					minPos = tPos;
				}
				tPos = chatInput.indexOf("ftp://", i);
				if (tPos != -1 && (tPos < minPos || minPos == -1)) {
					strHttpPrefix = "ftp://";
					http1Pos = tPos;
					minPos = tPos;
				}
			}

			// style tags; u_which is 0 plain, 1 bold, 2 italic, 3 bold + italic
			int u_which = -1, b_pos = -1, i_pos = -1, f_pos = -1, u_pos = -1;
			String u_tag = null;

			if (boldTag != null) b_pos = chatInput.indexOf(boldTag, i);
			if (italicTag != null) i_pos = chatInput.indexOf(italicTag, i);
			if (plainTag != null) f_pos = chatInput.indexOf(plainTag, i);

			// Bold and italic directly next to each other, like boldTag+italicTag, become the
			// single code 3.
			if (b_pos != -1 && i_pos != -1) {
				if (b_pos > i_pos) {
					if (i_pos < minPos || minPos == -1) {
						minPos = i_pos;
						u_pos = minPos;
						// italic directly followed by bold?
						if (b_pos - i_pos == italicTag.length()) {
							u_tag = new StringBuffer(italicTag).append(boldTag).toString();
							u_which = 3;
						}
						else {
							u_tag = italicTag;
							u_which = 2;
						}
					}
				}
				else {
					if (b_pos < minPos || minPos == -1) {
						minPos = b_pos;
						u_pos = minPos;
						// bold directly followed by italic?
						if (i_pos - b_pos == boldTag.length()) {
							u_tag = new StringBuffer(boldTag).append(italicTag).toString();
							u_which = 3;
						}
						else {
							u_tag = boldTag;
							u_which= 1;
						}
					}
				}
			}
			else if (b_pos != -1) {
				if (b_pos < minPos || minPos == -1) {
					minPos = b_pos;
					u_pos = minPos;
					u_tag = boldTag;
					u_which = 1;
				}
			}
			else if (i_pos != -1) {
				if (i_pos < minPos || minPos == -1) {
					minPos = i_pos;
					u_pos = minPos;
					u_tag = italicTag;
					u_which = 2;
				}
			}
			// plain is checked after the other style tags
			if (f_pos != -1 && (f_pos < minPos || minPos == -1)) {
				minPos = f_pos;
				u_pos = minPos;
				u_tag = plainTag;
				u_which = 0;
			}


			// image tags; an image name is loaded and replaced by its image
			if (imageTags != null && !imageTags.isEmpty()) {

				Enumeration e = imageTags.elements();
				while (e.hasMoreElements()) {

					Object pattern = e.nextElement();
					if (pattern instanceof String && e.hasMoreElements()) {

						String tag1Text = (String)pattern;
						Image image = null;
						String imgSrc1 = null;
						Object imgOrUrl1 = e.nextElement();
						if (imgOrUrl1 instanceof Image) {
							image = (Image)imgOrUrl1;
						} else if (imgOrUrl1 instanceof String) {
							imgSrc1 = (String)imgOrUrl1;
						}

						int startAt = chatInput.indexOf(tag1Text, i);
						if (startAt != -1) {
							if (imgSrc1 != null) {
								image = applet.loadImage(imgSrc1);
								if (image != null)
									imageTags.setElementAt(image, imageTags.indexOf(imgSrc1));
							}
							if (image != null && (startAt < minPos || minPos == -1)) {
								imageKey = tag1Text;
								imgPos1 = startAt;
								minPos = startAt;
							}
						}
					}
				}
			}

			// color tags
			if (colorTags != null && !colorTags.isEmpty()) {

				Enumeration e = colorTags.elements();
				while (e.hasMoreElements()) {

					Object pattern = e.nextElement();
					if (pattern instanceof String && e.hasMoreElements()) {

						String tag1Text = (String)pattern;
						Object o = e.nextElement();
						if (o instanceof Color) {
							Color color = (Color)o;
							int startAt = chatInput.indexOf(tag1Text, i);
							if (startAt != -1 && (startAt < minPos || minPos == -1)) {
								colorKey = tag1Text;
								tag1Color = color;
								color1Pos = startAt;
								minPos = startAt;
							}
						} // if (o instanceof Color)
					}
				}

			} // if (colorTags != null && !colorTags.isEmpty())

			if (minPos == -1) {
				break; // no tags found
			}
			else if (minPos > i) { // copy the text before the tag
				out = new StringBuffer(out).append(chatInput.substring(i, minPos)).toString();
			}

			// set up offset for next loop
			i = minPos;

			if (imgPos1 == minPos) {
				// The offset is the length of the plain output so far. It is padded to 3 digits
				// and keeps only the last 3, so an offset of 1234 is written as 234.
				s = new StringBuffer(s).append(tagIndicatorChar)
				      .append(padNumber(out.length(), 3, false))
				      .append(imageKey).toString();
				i = minPos + imageKey.length();
			}

			else if (u_pos == minPos) {
				s = new StringBuffer(s).append(fontTag2)
				      .append(padNumber(out.length(), 3, false)).append(padNumber(u_which, 1, false)).toString();
				i = minPos + u_tag.length(); // move up ptr
			}

			// copy the link up to the first delimiter
			else if (http1Pos == minPos) {

				// A link with no delimiter after it runs to the end of the line.
				int j = chatLen;
				int firstChar = i + strHttpPrefix.length();

				for (int k = 0; k < linkDelimiters.length(); k++) {
					int postmp = chatInput.indexOf(linkDelimiters.charAt(k), firstChar);
					if (postmp != -1 && postmp < j) {
						j = postmp;
					}
				} // for (int k = 0; k < linkDelimiters.length(); k++)

				out = new StringBuffer(out).append(chatInput.substring(i, j)).toString();
				i = j;

			}

			else if (color1Pos == minPos) {
				if (tag1Color != null) {
					s = new StringBuffer(s).append(bgColorTag).append(padNumber(out.length(), 3, false))
					      .append(padNumber(tag1Color.getRGB(), 6, true)).toString();
				}
				i = minPos + colorKey.length(); // move up ptr
			}

			else if (sizePos1 == minPos) {
				// we have a font size parameter
				i = minPos + fsStart.length(); // move up ptr
				String fontStringTemp = chatInput.substring(i, sizeEnd);
				try {
					fontLen = Integer.parseInt(fontStringTemp);
					if (fontLen > 0 && maxFieldSize > 0) {
						if (fontLen > maxFieldSize) {
							fontLen = maxFieldSize;
						}
						s = new StringBuffer(s).append(fontTag1)
						      .append(padNumber(out.length(), 3, false))
						      .append(padNumber(fontLen, 2, false)).toString();
					}
					// fsStop is skipped only where it follows the digits
					if (fsStop != null && chatInput.startsWith(fsStop, sizeEnd)) {
						i+= fsStop.length();
					}
					i+=fontStringTemp.length();
				} catch (Exception e) { // unable, do nothing
				}
			}
		}

		if (i < chatLen){	// copy any leftover chars
			out = new StringBuffer(out).append(chatInput.substring(i, chatLen)).toString();
		}

		// append the codes block only if there are codes
		if (s.length()>1) {
			return new StringBuffer(out).append(s).append(formatIndicatorChar).toString();
		}

		return out;
	}




	/**
	 * The number is padded with leading zeros and cut to its last len characters. For example,
	 * padNumber(7, 3, false) gives "007" and padNumber(1234, 3, false) gives "234".
	 */
	private static String padNumber(int num, int len, boolean hex) { // pad a number to requested length
		String numString = new String("0000000000");
		if (hex == false) {
			numString = new StringBuffer(numString).append(Integer.toString(num)).toString();
		} else {
			numString = new StringBuffer(numString).append(Integer.toHexString(num)).toString();
		}
		numString = numString.substring(numString.length()-len);
		return numString;
	}

}
