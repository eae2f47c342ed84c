package rs.evvinor.kasa.lpfr;

/**
 * Error of a call to the L-PFR fiscal service; getFullMessage() adds the cause's message for the
 * error dialogs.
 */
public class LPFRException extends Exception {

	private static final long serialVersionUID = 1L;

	public LPFRException(String message) {
		super(message);
	}

	public LPFRException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getFullMessage() {
		// String.valueOf turns a null message into the text "null".
		StringBuilder b = new StringBuilder(String.valueOf(getMessage()));
		// Stops at a cause that names itself as its cause; causes without a message add no line.
		for (Throwable t = getCause(); t != null && t != t.getCause(); t = t.getCause()) {
			if (t.getMessage() != null) {
				b.append("\r\n").append(t.getMessage());
			}
		}
		return b.toString();
	}
}
