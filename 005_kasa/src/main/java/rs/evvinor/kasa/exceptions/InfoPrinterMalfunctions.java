/*
 * Checked exception gathering informational message strings in order; callers read, and may
 * modify, the returned Vector directly.
 */
package rs.evvinor.kasa.exceptions;

import java.util.Vector;

public class InfoPrinterMalfunctions extends Exception {

	private Vector<String> infos = new Vector<String>();
	
	public void AddInfo(byte code, String msg, boolean notificity)
	{	
		infos.add(msg);
	}
	
	public Vector<String> getMessages()
	{
		return infos;
	}
	
}
