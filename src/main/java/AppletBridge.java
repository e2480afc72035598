/**
  * Defines operations which must be provided by the
  * container applet to a world panel object, e.g. to
  * retrieve applet parameters.
  */

interface AppletBridge
{
   /**
     * Notifies the applet of a shared event.
     */
   void onSharedEvt( int action, String value );

   /**
    * Returns defaultVal when the parameter is missing.
    */
   String readString(String name, String defaultVal);

   boolean readBoolean(String name, boolean defaultVal);

  /**
    * Returns the parameter value which
    * is associated with the given name or null
    * if there is no value.
    */
   String getParameter( String requestedName );

    /**
     * Opens absURL in the named target window.
     */
    void showDocument(String absURL, String targetWindow);
}
