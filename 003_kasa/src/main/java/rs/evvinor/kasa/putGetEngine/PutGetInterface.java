package rs.evvinor.kasa.putGetEngine;

import java.io.IOException;
import java.util.HashMap;

/**
 * Implementations exchange a message with an intermediary program and return its reply keyed by
 * result type.
 */
public interface PutGetInterface
{
	/**
	 * Snima poruku u fajl u fajl sistemu gde se formira popdatak za posrednika
	 * 
	 * @param data - same poruka
	 * @param type - vrsta poruke (BILL, ARTICLE, CONTROL)
	 * @throws IOException 
	 */
	public void put(String data, String type) throws IOException;
	
	
	/**
	 * Neposredno čita rezultate sa locanog fajl sistema
	 */
	public HashMap<String, String> get();
	
	/**
	 * Prvo snime podatke, a onda čeka na vraćanje poruka od posrednika zarad dobijanje povratne poruke
	 * 
	 * @param data
	 * @param type
	 * @throws Exception
	 */
	public HashMap<String, String> putGet(String data, String type) throws Exception;
	
	/**
	 * Produžuje vreme čekanja zarad obrade u posredniku
	 * 
	 * @param milliseconds
	 */
	public void extendWaitTime(int milliseconds);

}
