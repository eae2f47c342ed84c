/*
 * Checked exception that accumulates message strings in insertion order; getMessages returns the
 * internal Vector itself.
 */
package rs.evvinor.kasa.exceptions;

import java.util.Vector;

public class ErrorPrinterFailed extends Exception {
	
	private Vector<String> errors = new Vector<String>();
	
	public void AddError(byte code, String msg, boolean isCritical)
	{			
		errors.add(msg);
	}
	
	public Vector<String> getMessages()
	{
		return errors;
	}
}
