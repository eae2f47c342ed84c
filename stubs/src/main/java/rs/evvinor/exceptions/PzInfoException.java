/* Stand-in for the host program's rs.evvinor.exceptions.PzInfoException (the host ERP is not part of this repository). */
package rs.evvinor.exceptions;

/** An error meant for the user: the handler shows only its message. */
public class PzInfoException extends Exception {
	private static final long serialVersionUID = 1L;

	public PzInfoException(String message) {
		super(message);
	}

	public PzInfoException(String message, Throwable cause) {
		super(message, cause);
	}
}
