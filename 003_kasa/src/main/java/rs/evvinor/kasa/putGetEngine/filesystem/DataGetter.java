/*
 * Collects the intermediary program's result files from an output folder into a map keyed by
 * outcome, then clears that folder. dataGet lists files with the registered extensions. It stores
 * .OK/.ok content under INFO_OK and .ERR/.err content under INFO_ERROR, each wrapped in tags named
 * by the sequence number.
 */
package rs.evvinor.kasa.putGetEngine.filesystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class DataGetter
{

	public static String INFO_ERROR = ".ERR";
	public static String INFO_NOPAPER = "NOPAPER.ERR";
	public static String INFO_COMM_ERROR = "COMM.ERR";
	public static String INFO_OK = ".OK";
	
	/**
	 * The same Vector instance is used here for listing and deletion, and is handed to the engines
	 * for folder cleanup.
	 */
	private final static Vector<String> fileExtensions = new Vector<String>();
	
	static {
		fileExtensions.add(INFO_OK);
		fileExtensions.add(INFO_ERROR);
		fileExtensions.add(".XML");
		fileExtensions.add(".ok");
		fileExtensions.add(".err");
		fileExtensions.add(".xml");
	}

	/**
	 * Cita i vraca ono sto trenutno ima u izlaznom folderu i redogled
	 * uz brisanje folera ako ima bilo čega
	 */
	public static HashMap<String, String> dataGet(String outFolder, Integer sequence)
	{
		HashMap<String, String> returnInfo = new HashMap<String, String>();
		
		Vector<String> files = FileTool.getFileNamesInDirectory(outFolder, fileExtensions);

		for (int i = 0; i < files.size(); i++)
		{
			String fileName = files.get(i);

			// Both .OK and .ok match. If several such files exist, the later one in the listing
			// overwrites the map entry. Example: sequence 3 and file RAC_1.ok holding X give
			// <3><RAC_1.ok> :X</3>.
			if (fileName.endsWith(INFO_OK.toLowerCase()) || fileName.endsWith(INFO_OK))
			{
				try
				{
					returnInfo.put(INFO_OK, "<" + sequence.toString() + ">" + "<" + fileName + "> :"
							+ FileTool.readFile(outFolder + "\\" + fileName) + "</" + sequence.toString() + ">");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else if (fileName.endsWith(INFO_ERROR.toLowerCase()) || fileName.endsWith(INFO_ERROR))
			{
				try
				{
					// NOPAPER.ERR and COMM.ERR also end in .ERR, so they land here; .xml files
					// match no branch and are only deleted.
					String fileContent = FileTool.readFile(outFolder + "\\" + fileName);
					returnInfo.put(INFO_ERROR, "<" + sequence.toString() + ">" + "Greska sa " + fileName + " :"
							+ "greska:" + fileContent + "</" + sequence.toString() + ">");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Folder se brise samo ako je nesto procitano
		if (returnInfo.size() != 0)
			FileTool.deleteAllFilesFromDirectory(outFolder, fileExtensions);
		return returnInfo;
	}
	
	public static Vector<String> getFileextensions()
	{
		return fileExtensions;
	}

}
