/*
 * Writes one outgoing message as a UTF-8 file, named by type prefix and sequence, into a working
 * subfolder. It then copies the file into the intermediary's input folder and keeps the last name
 * for getCurrentFileName.
 */
package rs.evvinor.kasa.putGetEngine.filesystem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;

public class DataPutter
{
	private String currentFileName;
	private DecimalFormat myFormatter = new DecimalFormat("####");

	public final static String BILL_PREFIX = "RAC_";
	public final static String CONTROL_PREFIX = "KOM_";
	public final static String ARTICLE_PREFIX = "ART_";

	public void put(String workingFolder, String subfolder, String inFolder, Integer sequence, String data, String type)
			throws IOException
	{
		String prefix = BILL_PREFIX;

		Writer output = null;

		// Unrecognised types keep the RAC_ prefix.
		if (type.equals("BILL_TYPE"))
		{
			prefix = BILL_PREFIX;
		}
		else if (type.equals("CONTROL_TYPE"))
		{
			prefix = CONTROL_PREFIX;
		}
		else if (type.equals("ARTICLE_TYPE"))
		{
			prefix = ARTICLE_PREFIX;
		}

		// Example: type CONTROL_TYPE with sequence 7 gives KOM_7.xml; the pattern has no grouping,
		// so 12345 stays 12345.
		currentFileName = prefix + myFormatter.format(sequence) + ".xml";
		sequence++;

		/*
		 * Fajlovi se kreiraju u subfolderu koji je zadat kao param
		 */
		String fullPath = workingFolder + "\\" + subfolder + "\\";
		File folder = new File(fullPath);
		// mkdir creates only the last directory level, and an existing folder leaves it returning
		// false without stopping the write.
		folder.mkdir();
		File file = new File(fullPath + currentFileName);
		output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		output.write(data);
		output.close();

		// Snima u polazni direktorijum
		FileTool.copy(fullPath + currentFileName, inFolder);
	}

	public String getCurrentFileName()
	{
		return currentFileName;
	}

}
