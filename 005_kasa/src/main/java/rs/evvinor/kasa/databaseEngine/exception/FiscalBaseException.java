/*
 * Checked exception carrying a message that describes a fiscal database failure.
 */
package rs.evvinor.kasa.databaseEngine.exception;

public class FiscalBaseException extends Exception {

	public FiscalBaseException(){};
	
	public FiscalBaseException(String text){
		super(text);
	}
}
