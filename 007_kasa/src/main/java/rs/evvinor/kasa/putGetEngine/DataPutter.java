/*
 * Writes one request to disk and hands it over. The name is built from a type prefix and the
 * sequence number. The data is saved as UTF-8 under the working folder, then copied into the
 * target folder. The last name used is kept for getCurrentFileName.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DecimalFormat;

public class DataPutter
{
private String			currentFileName;
/**
 * "####" gives digits without grouping or padding, so sequence 7 becomes "7" and 12345 stays
 * "12345".
 */
private DecimalFormat	myFormatter = new DecimalFormat("####");
public static final String BILL_PREFIX = "ABC_";
public static final String CONTROL_PREFIX = "CMD_";

public void put(String workingFolder, String subfolder, String inFolder,
    Integer sequence, String data, String type) throws IOException
{
	String prefix = DataPutter.BILL_PREFIX;
	
	Writer output = null;
	File file;
	
	// A type other than "BILL_TYPE" or "CONTROL_TYPE" keeps the bill prefix.
	if(type.equals("BILL_TYPE"))
	{
		prefix = DataPutter.BILL_PREFIX;
	}
	else if (type.equals("CONTROL_TYPE"))
	{
		prefix = DataPutter.CONTROL_PREFIX;
	}
	
	// Sequence 7 with type "CONTROL_TYPE" gives CMD_7.xml.
	currentFileName = prefix + this.myFormatter.format(sequence) + ".xml";
	
	sequence++;
	
	String fullPath = workingFolder + "\\" + subfolder + "\\";
	
	// mkdir creates only the last folder level, and its result is ignored.
	new File(fullPath).mkdir();
	
	file = new File(fullPath + currentFileName);
	
	output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	output.write(data);
	
	output.close();
	
	// The file goes to inFolder only after the writer is closed, so the full content is on disk
	// before the copy.
	FileTool.copy(fullPath + currentFileName, inFolder);
}

public String getCurrentFileName()
{
	return this.currentFileName;
}

}
