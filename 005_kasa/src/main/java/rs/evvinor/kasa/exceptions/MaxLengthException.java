/*
 * Checked exception reporting a disallowed data length through a fixed message.
 */
package rs.evvinor.kasa.exceptions;

public class MaxLengthException extends Exception {

	private String message = "Unallowed data length";
	
	public String getMessage(){
		return message;
	}

}
