import java.util.EventListener;

/**
 * A type to be implemented
 * to get notified when particular world events occur.
 */

interface SceneObjectListener extends EventListener
{
	/**
	  * Notifies implementors of this object about a change 
	  * in the object's status information.
	  * @param	e			object event.
	  */
	void objectStatus( RoomObjectEvent e );

	/**
	  * Notifies implementors of this object when a room 
	  * object has been deleted.
	  * @param	e			object event.
	  */
	void objectDeleted( RoomObjectEvent e );

	/**
	  * Notifies implementors of this object when a room 
	  * object has been moved.
	  */
	void objectMoved( RoomObjectEvent e );

	/**
	  * Notifies implementors of this object when a new room 
	  * object has been added into a world.
	  */
	void objectAdded( RoomObjectEvent e );

	/**
	  * Notifies implementors of this object when a room 
	  * object has received a url.
	  */
	void objectReceivedUrl( RoomObjectEvent e );
	
	/**
	 * Notifies implementors when an object receives a beam-to request.
	 */
	void objectBeamTo( RoomObjectEvent e );

	/**
	  * Notifies implementors of this object about the added 
	  * avatar of the operating person.
	  */
	void myAvatarAdded( RoomObjectEvent e );

	/**
	  * Notifies implementors of this object about having 
	  * cleared all room objects.
	  */
	void clear();

	/**
	  * Notifies implementors of this object about a 
	  * start.
	  */
	void start();

	/**
	  * Notifies implementors of this object about a 
	  * stop.
	  */
	void stop();
}
