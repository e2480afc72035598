/**
 * Checked exception carrying only a message, constructible from its package or subclasses.
 */
class ChatException extends Exception {

	protected ChatException(String errMsg) {
		super(errMsg);
	}

} // class ChatException
