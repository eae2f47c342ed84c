/*
 * Checked exception; getMessage returns the constructor text instead of the superclass message.
 */
package rs.evvinor.kasa.exceptions;

public class BadChecksumException extends Exception {

	private String message;

	public BadChecksumException(String message){
		this.message = message;
	}
	
	public String getMessage(){
		return message;
	}
	
}
