/*
 * Polls a response folder for status files and turns them into a map keyed by status. A no-paper
 * or communication-error file gets a fixed message. A .OK or .ERR file contributes its contents.
 * Each value is wrapped in tags made from the sequence number. When anything was found, the
 * matching files are deleted so the next poll starts empty.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class DataGetter
{
	
/**
 * These constants act both as map keys in the result and as file name suffixes or exact names to
 * match.
 */
public static String INFO_ERROR = ".ERR";
public static String INFO_NOPAPER = "NOPAPER.ERR";
public static String INFO_COMM_ERROR = "COMM.ERR";
public static String INFO_OK = ".OK";

/**
 * Both upper and lower case forms are listed. The same list also drives deletion in this class and
 * in PutGetEngine.
 */
private static final Vector< String > fileExtensions = new Vector< String >();
static
{
	DataGetter.fileExtensions.add(DataGetter.INFO_OK);
	DataGetter.fileExtensions.add(DataGetter.INFO_ERROR);
	DataGetter.fileExtensions.add(".XML");
	DataGetter.fileExtensions.add(DataGetter.INFO_OK.toLowerCase());
	DataGetter.fileExtensions.add(DataGetter.INFO_ERROR.toLowerCase());
	DataGetter.fileExtensions.add(".xml");

}

public static HashMap< String, String > dataGet(String outFolder,
    Integer sequence)
{
	HashMap< String, String > returnInfo = new HashMap< String, String >();
	
	Vector< String > files =
	    FileTool.getFileNamesInDirectory(outFolder,
	        DataGetter.fileExtensions);
	
	for (int i = 0; i < files.size(); i++)
	{
		String fileName = files.get(i);
		
		// The exact-name checks come first and skip the rest of the loop. "NOPAPER.ERR" also ends
		// in ".ERR" and would otherwise be reported a second time as a generic error.
		if (fileName.equalsIgnoreCase(DataGetter.INFO_NOPAPER))
		{
			returnInfo.put(DataGetter.INFO_NOPAPER,
			    "<" + sequence.toString() + ">" +
			        "Kraj papira, proverite rolne!" + "</" +
			        sequence.toString() + ">");
			
			continue;
		}
		
		if (fileName.equalsIgnoreCase(DataGetter.INFO_COMM_ERROR))
		{
			returnInfo.put(DataGetter.INFO_COMM_ERROR,
			    "<" + sequence.toString() + ">" +
			        "Greska u komunikaciji, proverite kablove ili pozovite servisera." +
			        "</" + sequence.toString() + ">");
			
			continue;
		}
		
		// endsWith is case-sensitive, so only all-lower or all-upper suffixes match. When several
		// .OK files exist, the last one read replaces earlier ones under the same key.
		if (fileName.endsWith(DataGetter.INFO_OK.toLowerCase()) ||
		    fileName.endsWith(DataGetter.INFO_OK))
		{
			try
			{
				returnInfo.put(DataGetter.INFO_OK, "<" +
				    sequence.toString() + "><" + fileName + "> :" +
				    FileTool.readFile(outFolder + "\\" + fileName) + "</" +
				    sequence.toString() + ">");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else if (fileName.endsWith(DataGetter.INFO_ERROR.toLowerCase()) ||
		    fileName.endsWith(DataGetter.INFO_ERROR))
		{
			try
			{
				returnInfo.put(DataGetter.INFO_ERROR, "<" +
				    sequence.toString() + ">" + "Greska sa " + fileName + " :" +
				    FileTool.readFile(outFolder + "\\" + fileName) + "</" +
				    sequence.toString() + ">");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// Nothing is deleted on an empty result, so files that are still being written are left for
	// the next poll.
	if (returnInfo.size() != 0)
	{
		FileTool.deleteAllFilesFromDirectory(outFolder,
		    DataGetter.fileExtensions);
	}
	
	return returnInfo;
}

/**
 * @return the fileextensions
 */
public static Vector< String > getFileextensions()
{
	return DataGetter.fileExtensions;
}
}
