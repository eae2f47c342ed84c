/*
 * Checked exception reporting a disallowed character through a fixed message.
 */
package rs.evvinor.kasa.exceptions;

public class BadCharacterException extends Exception {

	private String message = "Unallowed character";
	
	public String getMessage(){
		return message;
	}

}
