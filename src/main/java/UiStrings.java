/*
 * Splits one long default text at each bar into the static messages array when the class is first
 * loaded, so each UI string is known by its position. readParams can then replace any entry with
 * an applet parameter named after that position. readParams must run before the strings are shown,
 * since it edits the array in place. The class is abstract and has only static members, so callers
 * use it through the class name and never create an instance.
 */
import java.util.StringTokenizer;

/**
  * This lists all static UI strings ready to be overwritten
  * via the applet parameters s_0, s_1, ... before showing
  * the panel/applet.
  */

abstract class UiStrings
{
   /**
    * These prefixes and tags are final constants outside messages, so readParams never replaces
    * them.
    */
   public final static String HTTP_PREFIX = "http://";
   public final static String FTP_PREFIX = "ftp://";
   public final static String COMMUNITY_CHAT_TAG = "c_chat";
   public final static String USER_CHAT_TAG = "u_chat";

   /**
    * The array length comes from the token count and never changes. readParams only swaps entries
    * at existing indexes, so code reading messages[n] keeps the same slot.
    */
   public static String messages[];

   /**
    * Inserting or removing a string anywhere in this text shifts every later index, and with it
    * the s_N parameter that overrides it. Spaces around words are kept as part of the tokens,
    * because only the bar is a delimiter.
    */
   static
   {
      // The default strings, separated by a | from each other.
      StringTokenizer st = new StringTokenizer(
                                                  " LOGIN|"
                                                  + "Please enter your user account identification.|"
                                                  + "Please enter your nickname.|"
                                                  + "Nickname:|UserId (email):|Password:|"
                                                  + "You can register at:|"
                                                  + "Follow URL| OK |Visitor|"

                                                  // picture page
                                                  + "And select your avatar.|"
                                                  + "Avatar image not found.|"
                                                  + "The default avatar is used.| loading classes: |"
                                                  + "Start |Stop |Could not load class: |"

                                                  // error
                                                  + "No chat possible in a local environment.|"
                                                  + "Cannot establish a network connection.\n "
                                                  + "Please press the reload button or close the application.|"
                                                  + "Error in html frame: |is missing!|"

                                                  // chat
                                                  + "Send|Quit|No server connection! Could not send text:\n|"
                                                  + " said| whispered to you|"
                                                  + ", welcome in \"|"
                                                  + "Private chat established with: |"
                                                  + " doesn't want to chat with you.\n|"
                                                  + " is busy. Please try again later.\n"
                                                  + "|"
                                                  + " didn't answer your chat request.\n|"
                                                  + " doesn't understand your answer code: |"
                                                  + " canceled the private chat.\n|"
                                                  + " closed the private chat.\n|"

                                                  //connection
                                                  + "Error |"
                                                  + "No authorization URL for place: |"
                                                  + " could not connect to community server: |"
                                                  + " on port: |"
                                                  + " could not connect to place: |"
                                                  + ": Could not connect to community |"
                                                  + ". Try another room.\n|"
                                                  + "\n*** Community Server has been stopped: trying to reconnect! ***|"
                                                  + "*** Please wait until Community Server is up again! ***\n|Whisper|You whispered to | entered the group.| left the group.|"
                                                  + "Waiting for scene url from community server...|"
                                                  + "Didn't get scene url from community server.\nYou may try it again!|"
                                                  + "Places|Members|"
                                                  + " Place(s)| in |"

                                                  // peoplemenu label list
                                                  + "Ignore|Invite Chat|1-1 with |Unignore|Public Objects|My Objects|"
                                                  + "Cancel Menu|Request Objects|Start Whisper|Stop Whisper|Open|"

                                                  // objectmenu label list
                                                  + "Objects of |Next|Stop|Beam To|Yes|No|"
                                                  + " Confirmation|Do you really want to | this object|"
                                                  // other
                                                  + "branding space| private chat"
                                                  + "| wants to chat with you|"

                                                  + "Accept|Deny| ... |"
                                                  + "Waiting for private chat with: |"
                                                  + "Another private chat request is pending, please retry later.|"
                                                  + "No connection to Community Server: |"
                                                  + "No connection to: |"

                                                  + "Cannot join group: |"
                                                  + "Cannot start group: |"
                                                  + "Authorization failed\n|Timeout: |Network error: |Illegal nickname: |"
                                                  + "Maximum number of licences exceeded: |Authentication required: |"
                                                  + "Illegal url: |"
                                                  + "Unknown scene: |"
                                                  + "Connecting to Community Server ...|"
                                                  + "sent to Moderator >> "
                                                  + "|** chat now moderated by "
                                                  + "| **|** chat no longer moderated **|"
                                                  + "** your text is posted immediately now **|"
                                                  + "** your text is moderated again **|"
                                                  + "** connecting via http - this may take a few seconds...**|"
                                                  + "** could not establish tcp-connection **|"
                                                  + "<protected>|"
                                                  + "Whispering to |"
                                                  + " activated now!|"
                                                  + "Whispering to |"
                                                  + " deactivated again!|"
                                                  + "Whispering to |"
                                                  + " started now!|"
                                                  + "Whispering to |"
                                                  + " stopped again!|"
                                                  + "*** *** Could not establish connection *** ***|"
                                                  , "|");
      // countTokens runs before any token is read, so it counts the whole text. StringTokenizer
      // returns no empty tokens, so the trailing bar and any doubled bars add no entries.
      int len = st.countTokens();
      messages = new String[len];

      // Tokens are stored in text order, so the first token goes to messages[0], the next to
      // messages[1], and so on.
      for (int i = 0; i < len; i++)
      {
         messages[i] = new String(st.nextToken());
      }
   } // static

   /**
    * Gives the bridge one lookup for every index. For example, a parameter s_0 replaces
    * messages[0] (" LOGIN"), while an index with no parameter keeps its default.
    */
   public static void readParams(AppletBridge app)
   {
      for (int i = 0; i < messages.length; i++)
      {
         // The name is built from the loop index, so only indexes below messages.length can be
         // overridden; a parameter such as s_9999 is never read.
         String tmp = app.getParameter("s_" + i);
         // A null result means the parameter is missing, which keeps the default; any value found
         // is unescaped before it is stored.
         messages[i] = (tmp == null) ? messages[i] : unescapeNewlines(tmp);
      }
   } // readParams


   /**
    * A parameter value cannot easily hold a line break, so the two characters backslash and n
    * stand for one. Example: the 4-character text a\nb becomes a, newline, b.
    */
   private static String unescapeNewlines(String text)
   {
      // converts escaped "\n" sequences into newline characters.
      int idx = 0;
      // found holds the index of the next backslash-n pair, or -1 once there are none.
      int found = 0;
      String result = "";

      // The search starts at idx, so a pair that has already been copied is never matched again.
      while ((found = text.indexOf("\\n", idx)) >= 0)
      {
         // Copies the plain text between the previous escape and this one.
         result += text.substring(idx, found);
         result += "\n";
         // Moves past both characters of the escape. In a\nb, found=1 gives idx=3, so the next
         // search starts at b.
         idx = found + 2;

         // Stops when the escape ends the text. For a\n (length 3), idx=3, the loop exits and no
         // tail is appended.
         if (idx >= text.length())
            break;
      } // while

      // Appends whatever follows the last escape. Text with no escape skips the loop and is copied
      // here whole.
      if (idx < text.length())
      {
         result += text.substring(idx);
      }

      // Empty input skips both the loop and the tail, so the result is the initial empty string.
      return result;
   } // unescapeNewlines
} // UiStrings
