/* Stand-in for the host program's rs.evvinor.msg.device.cashregister.exceptions.CRException (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.cashregister.exceptions;

import java.util.Vector;

/** A cash register refused or failed a job; the messages say why. */
public class CRException extends Exception {
	private static final long serialVersionUID = 1L;
	private final Vector<String> messages;

	public CRException(Vector<String> messages) {
		super(String.join("; ", messages));
		this.messages = messages;
	}

	public CRException(String message, Throwable cause) {
		super(message, cause);
		messages = new Vector<String>();
		messages.add(message);
	}

	public Vector<String> getMessages() {
		return messages;
	}
}
