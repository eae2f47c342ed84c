package rs.evvinor.kasa.exceptions;

/**
 * A failure of the port or of the link to the device, with a message for the user.
 */
public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the message is kept; no cause is chained.
	 */
	public GeneralException(String message) {
		super(message);
	}
}
